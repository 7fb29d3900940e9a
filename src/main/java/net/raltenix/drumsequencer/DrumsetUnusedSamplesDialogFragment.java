/*
 * Shows the drumset notes that have a sample assigned but are used zero times in the song, and
 * offers a button to remove those samples. onCreateDialog inflates one row for each selectable
 * EnumMidi entry in range and stores the rows in midiNoteInflatedLayouts. refreshUI then fills
 * each row and hides every row that is not unused. When nothing is unused, it swaps the button for
 * an all-used panel. The button clears the drumset, recomputes the rows, shows a toast, refreshes
 * the drumset fragment and dismisses. Tapping a row opens the instrument dialog for that note.
 */
package net.raltenix.drumsequencer;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CustomToast;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.raltenix.drumsequencer.enumeration.EnumMidi;
import net.raltenix.drumsequencer.enumeration.EnumSample;
import net.raltenix.drumsequencer.project.Sample;

/**
 * Clean unused samples in Drumset
 */
public class DrumsetUnusedSamplesDialogFragment extends AppCompatDialogFragment {

    /**
     * One row per entry of the first enumMidiObjectsCount EnumMidi values that is
     * SelectableInDrumset, in enum order. refreshUI walks the same sequence with a separate
     * counter, so both loops must skip exactly the same entries.
     */
    private List<RelativeLayout> midiNoteInflatedLayouts;

    /**
     * Cast from the host activity, so the dialog needs a MainActivity for its song and fragment
     * manager.
     */
    private MainActivity mActivity;

    private View mRootView;

    public static DrumsetUnusedSamplesDialogFragment newInstance() {
        return new DrumsetUnusedSamplesDialogFragment();
    }

    public DrumsetUnusedSamplesDialogFragment() {
        // Assigned here so the list is never null; onCreateDialog replaces it.
        midiNoteInflatedLayouts = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AppTheme_AlertDialog);

        builder.setIcon(R.drawable.icon_info_circle_424542);

        mRootView = View.inflate(getActivity(), R.layout.dialog_fragment_drumset_unused_samples, null);

        builder.setView(mRootView);
        final Dialog dialog = builder.create();
        dialog.setTitle(R.string.unused_samples);

        final Button clearUnusedSamplesButton = (Button) mRootView.findViewById(R.id.clearUnusedSamplesButton);
        clearUnusedSamplesButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The drumset is cleaned first, so the refreshUI call that follows and the
                        // drumset fragment refresh both see the cleaned state.
                        mActivity.oSong.getDrumset().clearUnusedSamples(mActivity.getSong());

                        refreshUI();

                        CustomToast.makeText(getActivity(), getString(R.string.drumset_cleaned), Toast.LENGTH_LONG, R.layout.toast_success).show();

                        final DrumsetFragment currentDrumsetFragment = (DrumsetFragment) mActivity.getSupportFragmentManager().findFragmentByTag("drumset_fragment");
                        if (currentDrumsetFragment != null)
                            currentDrumsetFragment.refreshUI();

