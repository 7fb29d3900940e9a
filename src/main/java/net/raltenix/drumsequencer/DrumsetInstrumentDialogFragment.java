/*
 * Builds and drives a dialog for editing one drum instrument of the current song's drumset,
 * identified by a MIDI note passed in through the fragment arguments. onCreateDialog inflates the
 * layout, wires every control to read and write the Sample that mActivity.oSong.Drumset holds for
 * that note, and then calls refreshUI once to fill the views. Handlers for the controls look the
 * sample up again on each event instead of keeping a reference, because the sample can be removed
 * or replaced while the dialog is open. Changes that affect sound are pushed to mActivity.mPlayer,
 * either by reloading the sample or by updating the mix panning. refreshUI also asks the drumset
 * fragment, if present, to refresh itself.
 */
package net.raltenix.drumsequencer;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.raltenix.drumsequencer.enumeration.EnumMidi;
import net.raltenix.drumsequencer.enumeration.EnumSample;
import net.raltenix.drumsequencer.project.Sample;
import net.raltenix.drumsequencer.utils.FragmentUtils;

public class DrumsetInstrumentDialogFragment extends AppCompatDialogFragment
{
    /**
     * Tag string, public so callers can look this dialog up in the fragment manager.
     */
    public static final String TAG = "drumset_instrument_dialog_fragment";
    /**
     * Bundle key under which newInstance stores the MIDI note and onCreate reads it back.
     */
    private static final String ARG_INSTRUMENT_MIDI_NOTE = "InstrumentMidiNote";

    /**
     * MIDI note of the edited instrument; stays 0 if the fragment has no arguments.
     */
    private int InstrumentMidiNote = 0;
    private MainActivity mActivity;

    private View mRootView;
    private ViewGroup SubPanelLayout;
    private Button MidiNoteWavButton;
    private View mExternalWavLayout;
    private Button mExternalWavButton;
    private View mClearExternalWavButton;

    private SeekBar VolumeMinSeekBar;
    private SeekBar VolumeMaxSeekBar;
    private TextView RateText;
    private SeekBar RateSeekBar;
    /**
     * Bounds of the rate control in semitones; the rate SeekBar runs from 0 to 24, and a progress
     * p stands for semitone p + SEMITONES_STEP_MIN, so progress 12 is 0 semitones.
     */
    private static final int SEMITONES_STEP_MIN = -12;
    private static final int SEMITONES_STEP_MAX = 12;

