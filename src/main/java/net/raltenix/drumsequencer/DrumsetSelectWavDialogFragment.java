/*
 * Shows a dialog that lists the bundled EnumSample entries allowed for one MIDI note, with a blank
 * first row for removing the assignment. Picking a row creates, updates or removes that note's
 * drumset sample and loads the result into the player. It then refreshes the instrument dialog and
 * DrumsetFragment when they are present, and dismisses itself. Each row's preview button plays its
 * bundled sample at the pitch of the note's current sample. The note arrives through the arguments
 * bundle set in newInstance and is read in onCreate, before onCreateDialog builds the views.
 */
package net.raltenix.drumsequencer;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.ArrayList;
import java.util.List;

import net.raltenix.drumsequencer.enumeration.EnumMidi;
import net.raltenix.drumsequencer.enumeration.EnumSample;
import net.raltenix.drumsequencer.project.Sample;

public class DrumsetSelectWavDialogFragment extends AppCompatDialogFragment {

    public static final String TAG = "drumset_select_wav_dialog_fragment";
    private static final String MIDI_NOTE = "midiNote";

    /**
     * The MIDI note being edited; it stays 0 when there are no arguments.
     */
    private int mMidiNote;

    /**
     * Set in onCreateDialog; createSamplesViews looks up the button container inside it, so it
     * must be inflated first.
     */
    private View mRootView;

    private MainActivity mActivity;

