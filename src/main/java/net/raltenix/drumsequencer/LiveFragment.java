/*
 * Builds a live-performance screen with two parts: song sequences shown as tappable rows, and
 * drumset samples shown as rows with mute and solo pads. Tapping a sequence row jumps playback to
 * it with looping on, and its next button queues it as the following loop target. refreshUI
 * rebuilds both sets of rows on every resume and fills the per-sequence bar, beat and precision
 * lists in the same order as the sequence rows, so one position indexes both.
 * refreshInstrumentsInfo restyles instrument rows by walking EnumMidi in the same order the rows
 * were created. Leaving the screen turns sequence looping off, and detaching restores speed
 * control and normal speed.
 */
package net.raltenix.drumsequencer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import net.raltenix.drumsequencer.enumeration.EnumMidi;
import net.raltenix.drumsequencer.project.Instrument;
import net.raltenix.drumsequencer.project.Sample;
import net.raltenix.drumsequencer.project.Sequence;

public class LiveFragment extends Fragment {
    public static final String TAG = "live_fragment";
    private MainActivity mActivity;

    private LinearLayout SequencesLayout;
    private LinearLayout InstrumentsMainLayout;
    private LinearLayout InstrumentsLayout;
    /**
     * Bar count of each sequence row in row order; with the beats and precision lists it is
     * compared against the playing sequence to decide which rows show a warning.
     */
    private List<Integer> SequencesBarsCounts = new ArrayList<Integer>();
    private List<Integer> SequencesBeatsCounts = new ArrayList<Integer>();
    private List<Integer> SequencesPrecisions = new ArrayList<Integer>();
    /**
     * Row position in SequencesLayout of the sequence marked as playing, or -1 when none is
     * marked.
     */
    private int currentPlayingSequenceIndex;
    private int currentPlayingSequenceBarsCount;
    private int currentPlayingSequenceBeatsCount;
    private int currentPlayingSequencePrecision;
    /**
     * Row position of the sequence queued with the next button, or -1 when nothing is queued.
     */
    private int nextPlayingSequenceIndex;
    /**
     * 0 makes a solo pad toggle the drumset's single-instrument note; 1 makes it mute every other
     * sample instead.
     */
    private int soloMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached here so every later callback can reach the song and player; the cast fails if the
        // host activity is not a MainActivity.
        mActivity = (MainActivity)getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.live, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.actionToggleInstrumentsLayout: {
                // Flips the instrument panel between VISIBLE and GONE; returning false afterwards
                // lets normal menu processing continue.
                InstrumentsMainLayout.setVisibility((InstrumentsMainLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
            }
        }

        return false;
    }