    /**
     * Stores the note in the arguments Bundle rather than a field, so Android can restore it when
     * it recreates the fragment with the no-argument constructor.
     */
    public static DrumsetInstrumentDialogFragment newInstance(int pInstrumentMidiNote)
    {
        DrumsetInstrumentDialogFragment fragment = new DrumsetInstrumentDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INSTRUMENT_MIDI_NOTE, pInstrumentMidiNote);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            InstrumentMidiNote = getArguments().getInt(ARG_INSTRUMENT_MIDI_NOTE);
        }

        this.setHasOptionsMenu(true);

        // The cast requires that the dialog is always shown from a MainActivity; its song and
        // player are used by every handler below.
        mActivity = (MainActivity) this.getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        final EnumMidi MidiEnum = EnumMidi.getEnumMidiByMidiNote(InstrumentMidiNote);
        // Snapshot of the sample at dialog creation, used only to seed the initial values of the
        // controls; it is null when the drumset has no sample for this note.
        final Sample sample = mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AppTheme_AlertDialog);

        mRootView = View.inflate(getActivity(), R.layout.dialog_fragment_drumset_instrument, null);
        builder.setView(mRootView);

        if (MidiEnum != null)
        {
            ImageView oIconImageView = mRootView.findViewById(R.id.iconImageView);
            oIconImageView.setImageResource(MidiEnum.buttonIconResourceId);

            TextView oTitleTextView = mRootView.findViewById(R.id.titleTextView);
            oTitleTextView.setText(MidiEnum.drumTitle);
        }

        AlertDialog dialog = builder.create();

        SharedPreferences oPrefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        // Output channel count from the activity's preferences, defaulting to 1; only a value of 2
        // reveals the panning controls further down.
        int iChannelsCount = oPrefs.getInt(mActivity.getString(R.string.shared_preferences_output_channels_count), 1);

        SubPanelLayout = mRootView.findViewById(R.id.subPanelLayout);

        mExternalWavLayout = mRootView.findViewById(R.id.externalWavLayout);
        mExternalWavButton = mRootView.findViewById(R.id.externalWavButton);
        // Notes of 100 and above get no external WAV selection, and their rate row is hidden too.
        if (InstrumentMidiNote < 100)
        {
            mExternalWavButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    FragmentUtils.showDrumsetSelectExternalWavDialogFragment(mActivity, InstrumentMidiNote);
                }
            });
        }
        else
        {
            mExternalWavLayout.setVisibility(View.GONE);
        }

        mClearExternalWavButton = mRootView.findViewById(R.id.clearExternalWavButton);
        // Clears the external file; if the sample then has no built-in resource (id 0) it is
        // dropped from the drumset entirely. The player is reloaded with the same sample object
        // either way, so playback no longer uses the external file.
        mClearExternalWavButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Sample sample = mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote);
                if (sample != null)
                {
                    sample.setExternalFilePath(null);
                    if (sample.getResourceId() == 0)
                    {
                        mActivity.oSong.Drumset.removeSample(InstrumentMidiNote);
                    }
                }
                mActivity.mPlayer.loadDrumsetSample(sample, InstrumentMidiNote);
                refreshUI();
            }
        });

        List<String> alSpinnerValues;
        alSpinnerValues = EnumSample.getSamplesStringsByMidiNumber(InstrumentMidiNote);
        // A placeholder entry is placed at index 0 ahead of the sample names for this note.
        alSpinnerValues.add(0, "…");

        MidiNoteWavButton = mRootView.findViewById(R.id.midiNoteWavButton);
        MidiNoteWavButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FragmentUtils.showDrumsetSelectWavDialogFragment(mActivity, InstrumentMidiNote);
            }
        });

        ImageButton oMidiNoteWavSpinnerPrevious = mRootView.findViewById(R.id.midiNoteWavSpinnerPrevious);
        // Steps to the previous built-in sample. The candidate list is the concatenation of the
        // samples of every note in allowedSamplesMidiNotes, in that order, and iPosition is the
        // index of the last entry whose resource name matches the current sample.
        oMidiNoteWavSpinnerPrevious.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Sample sample = mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote);

                EnumMidi MidiEnum = EnumMidi.getEnumMidiByMidiNote(InstrumentMidiNote);

                List<EnumSample> alSamples = new ArrayList<>();
                int iPosition = -1;
                for (int i = 0; i < MidiEnum.allowedSamplesMidiNotes.length; i++)
                {
                    List<EnumSample> alSamplesSamples = EnumSample.getSamplesByMidiNumber(MidiEnum.allowedSamplesMidiNotes[i]);
                    for (int j = 0; j < alSamplesSamples.size(); j++)
                    {
                        alSamples.add(alSamplesSamples.get(j));
                        if (sample != null && alSamplesSamples.get(j).ResourceName.equals(sample.getResourceName()))
                        {
                            iPosition = alSamples.size() - 1;
                        }
                    }
                }

                // Moving back from index 0, or from a sample not in the list (-1), both give -1,
                // which removes the sample and leaves the instrument empty; from index 2 the
                // sample takes the name at index 1.
                if (iPosition >= 0)
                {
                    iPosition--;
                }
                if (iPosition >= 0)
                {
                    // A match at index 1 or higher can only come from a non-null sample, so the
                    // sample returned here is expected to exist.
                    sample = mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote);
                    sample.setResourceName(alSamples.get(iPosition).ResourceName);
                }
                else
                {
                    mActivity.oSong.Drumset.removeSample(InstrumentMidiNote);
                    sample = null;
                }

                mActivity.mPlayer.loadDrumsetSample(sample, InstrumentMidiNote);
                refreshUI();
            }
        });

        ImageButton oMidiNoteWavSpinnerNext = mRootView.findViewById(R.id.midiNoteWavSpinnerNext);
        // Steps to the next built-in sample, using the same concatenated candidate list and
        // matching as the previous button.
        oMidiNoteWavSpinnerNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Sample sample = mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote);

                EnumMidi MidiEnum = EnumMidi.getEnumMidiByMidiNote(InstrumentMidiNote);

                List<EnumSample> alSamples = new ArrayList<>();
                int iPosition = -1;
                for (int i = 0; i < MidiEnum.allowedSamplesMidiNotes.length; i++)
                {
                    List<EnumSample> alSamplesSamples = EnumSample.getSamplesByMidiNumber(MidiEnum.allowedSamplesMidiNotes[i]);
                    for (int j = 0; j < alSamplesSamples.size(); j++)
                    {
                        alSamples.add(alSamplesSamples.get(j));
                        if (sample != null && alSamplesSamples.get(j).ResourceName.equals(sample.getResourceName()))
                        {
                            iPosition = alSamples.size() - 1;
                        }
                    }
                }

                // No wrap-around: with 4 candidates and the current sample at index 3 the index
                // stays 3, while an unmatched or missing sample (-1) moves to index 0, the first
                // candidate.
                if (iPosition < alSamples.size() - 1)
                {
                    iPosition++;
                }
                if (iPosition >= 0)
                {
                    if (iPosition < alSamples.size())
                    {
                        sample = mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote);
                        if (sample != null)
                        {
                            sample.setResourceName(alSamples.get(iPosition).ResourceName);
                        }
                        else
                        {
                            // No sample exists yet, so a new one is created with the chosen
                            // resource name and added; the removeSample call ahead of it clears
                            // any leftover entry for the note.
                            mActivity.oSong.Drumset.removeSample(InstrumentMidiNote);
                            sample = new Sample(alSamples.get(iPosition).ResourceName, InstrumentMidiNote);
                            mActivity.oSong.Drumset.addSample(sample);
                        }
                    }
                }
                else
                {
                    // Reached only when the candidate list is empty, since -1 is otherwise raised
                    // to 0.
                    mActivity.oSong.Drumset.removeSample(InstrumentMidiNote);
                    sample = null;
                }

                mActivity.mPlayer.loadDrumsetSample(sample, InstrumentMidiNote);
                refreshUI();
            }
        });

        // Plays a one-off preview on touch-down with its own MediaPlayer, apart from the
        // sequencer's player; returning true consumes the down event, and other actions return
        // false.
        mRootView.findViewById(R.id.previewImageButton).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // One-element array so the anonymous completion listener can reach the player
                // created later, as captured locals must be effectively final.
                final MediaPlayer[] oMediaPlayer = {null};

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    Sample sample = mActivity.oSong.getDrumset().getSampleByMidiNumber(InstrumentMidiNote);
                    if (sample != null)
                    {
                        // An existing external file has priority; the built-in resource is used
                        // only if no player could be created from the file.
                        if (sample.getExternalFilePath() != null && new File(sample.getExternalFilePath()).exists())
                        {
                            oMediaPlayer[0] = MediaPlayer.create(getActivity(),  Uri.parse(sample.getExternalFilePath()));
                        }
                        if (oMediaPlayer[0] == null && sample.getResourceId() > 0)
                        {
                            oMediaPlayer[0] = MediaPlayer.create(getActivity(), sample.getResourceId());
                        }
                        if (oMediaPlayer[0] != null)
                        {
                            oMediaPlayer[0].setAudioStreamType(AudioManager.STREAM_MUSIC);
                            // Stops and releases the player when playback ends, as nothing else
                            // keeps a reference to it.
                            oMediaPlayer[0].setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                            {
                                @Override
                                public void onCompletion(MediaPlayer mp)
                                {
                                    mp.stop();
                                    if (oMediaPlayer[0] != null)
                                    {
                                        oMediaPlayer[0].release();
                                    }
                                }
                            });
                            // PlaybackParams needs API 23; on older devices the preview plays at
                            // the original pitch, ignoring the rate setting.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            {
                                PlaybackParams oPlaybackParams = new PlaybackParams();
                                // Previews the pitch from the sample's minimum rate factor; the
                                // rate buttons and SeekBar keep minimum and maximum equal.
                                oPlaybackParams.setPitch((float) sample.getMinRateFactor());
                                oMediaPlayer[0].setPlaybackParams(oPlaybackParams);
                            }
                            oMediaPlayer[0].start();
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        VolumeMinSeekBar = mRootView.findViewById(R.id.volumeMinSeekBar);
        VolumeMaxSeekBar = mRootView.findViewById(R.id.volumeMaxSeekBar);

        // Respond to user changes to the MIN volume SeekBar control.
        if (sample != null)
        {
            // Volumes are stored as fractions and shown as whole percentages, e.g. 0.8 becomes
            // progress 80.
            VolumeMinSeekBar.setProgress((int) (sample.getLeftVolumeMin() * 100.0f));
        }
        VolumeMinSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // Holds the last progress, from the value shown, which is written to the sample only
            // when the touch ends, not on every drag step.
            int progressValue = VolumeMinSeekBar.getProgress();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                progressValue = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // The minimum is written to both channels with the same value, and the handler
                // expects a sample to exist for the note.
                mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote).setLeftVolumeMin(progressValue / 100.0f);
                mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote).setRightVolumeMin(progressValue / 100.0f);
                // Re-reads the maximum from the sample and moves the other bar to it, so the two
                // bars show what the sample now holds after the write.
                VolumeMaxSeekBar.setProgress((int) (mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote).getLeftVolumeMax() * 100.0f));
                refreshVolumesTextViewsValues();
            }
        });

        // Respond to user changes to the MAX volume SeekBar control.
        if (sample != null)
        {
            VolumeMaxSeekBar.setProgress((int) (sample.getLeftVolumeMax() * 100.0f));
        }
        VolumeMaxSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // Same deferred-write scheme as the minimum bar: only the value at release is stored.
            int progressValue = VolumeMaxSeekBar.getProgress();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                progressValue = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Writes the maximum to both channels, then syncs the minimum bar from the sample,
                // the mirror of the minimum handler.
                mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote).setLeftVolumeMax(progressValue / 100.0f);
                mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote).setRightVolumeMax(progressValue / 100.0f);
                VolumeMinSeekBar.setProgress((int) (mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote).getLeftVolumeMin() * 100.0f));
                refreshVolumesTextViewsValues();
            }
        });

        LinearLayout rateLayout = mRootView.findViewById(R.id.rateLayout);
        // Notes from 100 up have no rate control.
        if (InstrumentMidiNote >= 100)
        {
            rateLayout.setVisibility(View.GONE);
        }

        RateSeekBar = mRootView.findViewById(R.id.rate_seekbar);

        ViewGroup panningLayout = mRootView.findViewById(R.id.panningLayout);
        if (iChannelsCount == 2)
        {
            panningLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            panningLayout.setVisibility(View.GONE);
        }
        SeekBar oPanningSeekBar = mRootView.findViewById(R.id.panningSeekBar);
        SeekBar oSwingSeekBar = mRootView.findViewById(R.id.swingSeekbar);

        RateText = mRootView.findViewById(R.id.rateText);
        if (sample != null)
        {
            // Shows the minimum semitone offset, e.g. -3 for a sample tuned three semitones down.
            RateText.setText(String.format(getString(R.string.display_number), sample.getMinRateSemitone()));
        }

        ImageButton RateMinusBtn = mRootView.findViewById(R.id.rateMinus);
        // Lowers the rate by one semitone, setting minimum and maximum to the same value, and
        // reloads the sample so the player uses the new rate.
        RateMinusBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reads the current value before the null check below, so this line expects the
                // sample to exist.
                int value = mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote).getMinRateSemitone();
                value -= 1;

                Sample sample = mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote);
                if (sample != null)
                {
                    sample.setMinRateSemitone(value);
                    sample.setMaxRateSemitone(value);

                    RateText.setText(String.format(getString(R.string.display_number), mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote).getMinRateSemitone()));
                }
                mActivity.mPlayer.loadDrumsetSample(sample, InstrumentMidiNote);
                // Moves the SeekBar to match, e.g. -3 semitones becomes progress 9;
                // SeekBar.setProgress keeps the position within 0 to 24 even when the stored value
                // goes beyond it.
                RateSeekBar.setProgress(value + SEMITONES_STEP_MAX);
            }
        });

        ImageButton RatePlusBtn = mRootView.findViewById(R.id.ratePlus);
        // Mirror of the minus button, raising the rate by one semitone.
        RatePlusBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int value = mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote).getMinRateSemitone();
                value += 1;

                Sample sample = mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote);
                if (sample != null)
                {
                    sample.setMinRateSemitone(value);
                    sample.setMaxRateSemitone(value);

                    RateText.setText(String.format(getString(R.string.display_number), mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote).getMinRateSemitone()));
                }
                mActivity.mPlayer.loadDrumsetSample(sample, InstrumentMidiNote);
                RateSeekBar.setProgress(value + SEMITONES_STEP_MAX);
            }
        });

        // Respond to user changes to the SeekBar control.
        RateSeekBar.setMax((SEMITONES_STEP_MAX * 2));
        // Writes the rate on every user drag step but reloads the sample in the player only when
        // the touch ends.
        RateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Programmatic setProgress calls from refreshUI and the rate buttons arrive with
                // fromUser false and are ignored here, so they do not write the value back.
                if (fromUser)
                {
                    // Maps progress back to semitones, e.g. progress 9 gives -3.
                    int value = (progress + SEMITONES_STEP_MIN);

                    Sample sample = mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote);
                    if (sample != null)
                    {
                        sample.setMinRateSemitone(value);
                        sample.setMaxRateSemitone(value);
                    }

                    // Reads the sample outside the null check above, so this line expects the
                    // sample to exist.
                    RateText.setText(String.format(getString(R.string.display_number), mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote).getMinRateSemitone()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                Sample sample = mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote);
                mActivity.mPlayer.loadDrumsetSample(sample, InstrumentMidiNote);
            }
        });

        if (sample != null)
        {
            // Panning is stored in 0 to 128 and shown as a percentage: a panning of 64 gives
            // progress 50.
            oPanningSeekBar.setProgress((int) (sample.getPanning() / 128.0f * 100.0f));
        }
        oPanningSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                int progress = seekBar.getProgress();
                // Converts back and truncates, e.g. progress 50 gives 64.0 and then 64, and
                // progress 33 gives 42.24 and then 42.
                float fPanning = (progress / 100.0f) * 128.0f;
                mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote).setPanning((int)fPanning);
                // Pushes the whole drumset's panning to the player so the change is heard at once.
                mActivity.mPlayer.setMixTracksPanning(mActivity.getSong().getDrumset());
            }
        });

        if (sample != null)
        {
            // Swing uses the same 0 to 128 percentage mapping as panning.
            oSwingSeekBar.setProgress((int) (sample.getSwing() / 128.0f * 100.0f));
        }
        oSwingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                int progress = seekBar.getProgress();
                float fSwing = (progress / 100.0f) * 128.0f;
                // Only the sample is updated here; unlike panning, the player is not notified.
                mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote).setSwing((int)fSwing);
            }
        });

        // Fills every view from the current sample after all listeners are attached.
        refreshUI();

        Button oCloseButton = mRootView.findViewById(R.id.closeButton);
        oCloseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DrumsetInstrumentDialogFragment.this.dismiss();
            }
        });

        return dialog;
    }

    // Refresh UI
    public void refreshUI()
    {
        // Looks the sample up afresh so the display reflects edits made by any handler or by the
        // wav selection dialogs.
        Sample sample = mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote);

        // Defaults shown when there is no sample; the clear button appears only if an external
        // path is set.
        String sInstrumentButtonText = "…";
        mExternalWavButton.setText("…");
        mClearExternalWavButton.setVisibility(View.GONE);

        if (sample != null)
        {
            if (sample.getResourceName() != null)
            {
                EnumSample es = EnumSample.getEnumSampleByResourceName(sample.getResourceName());
                if (es != null)
                {
                    // The rate and volume controls are synced only when the resource name resolves
                    // to a known built-in sample.
                    sInstrumentButtonText = getString(R.string.strings_dash_separator, es.GroupTitle, es.Title);

                    RateSeekBar.setProgress(sample.getMinRateSemitone() + SEMITONES_STEP_MAX);
                    RateText.setText(String.format(getString(R.string.display_number), sample.getMinRateSemitone()));
                    VolumeMinSeekBar.setProgress((int) (sample.getLeftVolumeMin() * 100.0f));
                    VolumeMaxSeekBar.setProgress((int) (sample.getLeftVolumeMax() * 100.0f));
                    refreshVolumesTextViewsValues();
                }
                else
                {
                    // An unknown resource name is shown to the user instead of a title, and the
                    // other controls keep their previous values.
                    sInstrumentButtonText = getString(R.string.sample_not_found_with_sample_name, sample.getResourceName());
                }
            }
            if (sample.getExternalFilePath() != null)
            {
                File file = new File(sample.getExternalFilePath());
                if (file.exists())
                {
                    // A path whose file no longer exists keeps the placeholder text but still
                    // shows the clear button, so the stale path can be removed.
                    mExternalWavButton.setText(file.getName());
                }
                mClearExternalWavButton.setVisibility(View.VISIBLE);
            }
            else
            {
                mExternalWavButton.setText(getString(R.string.none__male));
            }
        }

        // Instrument Button
        MidiNoteWavButton.setText(sInstrumentButtonText);

        boolean bExternalFileExists = (sample != null && sample.getExternalFilePath() != null && new File(sample.getExternalFilePath()).exists());
        // The sub-panel is shown only when there is something to play: an external file that
        // exists, or a built-in resource with a non-zero id.
        boolean bSubPanelVisible = bExternalFileExists || (sample != null && sample.getResourceId() != 0);
        if (bSubPanelVisible)
        {
            SubPanelLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            SubPanelLayout.setVisibility(View.GONE);
        }

        // Keeps the drumset view behind the dialog in step with the changes made here, if it is
        // present.
        DrumsetFragment drumsetFragment = (DrumsetFragment) mActivity.getSupportFragmentManager().findFragmentByTag("drumset_fragment");
        if (drumsetFragment!=null)
        {
            drumsetFragment.refreshUI();
        }
    }

    /**
     * Labels both volume bars from the sample's left-channel values as whole percentages,
     * truncating, so 0.755 shows 75; a sample must exist for the note.
     */
    private void refreshVolumesTextViewsValues()
    {
        // Refresh TextViews
        TextView oVolumeMinTextView = mRootView.findViewById(R.id.volumeMinTextView);
        oVolumeMinTextView.setText(getString(R.string.strings_space_separator, getString(R.string.volume_minimum), getString(R.string.integer_to_string, (int) (mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote).getLeftVolumeMin() * 100.0f))));
        TextView oVolumeMaxTextView = mRootView.findViewById(R.id.volumeMaxTextView);
        oVolumeMaxTextView.setText(getString(R.string.strings_space_separator, getString(R.string.volume_maximum), getString(R.string.integer_to_string, (int) (mActivity.oSong.Drumset.getSampleByMidiNumber(InstrumentMidiNote).getLeftVolumeMax() * 100.0f))));
    }
}
