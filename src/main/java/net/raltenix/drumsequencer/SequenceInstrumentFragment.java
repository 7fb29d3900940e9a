/*
 * Lets the user write pitched notes for one drum-kit instrument, identified by its MIDI note, into
 * the dots of one sequence, using a grid of pads per measure and a horizontal piano roll. Tapping
 * a pad calls setSelectedPad, which looks up the chord deduced at that dot and rebuilds the piano
 * roll. The roll's keys are coloured, labelled and hidden relative to the song scale or that
 * chord. Tapping a key stores a semitone rate on the selected dot, moves the selection forward by
 * moveSteps and redraws the pads through refreshPadsInfo, which reads the song model held by the
 * activity each time. A random panel fills one dot or every dot with notes drawn from the dot's
 * chord, or the song's tuned intervals, within a chosen octave range and fill percentage. Display
 * modes, step size and random settings are read from the activity's SharedPreferences in
 * onCreateView and written back when their controls change, and setCurrentPlayingDot lets other
 * code mark the dot being played.
 */
package net.raltenix.drumsequencer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.raltenix.drumsequencer.enumeration.EnumInterval;
import net.raltenix.drumsequencer.enumeration.EnumMidi;
import net.raltenix.drumsequencer.enumeration.EnumNote;
import net.raltenix.drumsequencer.enumeration.EnumScale;
import net.raltenix.drumsequencer.project.BeatDot;
import net.raltenix.drumsequencer.project.Measure;
import net.raltenix.drumsequencer.project.Sequence;
import net.raltenix.drumsequencer.project.TunedIntervals;
import net.raltenix.drumsequencer.utils.FragmentUtils;

/**
 * State is filled in a fixed order. onCreate reads the arguments and creates the layout list.
 * onCreateView reads the instrument range and preferences, builds the pads before the piano roll,
 * and ends with setSelectedPad(0,0). After that, the click handlers change the song model in
 * mActivity.oSong and rebuild the pads, the piano roll or both.
 */
public class SequenceInstrumentFragment extends Fragment {
    public static final String TAG = "sequence_instrument_fragment";
    private static final String ARG_SEQUENCE_ID = "sequenceId";
    private static final String ARG_INSTRUMENT_MIDI_NOTE = "instrumentMidiNote";
    /**
     * Semitones per octave. The pitch-class folds below add a multiple of NB_NOTES before taking
     * %, because Java's % keeps the sign of a negative dividend and a negative index would break
     * the enum array lookups.
     */
    private static final int NB_NOTES = 12;

    // state
    private MainActivity mActivity;
    /**
     * Sequence id from the arguments; the Sequence itself is fetched again from mActivity.oSong on
     * each use rather than held in a field.
     */
    private int mSequenceId;
    /**
     * MIDI note of the instrument, used as the key into each BeatDot's beats list and the key
     * passed to clearMidiNote.
     */
    private int mInstrumentMidiNote;
    /**
     * Octave range of the instrument, taken from its sample's midiEnum, or from EnumMidi._133 when
     * the drumset has no sample for the note. The count is end - start + 1, so a range of 2..4
     * gives 3 octaves and 3 * EnumNote.values().length piano keys.
     */
    private int mInstrumentOctaveStart = 0;
    private int mInstrumentOctaveEnd = 0;
    private int mInstrumentOctavesCount = 0;
    /**
     * Intervals of the chord deduced at the selected dot, copied into an array by setSelectedPad;
     * empty when no chord is found there.
     */
    private int[] SelectedDotIntervals;
    /**
     * Pitch class of that chord's tonic, or -1 when there is none; loadPianoRoll adds NB_NOTES
     * before folding it, so -1 still yields an index in 0..11.
     */
    private int SelectedDotTonic;
    /**
     * Bar and dot of the selected pad. setSelectedPad reads the old pair to clear its highlight,
     * then normalises the new pair so it lies inside the sequence before storing it.
     */
    private int SelectedBarIndex;
    private int SelectedDotIndex;
    /**
     * Piano key colour mode: 0 hides note names, 1 shows them on grey with white text, 2 colours
     * them by interval above the song tonic, and 3 colours them by interval above the selected
     * dot's chord tonic.
     */
    private int mInstrumentColorMode;
    /**
     * Key filter: 0 shows every key, 1 only song-scale notes, and 2 only notes that are both in
     * the song scale and in the selected dot's chord.
     */
    private int mInstrumentDisplayNotesMode;
    /**
     * Measure count cached by loadsPadsViews and used as the modulus when the selection wraps past
     * the last bar.
     */
    private int mSequenceBarsCount;
    /**
     * Dots to advance after writing, clearing or randomising a note, and the jump of the left and
     * right buttons. The minus button stops at 0; the plus button has no limit.
     */
    private int moveSteps;
    /**
     * Song tonic as a pitch class; piano key colours, pad colours and the scale test all measure
     * intervals from it.
     */
    private int mSongTonic;
    /**
     * Song scale intervals, used to find the scale name shown above the roll.
     */
    private int[] mSongScaleIntervals;
    private ViewGroup mRootView;
    /**
     * Row of piano keys, replaced by a new LinearLayout on every loadPianoRoll. The layout
     * listener added in onResume reads this field when it fires, so it sees the current row.
     */
    private LinearLayout notesLayout;
    /**
     * Dot layout last marked pressed by setCurrentPlayingDot, kept so the next call can release
     * it.
     */
    private LinearLayout LastBarDotsPressedLayout;
    /**
     * Dot layouts per bar, in dot order. Separators are extra children of each bar row, so a row's
     * child index can differ from the dot index; this list is how a dot's view is reached.
     */
    private ArrayList<ArrayList<LinearLayout>> BarsDotsLayouts;
    /**
     * Dot count of each bar, cached for the wrapping arithmetic in setSelectedPad.
     */
    private ArrayList<Integer> BarsDotsCount;

    // instrument Random Settings
    private int mRandomFillPercent = 100;
    /**
     * Octave range for random notes, in instrument octave numbers. Each spinner's listener moves
     * the other spinner when the pair would cross, so that start stays at or below end.
     */
    private int mRandomOctaveStart = 0;
    private int mRandomOctaveEnd = 0;

    // one time move to go to pattern
    private boolean instrumentScrollViewScrolledTo = false;

