/*
 * Builds the drumset screen, with one inflated row for each EnumMidi entry that is selectable in
 * the drumset. Each row shows the sample that the activity's song drumset assigns to that MIDI
 * note, and its handlers open instrument dialogs, preview the sample or toggle its lock.
 * onCreateView inflates the rows once and keeps them in midiNoteInflatedLayouts. refreshUI later
 * rewrites their labels, tints, usage text and lock icons in place, walking the same EnumMidi
 * entries in the same order. The options menu and every dialog work on the song, drumset and
 * player held by MainActivity.
 */
package net.raltenix.drumsequencer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CustomToast;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.raltenix.drumsequencer.enumeration.EnumMidi;
import net.raltenix.drumsequencer.enumeration.EnumSample;
import net.raltenix.drumsequencer.project.Sample;
import net.raltenix.drumsequencer.utils.FragmentUtils;

public class DrumsetFragment extends Fragment {

    /**
     * DrumsetSelectWavDialogFragment passes this tag to findFragmentByTag, so it can call
     * refreshUI after it changes a sample.
     */
    public static final String TAG = "drumset_fragment";

    /**
     * Captured in onCreate; every handler reaches the song, drumset, player and fragment manager
     * through it, so the host must be a MainActivity or the cast throws ClassCastException.
     */
    private MainActivity mActivity;
    /**
     * Holds one row per selectable EnumMidi entry, in enum order; refreshUI indexes it by counting
     * selectable entries, so the two must stay in step.
     */
    private List<RelativeLayout> midiNoteInflatedLayouts = new ArrayList<>();

    /**
     * The fragment takes no parameters, so the arguments bundle is empty.
     */
    public static DrumsetFragment newInstance() {
        DrumsetFragment fragment = new DrumsetFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
        mActivity = (MainActivity) getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.drumset, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_drumset_select:
                FragmentUtils.showDrumsetSelectFragment(mActivity);
                break;

            case R.id.action_random_samples:
                // Runs in this order after the samples are randomized: the rows are refreshed,
                // then the player is reloaded with the whole drumset, so both the display and
                // playback use the new samples.
                mActivity.getSong().getDrumset().setRandomSamples(mActivity.getSong());
                refreshUI();
                mActivity.mPlayer.loadDrumset(mActivity.getSong().getDrumset());
                CustomToast.makeText(getActivity(),
                        getString(R.string.drumset_randomized),
                        Toast.LENGTH_LONG,
                        R.layout.toast_success)
                        .show();
                break;

            case R.id.action_show_unused_samples:
                FragmentManager fm2 = mActivity.getSupportFragmentManager();
                DrumsetUnusedSamplesDialogFragment.newInstance().show(fm2, null);
                break;

            case R.id.action_save_drumset:
                FragmentManager fm3 = mActivity.getSupportFragmentManager();
                SaveDrumSetDialogFragment.newInstance().show(fm3, null);
                break;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // UI
        ActionBar actionBar = mActivity.getSupportActionBar();
        // The title is only set when the song has a display title, while the subtitle always shows
        // the song title, or the no_title string when the title is null or empty.
        if (actionBar != null) {
            if (mActivity.oSong.getDisplayTitle() != null) {
                actionBar.setTitle(R.string.drumset);
            }
            String title = mActivity.oSong.getTitle();
            if (title == null || title.length() == 0) title = getResources().getString(R.string.no_title);
            actionBar.setSubtitle(title);
        }

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_drumset, container, false);
        LinearLayout midiNotesLayout = (LinearLayout) rootView.findViewById(R.id.midiNotesLayout);

        // Replaced each time the view is created, so the list never keeps rows from an earlier
        // view that refreshUI would then index by mistake.
        midiNoteInflatedLayouts = new ArrayList<>() ;