    // inflate the layout for this fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_live, container, false);

        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            // The title is replaced only when the song has a display title, while the subtitle
            // falls back to the no_title string for a null or empty song title.
            if (mActivity.oSong.getDisplayTitle() != null) {
                actionBar.setTitle(R.string.live);
            }
            String displayTitle = mActivity.oSong.getTitle();
            if (displayTitle == null || displayTitle.length() == 0) {
                displayTitle = getResources().getString(R.string.no_title);
            }
            actionBar.setSubtitle(displayTitle);
        }

        SequencesLayout = (LinearLayout) root.findViewById(R.id.layoutSequences);
        InstrumentsMainLayout = (LinearLayout) root.findViewById(R.id.instrumentsMainLayout);
        InstrumentsLayout = (LinearLayout) root.findViewById(R.id.instrumentsLayout);
        // State is reset each time a view is created, because the fragment object can outlive its
        // previous view.
        SequencesBeatsCounts = new ArrayList<Integer>();
        SequencesBarsCounts = new ArrayList<Integer>();
        SequencesPrecisions = new ArrayList<Integer>();
        currentPlayingSequenceIndex = -1;
        currentPlayingSequenceBarsCount = 0;
        currentPlayingSequenceBeatsCount = 0;
        currentPlayingSequencePrecision = 0;
        nextPlayingSequenceIndex = -1;
        soloMode = 0;

        Button soloModeButton = (Button) root.findViewById(R.id.soloModeButton);
        soloModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles between 0 and 1; the label here is set directly, and the per-instrument
                // solo labels follow in refreshInstrumentsInfo.
                soloMode = (soloMode == 0) ? 1 : 0;
                if (soloMode == 0) {
                    ((TextView)v).setText("S");
                } else {
                    ((TextView)v).setText(LiveFragment.this.getString(R.string.switch_shortest));
                }
                refreshInstrumentsInfo();
            }
        });

        ImageButton muteAllButton = (ImageButton) root.findViewById(R.id.muteAllButton);
        muteAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Instrument drumset = mActivity.getSong().getDrumset();
                // Only notes for which the drumset has a sample are muted; notes without a sample
                // return null and are skipped.
                for (int i=0; i<EnumMidi.values().length; i++) {
                    Sample sample = drumset.getSampleByMidiNumber(EnumMidi.values()[i].midiNote);
                    if (sample != null) {
                        sample.setMuted(true);
                    }
                }
                refreshInstrumentsInfo();
            }
        });

        ImageButton unMuteAllButton = (ImageButton) root.findViewById(R.id.unMuteAllButton);
        unMuteAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Instrument drumset = mActivity.getSong().getDrumset();
                for (int i=0; i<EnumMidi.values().length; i++) {
                    Sample sample = drumset.getSampleByMidiNumber(EnumMidi.values()[i].midiNote);
                    if (sample != null) {
                        sample.setMuted(false);
                    }
                }
                refreshInstrumentsInfo();
            }
        });

        // Speed control stays disabled while this screen is attached; onDetach re-enables it.
        mActivity.setPlayerSpeedControlEnabled(false);
        mActivity.setPlayerExtraControlVisibility(View.GONE);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are rebuilt on each resume so they reflect any song changes made on other screens.
        refreshUI();
    }

    @Override
    public void onStop() {
        super.onStop();
        // disable looping
        if (mActivity.isLoopSequence()) {
            mActivity.setLoopSequence(false);
            mActivity.setLoopSequenceNextSequenceIndex(-1);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity.setPlayerSpeedControlEnabled(true);
        mActivity.setPlayerSpeedPercent(100.0f); // restore default speed of the song
    }

    /**
     * Initialise views
     */
    private void refreshUI() {
        // Without an inflater no rows can be built, so the existing rows are left untouched.
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;

        LinearLayout button;

        // clear the sequences and instruments rows
        SequencesLayout.removeAllViews();
        InstrumentsLayout.removeAllViews();

        if (mActivity.oSong == null)
            Log.d("LYDE", "ActivitySequencer::refreshUI ((MainActivity)getActivity()).oSong is NULL");

        SequencesBeatsCounts = new ArrayList<Integer>();
        SequencesBarsCounts = new ArrayList<Integer>();
        SequencesPrecisions = new ArrayList<Integer>();
        for (int i = 0; i < mActivity.oSong.getNbSequences(); i++) {
            // Final copy captured by the row's click listeners.
            final int index = i;
            Sequence seq = mActivity.oSong.getSequence(index);
            if (seq != null) {
                SequencesBarsCounts.add(seq.getNbMeasures());
                SequencesBeatsCounts.add(seq.getNbBeats());
                SequencesPrecisions.add(seq.getTempoPrecision());
                button = (LinearLayout) inflater.inflate(R.layout.fragment_live_sequence_layout, SequencesLayout, false);
                SequencesLayout.addView(button);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        changePlayerSequence(index);
                    }
                });

                ImageButton colorButton = (ImageButton)button.findViewById(R.id.colorButton);
                // Color.parseColor throws IllegalArgumentException if the sequence color string
                // cannot be parsed; DARKEN tints the button background with that color.
                colorButton.getBackground().setColorFilter(Color.parseColor(seq.getColor()), PorterDuff.Mode.DARKEN);

                TextView textView = (TextView)button.findViewById(R.id.sequenceTextView);
                textView.setText(seq.getDisplayTitle());

                View nextImageButton = button.findViewById(R.id.nextImageButton);
                nextImageButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        setPlayerNextSequence(index);
                    }
                });
            }
        }

        // Instruments
        final Instrument drumset = mActivity.getSong().getDrumset();
        // One instrument row is created per EnumMidi value that has a sample, in enum order;
        // refreshInstrumentsInfo finds rows by counting in that same order.
        for (int i=0; i<EnumMidi.values().length; i++) {
            Sample sample = drumset.getSampleByMidiNumber(EnumMidi.values()[i].midiNote);
            if (sample != null) {
                final EnumMidi midiEnum = EnumMidi.values()[i];
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_live_instrument_layout, InstrumentsLayout, false);
                InstrumentsLayout.addView(layout);

                ImageView iconImageView = (ImageView)layout.findViewById(R.id.iconImageView);
                iconImageView.setImageResource(EnumMidi.values()[i].buttonIconResourceId);

                // Mute button
                final ImageButton muteButton = (ImageButton)layout.findViewById(R.id.muteButton);
                muteButton.setBackgroundResource(EnumMidi.values()[i].buttonResourceId);
                ViewGroup.LayoutParams params = muteButton.getLayoutParams();
                // Forces the pad height to the button_height dimension; requestLayout makes the
                // changed params take effect.
                params.height = (int)getResources().getDimension(R.dimen.button_height);
                muteButton.requestLayout();
                muteButton.setImageResource(EnumMidi.values()[i].buttonIconResourceId);
                muteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The sample is looked up again at click time, so the toggle acts on
                        // whatever drumset the song holds then.
                        Sample sample = mActivity.getSong().getDrumset().getSampleByMidiNumber(midiEnum.midiNote);
                        sample.setMuted(!sample.getMuted());
                        refreshInstrumentsInfo();
                    }
                });

                // Solo button
                final Button soloButton = (Button)layout.findViewById(R.id.soloButton);
                soloButton.setBackgroundResource(EnumMidi.values()[i].buttonResourceId);
                soloButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // In mode 0, clicking the pad of the note already set as single instrument
                        // resets it to 0, and clicking any other pad replaces it; for example,
                        // with note 36 set, clicking 36 gives 0 and clicking 38 gives 38.
                        if (soloMode == 0) {
                            Instrument drumset = mActivity.getSong().getDrumset();
                            if (midiEnum.midiNote == drumset.getSingleInstrumentMidiNote()) {
                                // cancel single instrument mode
                                drumset.setSingleInstrumentMidiNote(0);
                            } else {
                                // set single instrument mode on current clicked instrument
                                drumset.setSingleInstrumentMidiNote(midiEnum.midiNote);
                            }
                        } else {
                            // every instrument is muted except the current clicked one
                            Instrument drumset = mActivity.getSong().getDrumset();
                            // In mode 1, every present sample is muted except the clicked one, and
                            // the single-instrument note is left unchanged.
                            for (int i=0; i<EnumMidi.values().length; i++) {
                                Sample sample = drumset.getSampleByMidiNumber(EnumMidi.values()[i].midiNote);
                                if (sample != null) {
                                    if (sample.midiEnum.midiNote == midiEnum.midiNote) {
                                        sample.setMuted(false);
                                    } else {
                                        sample.setMuted(true);
                                    }
                                }
                            }
                        }
                        refreshInstrumentsInfo();
                    }
                });
            }
        }

        refreshInstrumentsInfo();

        // While the player is running, the row of its current sequence is marked as playing; play
        // is not called again, because setCurrentPlayingSequenceIndex only starts playback when
        // the player is stopped.
        if (!mActivity.mPlayer.mStopped && !mActivity.mPlayer.mStopping) {
            setCurrentPlayingSequenceIndex(mActivity.getCurrentSequenceIndex(), true);
        }
    }

    /**
     * Queues a sequence as the next loop target, turning looping on if it was off, and moves the
     * next marker to that row.
     */
    private void setPlayerNextSequence(int index) {
        if (!mActivity.isLoopSequence()) {
            mActivity.setLoopSequence(true);
        }
        mActivity.setLoopSequenceNextSequenceIndex(index);

        setNextPlayingSequenceIndex(index);
    }

    /**
     * Jumps to a sequence at once: looping on, current sequence set, and any queued next sequence
     * cleared before the row is marked as playing.
     */
    private void changePlayerSequence(int index) {
        mActivity.setLoopSequence(true);
        mActivity.setCurrentSequenceIndex(index);
        mActivity.setLoopSequenceNextSequenceIndex(-1);

        setCurrentPlayingSequenceIndex(index, true);
    }

    /**
     * Moves the playing mark and its animation to the row at index and refreshes the warning
     * icons; a negative index also clears the next marker and every warning. When the player is
     * stopped and setSequenceAsCurrent is true, playback starts at index.
     */
    public void setCurrentPlayingSequenceIndex(int index, boolean setSequenceAsCurrent) {
        if (SequencesLayout == null) {
            return;
        }

        // Row count bounds every index used below, since positions index both the rows and the
        // three count lists.
        int sequencesCount = SequencesLayout.getChildCount();

        // unset the previously playing sequence
        if (currentPlayingSequenceIndex >=0 && currentPlayingSequenceIndex < sequencesCount) {
            SequencesLayout.getChildAt(currentPlayingSequenceIndex).findViewById(R.id.playLayout).setSelected(false);

            ImageView imageView = (ImageView)SequencesLayout.getChildAt(currentPlayingSequenceIndex).findViewById(R.id.playImageView);
            imageView.clearAnimation();
            imageView.setImageDrawable(null);
            imageView.setVisibility(View.GONE);
        }

        // A negative index clears the next marker and all warnings, but
        // currentPlayingSequenceIndex keeps its old value.
        if (index < 0) {
            if (nextPlayingSequenceIndex >= 0) {
                ImageView imageView = (ImageView)SequencesLayout.getChildAt(nextPlayingSequenceIndex).findViewById(R.id.nextImageView);
                imageView.clearAnimation();
                imageView.setImageDrawable(null);
                imageView.setVisibility(View.GONE);
            }

            for (int i=0; i<sequencesCount; i++) {
                ImageView warningImageView = (ImageView)SequencesLayout.getChildAt(i).findViewById(R.id.warningImageView);
                warningImageView.setVisibility(View.GONE);
            }
        }

        // set PlayLayout state on PLAY
        if (index >=0 && index < sequencesCount) {
            currentPlayingSequenceIndex = index;

            // Once the queued sequence becomes the playing one, the queue is emptied; its next
            // icon is hidden a few lines below.
            if (currentPlayingSequenceIndex == nextPlayingSequenceIndex) {
                nextPlayingSequenceIndex = -1;
            }

            // get currently playing sequence informations
            currentPlayingSequenceBarsCount = mActivity.oSong.getSequence(currentPlayingSequenceIndex).getNbMeasures();
            currentPlayingSequenceBeatsCount = mActivity.oSong.getSequence(currentPlayingSequenceIndex).getNbBeats();
            currentPlayingSequencePrecision = mActivity.oSong.getSequence(currentPlayingSequenceIndex).getTempoPrecision();

            // show/hide warning on sequences
            for (int i=0; i<sequencesCount; i++) {
                // Integer values unbox to int, so this compares values; for example, if the
                // playing sequence has 4 bars, 4 beats and precision 4, a row with 2 bars gets the
                // warning and an identical row does not.
                if (SequencesBarsCounts.get(i) == currentPlayingSequenceBarsCount &&
                        SequencesBeatsCounts.get(i) == currentPlayingSequenceBeatsCount &&
                        SequencesPrecisions.get(i) == currentPlayingSequencePrecision) {
                    SequencesLayout.getChildAt(i).findViewById(R.id.warningImageView).setVisibility(View.GONE);
                } else {
                    SequencesLayout.getChildAt(i).findViewById(R.id.warningImageView).setVisibility(View.VISIBLE);
                }
            }

            SequencesLayout.getChildAt(currentPlayingSequenceIndex).findViewById(R.id.playLayout).setSelected(true);

            ImageView imageView = (ImageView)SequencesLayout.getChildAt(currentPlayingSequenceIndex).findViewById(R.id.playImageView);
            imageView.clearAnimation();
            imageView.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.button_sequencer_playing));
            // The cast requires button_sequencer_playing to be an animation-list drawable; start()
            // runs its frames.
            AnimationDrawable animationDrawable = (AnimationDrawable)imageView.getDrawable();
            animationDrawable.start();
            imageView.setVisibility(View.VISIBLE);

            ImageView nextImageView = (ImageView)SequencesLayout.getChildAt(currentPlayingSequenceIndex).findViewById(R.id.nextImageView);
            nextImageView.clearAnimation();
            nextImageView.setImageDrawable(null);
            nextImageView.setVisibility(View.GONE);
        }

        // While the player is already running, nothing is restarted here; the caller has already
        // updated the activity's sequence settings.
        if (mActivity.mPlayer.mStopped) {
            if (setSequenceAsCurrent) {
                mActivity.play(index, false);
            }
        }
    }

    /**
     * Moves the next marker to the row at index if it is in range, and starts the player if it is
     * stopped.
     */
    private void setNextPlayingSequenceIndex(int index) {
        int sequencesCount = SequencesLayout.getChildCount();
        if (index >= 0 && index < sequencesCount) {
            // Unset previous NEXT sequenceIndex
            if (nextPlayingSequenceIndex >= 0) {
                // Only one row can carry the "next" marker, so the previous one is cleared before
                // the new one is set. A row queued while playing keeps its playing mark.
                SequencesLayout.getChildAt(nextPlayingSequenceIndex).findViewById(R.id.playLayout).setSelected(nextPlayingSequenceIndex == currentPlayingSequenceIndex);

                ImageView imageView = (ImageView)SequencesLayout.getChildAt(nextPlayingSequenceIndex).findViewById(R.id.nextImageView);
                imageView.clearAnimation();
                imageView.setImageDrawable(null);
                imageView.setVisibility(View.GONE);
            }

            nextPlayingSequenceIndex = index;
            ImageView imageView = (ImageView)SequencesLayout.getChildAt(nextPlayingSequenceIndex).findViewById(R.id.nextImageView);
            imageView.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.icon_repeat_white));
            // The queued row shows a rotating repeat icon until it is cleared.
            Animation animationRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
            imageView.startAnimation(animationRotate);
            imageView.setVisibility(View.VISIBLE);
        }

        if (mActivity.mPlayer.mStopped) {
            // Starts playback without naming a sequence, leaving the choice to the player.
            mActivity.play(false);
        }
    }

    /**
     * Restyles each instrument row from current state: an unmuted sample shows its instrument pad
     * and a muted one shows pad_default, the solo pad is highlighted only for the
     * single-instrument note, and solo labels follow soloMode.
     */
    private void refreshInstrumentsInfo() {
        Instrument drumset = mActivity.getSong().getDrumset();
        // Advances only for notes that have a sample, matching the row creation order in
        // refreshUI; this requires that the drumset has not gained or lost samples since the rows
        // were built.
        int layoutIndex = 0;
        for (int i=0; i<EnumMidi.values().length; i++) {
            Sample sample = drumset.getSampleByMidiNumber(EnumMidi.values()[i].midiNote);
            final EnumMidi midiEnum = EnumMidi.values()[i];
            if (sample != null) {
                LinearLayout layout = (LinearLayout) InstrumentsLayout.getChildAt(layoutIndex);
                TextView textView = (TextView)layout.findViewById(R.id.titleTextView);
                textView.setText(EnumMidi.values()[i].drumTitleShort);

                // MuteButton
                ImageButton muteButton = (ImageButton)layout.findViewById(R.id.muteButton);
                if (!sample.getMuted()) {
                    muteButton.setBackgroundResource(midiEnum.buttonResourceId);
                } else {
                    muteButton.setBackgroundResource(R.drawable.pad_default);
                }

                // SoloButton
                Button soloButton = (Button)layout.findViewById(R.id.soloButton);
                if (drumset.getSingleInstrumentMidiNote() == midiEnum.midiNote) {
                    soloButton.setBackgroundResource(midiEnum.buttonResourceId);
                } else {
                    soloButton.setBackgroundResource(R.drawable.pad_default);
                }
                String soloBtnstr;
                if (soloMode == 0) {
                    soloBtnstr = getString(R.string.solo_shortest);
                } else {
                    soloBtnstr = getString(R.string.switch_shortest);
                }
                soloButton.setText(soloBtnstr);
                layoutIndex++;
            }
        }
    }
}