    /**
     * Puts both ids in the arguments Bundle, which the framework keeps when it recreates the
     * fragment, so onCreate can read them back.
     */
    public static SequenceInstrumentFragment newInstance(int sequenceId, int instrumentMidiNote) {
        SequenceInstrumentFragment fragment = new SequenceInstrumentFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_SEQUENCE_ID, sequenceId);
        args.putInt(ARG_INSTRUMENT_MIDI_NOTE, instrumentMidiNote);
        fragment.setArguments(args);
        return fragment;
    }

    public SequenceInstrumentFragment() {
        // Required empty public constructor
    }

    /**
     * The cast requires the host activity to be a MainActivity. setHasOptionsMenu makes the
     * framework call onCreateOptionsMenu for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSequenceId = getArguments().getInt(ARG_SEQUENCE_ID);
            mInstrumentMidiNote = getArguments().getInt(ARG_INSTRUMENT_MIDI_NOTE);
        }
        mActivity = (MainActivity) getActivity();
        setHasOptionsMenu(true);
        // Created before any view exists so setCurrentPlayingDot's null guard passes early;
        // loadsPadsViews later replaces it with the filled list.
        BarsDotsLayouts = new ArrayList<>();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sequence_instrument, menu);
    }

    /**
     * The chords action pops the top back-stack entry before showing the chords fragment for the
     * same sequence. The method returns false for every item, the chords action included.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_sequence_chords){
            mActivity.getSupportFragmentManager().popBackStack();
            FragmentUtils.showSequenceChordsFragment(mActivity, mSequenceId, 100);
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Steps run in a set order. The octave range, the cleared chord fields and the preferences
        // are set before loadsViews, because the spinners, piano roll and pad positions read them.
        // The final setSelectedPad(0,0) then loads the first dot's chord and rebuilds the roll.
        // The null check on mSequence guards only the subtitle.
        final Sequence mSequence = mActivity.oSong.getSequenceById(mSequenceId);

        // toolbar
        ActionBar ab = mActivity.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            // The title joins the sequence string and the bass string whatever instrument is
            // shown.
            ab.setTitle(getResources().getString(R.string.sequence) +": "+ getResources().getString(R.string.bass));
            if(mSequence != null) {
                ab.setSubtitle(mSequence.getDisplayTitle());
            }
        }
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_sequence_instrument, container, false);


        // Find sequence instrument information
        if(mActivity.oSong.getDrumset().getSampleByMidiNumber(mInstrumentMidiNote) != null) {
            mInstrumentOctaveStart = mActivity.oSong.getDrumset().getSampleByMidiNumber(mInstrumentMidiNote).midiEnum.OctaveStart;
            mInstrumentOctaveEnd = mActivity.oSong.getDrumset().getSampleByMidiNumber(mInstrumentMidiNote).midiEnum.OctaveEnd;
        }else{
            // Without a sample for this note, the range of EnumMidi._133 is used.
            mInstrumentOctaveStart=EnumMidi._133.OctaveStart;
            mInstrumentOctaveEnd=EnumMidi._133.OctaveEnd;
        }
        // Inclusive count: a start of 1 and an end of 3 give 3 octaves.
        mInstrumentOctavesCount = mInstrumentOctaveEnd - mInstrumentOctaveStart + 1;

        SelectedDotTonic = -1;
        SelectedDotIntervals = new int[]{};
        // Folds the tonic MIDI note to a pitch class, e.g. 62 gives 2.
        mSongTonic = mActivity.oSong.getTonicMidiNote() % NB_NOTES;
        mSongScaleIntervals = mActivity.oSong.getIntervals();



        // Shared Preferences
        SharedPreferences sharedPref = mActivity.getPreferences(Context.MODE_PRIVATE);

        // preference fragment view visible
        boolean mSettingsLayoutVisible = sharedPref.getBoolean(getString(R.string.shared_preferences_sequence_instrument_settings_visible), false);
        // Of the two panels, only the random panel's flag is written back by this fragment, by the
        // random button and by the swipe-down; the settings panel flag is only read.
        boolean mRandomSettingsLayoutVisible = sharedPref.getBoolean(getString(R.string.shared_preferences_sequence_instrument_random_settings_visible), false);


        mInstrumentColorMode      = sharedPref.getInt(getString(R.string.shared_preferences_sequence_instrument_color_mode), 0);
        mInstrumentDisplayNotesMode = sharedPref.getInt(getString(R.string.shared_preferences_sequence_instrument_display_notes_mode), 0);
        // With no stored value, moveSteps is 1, so each written note advances one dot.
        moveSteps                   = sharedPref.getInt(getString(R.string.shared_preferences_sequence_instrument_move_steps), 1);

        // preferences for instrument random settings
        mRandomFillPercent = sharedPref.getInt(getString(R.string.shared_preferences_sequence_instrument_random_percent), 100);
        // With no stored values, the random range covers the whole instrument range. The
        // preference keys do not include the instrument note, so a stored range is shared by every
        // instrument that opens this screen.
        mRandomOctaveStart = sharedPref.getInt(getString(R.string.shared_preferences_sequence_instrument_random_octave_start), mInstrumentOctaveStart);
        mRandomOctaveEnd   = sharedPref.getInt(getString(R.string.shared_preferences_sequence_instrument_random_octave_end), mInstrumentOctaveEnd);

        // instrument settings
        final LinearLayout padsSettingsFragmentView = (LinearLayout) mRootView.findViewById(R.id.instrumentSettingsLayout);
        // Only a stored true changes the panel's visibility here; otherwise the visibility from
        // the inflated layout stays.
        if(mSettingsLayoutVisible) {
            padsSettingsFragmentView.setVisibility(View.VISIBLE);
        }
        // instrument Random Settings
        final View padsRandomSettingsFragmentView = mRootView.findViewById(R.id.instrumentRandomSettingsLayout);
        if( mRandomSettingsLayoutVisible) {
            padsRandomSettingsFragmentView.setVisibility(View.VISIBLE);
        }

        // Builds the pads first so BarsDotsLayouts and BarsDotsCount exist for the handlers and
        // for setSelectedPad, then the buttons, the random panel and a first piano roll.
        loadsViews();

        // button to switch mInstrumentDisplayNotesMode and save it in SharedPreferences
        final Button displayNotesModeButton = mRootView.findViewById(R.id.displayNotesModeButton);
        // Any stored value other than 0 or 1 shows the chord label, and the click handler treats
        // it like mode 2 by moving it back to 0.
        if (mInstrumentDisplayNotesMode == 0) {
            displayNotesModeButton.setText(getString(R.string.all));
        } else if (mInstrumentDisplayNotesMode == 1) {
            displayNotesModeButton.setText(getString(R.string.scale));
        } else {
            displayNotesModeButton.setText(getResources().getString(R.string.chord));
        }
        displayNotesModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles 0, 1, 2, 0, stores the new mode, and rebuilds the whole roll, since key
                // visibility is decided only while the keys are created.
                if (mInstrumentDisplayNotesMode == 0) {
                    mInstrumentDisplayNotesMode++;
                    displayNotesModeButton.setText(getResources().getString(R.string.scale));
                } else if (mInstrumentDisplayNotesMode == 1) {
                    mInstrumentDisplayNotesMode++;
                    displayNotesModeButton.setText(getResources().getString(R.string.chord));
                } else {
                    mInstrumentDisplayNotesMode = 0;
                    displayNotesModeButton.setText(R.string.all);
                }
                SharedPreferences sharedPref = mActivity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(getString(R.string.shared_preferences_sequence_instrument_display_notes_mode), mInstrumentDisplayNotesMode);
                editor.apply();
                loadPianoRoll();
            }
        });

        // instrument mInstrumentColorMode
        final Button instrumentColorButton = mRootView.findViewById(R.id.instrumentColorButton);
        // Any value other than 1, 2 or 3 shows the "no" label; on click, 0 moves to 1 while any
        // other unknown value resets to 0.
        if (mInstrumentColorMode == 1) {
            instrumentColorButton.setText(getResources().getString(R.string.notes));
        } else if (mInstrumentColorMode == 2) {
            instrumentColorButton.setText(getResources().getString(R.string.scale));
        } else if (mInstrumentColorMode == 3) {
            instrumentColorButton.setText(getResources().getString(R.string.chord));
        } else {
            instrumentColorButton.setText(getResources().getString(R.string.no));
        }
        instrumentColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles 0, 1, 2, 3, 0, then rebuilds the roll, because colours and label
                // visibility are set only when keys are created.
                if (mInstrumentColorMode == 0) {
                    mInstrumentColorMode = 1;
                    instrumentColorButton.setText(getResources().getString(R.string.notes));
                } else if (mInstrumentColorMode == 1) {
                    mInstrumentColorMode = 2;
                    instrumentColorButton.setText(getResources().getString(R.string.scale));
                } else if (mInstrumentColorMode == 2) {
                    mInstrumentColorMode = 3;
                    instrumentColorButton.setText(getResources().getString(R.string.chord));
                } else {
                    mInstrumentColorMode = 0;
                    instrumentColorButton.setText(getResources().getString(R.string.no));
                }
                SharedPreferences sharedPref = mActivity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(getString(R.string.shared_preferences_sequence_instrument_color_mode), mInstrumentColorMode);
                editor.apply();
                loadPianoRoll();
            }
        });

        // Selects bar 0, dot 0. The selection fields still hold their default 0 here, so the
        // unselect step clears the same pad just before it is selected again.
        setSelectedPad(0,0);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        final HorizontalScrollView instrument_scroll_view = mRootView.findViewById(R.id.instrumentScrollView);

        // one time move to go to pattern
        instrumentScrollViewScrolledTo = false;
        // The global-layout callback fires on every layout pass. The flag limits the scroll to the
        // first pass where more than NB_NOTES keys exist, landing on the key at index NB_NOTES,
        // which is labelled octave 2. The flag is cleared on each resume, so the scroll happens
        // again after returning. The child-count check keeps getChildAt from returning null when
        // the roll holds one octave or less.
        instrument_scroll_view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!instrumentScrollViewScrolledTo && NB_NOTES < notesLayout.getChildCount()) {
                    instrument_scroll_view.smoothScrollTo(notesLayout.getChildAt(NB_NOTES).getLeft(), 0);
                    instrumentScrollViewScrolledTo = true;
                }
            }
        });
    }

    /**
     * Pads come first so the per-bar lists exist. The piano roll comes last and is built with no
     * chord, as the selection is loaded only afterwards by setSelectedPad.
     */
    private void loadsViews() {
        loadsPadsViews();
        loadsTopControlInputsViews();
        loadsControlInputsViews();
        loadsRandomInputsViews();
        loadPianoRoll();
    }

    /**
     * initialize the random button showing or hiding the random settings
     */
    private void loadsTopControlInputsViews() {
        // Showing slides the panel in at once. Hiding disables the button for the 1000 ms
        // slide-out and only sets the panel GONE and re-enables the button in onAnimationEnd, so
        // no tap can arrive while the panel is leaving but still reads VISIBLE. The preference is
        // written at the tap, before the animation ends.
        final ImageButton randomButton = (ImageButton) mRootView.findViewById(R.id.randomButton);
        randomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences sharedPref = mActivity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                final View instrumentRandomSettingsLayout = mRootView.findViewById(R.id.instrumentRandomSettingsLayout);
                if (instrumentRandomSettingsLayout.getVisibility() == View.GONE) {
                    randomButton.setSelected(true);
                    instrumentRandomSettingsLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom));
                    instrumentRandomSettingsLayout.setVisibility(View.VISIBLE);
                    editor.putBoolean(getString(R.string.shared_preferences_sequence_instrument_random_settings_visible), true);
                } else {
                    randomButton.setSelected(false);
                    randomButton.setEnabled(false);
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            instrumentRandomSettingsLayout.setVisibility(View.GONE);
                            randomButton.setEnabled(true);
                        }
                    });
                    animation.setDuration(1000);
                    instrumentRandomSettingsLayout.startAnimation(animation);
                    editor.putBoolean(getString(R.string.shared_preferences_sequence_instrument_random_settings_visible), false);
                }
                editor.apply();
            }
        });
    }

    /**
     * initialize the control inputs (clear Pad, moveSteps, left, right)
     */
    private void loadsControlInputsViews() {

        // Clear Pad and clear all instrument patterns
        ImageButton clear_pad_button = mRootView.findViewById(R.id.clear_pad_button);
        // A short tap removes this instrument from the selected dot and advances. A long tap
        // removes it from every measure and leaves the selection where it is.
        clear_pad_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelectedPadRateSemitone();
            }
        });
        clear_pad_button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press so the click listener does not also fire.
                // Only the pads are redrawn; the piano roll is left as built.
                Sequence sequence = mActivity.oSong.getSequenceById(mSequenceId);
                for(int i = 0; i < sequence.getNbMeasures(); i++) {
                    sequence.getMeasure(i).clearMidiNote(mInstrumentMidiNote);
                }
                refreshPadsInfo();
                return true;
            }
        });

        // mInstrumentMoveSteps
        final TextView moveStepsTextView = mRootView.findViewById(R.id.moveStepsTextView);
        moveStepsTextView.setText(String.format(getString(R.string.display_number), moveSteps));
        ImageButton moveStepsMinusButton = mRootView.findViewById(R.id.moveStepsMinusButton);
        moveStepsMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at 0: from 1 it goes to 0. At 0 the left and right buttons stay on the
                // same dot, and writing a note no longer advances.
                if (moveSteps >= 1) {
                    moveSteps--;
                }

                moveStepsTextView.setText(String.format(getString(R.string.display_number), moveSteps));
                SharedPreferences sharedPref = mActivity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(getString(R.string.shared_preferences_sequence_instrument_move_steps), moveSteps);
                editor.apply();
            }
        });
        ImageButton moveStepsPlusButton = mRootView.findViewById(R.id.moveStepsPlusButton);
        moveStepsPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No upper limit. Large values still land on a valid dot, because setSelectedPad
                // subtracts whole bars until the index fits.
                moveSteps++;
                moveStepsTextView.setText(String.format(getString(R.string.display_number), moveSteps));
                SharedPreferences sharedPref = mActivity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(getString(R.string.shared_preferences_sequence_instrument_move_steps), moveSteps);
                editor.apply();
            }
        });

        // left and right
        ImageButton leftButton = mRootView.findViewById(R.id.leftButton);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Negative results step back only one bar: from dot 1 with moveSteps 4 the index
                // is -3, which selects the last dot of the previous bar rather than four dots
                // back.
                int padSetSelectedDotIndex = SelectedDotIndex - moveSteps;
                setSelectedPad(SelectedBarIndex, padSetSelectedDotIndex);
            }
        });
        ImageButton rightButton = mRootView.findViewById(R.id.rightButton);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forward moves wrap through bars. In a two-bar sequence of 16 dots each, bar 1
                // dot 14 plus 4 gives 18, which becomes bar 0 dot 2.
                int padSetSelectedDotIndex = SelectedDotIndex + moveSteps;
                setSelectedPad(SelectedBarIndex, padSetSelectedDotIndex);
            }
        });
    }

    private void loadsRandomInputsViews() {

        // Instrument Random Settings
        final View instrumentRandomSettingsLayout = mRootView.findViewById(R.id.instrumentRandomSettingsLayout);
        // Y grows downward, so an ACTION_UP more than 20 px below the ACTION_DOWN point counts as
        // a swipe down. startY lives in the listener object between the two events. Returning true
        // for every event keeps ACTION_UP coming to this listener and stops touches from reaching
        // views behind the panel.
        instrumentRandomSettingsLayout.setOnTouchListener(new View.OnTouchListener() {
            float startY = 0;

            @Override
            public boolean onTouch(View view, MotionEvent motion) {
                switch (motion.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startY = motion.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        float endY = motion.getY();
                        if ((endY - startY) > 20) {
                            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    instrumentRandomSettingsLayout.setVisibility(View.GONE);
                                }
                            });
                            instrumentRandomSettingsLayout.startAnimation(animation);
                            // As the random button's closing tap does: the button and the stored
                            // visibility follow the panel.
                            mRootView.findViewById(R.id.randomButton).setSelected(false);
                            mActivity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(getString(R.string.shared_preferences_sequence_instrument_random_settings_visible), false).apply();
                        }
                        break;
                }
                return true;
            }
        });

        // mSetNoteButton mRandom note
        ImageButton setNoteButton = mRootView.findViewById(R.id.instrumentSetRandowNoteButton);
        // A short tap randomises the selected dot, refreshes the pads and advances by moveSteps. A
        // long tap randomises every dot of the sequence without moving the selection.
        setNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPadRandomRateSemitone(SelectedBarIndex, SelectedDotIndex, true, true);
            }
        });
        setNoteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                fillRandomRateSemitone();
                Toast.makeText(getActivity(), "random notes set", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // mRandom Pad mRandom Fill Percent
        final TextView randomFillPercentTextView = mRootView.findViewById(R.id.randomFillPercentTextView);
        randomFillPercentTextView.setText(String.format(getString(R.string.percent_with_number), mRandomFillPercent));
        ImageButton randomFillPercentMinusButton = mRootView.findViewById(R.id.randomFillPercentMinusButton);
        randomFillPercentMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps of 5 with a floor of 5: from 5 the value drops to 0 and is reset to 5, so
                // this button never reaches 0 percent.
                mRandomFillPercent -= 5;
                if (mRandomFillPercent < 1) {
                    mRandomFillPercent = 5;
                }
                randomFillPercentTextView.setText(String.format(getString(R.string.percent_with_number), mRandomFillPercent));

                SharedPreferences sharedPref = mActivity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(getString(R.string.shared_preferences_sequence_instrument_random_percent), mRandomFillPercent);
                editor.apply();
            }
        });
        ImageButton randomFillPercentPlusButton = mRootView.findViewById(R.id.randomFillPercentPlusButton);
        randomFillPercentPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Capped at 100; a stored value such as 97 becomes 100 at the next press.
                mRandomFillPercent += 5;
                if (mRandomFillPercent > 100) {
                    mRandomFillPercent = 100;
                }
                randomFillPercentTextView.setText(String.format(getString(R.string.percent_with_number), mRandomFillPercent));

                SharedPreferences sharedPref = mActivity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(getString(R.string.shared_preferences_sequence_instrument_random_percent), mRandomFillPercent);
                editor.apply();
            }
        });

        // mRandom Pad mOctaveStart and mRandom Pad mOctaveEnd
        final Spinner instrumentRandomFromSpinner = mRootView.findViewById(R.id.instrumentRandomFromSpinner);
        final Spinner instrumentRandomToSpinner = mRootView.findViewById(R.id.instrumentRandomToSpinner);

        // mOctaveStart Spinner adapter
        List<String> octavesFromList = new ArrayList<>();
        // Spinner entries are octave numbers as text, so position p stands for octave
        // mInstrumentOctaveStart + p; a range of 2..4 gives the entries "2", "3" and "4".
        for (int i = 0; i < mInstrumentOctavesCount; i++) {
            octavesFromList.add(mInstrumentOctaveStart + i + "");
        }
        ArrayAdapter<String> octavesFromListAdapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item_tertiary, octavesFromList);
        octavesFromListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        instrumentRandomFromSpinner.setAdapter(octavesFromListAdapter);
        // Converts the stored octave back to a position: octave 3 with an instrument start of 2
        // selects position 1.
        instrumentRandomFromSpinner.setSelection(mRandomOctaveStart - mInstrumentOctaveStart);

        // spinner mOctaveStart on Item Selection Listener
        instrumentRandomFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a start above the current end moves the end spinner to the same
                // position; that spinner's listener then updates and stores mRandomOctaveEnd.
                mRandomOctaveStart = position + mInstrumentOctaveStart;
                SharedPreferences sharedPref = mActivity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(getString(R.string.shared_preferences_sequence_instrument_random_octave_start), mRandomOctaveStart);
                editor.apply();
                if (mRandomOctaveStart > mRandomOctaveEnd) {
                    instrumentRandomToSpinner.setSelection(mRandomOctaveStart - mInstrumentOctaveStart);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // mOctaveEnd Spinner adapter
        List<String> octavestoList = new ArrayList<>();
        // Built the same way as the start list, one entry per instrument octave.
        for (int i = 0; i < mInstrumentOctavesCount; i++) {
            octavestoList.add(mInstrumentOctaveStart + i + "");
        }
        ArrayAdapter<String> octavestoListAdapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item_tertiary, octavestoList);
        octavestoListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        instrumentRandomToSpinner.setAdapter(octavestoListAdapter);
        instrumentRandomToSpinner.setSelection(mRandomOctaveEnd - mInstrumentOctaveStart);

        // Spinner mOctaveEnd on Item Selection Listener
        instrumentRandomToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The mirror rule: an end below the start pulls the start spinner down to the same
                // octave.
                mRandomOctaveEnd = position + mInstrumentOctaveStart;
                SharedPreferences sharedPref = mActivity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(getString(R.string.shared_preferences_sequence_instrument_random_octave_end), mRandomOctaveEnd);
                editor.apply();
                if (mRandomOctaveEnd < mRandomOctaveStart) {
                    instrumentRandomFromSpinner.setSelection(mRandomOctaveEnd - mInstrumentOctaveStart);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * load Piano Roll to select rate semitone
     */
    private void loadPianoRoll() {
        // prepare inflater & container (LinearLayout) to generate the noteView
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rebuilds the chord and scale captions and the whole key row from the current fields. It
        // runs after every selection change and every mode change, because each key's colour,
        // label and visibility are fixed when the key is created.
        if (inflater == null) {
            return;
        }

        // scale name & chord name displayed on top
        final TextView scaleNameView = mRootView.findViewById(R.id.scaleNameTextView);
        final TextView chordNameView = mRootView.findViewById(R.id.chordNameTextView);

        // chord name
        int scaleSelectedDotIntervals = EnumScale.getScaleIndexByIntervals(SelectedDotIntervals);
        // The caption is the selected tonic's note title plus the matched EnumScale title,
        // prefixed with the chord string when that entry is flagged isChord. Intervals matching no
        // EnumScale entry leave the caption empty.
        String chordNameText = "";
        if (scaleSelectedDotIntervals >= 0) {
            chordNameText += EnumNote.values()[SelectedDotTonic].title + " " + EnumScale.values()[scaleSelectedDotIntervals].title;
            if (EnumScale.values()[scaleSelectedDotIntervals].isChord) {
                chordNameText = getResources().getString(R.string.chord) + " " + chordNameText;
            }
        }
        chordNameView.setText(chordNameText);

        // scale name
        int songScaleIndex = EnumScale.getScaleIndexByIntervals(mSongScaleIntervals);
        // The scale caption needs both a non-negative tonic and a known interval set; otherwise it
        // is cleared.
        String scaleNameText = "";
        if (mSongTonic >= 0 && songScaleIndex >= 0) {
            scaleNameText += EnumNote.values()[mSongTonic].title + " " + EnumScale.values()[songScaleIndex].title;
        }
        scaleNameView.setText(scaleNameText);

        // notes
        final LinearLayout instrumentlayout = mRootView.findViewById(R.id.instrumentLayout);
        // The previous key row is dropped along with its touch listeners, and a new row takes its
        // place in notesLayout.
        instrumentlayout.removeAllViews();
        notesLayout = new LinearLayout(getActivity());

        notesLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams llparamHorizontal = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        instrumentlayout.addView(notesLayout, llparamHorizontal);

        final EnumNote[] notesValues = EnumNote.values();
        final EnumInterval[] intervalsValues = EnumInterval.values();

        // Colour reference: the chord tonic in mode 3, the song tonic otherwise. In mode 3 with no
        // chord the tonic is -1, and the folded index below still stays in 0..11.
        int pianorollBaseRateSemitones = 0;
        if (mInstrumentColorMode == 3) {
            pianorollBaseRateSemitones = SelectedDotTonic;
        } else {
            pianorollBaseRateSemitones = mSongTonic;
        }

        // Set at each octave boundary and held until a visible key comes, so the 10 px gap goes on
        // the first shown key of each octave even when that octave's first keys are hidden.
        boolean addSmallSeparatorMargin = false;
        // Key index 0 is the lowest key whatever mInstrumentOctaveStart is. Labels count octaves
        // from 1, and tapping a key writes index - 24, so key 0 stores rate -24 and key 24 stores
        // rate 0.
        for(int pianoRollNote=0; pianoRollNote < mInstrumentOctavesCount*(EnumNote.values().length); pianoRollNote++){


            // create the pianoRollNoteView with xml file
            // get instrument_octave_layout information
            final LinearLayout noteView = (LinearLayout) inflater.inflate(R.layout.fragment_sequence_instrument_piano_key, notesLayout, false);
            final TextView noteNameTextView = noteView.findViewById(R.id.noteNameTextView);
            final ViewGroup noteNameTextLayout = noteView.findViewById(R.id.noteNameTextLayout);
            final View keyView = noteView.findViewById(R.id.keyView);

            // The label is the note at index % 12 and the octave index / 12 + 1, e.g. key 14 reads
            // as notesValues[2] followed by 2.
            String noteNameTitle = getString(R.string.strings_space_separator, notesValues[pianoRollNote%NB_NOTES].title, getString(R.string.integer_to_string, (pianoRollNote/NB_NOTES)+1));
            noteNameTextView.setText(noteNameTitle);

            // black keys background
            if( pianoRollNote%NB_NOTES==1 || pianoRollNote%NB_NOTES==3 || pianoRollNote%NB_NOTES==6|| pianoRollNote%NB_NOTES==8 || pianoRollNote%NB_NOTES==10){
                // Positions 1, 3, 6, 8 and 10 in each octave get the black-key background.
                keyView.setBackgroundResource(R.drawable.piano_key_black);
            }


            // Interval of this key above the reference tonic: with reference 9, key 2 gives (2 - 9
            // + 12) % 12 = 5, and that EnumInterval entry supplies the text and background
            // colours.
            final int rateRelativeMidiNotePositionNumber = (pianoRollNote-pianorollBaseRateSemitones+NB_NOTES)%NB_NOTES;

            noteNameTextView.setTextColor(Color.parseColor(intervalsValues[rateRelativeMidiNotePositionNumber].TextColor));
            String noteBackgroundColorHex = intervalsValues[rateRelativeMidiNotePositionNumber].Color;
            // The cast requires the key layout to give noteNameTextView a StateListDrawable
            // background; the colour filter is applied to that drawable.
            StateListDrawable noteBackgroundStateListDrawable  = (StateListDrawable) noteNameTextView.getBackground();

            noteBackgroundStateListDrawable.setColorFilter(Color.parseColor(noteBackgroundColorHex), PorterDuff.Mode.SRC);
            noteNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.label_text_height));

            int NoteNameTextLayoutVisibility = View.VISIBLE;
            // Mode 0 hides the whole name area. Mode 1 replaces the interval colours just set with
            // grey and white.
            if( mInstrumentColorMode == 0 ) {
                NoteNameTextLayoutVisibility = View.GONE;
            }
            noteNameTextLayout.setVisibility(NoteNameTextLayoutVisibility);

            if(mInstrumentColorMode == 1){
                noteBackgroundStateListDrawable.setColorFilter( Color.parseColor("#888888"), PorterDuff.Mode.SRC);
                noteNameTextView.setTextColor(Color.parseColor("#ffffff"));
            }


            // key hiding. Both sides are folded into 0..11, as for the colours above, so keys below
            // the tonic and chord intervals of an octave or more are matched too.
            boolean isSelectedDotDeductedChordNote = false;
            // Example: a chord tonic of 9 with interval 3 and key 12 give (12 - 9 + 12) % 12 = 3,
            // which matches, so that key counts as a chord note.
            for(int dotDeductedChordNote : SelectedDotIntervals){
                if(dotDeductedChordNote%NB_NOTES ==(pianoRollNote-SelectedDotTonic+NB_NOTES)%NB_NOTES) {
                    isSelectedDotDeductedChordNote = true;
                }
            }


            boolean isScaleNote = false;
            // Compares each song interval with the key's distance above the song tonic, a value in
            // 0..11.
            for (int n = 0; n< mActivity.oSong.getIntervals().length; n++) {
                if(mActivity.oSong.getIntervals()[n] ==(pianoRollNote-mSongTonic+NB_NOTES)%NB_NOTES){
                    isScaleNote = true;
                }
            }
            // Mode 1 hides keys outside the scale. Mode 2 hides keys outside the scale or outside
            // the chord, so with no chord at the selected dot, mode 2 hides every key.
            if((!isScaleNote && mInstrumentDisplayNotesMode >= 1 ) || (!isSelectedDotDeductedChordNote && mInstrumentDisplayNotesMode == 2)){
                noteView.setVisibility(View.GONE);
            }

            // font size depends on its interest:
            // not a scale note and not chord note : do not show the note
            if(!isSelectedDotDeductedChordNote && !isScaleNote){
                // A chord note outside the scale falls through all three branches and keeps the
                // normal label size set above.
                noteNameTextView.setVisibility(View.GONE);
            }else
            // scale note but not chord note: small text size
            if(!isSelectedDotDeductedChordNote && isScaleNote){
                noteNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.label_sm_text_height));
            }else
            // scale note and chord note: bold
            if(isSelectedDotDeductedChordNote && isScaleNote){
                noteNameTextView.setTypeface(null, Typeface.BOLD);
            }

            // notesLayout.addView
            final LinearLayout.LayoutParams oLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (pianoRollNote > 0 && pianoRollNote % EnumNote.values().length == 0) {
                addSmallSeparatorMargin = true;
            }

            // The check uses the visibility decided above, so a hidden key never takes the gap.
            // The margin is in pixels, not dp.
            if (addSmallSeparatorMargin && noteView.getVisibility() == View.VISIBLE) {
                oLayoutParams.setMargins(10, 0, 0, 0);
                addSmallSeparatorMargin = false;
            }
            this.notesLayout.addView(noteView, oLayoutParams);

            final int capturedPianoRollNote = pianoRollNote;
            // Keys act on release. ACTION_DOWN is consumed so that ACTION_UP is delivered, and
            // only then is the note written; any other action returns false and does nothing.
            noteView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        return true;
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // The -24 offset lines keys up with refreshPadsInfo, which shows rate r in
                        // octave (r + 36) / 12. Key 24 stores rate 0 and shows octave 3, as its
                        // own label does.
                        setSelectedPadRateSemitone(capturedPianoRollNote - 2 * NB_NOTES);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * load the pads of the sequence
     */
    private void loadsPadsViews(){

        // prepare inflater & container (LinearLayout) to generate the measure_row_layout
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Runs from onCreateView on the freshly inflated root. Each bar becomes a row added to
        // padsBarsLayout, and both per-bar lists are recreated so their indexes match the current
        // measure and dot counts.
        if (inflater == null) {
            return;
        }

        // get new sequence
        final Sequence mSequence = mActivity.oSong.getSequenceById(mSequenceId);

        // pads views
        final LinearLayout padsBarsLayout = (LinearLayout) mRootView.findViewById(R.id.padsBarsLayout);

        BarsDotsCount = new ArrayList<>();
        mSequenceBarsCount = mSequence.getNbMeasures();
        BarsDotsLayouts = new ArrayList<>();
        for (int mBarIndex = 0; mBarIndex < mSequence.getNbMeasures(); mBarIndex++) {
            final int mBarsIndex = mBarIndex;
            // get dots layout information ie LinearLayout container to define its number in the measure
            Measure mMeasure = mSequence.getMeasure(mBarIndex);
            // A new LinearLayout lays out its children horizontally by default, so each bar
            // becomes one row of dots.
            LinearLayout measureRowLayout = new LinearLayout(getActivity());
            padsBarsLayout.addView(measureRowLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            BarsDotsCount.add(mMeasure.getNbDots());
            ArrayList<LinearLayout> DotsLayouts = new ArrayList<>();
            for (int dotIndex = 0; dotIndex < mMeasure.getNbDots(); dotIndex++) {
                final int mDotsIndex = dotIndex;
                // dot layout
                LinearLayout dotLayout = (LinearLayout) inflater.inflate(R.layout.fragment_sequence_instrument_dot, measureRowLayout, false);
                DotsLayouts.add(dotLayout);
                // Zero width with weight 1 gives every dot in a bar an equal share of the row's
                // width, whatever the dot count.
                measureRowLayout.addView(dotLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                final LinearLayout dotsButtonLayout = dotLayout.findViewById(R.id.dotButtonLayout);
                // Each listener captures its own final copies of the bar and dot index, so a tap
                // selects that pad after the loop counters have moved on.
                dotsButtonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setSelectedPad(mBarsIndex, mDotsIndex);
                    }
                });
                TextView noteTextView = dotLayout.findViewById(R.id.noteTextView);
                noteTextView.setTextColor(Color.WHITE);

                // separator
                if (dotIndex % mMeasure.getTempoPrecision() == mMeasure.getTempoPrecision() - 1 && dotIndex != mMeasure.getNbDots() - 1) {
                    // A divider goes after each group of tempoPrecision dots but not after the
                    // last dot: 16 dots with precision 4 get dividers after dots 3, 7 and 11.
                    TextView separator = new TextView(getActivity());
                    separator.setBackgroundResource(android.R.drawable.divider_horizontal_bright);
                    LinearLayout.LayoutParams oLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    oLayoutParams.setMargins(2, 0, 2, 0);
                    measureRowLayout.addView(separator, oLayoutParams);
                }
            }

            BarsDotsLayouts.add(DotsLayouts);
        }
        // font & background depends on instrument pattern
        refreshPadsInfo();
    }
    /* set the font & background depending on the chord, mRate and if sequence has a note or not
        set each dot chord name & others
     */
    private void refreshPadsInfo() {

        // Redraws every pad from the model. Each pad gets a chord label and colour from the dot's
        // chord tonic relative to the song tonic; dots holding this instrument also get a note
        // name, octave, colour and vertical offset. It indexes BarsDotsLayouts by the current
        // measure and dot counts, so loadsPadsViews must have built the lists for the same
        // sequence.
        final Sequence mSequence = mActivity.oSong.getSequenceById(mSequenceId);
        final EnumNote[] notesValues = EnumNote.values();
        final EnumInterval[] intervalsValues = EnumInterval.values();

        for (int barIndex = 0; barIndex < mSequence.getNbMeasures(); barIndex++) {
            final Measure mMeasure = mSequence.getMeasure(barIndex);
            for (int dotIndex = 0; dotIndex < mMeasure.getNbDots(); dotIndex++) {
                final LinearLayout mDotbuttonLayout = BarsDotsLayouts.get(barIndex).get(dotIndex);
                final TextView positionChordTextView = mDotbuttonLayout.findViewById(R.id.chordTextView);
                final TextView positionNoteTextView = mDotbuttonLayout.findViewById(R.id.noteTextView);

                BeatDot dot = mMeasure.getBeatDot(dotIndex);
                // Adding 10 * NB_NOTES keeps the dividend positive even for a tonic of -1, giving
                // an index in 0..11; the colour is only used when a tonic exists.
                String textColor = intervalsValues[(dot.getChordTonicMidiNote()-mSongTonic+10*NB_NOTES)%NB_NOTES].TextColor;
                if (dot.getChordTonicMidiNote() >= 0) {
                    String chordTitle = EnumNote.values()[dot.getChordTonicMidiNote() % notesValues.length].title;
                    // A chord with intervals fills its EnumScale template with the tonic's name; a
                    // chord without intervals uses the unknown-intervals string.
                    if (dot.getChordIntervals().size() > 0) {
                        int chordIndex = EnumScale.getScaleIndexByIntervals(dot.getChordIntervals());
                        if (chordIndex >= 0) {
                            positionChordTextView.setText(String.format(EnumScale.values()[chordIndex].templateString, chordTitle));
                        }
                    }else{
                        positionChordTextView.setText(String.format(getString(R.string.chord_with_unknow_intervals), chordTitle));
                    }
                    // Background from the chord tonic's interval above the song tonic, e.g. chord
                    // tonic 7 with song tonic 0 selects EnumInterval entry 7.
                    String chordColor = intervalsValues[(dot.getChordTonicMidiNote()-mSongTonic+10*NB_NOTES)%NB_NOTES].Color;
                    positionChordTextView.getBackground().setColorFilter(Color.parseColor(chordColor), PorterDuff.Mode.SRC);
                    positionChordTextView.setTextColor(Color.parseColor(textColor));
                }else{
                    positionChordTextView.getBackground().setColorFilter( 0, PorterDuff.Mode.SRC);
                }

                if (dot.hasBeat(mInstrumentMidiNote)) {
                    // The stored rate is relative, with the name at (r + 120) % 12 and the octave
                    // at (r + 36) / 12: rate 0 shows as octave 3 and rate -24 as octave 1.
                    int positiveRate = dot.getMidiNoteRateSemitone(mInstrumentMidiNote);
                    String noteTitle = notesValues[(positiveRate+NB_NOTES*10)%NB_NOTES].title ;
                    int octave = (positiveRate+NB_NOTES*3)/NB_NOTES;
                    positionNoteTextView.setText(noteTitle + octave);
                    positionNoteTextView.setBackgroundResource(R.drawable.pad_default);
                    // Colour from the note's interval above the song tonic; adding 5 * NB_NOTES
                    // keeps the dividend non-negative for rates down to the tonic minus 60.
                    positionNoteTextView.setBackgroundColor(Color.parseColor(intervalsValues[(positiveRate-mSongTonic+5*NB_NOTES)%NB_NOTES].Color));
                    LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 25 );
                    // Higher notes sit higher in the pad: the top margin is 2 dp per semitone
                    // below the top of the instrument range. With an octave end of 4, rate 0 gives
                    // (5 * 12 - 36) * 2 = 48 dp and rate 12 gives 24 dp; the label itself is a
                    // fixed 25 px tall.
                    mLayoutParams.setMargins( 0, dpToPx(  (( mInstrumentOctaveEnd +1  )*NB_NOTES  - (positiveRate+NB_NOTES*3))*2 ) , 0 , 0);
                    positionNoteTextView.setLayoutParams(mLayoutParams);
                    positionNoteTextView.setTextColor(Color.parseColor(intervalsValues[(positiveRate-mSongTonic+5*NB_NOTES)%NB_NOTES].TextColor));

                }else{
                    positionNoteTextView.setBackgroundColor(0);
                    positionNoteTextView.setText("");
                }
            }
        }
    }

    /* select the new pad
    set mPianoRoll */
    private void setSelectedPad(int setSelectedBarIndex, int setSelectedDotIndex) {


        // Moves the highlight from the old pad to the new one, normalises the target into the
        // sequence and scrolls its bar into view. It then loads the dot's deduced chord into
        // SelectedDotTonic and SelectedDotIntervals and rebuilds the piano roll.
        LinearLayout padsBarsLayout = (LinearLayout) mRootView.findViewById(R.id.padsBarsLayout);

        // unselect previous pad
        LinearLayout currentBarLayout = (LinearLayout) padsBarsLayout.getChildAt(SelectedBarIndex);
        // Bounds are checked before reading the lists, so an out-of-range old pair only skips the
        // unselect step.
        if (currentBarLayout != null && SelectedBarIndex >= 0 && SelectedBarIndex < BarsDotsLayouts.size()) {
            ArrayList<LinearLayout> DotsLayouts = BarsDotsLayouts.get(SelectedBarIndex);
            if (SelectedDotIndex >= 0 && SelectedDotIndex < DotsLayouts.size()) {
                LinearLayout currentDotLayout = DotsLayouts.get(SelectedDotIndex);
                LinearLayout currentDotButtonLayout = currentDotLayout.findViewById(R.id.dotButtonLayout);
                currentDotButtonLayout.setSelected(false);
            }
        }

        // Past the end the index moves on bar by bar, wrapping after the last bar, e.g. 16 dots
        // and index 17 give bar+1 and dot 1, and index 40 gives bar+2 and dot 8. Any negative
        // index goes to the last dot of the previous bar, whatever its size.
        while (setSelectedDotIndex >= BarsDotsCount.get(setSelectedBarIndex)) {
            // Reads BarsDotsCount, so loadsPadsViews must have run before any call.
            setSelectedDotIndex -= BarsDotsCount.get(setSelectedBarIndex);
            setSelectedBarIndex = (setSelectedBarIndex + 1) % mSequenceBarsCount;
        }
        // Only one bar is stepped back here, so an index of any negative size still lands on a
        // real dot.
        if (setSelectedDotIndex < 0) {
            setSelectedBarIndex--;
            if (setSelectedBarIndex < 0) {
                setSelectedBarIndex = mSequenceBarsCount - 1;

            }
            setSelectedDotIndex = BarsDotsCount.get(setSelectedBarIndex) - 1;
        }

        // Stored before the lookups below, which read these fields.
        SelectedBarIndex = setSelectedBarIndex;
        SelectedDotIndex = setSelectedDotIndex;

        // select new pad
        LinearLayout newBarLayout = (LinearLayout) padsBarsLayout.getChildAt(SelectedBarIndex);
        // Bar rows are found by their position among padsBarsLayout's children, and the scroll
        // brings the bar's top edge to the top of the ScrollView.
        if (newBarLayout != null) {

            if (SelectedBarIndex < BarsDotsLayouts.size()) {
                ArrayList<LinearLayout> DotsLayouts = BarsDotsLayouts.get(SelectedBarIndex);
                if (SelectedDotIndex < DotsLayouts.size()) {
                    LinearLayout newDotLayout = DotsLayouts.get(SelectedDotIndex);
                    LinearLayout newDotButtonLayout = newDotLayout.findViewById(R.id.dotButtonLayout);
                    newDotButtonLayout.setSelected(true);
                }
            }


            // scroll view
            final ScrollView mPadsBarsScrollView = mRootView.findViewById(R.id.padsBarsScrollView);
            mPadsBarsScrollView.smoothScrollTo(0, newBarLayout.getTop());
        }

        // set mPianoRoll & mPianoRollView
        TunedIntervals newRelatifTunedIntervals = mActivity.oSong.getSequenceById(mSequenceId).getMeasure(SelectedBarIndex).getDotDeductedChord(SelectedDotIndex);
        // With a chord, the tonic is folded to a pitch class and the intervals are copied into the
        // array read by loadPianoRoll. Without one, the tonic goes back to -1 and the array to
        // empty, so the previous dot's chord never lingers.
        if (newRelatifTunedIntervals != null) {
            SelectedDotTonic = newRelatifTunedIntervals.MidiNote % EnumNote.values().length;
            SelectedDotIntervals = new int[newRelatifTunedIntervals.Intervals.size()];
            for (int i = 0; i < newRelatifTunedIntervals.Intervals.size(); i++) {
                SelectedDotIntervals[i] = newRelatifTunedIntervals.Intervals.get(i);
            }
        } else {
            SelectedDotTonic = -1;
            SelectedDotIntervals = new int[]{};
        }
        // Rebuilt on every selection change, because mode 3 colours and mode 2 hiding depend on
        // the dot's chord.
        loadPianoRoll();
    }

    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Scales by the screen's horizontal physical dpi over the 160 dpi baseline, e.g. an xdpi
        // of 320 turns 48 dp into 96 px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    // mRateSemitone on the selected pad
    private void setSelectedPadRateSemitone(int newPositiveRate) {

        // The rate is written at the instrument's position in dot.beats within
        // dot.beatsRatesSemitones, so the two lists are read as parallel. switchBeat is called
        // first when the instrument is absent so that indexOf finds it. The method then advances
        // the selection, rebuilding the roll for the new dot, and redraws the pads to show the new
        // note.
        BeatDot dot = mActivity.oSong.getSequenceById(mSequenceId).getMeasure(SelectedBarIndex).getBeatDot(SelectedDotIndex);
        if (dot != null) {
            if (!dot.hasBeat(mInstrumentMidiNote)) {
                dot.switchBeat(mInstrumentMidiNote);
            }
            dot.beatsRatesSemitones.set(dot.beats.indexOf(mInstrumentMidiNote), newPositiveRate);
        }

        int setSelectedDotIndex = SelectedDotIndex + moveSteps;
        setSelectedPad(SelectedBarIndex, setSelectedDotIndex);
        refreshPadsInfo();
    }

    //clear the instrument pattern on the selected pad
    private void clearSelectedPadRateSemitone() {

        // switchBeat is called only when the instrument is present, so a tap on an empty dot just
        // advances.
        BeatDot dot = mActivity.oSong.getSequenceById(mSequenceId).getMeasure(SelectedBarIndex).getBeatDot(SelectedDotIndex);
        if (dot != null && dot.hasBeat(mInstrumentMidiNote)) {
            dot.switchBeat(mInstrumentMidiNote);

        }

        int setSelectedDotIndex = SelectedDotIndex + moveSteps;
        setSelectedPad(SelectedBarIndex, setSelectedDotIndex);
        refreshPadsInfo();
    }

    // Random Pad mRate setRandomPadRate in the instrument scale according to the instrument mRate
    private void setPadRandomRateSemitone(int setRandomBarIndex, int setRandomDotIndex, boolean refreshAllPadsInfos, boolean switchNextDot) {

        // Writes or removes one random note for the instrument at the given dot.
        // refreshAllPadsInfos and switchNextDot let a caller filling many dots defer the redraw
        // and keep the selection.
        final Measure mMeasure = mActivity.oSong.getSequenceById(mSequenceId).getMeasure(setRandomBarIndex);
        BeatDot dot = mMeasure.getBeatDot(setRandomDotIndex);

        // The chord deduced at the dot takes priority, with the song's tuned intervals as the
        // fallback. When both are missing, nothing is written, but the selection still advances
        // and the pads still refresh as requested.
        TunedIntervals mSetTunedIntervals = mMeasure.getDotDeductedChord(setRandomDotIndex);
        if (mSetTunedIntervals == null) {
            mSetTunedIntervals = mActivity.oSong.getTunedIntervals();
        }

        int[] setRandomScale;
        int setRandomTonic = -1;
        if (mSetTunedIntervals != null) {
            setRandomTonic = mSetTunedIntervals.MidiNote % EnumNote.values().length;
            setRandomScale = new int[mSetTunedIntervals.Intervals.size()];
            for (int i = 0; i < mSetTunedIntervals.Intervals.size(); i++) {
                setRandomScale[i] = mSetTunedIntervals.Intervals.get(i);
            }
        } else {
            setRandomScale = new int[]{};
        }

        if (setRandomScale.length > 0) {
            // The octave is drawn uniformly from mRandomOctaveStart to mRandomOctaveEnd inclusive,
            // e.g. a range of 2..4 gives nextInt(3) + 2.
            Random rand = new Random();
            // random scale note
            int randomIntervalIndex = rand.nextInt(setRandomScale.length);
            // random instrument mOctave
            int randomOctave = rand.nextInt(mRandomOctaveEnd + 1 - mRandomOctaveStart) + mRandomOctaveStart;

            // Rate = interval + tonic + (octave - 3) * 12, matching the octave display in
            // refreshPadsInfo. For example, interval 7, tonic 2 and octave 4 give 21, shown as
            // notesValues[9] in octave 4.
            int setRandomInstrumentRate = setRandomScale[randomIntervalIndex] + setRandomTonic + (randomOctave - 3) * NB_NOTES;
            // mRandom Pad mNoteFill
            int randomNb = rand.nextInt(100);
            // nextInt(100) yields 0..99, so a fill percent of 100 writes every dot and 5 writes
            // about one in twenty; a miss removes any note this instrument already had on the dot.
            if (dot != null) {
                if (randomNb < mRandomFillPercent) {
                    if (!dot.hasBeat(mInstrumentMidiNote)) {
                        dot.switchBeat(mInstrumentMidiNote);
                    }
                    dot.beatsRatesSemitones.set(dot.beats.indexOf(mInstrumentMidiNote), setRandomInstrumentRate);
                } else {
                    if (dot.hasBeat(mInstrumentMidiNote)) {
                        dot.switchBeat(mInstrumentMidiNote);
                    }
                }
            }
        }
        // The advance starts from SelectedDotIndex, not from the randomised dot, so it moves the
        // current selection.
        if (switchNextDot) {
            int setSelectedDotIndex = SelectedDotIndex + moveSteps;
            setSelectedPad(SelectedBarIndex, setSelectedDotIndex);
        }
        if (refreshAllPadsInfos) {
            refreshPadsInfo();
        }
    }

    /**
     * Randomises every dot of every measure in order. The pad refresh is requested only for the
     * very last dot, so refreshPadsInfo runs once; the selection stays and the piano roll is not
     * rebuilt.
     */
    private void fillRandomRateSemitone() {
        Sequence mSequence = mActivity.oSong.getSequenceById(mSequenceId);
        for (int mBar = 0; mBar < mSequence.getNbMeasures(); mBar++) {
            Measure mMeasure = mSequence.getMeasure(mBar);
            for (int dotIndex = 0; dotIndex < mMeasure.getNbDots(); dotIndex++) {
                setPadRandomRateSemitone(mBar, dotIndex, (mBar == mSequence.getNbMeasures() - 1 && dotIndex == mMeasure.getNbDots() - 1), false);
            }
        }

    }

    /**
     * Marks the playing dot with the pressed state of its whole dot layout, while selection uses
     * the selected state of the inner button layout, so both can show at once. A call for another
     * sequence still releases the previous highlight without pressing anything.
     */
    public void setCurrentPlayingDot(int sequenceId, int measureIndex, int dotIndex) {
        // do not update view if fragment was destroyed
        if(BarsDotsLayouts == null){
            // BarsDotsLayouts is created in onCreate, so this guard returns only before then.
            // Until loadsPadsViews fills the list it is empty, and nothing is pressed.
            return;
        }

        // set currentPlayingDotIndex not pressed
        if(LastBarDotsPressedLayout != null) {
            LastBarDotsPressedLayout.setPressed(false);
        }


        // set currentPlayingDotIndex pressed
        if( sequenceId == mSequenceId && measureIndex < BarsDotsLayouts.size()) {
            ArrayList<LinearLayout> DotsLayouts = BarsDotsLayouts.get(measureIndex);
            if (DotsLayouts != null && dotIndex < DotsLayouts.size()) {
                DotsLayouts.get(dotIndex).setPressed(true);
                LastBarDotsPressedLayout = DotsLayouts.get(dotIndex);
            }
        }
    }
}