        // Generate UI
        int enumMidiObjectsCount;
        // list all midi notes only if option melodic samples is enabled, else only drums
        if (mActivity.getPreferences(Context.MODE_PRIVATE).getBoolean(getString(R.string.shared_preferences_melodic_samples_enabled), false)) {
            enumMidiObjectsCount = EnumMidi.values().length;
        } else {
            enumMidiObjectsCount = EnumMidi.getEnumMidiPosition(EnumMidi._100);
        }
        for (int i = 0; i < enumMidiObjectsCount; i++) {

            // Entries that are not selectable get no row, and they also add nothing to
            // midiNoteInflatedLayouts.
            if (!EnumMidi.values()[i].SelectableInDrumset)
                continue;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The row is inflated without being attached and is then added with explicit params,
            // so it fills the width and wraps its height.
            RelativeLayout midiNoteLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_drumset_midi_note_layout, midiNotesLayout, false);
            midiNotesLayout.addView(midiNoteLayout, params);

            midiNoteInflatedLayouts.add(midiNoteLayout);

            // Copied into a final local so that each listener below keeps this row's note rather
            // than the loop index.
            final int itemMidiNote = EnumMidi.values()[i].midiNote;

            // Midi note button onclick event
            // On click, open instrument dialog
            midiNoteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = mActivity.getSupportFragmentManager();
                    DrumsetInstrumentDialogFragment drumsetInstrumentDialogFragment = DrumsetInstrumentDialogFragment.newInstance(itemMidiNote);
                    if(! mActivity.isFinishing()) {
                        drumsetInstrumentDialogFragment.show(fm, "drumset_instrument_dialog_fragment");
                    }
                }
            });

            // Midi note button onLongPress event
            // On long click, open instrument advanced dialog
            midiNoteLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    FragmentManager fm = mActivity.getSupportFragmentManager();
                    DrumsetInstrumentAdvancedDialogFragment drumsetInstrumentAdvancedDialogFragment = DrumsetInstrumentAdvancedDialogFragment.newInstance(itemMidiNote);
                    drumsetInstrumentAdvancedDialogFragment.show(fm, "drumset_instrument_advanced_dialog_fragment");
                    return false;
                }
            });

            ImageButton drumsetSelectWav = (ImageButton) midiNoteLayout.findViewById(R.id.midiNoteColor);

            // set icon
            drumsetSelectWav.setImageResource(EnumMidi.values()[i].buttonIconResourceId);

            // set background to match the midi note color
            drumsetSelectWav.getBackground().setColorFilter(
                    Color.parseColor(EnumMidi.values()[i].color),
                    PorterDuff.Mode.DARKEN);

            // play current instrument audio file on ontouch event
            drumsetSelectWav.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only ACTION_DOWN acts, so the preview starts as soon as the finger lands;
                    // returning true consumes the down event, and every other action returns
                    // false.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        Sample sample = mActivity.oSong.getDrumset().getSampleByMidiNumber(itemMidiNote);
                        if (sample != null) {
                            MediaPlayer mediaPlayer = null;
                            // The external file is tried first, but only when it exists on disk.
                            // If it is missing, or MediaPlayer.create returns null for it, the
                            // bundled resource is used when its id is positive.
                            if (sample.getExternalFilePath() != null && new File(sample.getExternalFilePath()).exists()) {
                                mediaPlayer = MediaPlayer.create(getActivity(), Uri.parse(sample.getExternalFilePath()));
                            }
                            if (mediaPlayer == null && sample.getResourceId() > 0) {
                                mediaPlayer = MediaPlayer.create(getActivity(), sample.getResourceId());
                            }
                            if (mediaPlayer != null) {
                                // Each touch creates a new MediaPlayer, and its completion
                                // listener releases it, so quick repeated touches play overlapping
                                // sounds.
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
                                    PlaybackParams pp = new PlaybackParams();
                                    pp.setPitch((float) sample.getMinRateFactor());
                                    mediaPlayer.setPlaybackParams(pp);
                                }
                                mediaPlayer.start();
                            }
                        } else {
                            // if sample is null, open instruments dialog
                            FragmentManager fm = mActivity.getSupportFragmentManager();
                            DrumsetInstrumentDialogFragment.newInstance(itemMidiNote)
                                    .show(fm, "drumset_instrument_dialog_fragment");
                        }
                        return true;
                    }
                    return false;
                }
            });

            TextView midiNoteTitle = (TextView) midiNoteLayout.findViewById(R.id.midiNoteTitle);
            midiNoteTitle.setText(EnumMidi.values()[i].drumTitle);

            // when assigning drums, add blank (dash) option at pos 0
            List<String> instruments = EnumSample.getSamplesStringsByMidiNumber(EnumMidi.values()[i].midiNote);
            instruments.add(0, "-");

            // Lock button click
            ImageButton imageButton = (ImageButton) midiNoteLayout.findViewById(R.id.lockButton);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Sample sample = mActivity.oSong.Drumset.getSampleByMidiNumber(itemMidiNote);
                    if (sample != null) {
                        // Toggle imageView
                        sample.setLocked(!sample.isLocked());
                        if (sample.isLocked()) {
                            ((ImageButton) view).setImageResource(R.drawable.icon_lock_424542);
                        } else {
                            ((ImageButton) view).setImageResource(R.drawable.icon_unlock_424542);
                        }
                    }
                }
            });

            // Lock button onLongPress (apply same lock to all samples of this drumset)
            imageButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The new state is the inverse of this row's lock and is applied to every
                    // non-null sample in the drumset. For example, if this row is unlocked, all
                    // samples become locked. refreshUI then redraws the lock icon on every row.
                    boolean lock = !mActivity.oSong.Drumset.getSampleByMidiNumber(itemMidiNote).isLocked();
                    for (int i = 0; i < mActivity.oSong.Drumset.getSamplesCount(); i++) {
                        Sample sample = mActivity.oSong.Drumset.getSample(i);
                        if (sample != null) {
                            sample.setLocked(lock);
                        }
                    }
                    refreshUI();
                    return true;
                }
            });
        }

        // Open panning dialog fragment
        ImageButton samplesPanningButton = (ImageButton) rootView.findViewById(R.id.samplesPanningButton);
        samplesPanningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = mActivity.getSupportFragmentManager();
                DrumsetPanningDialogFragment drumsetPanningDialogFragment = DrumsetPanningDialogFragment.newInstance();
                if(! mActivity.isFinishing())
                    drumsetPanningDialogFragment.show(fm, null);
            }
        });

        // Open volumes dialog fragment
        ImageButton samplesVolumesButton = (ImageButton) rootView.findViewById(R.id.samplesVolumesButton);
        samplesVolumesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = mActivity.getSupportFragmentManager();
                DrumsetVolumesDialogFragment drumsetVolumesDialogFragment = DrumsetVolumesDialogFragment.newInstance();
                drumsetVolumesDialogFragment.show(fm, null);
            }
        });

        // Open drumset swings dialog fragment
        ImageButton samplesSwingsButton = (ImageButton) rootView.findViewById(R.id.samplesSwingsButton);
        samplesSwingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = mActivity.getSupportFragmentManager();
                DrumsetSwingsDialogFragment drumsetSwingsDialogFragment = DrumsetSwingsDialogFragment.newInstance();
                drumsetSwingsDialogFragment.show(fm, "drumset_swings_dialog_fragment");
            }
        });

        // Must run after the loop, because it reads the rows that the loop has just stored in
        // midiNoteInflatedLayouts.
        refreshUI();

        return rootView;
    }

    /**
     * Brings each row up to date with the drumset: its sample label, icon tint, usage text and
     * lock button. It needs onCreateView to have filled midiNoteInflatedLayouts. It must choose
     * the same entry count and skip the same non-selectable entries as onCreateView, because
     * iterate advances one row per selectable entry.
     */
    public void refreshUI() {

        // refresh midi notes layout list
        int iterate = 0;
        int enumMidiObjectsCount;
        if (mActivity.getPreferences(Context.MODE_PRIVATE).getBoolean(getString(R.string.shared_preferences_melodic_samples_enabled), false)) {
            enumMidiObjectsCount = EnumMidi.values().length;
        } else {
            enumMidiObjectsCount = EnumMidi.getEnumMidiPosition(EnumMidi._100);
        }
        for (int i = 0; i < enumMidiObjectsCount; i++) {
            // Stops at the end of the enum even if the count is larger than the number of values.
            if (i >= EnumMidi.values().length)
                break;

            if (!EnumMidi.values()[i].SelectableInDrumset)
                continue;

            RelativeLayout midiNoteLayout = midiNoteInflatedLayouts.get(iterate++);

            TextView midiNoteInformation = (TextView) midiNoteLayout.findViewById(R.id.midiNoteInformation);
            Sample sample = mActivity.oSong
                    .Drumset
                    .getSampleByMidiNumber(EnumMidi.values()[i].midiNote);
            // A note with no sample keeps this dash as its label.
            String sampleString = " - ";
            if (sample != null) {
                String filePath = sample.getExternalFilePath();
                // An external sample is labelled with its file name, or with the sample_not_found
                // string and that name when the file is gone. A bundled sample is labelled
                // "GroupTitle - Title" from its EnumSample entry, or with sample_not_found and the
                // resource name when no entry matches.
                if (filePath != null) {
                    File sampleFile = new File(filePath);
                    if (sampleFile.exists()) {
                        sampleString = sampleFile.getName();
                    } else {
                        sampleString = String.format(getString(R.string.sample_not_found_with_sample_name), sampleFile.getName());
                    }
                } else {
                    // we've got a default sample, get EnumSample from resource name
                    String resourceName = sample.getResourceName();
                    EnumSample enumSample = EnumSample.getEnumSampleByResourceName(resourceName);
                    if (enumSample != null) {
                        sampleString = String.format("%s - %s",
                                enumSample.GroupTitle,
                                enumSample.Title);
                    } else {
                        sampleString = String.format(getString(R.string.sample_not_found_with_sample_name), resourceName);
                    }
                }
            }
            midiNoteInformation.setText(sampleString);

            ImageView midiNoteIcon = (ImageView) midiNoteLayout.findViewById(R.id.midiNoteColor);
            // A fully transparent filter replaces any note color set earlier, so an unassigned row
            // loses its tint after its sample is removed.
            if (sample == null) {
                // set background to transparent
                midiNoteIcon.getBackground().setColorFilter(
                        Color.parseColor("#00000000"),
                        PorterDuff.Mode.DARKEN);
            } else {
                midiNoteIcon.getBackground().setColorFilter(
                        Color.parseColor(EnumMidi.values()[i].color),
                        PorterDuff.Mode.DARKEN);
            }

            // "Use with" icon
            TextView useWithTextView = (TextView) midiNoteLayout.findViewById(R.id.midiNoteUsageTextView);
            // The usage count is always written into the text, but the text is visible only when
            // the note has no sample and the song uses it (count not zero); it is never shown for
            // MIDI note 33.
            int usageCount = mActivity.oSong.getMidiNoteUsageCount(EnumMidi.values()[i].midiNote);
            useWithTextView.setText(String.format(getString(R.string.use_with_number), usageCount));
            if (sample == null && usageCount != 0 && EnumMidi.values()[i].midiNote != 33) {
                useWithTextView.setVisibility(View.VISIBLE);
            } else {
                useWithTextView.setVisibility(View.GONE);
            }

            // Hide lock button if midi note is not assigned to any sample
            ImageButton imageButton = (ImageButton) midiNoteLayout.findViewById(R.id.lockButton);
            // The lock button is hidden for an unassigned note; otherwise it becomes visible with
            // the stored state, which is how a bulk change from a long press shows up on every
            // row.
            if (sample == null) {
                imageButton.setVisibility(View.GONE);
            } else {
                // Set lock imageButton state
                if (sample.isLocked()) {
                    imageButton.setImageResource(R.drawable.icon_lock_424542);
                    imageButton.setVisibility(View.VISIBLE);
                } else {
                    imageButton.setImageResource(R.drawable.icon_unlock_424542);
                    imageButton.setVisibility(View.VISIBLE);
                }
            }

        }

    }
}