                        DrumsetUnusedSamplesDialogFragment.this.dismiss();
                    }
                });

        LinearLayout midiNotesLayout = (LinearLayout) mRootView.findViewById(R.id.midiNotesLayout);

        // A new list for each created dialog, so rows from an earlier dialog are never indexed.
        midiNoteInflatedLayouts = new ArrayList<>();

        SharedPreferences oSharedPreferences = mActivity.getPreferences(Context.MODE_PRIVATE);
        boolean bMelodicSamplesEnabled = oSharedPreferences.getBoolean(getString(R.string.shared_preferences_melodic_samples_enabled), false);
        // With melodic samples enabled every EnumMidi entry is scanned. Otherwise only the entries
        // before _100 are scanned: if _100 is at position k, indexes 0 to k-1.
        int enumMidiObjectsCount = bMelodicSamplesEnabled ? EnumMidi.values().length : EnumMidi.getEnumMidiPosition(EnumMidi._100);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        for (int i = 0; i < enumMidiObjectsCount; i++) {

            // Entries that are not selectable get no row, and refreshUI skips the same ones.
            if (EnumMidi.values()[i].SelectableInDrumset) {

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                RelativeLayout midiNoteInflatedLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_drumset_midi_note_layout, midiNotesLayout, false);
                midiNotesLayout.addView(midiNoteInflatedLayout, params);
                midiNoteInflatedLayouts.add(midiNoteInflatedLayout);

                // Copied into a final local so each row's listener opens the instrument dialog for
                // its own note.
                final int itemMidiNote = EnumMidi.values()[i].midiNote;
                midiNoteInflatedLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fm = mActivity.getSupportFragmentManager();
                        DrumsetInstrumentDialogFragment oDrumsetInstrumentDialogFragment = DrumsetInstrumentDialogFragment.newInstance(itemMidiNote);
                        oDrumsetInstrumentDialogFragment.show(fm, "drumset_instrument_dialog_fragment");
                    }
                });

                ImageView drumColorImageView = (ImageView) midiNoteInflatedLayout.findViewById(R.id.midiNoteColor);
                drumColorImageView.setImageResource(EnumMidi.values()[i].buttonIconResourceId);
                // This tint is replaced in refreshUI, which makes it transparent for notes without
                // a sample.
                drumColorImageView.getBackground().setColorFilter(Color.parseColor(EnumMidi.values()[i].color), PorterDuff.Mode.DARKEN);

                TextView midiNoteTitleTextView = (TextView) midiNoteInflatedLayout.findViewById(R.id.midiNoteTitle);
                midiNoteTitleTextView.setText(EnumMidi.values()[i].drumTitle);

                List<String> sampleGroups = EnumSample.getSamplesStringsByMidiNumber(EnumMidi.values()[i].midiNote);
                sampleGroups.add(0, "-");
            }

        }


        // Fills the rows as soon as they all exist.
        refreshUI();

        return dialog;
    }

    /**
     * Walks the same index range as onCreateDialog. layoutIndex moves forward only on entries that
     * have a row, so entry i maps to its stored row, and the method counts how many rows are shown
     * as unused.
     */
    private void refreshUI() {

        SharedPreferences oSharedPreferences = mActivity.getPreferences(Context.MODE_PRIVATE);
        boolean bMelodicSamplesEnabled = oSharedPreferences.getBoolean(getString(R.string.shared_preferences_melodic_samples_enabled), false);
        int enumMidiObjectsCount = bMelodicSamplesEnabled ? EnumMidi.values().length : EnumMidi.getEnumMidiPosition(EnumMidi._100);

        int layoutIndex = 0;
        int unusedSamples = 0;
        for (int i = 0; i < enumMidiObjectsCount; i++) {

            // Besides skipping non-selectable entries, this keeps i inside EnumMidi.values().
            if (i >= EnumMidi.values().length || !EnumMidi.values()[i].SelectableInDrumset) {
                continue;
            }

            RelativeLayout midiNoteInflatedLayout = midiNoteInflatedLayouts.get(layoutIndex);

            TextView midiNoteInformationTextView = (TextView) midiNoteInflatedLayout.findViewById(R.id.midiNoteInformation);
            Sample oSample = mActivity.oSong.Drumset.getSampleByMidiNumber(EnumMidi.values()[i].midiNote);
            // Shown when the note has no sample.
            String sMidiNoteInformation = " - ";

            if (oSample != null) {
                // An external sample shows its file name, or a not-found message if the file is
                // missing. Otherwise the resource name is looked up in EnumSample and shown as
                // "Group - Title".
                if (oSample.getExternalFilePath() != null) {
                    File externalSampleFile = new File(oSample.getExternalFilePath());
                    if (externalSampleFile.exists()) {
                        sMidiNoteInformation = externalSampleFile.getName();
                    } else {
                        sMidiNoteInformation = String.format(getString(R.string.sample_not_found_with_sample_name), externalSampleFile.getName());
                    }
                } else {
                    EnumSample oEnumSample = EnumSample.getEnumSampleByResourceName(oSample.getResourceName());

                    if (oEnumSample != null) {
                        sMidiNoteInformation = String.format("%s - %s", oEnumSample.GroupTitle, oEnumSample.Title);
                    } else {
                        sMidiNoteInformation = String.format(getString(R.string.sample_not_found_with_sample_name), oSample.getResourceName());
                    }

                }
            }

            midiNoteInformationTextView.setText(sMidiNoteInformation);

            ImageView drumColorImageView = (ImageView) midiNoteInflatedLayout.findViewById(R.id.midiNoteColor);
            // Notes without a sample get a fully transparent tint.
            if (oSample == null)
                drumColorImageView.getBackground().setColorFilter(Color.parseColor("#00000000"), PorterDuff.Mode.DARKEN);
            else
                drumColorImageView.getBackground().setColorFilter(Color.parseColor(EnumMidi.values()[i].color), PorterDuff.Mode.DARKEN);

            final TextView sampleUsageTextView = (TextView) midiNoteInflatedLayout.findViewById(R.id.midiNoteUsageTextView);
            int usageByMidiNote = mActivity.oSong.getMidiNoteUsageCount(EnumMidi.values()[i].midiNote);
            sampleUsageTextView.setText(String.format(getString(R.string.use_with_number), usageByMidiNote));
            // A row is shown only if its note is used 0 times, has a sample, and is not MIDI note
            // 33. A sample with 0 uses is shown and counted; the same sample with 3 uses is
            // hidden.
            if (usageByMidiNote == 0 && oSample != null && EnumMidi.values()[i].midiNote != 33) {
                midiNoteInflatedLayout.setVisibility(View.VISIBLE);
                sampleUsageTextView.setVisibility(View.VISIBLE);
                unusedSamples++;

            } else {
                sampleUsageTextView.setVisibility(View.GONE);
                midiNoteInflatedLayout.setVisibility(View.GONE);

            }

            // The shared row layout has a lock button that this dialog never uses.
            ImageButton lockButton = (ImageButton) midiNoteInflatedLayout.findViewById(R.id.lockButton);
            lockButton.setVisibility(View.GONE);

            // Advanced only for entries that were not skipped, to stay in step with the order rows
            // were added in onCreateDialog.
            layoutIndex++;
        }

        final Button button = (Button) mRootView.findViewById(R.id.clearUnusedSamplesButton);
        RelativeLayout allSamplesUsedRelativeLayout = (RelativeLayout) mRootView.findViewById(R.id.allSamplesUsedRelativeLayout);
        // With no unused samples the clear button is hidden and the all-used panel is shown
        // instead.
        if (unusedSamples == 0)
        {
            button.setVisibility(View.GONE);
            allSamplesUsedRelativeLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            button.setVisibility(View.VISIBLE);
            allSamplesUsedRelativeLayout.setVisibility(View.GONE);
        }

    }

}