    public static DrumsetSelectWavDialogFragment newInstance(int midiNote) {
        DrumsetSelectWavDialogFragment fragment = new DrumsetSelectWavDialogFragment();
        Bundle args = new Bundle();
        args.putInt(MIDI_NOTE, midiNote);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMidiNote = getArguments().getInt(MIDI_NOTE);
        }
        mActivity = (MainActivity) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AppTheme_AlertDialog);
        // The result is dereferenced without a check, so mMidiNote must match an EnumMidi entry.
        EnumMidi enumMidi = EnumMidi.getEnumMidiByMidiNote(mMidiNote);
        builder.setIcon(enumMidi.buttonIconResourceId);

        mRootView = View.inflate(getActivity(), R.layout.dialog_fragment_drumset_select_wav, null);
        builder.setView(mRootView);

        Dialog dialog = builder.create();
        dialog.setTitle(enumMidi.drumTitle);

        // create samples views - must be called after mRootView is inflated
        createSamplesViews();

        return dialog;
    }

    private void createSamplesViews() {
        LinearLayout wavButtonsLayout = (LinearLayout) mRootView.findViewById(R.id.wav_buttons_layout);
        // Clearing first means a repeated call rebuilds the list instead of appending duplicate
        // rows.
        wavButtonsLayout.removeAllViews();
        final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;

        EnumMidi enumMidi = EnumMidi.getEnumMidiByMidiNote(mMidiNote);

        Sample sample = mActivity.oSong.Drumset.getSampleByMidiNumber(mMidiNote);

        final List<EnumSample> enumSamplesArrayList = new ArrayList<>();
        // Ends up as the index of the assigned sample in the final list. It is set to the size
        // right after adding, which is one past the 0-based index, and that equals the index once
        // the blank is inserted at 0. For example, a match that is the third sample added gives
        // size 3, and after the insert that sample sits at index 3. With no match it stays 0,
        // which highlights the blank row; if several entries match, the last one wins.
        int pressedPosition = 0;
        for (int i = 0; i < enumMidi.allowedSamplesMidiNotes.length; i++) {
            List<EnumSample> noteSamples = EnumSample.getSamplesByMidiNumber(enumMidi.allowedSamplesMidiNotes[i]);

            for(int j = 0; j < noteSamples.size(); j++) {
                enumSamplesArrayList.add(noteSamples.get(j));

                if (sample != null) {
                    if (noteSamples.get(j).ResourceName.equals(sample.getResourceName())) {
                        pressedPosition = enumSamplesArrayList.size();
                    }
                }
            }
        }

        // add blank element to allow deletion of wavs
        enumSamplesArrayList.add(0, null);

        for (int i = 0; i < enumSamplesArrayList.size(); i++) {
            RelativeLayout inflatedLayout = (RelativeLayout) inflater.inflate(R.layout.dialog_fragment_drumset_select_wav_sample, wavButtonsLayout, false);

            TextView samplesNameTextView = (TextView) inflatedLayout.findViewById(R.id.samplesNameTextView);
            // Stays -1 for the blank row, so its preview button is hidden further down.
            int resourceId = -1;
            if (enumSamplesArrayList.get(i) != null) {
                resourceId = enumSamplesArrayList.get(i).ResourceId;

                samplesNameTextView.setText(
                    getString(
                            R.string.strings_dash_separator,
                            enumSamplesArrayList.get(i).GroupTitle,
                            enumSamplesArrayList.get(i).Title
                    ));
            } else {
                samplesNameTextView.setText("---");
            }

            if (i == pressedPosition) {
                // Marks the current assignment visually when the dialog opens.
                inflatedLayout.setPressed(true);
            }

            wavButtonsLayout.addView(inflatedLayout);

            final int finalIterator = i;

            inflatedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays null for the blank row, so loadDrumsetSample is called with null and
                    // the note after the sample is removed.
                    Sample sample = null;
                    // sample to be modified is not the 0 (blank)
                    if (finalIterator > 0) {
                        // if sample does not exist, create it
                        sample = mActivity.oSong.Drumset.getSampleByMidiNumber(mMidiNote);
                        // A note without a sample gets a new one that is added to the drumset; an
                        // existing sample has only its resource name changed.
                        if (sample == null) {
                            sample = new Sample(enumSamplesArrayList.get(finalIterator).ResourceName, mMidiNote);
                            mActivity.oSong.Drumset.addSample(sample);
                        } else {
                            sample.setResourceName(enumSamplesArrayList.get(finalIterator).ResourceName);
                        }
                    } else {
                        // delete sample and reset player
                        mActivity.oSong.Drumset.removeSample(mMidiNote);
                    }

                    // load audio player with new sample
                    mActivity.mPlayer.loadDrumsetSample(sample, mMidiNote);

                    // This is the same tag that DrumsetFragment uses when it shows the instrument
                    // dialog.
                    DrumsetInstrumentDialogFragment oDrumsetInstrumentDialogFragment = (DrumsetInstrumentDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("drumset_instrument_dialog_fragment");
                    if (oDrumsetInstrumentDialogFragment != null) {
                        oDrumsetInstrumentDialogFragment.refreshUI();
                    }

                    // refresh UI if currently on Drumset fragment
                    DrumsetFragment drumsetFragment = (DrumsetFragment) mActivity.getSupportFragmentManager().findFragmentByTag(DrumsetFragment.TAG);
                    if (drumsetFragment != null) {
                        drumsetFragment.refreshUI();
                    }

                    // close this dialog
                    DrumsetSelectWavDialogFragment.this.dismiss();
                }
            });

            // play audio preview sample
            View view = inflatedLayout.findViewById(R.id.previewImageButton);
            if (resourceId < 0) {
                view.setVisibility(View.INVISIBLE);
            }
            final int touchIndex = i;

            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        // The row at index 0 holds null, and its preview button is hidden.
                        if (touchIndex < enumSamplesArrayList.size()) {
                            int resourceId = enumSamplesArrayList.get(touchIndex).ResourceId;
                            if (resourceId >= 0) {
                                MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), resourceId);
                                if (mediaPlayer != null) {
                                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    // when play is finished, release
                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            mp.stop();
                                            if (mp != null) {
                                                mp.release();
                                            }
                                        }
                                    });
                                    // apply minimum rate
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // The pitch comes from the sample currently assigned to
                                        // the note, not from the previewed entry, or stays at 1
                                        // (unchanged) when the note has none.
                                        Sample sample = mActivity.oSong.getDrumset().getSampleByMidiNumber(mMidiNote);
                                        PlaybackParams pp = new PlaybackParams();
                                        if (sample != null) {
                                            pp.setPitch((float) sample.getMinRateFactor());
                                        } else {
                                            pp.setPitch(1f);
                                        }
                                        mediaPlayer.setPlaybackParams(pp);
                                    }
                                    mediaPlayer.start();
                                }
                            }
                        }
                        // Consuming the down event means the preview does not also trigger the
                        // row's click listener.
                        return true;
                    }
                    return false;
                }
            });
        }

    }

}
