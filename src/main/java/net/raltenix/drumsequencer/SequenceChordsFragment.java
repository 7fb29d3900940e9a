package net.raltenix.drumsequencer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CustomToast;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import net.raltenix.drumsequencer.enumeration.EnumInterval;
import net.raltenix.drumsequencer.enumeration.EnumMidi;
import net.raltenix.drumsequencer.enumeration.EnumNote;
import net.raltenix.drumsequencer.enumeration.EnumScale;
import net.raltenix.drumsequencer.project.BeatDot;
import net.raltenix.drumsequencer.project.Measure;
import net.raltenix.drumsequencer.project.Sequence;
import net.raltenix.drumsequencer.utils.FragmentUtils;
import net.raltenix.drumsequencer.utils.TunedScale;
import net.raltenix.drumsequencer.utils.TunedScales;

/**
 * Chords sequencer.
 * 	Select a root note & octave and a scale or chord, and display all possible notes or the chord.
 * 	You can toggle each note and make the beat note change each beat.
 */
public class SequenceChordsFragment extends Fragment 
{
	private MainActivity mActivity;
	private ViewGroup mRootView;
	/**
	 * Argument keys.
	 */
	private static final String ARG_SEQUENCE_ID = "sequenceId";
	private static final String ARG_INSTRUMENT_MIDI_NOTE = "instrumentMidiNote";
	private static final int NB_NOTES = 12;
	/**
	 * Identify the sequence displayed.
	 */
	private int SequenceId;
	/**
	 * Store instrument midi note as a way to retrieve beat notes for instrument with respect to the tonic.
	 */
	private int mInstrumentMidiNote;
	/**
	 * Instrument octave range.
	 */
	private int mInstrumentOctaveStart = 1;
	private int mInstrumentOctaveEnd = 4;
	
	public static final String TAG = "sequence_chords_fragment";
	
	/**
	 * Button opening the custom intervals dialog.
	 */
	private ImageButton mChordCustomIntervalsButton;
	/**
	 * Dialog layouts.
	 */
	private ViewGroup mTonicLayout;
	private ViewGroup mChordsSelectTypesLayout;
	private LinearLayout mChordSelectAllChordsNotesLayout;
	private ViewGroup mIntervalsLayout;
	private LinearLayout mIntervalsNotesLayout;
	private int mSelectedBarIndex;
	private int mSelectedDotIndex;
	private int mSequenceBarsCount;
	private ArrayList<Integer> BarsDotsCount;
	/**
	 * Store bars pads dots layouts to refresh their state on play.
	 */
	private ArrayList<ArrayList<LinearLayout>> BarsDotsLayouts;
	private LinearLayout LastBarDotsPressedLayout;
	/**
	 * Customization.
	 */
	private boolean ShowOnlyNotesInScale = false;
	private int mSongRootNote;
	private int[] mSongScaleIntervals;
	/**
	 * The chord selected pad.
	 */
	private BeatDot mSelectedBeatDot;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment SequenceChordsFragment.
	 */
	public static SequenceChordsFragment newInstance(int sequenceId, int instrumentMidiNote) 
	{
	    SequenceChordsFragment fragment = new SequenceChordsFragment();
	    Bundle args = new Bundle();
	    args.putInt(ARG_SEQUENCE_ID, sequenceId);
	    args.putInt(ARG_INSTRUMENT_MIDI_NOTE, instrumentMidiNote);
	    fragment.setArguments(args);
	    return fragment;
	}

	/**
	 * Mandatory empty constructor for the fragment manager to
	 * instantiate the fragment (e.g. upon screen orientation changes).
	 */
	public SequenceChordsFragment() 
	{
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    	super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sequence_chords, menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// menu item selected
		int itemId = item.getItemId();
		// The current fragment is popped before the instruments view is shown, so the two do not
		// stack.
		if (itemId == R.id.action_show_sequence_instrument_fragment)
		{			
			// go back to sequence instruments list
			mActivity.getSupportFragmentManager().popBackStack();
			// replace with new fragment
			FragmentUtils.showSequenceInstrumentFragment(mActivity, SequenceId, 133);
		}
		else if (itemId == R.id.action_detect_scale)
		{
			SequenceChordsDetectScaleDialogFragment.newInstance(SequenceId).show(mActivity.getSupportFragmentManager(), null);
		}
		// Returning false lets menu processing continue after this handler.
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    // get passed arguments
	    if (getArguments() != null) 
	    {
	    	SequenceId = getArguments().getInt(ARG_SEQUENCE_ID);
	    	mInstrumentMidiNote = getArguments().getInt(ARG_INSTRUMENT_MIDI_NOTE);
	    }
	    // The host must be a MainActivity, or this cast throws.
	    mActivity = (MainActivity) getActivity();
	    mSelectedBarIndex = 0;
	    mSelectedDotIndex = 0;
	    // set instrument octave range
	    EnumMidi enumMidi = EnumMidi.getEnumMidiByMidiNote(mInstrumentMidiNote);
	    // With no EnumMidi entry for the note, the default range of octaves 1 to 4 is kept.
	    if (enumMidi != null)
	    {
	    	mInstrumentOctaveStart = enumMidi.OctaveStart;
	    	mInstrumentOctaveEnd = enumMidi.OctaveEnd;
	    }
	    // select first beat dot
        if (mActivity.oSong != null)
        {
        	Sequence oSequence = mActivity.oSong.getSequenceById(SequenceId);
    	    if (oSequence != null)
    	    {
    	    	// Assumes the sequence has at least one measure with at least one dot.
    	    	mSelectedBeatDot = oSequence.getMeasure(mSelectedBarIndex).getBeatDot(mSelectedDotIndex);
        	}
    	}
        // choice menu items onCreateOptionsMenu
	    setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Register button to main activity action bar
		ActionBar actionBar = mActivity.getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			String title = getResources().getString(R.string.sequence) + ": " + getResources().getString(R.string.chords);
			actionBar.setTitle(title);
		}
		// This only touches the action bar, so it can run before the layout is inflated.
		refreshSequenceInfo();
		
		// Inflate the layout for this fragment
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_sequence_chords, container, false);
		// retrieve our views
		mChordsSelectTypesLayout = (ViewGroup)mRootView.findViewById(R.id.chordsSelectTypesLayout);
		mChordSelectAllChordsNotesLayout = (LinearLayout)mRootView.findViewById(R.id.chordSelectAllChordsNotesLayout);
		mIntervalsLayout = (ViewGroup)mRootView.findViewById(R.id.intervalsLayout);
		mIntervalsNotesLayout = (LinearLayout)mRootView.findViewById(R.id.intervalsNotesLayout);
		mTonicLayout = (ViewGroup)mRootView.findViewById(R.id.tonicLayout);
		// Retrieve song scale
		mSongRootNote = (mActivity.oSong.getTonicMidiNote()) % NB_NOTES;
		mSongScaleIntervals = mActivity.oSong.getIntervals();
		// Choose intervals manually
		mChordCustomIntervalsButton = (ImageButton)mRootView.findViewById(R.id.chordCustomIntervalsButton);
		
		// Setup views
		loadViews();
		
	    return mRootView;
	}
	
	/**
	 * Shows the sequence title as the action bar subtitle. The sequence must exist.
	 */
	private void refreshSequenceInfo()
	{
		Sequence oSequence = mActivity.oSong.getSequenceById(SequenceId);
		String title;
		ActionBar actionBar = mActivity.getSupportActionBar();
		if (actionBar != null)
		{
			title = oSequence.getDisplayTitle();
			actionBar.setSubtitle(title);
		}
	}
	
	/**
	 * Pads load first because setSelectedPad(0, 0) sets mSelectedBeatDot and the indexes read by
	 * every later refresh. mChordCustomIntervalsButton must already be found, since that refresh
	 * changes its visibility. Each loader adds views without clearing, so this runs once per
	 * inflated view.
	 */
	private void loadViews()
	{
		// first load bars, dots & pads beat views
		loadPadsViews();
		// load chord related inputs (root note, octave, chords, intervals, clear)
		loadChordControlInputsViews();
		// load chord related dialogs
		loadChordSelectInputsViews();
		loadChordSelectSongScalesViews();
		loadChordSelectAllChordsViews();
		loadChordIntervalsInputsViews();
		loadChordIntervalsViews();
		loadChordRootNoteInputsViews();
		loadChordRootNoteNotesButtons();
	}
	
	/**
	 * Set some overall control buttons click listeners.
	 * Root note, Select chords, Clear pads, Transpose root note, Customize chord intervals manually.
	 */
    private void loadChordControlInputsViews()
	{
        // chord root note button
        Button oButton = (Button)mRootView.findViewById(R.id.chordRootNoteButton);
        oButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				if (mTonicLayout.getVisibility() == View.VISIBLE)
				{
					mTonicLayout.setVisibility(View.GONE);
				}
				else
				{
					mTonicLayout.setVisibility(View.VISIBLE);
					// load appearance animation
					Animation transition = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
					transition.setDuration(300);
					mTonicLayout.startAnimation(transition);
				}
			}
		});
        // chord root note octave minus button
        ImageButton oImageButton = (ImageButton)mRootView.findViewById(R.id.beatTonicOctaveMinusButton);
        oImageButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				Measure oMeasure = mActivity.oSong.getSequenceById(SequenceId).getMeasure(mSelectedBarIndex);
				BeatDot oBeatDot = oMeasure.getBeatDot(mSelectedDotIndex);
				
				// Integer division gives the octave. Tonic 50 is octave 4. Stepping down gives 36
				// + 50 % 12 = 38, so the pitch class is kept.
				int octave = (oBeatDot.getChordTonicMidiNote() / NB_NOTES);
				// decrease octave or do nothing if already at octaveStart octave
				if (octave > mInstrumentOctaveStart)
				{
					// Clamped so the octave never goes below the instrument's first octave.
					octave -= 1;
				}
				// reset tonic to new octave
				oBeatDot.setChordTonicMidiNote(octave * NB_NOTES + (oBeatDot.getChordTonicMidiNote() % NB_NOTES), oMeasure.getNbDots(), oMeasure.getTempoPrecision());
				// rebuild sequence
				fillSequence();
				// notify updates
				refreshRootNoteOctaveText();
				refreshPadsInfo();
				refreshBeatChordProgression();
				loadChordIntervalsViews();
			}
		});
        // chord root note octave plus button
        oImageButton = (ImageButton)mRootView.findViewById(R.id.beatTonicOctavePlusButton);
        oImageButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				Measure oMeasure = mActivity.oSong.getSequenceById(SequenceId).getMeasure(mSelectedBarIndex);
				BeatDot oBeatDot = oMeasure.getBeatDot(mSelectedDotIndex);

				// Same derivation as the minus button. Tonic 38 stepping up gives 48 + 2 = 50.
				int octave = (oBeatDot.getChordTonicMidiNote() / NB_NOTES);
				// increase octave or do nothing if already at octaveEnd octave
				if (octave < mInstrumentOctaveEnd)
				{
					// Clamped so the octave never goes above the instrument's last octave.
					octave += 1;
				}
				// reset tonic to new octave
				oBeatDot.setChordTonicMidiNote(octave * NB_NOTES + (oBeatDot.getChordTonicMidiNote() % NB_NOTES), oMeasure.getNbDots(), oMeasure.getTempoPrecision());
				// rebuild sequence
				fillSequence();
				// notify updates
				refreshRootNoteOctaveText();
				refreshPadsInfo();
				refreshBeatChordProgression();
				loadChordIntervalsViews();
			}
		});
        // select type button
        oButton = (Button)mRootView.findViewById(R.id.selectChordButton);
        oButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				if (mChordsSelectTypesLayout.getVisibility() == View.VISIBLE)
				{
					// hide layout
					mChordsSelectTypesLayout.setVisibility(View.GONE);
				}
				else
				{
					// refresh and display layout
					refreshChordsSelectLayout();
					mChordsSelectTypesLayout.setVisibility(View.VISIBLE);
					// load appearance animation
					Animation transition = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
					transition.setDuration(300);
					mChordsSelectTypesLayout.startAnimation(transition);
				}
			}
		});
        // choose custom intervals button
        mChordCustomIntervalsButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				if (mIntervalsLayout.getVisibility() == View.VISIBLE)
				{
					mIntervalsLayout.setVisibility(View.GONE);
				}
				else
				{
					// do we have intervals to modify ?
					if (mSelectedBeatDot.getChordTonicMidiNote() >= 0 
							&& mSelectedBeatDot.getChordIntervals().size() > 0)
					{
						mIntervalsLayout.setVisibility(View.VISIBLE);
					}
					else
					{
						// notify unsupported action
						CustomToast.makeText(mActivity, "choose tonic and chord first", Toast.LENGTH_SHORT, R.layout.toast_success).show();
					}
				}
			}
		});
        // clear pad button
        ImageButton oImageButton1 = (ImageButton)mRootView.findViewById(R.id.clearPadButton);
        oImageButton1.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				clearSelectedBeatChord();
			}
		});
	}

    /**
     * Choose a chord display button label.
     */
    private void refreshSelectChordButton()
    {
        Button oButton = (Button)mRootView.findViewById(R.id.selectChordButton);
        String label;
        
        // Returns a negative index when the intervals match no known scale or chord. The button
        // then shows "?".
        int scaleIndex = EnumScale.getScaleIndexByIntervals(mSelectedBeatDot.getChordIntervals());
        if (mSelectedBeatDot.getChordIntervals().size() > 0
        		&& scaleIndex >= 0)
        {
        	label = EnumScale.values()[scaleIndex].title;
        }
        else
        {
        	label = "?";
        }
        oButton.setText(label);
    }

    /**
     * Show the customize intervals button only when the beat has a tonic and a chord.
     */
    private void refreshCustomizeChordIntervalsButton()
    {
        if (mSelectedBeatDot.getChordTonicMidiNote() >= 0 
        		&& mSelectedBeatDot.getChordIntervals().size() > 0)
        {
        	mChordCustomIntervalsButton.setVisibility(View.VISIBLE);
        }
        else
        {
        	mChordCustomIntervalsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Draw bars dots pads.
     * Each dot shows the chord name, colored relatively to the song root,
     * and the notes played by the instrument.
     */
    private void loadPadsViews()
    {
        LayoutInflater oInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (oInflater == null)
        {
        	return;
        }
        
        Sequence oSequence = mActivity.oSong.getSequenceById(SequenceId);
        // fill bars pads layout
        LinearLayout oLayout = (LinearLayout)mRootView.findViewById(R.id.padsBarsLayout);
    	LinearLayout oButtonsLayout;
    	TextView oTextView;
    	LinearLayout.LayoutParams oLayoutParams;
        mSequenceBarsCount = oSequence.getNbMeasures();
        // Both lists are indexed [bar][dot]. Separator views sit between dots in each row, so row
        // child indexes do not match dot indexes. These lists are used to find dot views instead.
        BarsDotsCount = new ArrayList<Integer>();
        BarsDotsLayouts = new ArrayList<ArrayList<LinearLayout>>();
        for (int barsCount = 0; barsCount < oSequence.getNbMeasures(); barsCount++)
        {
            // get measure
        	Measure oMeasure = oSequence.getMeasure(barsCount);
        	// add bar pads layout
            oButtonsLayout = new LinearLayout(getActivity());
            // Rows are added in bar order. setSelectedPad finds a bar's row through
            // getChildAt(barIndex).
            oLayout.addView(oButtonsLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
            		LinearLayout.LayoutParams.WRAP_CONTENT));
            // remember bar dots count & layouts
            BarsDotsCount.add(oMeasure.getNbDots());
            ArrayList<LinearLayout> oArrayList = new ArrayList<LinearLayout>();
            // add measure dots
            for (int dotsCount = 0; dotsCount < oMeasure.getNbDots(); dotsCount++)
            {
            	LinearLayout oDotsLayout = (LinearLayout)oInflater.inflate(R.layout.fragment_sequence_chords_dot, oButtonsLayout, false);
            	// remember bar dot layout
            	oArrayList.add(oDotsLayout);
            	// subscribe that layout
            	oLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				oLayoutParams.setMargins(1, 0, 1, 0);
				oButtonsLayout.addView(oDotsLayout, oLayoutParams);
        		final int finalBarsCount = barsCount;
        		final int finalDotsCount = dotsCount;
        		oDotsLayout.setOnClickListener(new View.OnClickListener() 
        		{
					@Override
					public void onClick(View v) 
					{
						// set view as selected
						setSelectedPad(finalBarsCount, finalDotsCount);
					}
				});
        		// add tempo separator
        		if (dotsCount % oMeasure.getTempoPrecision() == (oMeasure.getTempoPrecision() - 1) 
        				&& dotsCount != (oMeasure.getNbDots() - 1))
        		{
        			// A separator follows every tempoPrecision-th dot except the last. With 16
        			// dots and precision 4 they come after dots 3, 7 and 11.
        			oTextView = new TextView(getActivity());
        			oTextView.setBackgroundResource(android.R.drawable.divider_horizontal_bright);
        			oLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        			oLayoutParams.setMargins(2, 0, 2, 0);
        			oButtonsLayout.addView(oTextView, oLayoutParams);
        		}
            }
            // remember bar dots layouts
            this.BarsDotsLayouts.add(oArrayList);
        }
        // update beat dots
        refreshPadsInfo();
        // select first sequence note
        setSelectedPad(0, 0);
    }
    
    /**
     * Update dots info : choose chord colors / text info, get sequence dot.
     * Display note rates at the bottom.
     */
    private void refreshPadsInfo()
    {
		// May be called after the fragment has detached from its activity. In that case nothing is
		// drawn.
		if (getActivity() == null)
		{
			return;
		}
		
        Sequence oSequence = mActivity.oSong.getSequenceById(SequenceId);
        EnumInterval[] intervals = EnumInterval.values();
        
        // fill bars pads layout
        for (int barsCount = 0; barsCount < oSequence.getNbMeasures(); barsCount++)
        {
            // get measure
        	Measure oMeasure = oSequence.getMeasure(barsCount);
        	
            // add measure dots
            for (int dotsCount = 0; dotsCount < oMeasure.getNbDots(); dotsCount++)
            {
            	LinearLayout oDotsLayout = this.BarsDotsLayouts.get(barsCount).get(dotsCount);
            	
            	BeatDot oBeatDot = oMeasure.getBeatDot(dotsCount);
            	// get pad controls
        		TextView oNameTextView = (TextView)oDotsLayout.findViewById(R.id.chordDegreeColor);
        		RelativeLayout oNotesLayout = (RelativeLayout)oDotsLayout.findViewById(R.id.notesLayout);
        		
        		String chordFormattedName;
        		
        		int scaleIndex = EnumScale.getScaleIndexByIntervals(oBeatDot.getChordIntervals());
        		// colors corresponding to chord degree / root relatively
        		if (oBeatDot.getChordTonicMidiNote() >= 0)
        		{
        			// Adding 60 keeps the left operand non-negative, so Java's % gives 0..11. The
        			// tonic is at least 0 here and mSongRootNote is 0..11. Example: tonic 38 with
        			// song root 11 gives (38 - 11 + 60) % 12 = 3. The color shows the chord root's
        			// degree in the song key.
        			String color = intervals[(oBeatDot.getChordTonicMidiNote() - mSongRootNote + 60) % NB_NOTES].Color;
        			oNameTextView.getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC);
					chordFormattedName = "";
        			if (oBeatDot.getChordTonicMidiNote() >= 0)
        			{
        				// check if chord is a known scale or chord
        				if (scaleIndex >= 0)
        				{
        					chordFormattedName = String.format(EnumScale.values()[scaleIndex].templateString, 
        							EnumNote.values()[oBeatDot.getChordTonicMidiNote() % NB_NOTES].title);
        				}
        				else
        				{
        					chordFormattedName = EnumNote.values()[oBeatDot.getChordTonicMidiNote() % NB_NOTES].title + "?";
        				}
        			}
        			oNameTextView.setText(chordFormattedName);
        			color = intervals[(oBeatDot.getChordTonicMidiNote() - mSongRootNote + 60) % NB_NOTES].TextColor;
        			oNameTextView.setTextColor(Color.parseColor(color));
        		}
        		else
        		{
        			oNameTextView.setText("");
        			// A transparent color in SRC mode clears the degree tint for dots with no
        			// tonic.
        			oNameTextView.getBackground().setColorFilter(0, PorterDuff.Mode.SRC);
        		}
        		
        		// pick notes to play
        		oNotesLayout.removeAllViews();
        		// add a view for each note to play
        		if (oBeatDot.hasBeat(mInstrumentMidiNote) == true)
        		{
        			// retrieve notes to play
        			List<Integer> arrayList = oBeatDot.getMidiNoteRateSemitones(mInstrumentMidiNote);
        			int note;
        			View oNoteRateView;
        			RelativeLayout.LayoutParams oRateLayoutParams;
	    			// One thin bar per note this instrument plays on the dot.
	    			for (int noteCount = 0; noteCount < arrayList.size(); noteCount++)
	    			{
	    				// prepare rate view
	    				oNoteRateView = new View(getActivity());
	    				note = arrayList.get(noteCount);
	    				oNoteRateView.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
	    				oNoteRateView.setBackgroundColor(Color.parseColor(intervals[(note - mSongRootNote + 60) % NB_NOTES].Color));
	    				// vertical position depends on the note pitch
	    				oRateLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
	    						ViewGroup.LayoutParams.WRAP_CONTENT);
	    				// Higher notes get a smaller top margin and so sit higher in the pad. The
	    				// 36 added back matches the 36 taken off in fillSequence. Example: note 12
	    				// gives 60 - 48 = 12 dp, doubled.
	    				oRateLayoutParams.setMargins(0, dpToPx(60 - (note + 36)) * 2, 0, 0);
	    				oRateLayoutParams.height = dpToPx(5);
	    				// add rate view
	    				oNotesLayout.addView(oNoteRateView, oRateLayoutParams);
	    			}
        		}
            }
        }
    }

    /**
     * Select pad if available.
     */
    private void setSelectedPad(int barsCount, int dotsCount)
    {
        // retrieve pads layout
    	LinearLayout oLayout = (LinearLayout) mRootView.findViewById(R.id.padsBarsLayout);
        // The previous pad must be unselected before the indexes are overwritten below. getChildAt
        // returns null when the old bar index has no row.
        LinearLayout oPreviousBarLayout = (LinearLayout)oLayout.getChildAt(mSelectedBarIndex);
        if (oPreviousBarLayout != null)
        {
	        // unselect previous pad if available
			LinearLayout oLayoutPressed = this.BarsDotsLayouts.get(mSelectedBarIndex).get(mSelectedDotIndex);
			oLayoutPressed.setSelected(false);
        }
        // check bars ranges
        if (dotsCount >= this.BarsDotsCount.get(barsCount))
        {
            // Only an overflow of at most one bar is handled. A dot index past the bar's end moves
            // into the next bar. The caller must pass a valid bar index, because
            // BarsDotsCount.get(barsCount) is read first.
            dotsCount -= this.BarsDotsCount.get(barsCount);
            barsCount++;
        }
        else if (dotsCount < 0)
        {
        	barsCount--;
        	if (barsCount < 0)
        	{
        		// Going back from the first dot of the first bar wraps to the last dot of the last
        		// bar.
        		barsCount = mSequenceBarsCount - 1;
        	}
            dotsCount = this.BarsDotsCount.get(barsCount) - 1;
        }
        // Going forward past the last bar wraps to bar 0. The dot offset is kept as computed
        // above.
        mSelectedBarIndex = (barsCount >= mSequenceBarsCount) ? 0 : barsCount;
        mSelectedDotIndex = dotsCount;
        // The dot is set before the row check so that the refreshes at the end of this method
        // always see the new selection.
        mSelectedBeatDot = mActivity.oSong.getSequenceById(SequenceId).
        		getMeasure(mSelectedBarIndex).
        		getBeatDot(mSelectedDotIndex);
        LinearLayout oBarLayout = (LinearLayout)oLayout.getChildAt(mSelectedBarIndex);
        if (oBarLayout != null)
        {
	        // set new pad selected
			LinearLayout oLayoutPressed = this.BarsDotsLayouts.get(mSelectedBarIndex).get(mSelectedDotIndex);
			oLayoutPressed.setSelected(true);
	        // replace previous intervals
	        mSelectedBeatDot = mActivity.oSong.getSequenceById(SequenceId).
	        		getMeasure(mSelectedBarIndex).
	        		getBeatDot(mSelectedDotIndex);
	        // scroll to this bar
	        ScrollView oScrollView = (ScrollView)mRootView.findViewById(R.id.padsBarsScrollView);
	        oScrollView.smoothScrollTo(0, oBarLayout.getTop());
	    	// refresh tonic button
	    	refreshRootNoteButton();
        }
    	// refresh chord progression layout
    	refreshBeatChordProgression();
		// refresh choose chord button
		refreshSelectChordButton();
		// refresh root note & octave
		refreshRootNoteOctaveText();
		// refresh available notes layout
		loadChordIntervalsViews();
    	// refresh customize button
    	refreshCustomizeChordIntervalsButton();
    }

    /**
     * Highlight current played note dot.
     * @param sequenceId : current sequence.
     * @param measureIndex : current measure.
     * @param dotIndex : current dot.
     */
    public void setCurrentPlayingDot(int sequenceId, int measureIndex, int dotIndex)
    {
    	// Playback may report dots before the pad views exist.
    	if (BarsDotsLayouts == null)
    	{
    		return;
    	}
    	// set last played note pad unpressed
		if (this.LastBarDotsPressedLayout != null)
		{
			this.LastBarDotsPressedLayout.setPressed(false);
		}
    	// set current played note pad pressed
    	if (sequenceId != this.SequenceId
    			|| measureIndex >= BarsDotsLayouts.size())
    	{
    		// The previous highlight is cleared first even when the report is for another
    		// sequence, so switching sequences leaves no pad pressed.
    		return;
    	}
    	ArrayList<LinearLayout> oArrayList = BarsDotsLayouts.get(measureIndex);
    	// Bar and dot indexes out of range are ignored.
    	if (oArrayList != null 
    			&& dotIndex < oArrayList.size())
    	{
    		oArrayList.get(dotIndex).setPressed(true);
    		this.LastBarDotsPressedLayout = oArrayList.get(dotIndex);
    	}
    }
    
    /**
     * Refresh chord progression buttons.
     * One row per used note, with a button for every step of the chord progression.
     * Selected buttons are the notes played at that step.
     */
    private void refreshBeatChordProgression()
    {
		LayoutInflater oInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (oInflater == null)
        {
        	return;
        }
        // prepare notes
        LinearLayout oProgressionNotesLayout = (LinearLayout)mRootView.findViewById(R.id.beatChordProgressionLayout);
        oProgressionNotesLayout.removeAllViews();
        
        Button oProgressionTempButton;
        LinearLayout.LayoutParams oLayoutParams;

        // fill chord progression layout
        Sequence oSequence = mActivity.oSong.getSequenceById(SequenceId);
    	Measure oMeasure = oSequence.getMeasure(mSelectedBarIndex);
        LinearLayout oProgressionTempLayout;
        // colors
        View oView;
    	int note;
    	int chordNotesStepBarRatio = mSelectedBeatDot.getChordNotesStepBarRatio();
    	List<List<Integer>> chordProgression = mSelectedBeatDot.getChordProgression();
    	// check which notes have colors
    	List<Integer> chordIntervals = mSelectedBeatDot.getChordIntervals();
    	int rootNote = mSelectedBeatDot.getChordTonicMidiNote();
    	// zero => nothing to play
    	int nbNotesDisplayed = 0;
    	List<Boolean> midiNotesArray = new ArrayList<Boolean>();
    	// One slot per absolute MIDI note 0..119. A slot is true when that note is in the chord or
    	// used by any progression step.
    	for (int noteCount = 0; noteCount < 120; noteCount++)
    	{
    		midiNotesArray.add(false);
    	}
    	for (int chordIntervalsCount = 0; chordIntervalsCount < chordIntervals.size(); ++chordIntervalsCount)
    	{
			// Chord intervals are relative to the tonic. Tonic 48 with {0, 4, 7} marks 48, 52 and
			// 55. Only notes 1..119 are kept, so note 0 and anything past 119 get no row.
			note = chordIntervals.get(chordIntervalsCount) + rootNote;
			if (note > 0
					&& note < midiNotesArray.size())
			{
				midiNotesArray.set(note, true);
			}
    	}
    	for (int chordProgressionCount = 0; chordProgressionCount < chordProgression.size(); ++chordProgressionCount)
		{
			for (int progressionNotesCount = 0; progressionNotesCount < chordProgression.get(chordProgressionCount).size(); ++progressionNotesCount)
			{
				note = chordProgression.get(chordProgressionCount).get(progressionNotesCount) + rootNote;
				if (note > 0
						&& note < midiNotesArray.size())
				{
					midiNotesArray.set(note, true);
				}
			}
		}
		// display layout ?
    	for (int noteCount = 0; noteCount < midiNotesArray.size(); noteCount++)
    	{
    		if (midiNotesArray.get(noteCount) == true)
    		{
        		++nbNotesDisplayed;
    		}
    	}
    	// hide the layout when there is nothing to show
    	LinearLayout oLayout = (LinearLayout)mRootView.findViewById(R.id.chordProgressionLayout);
    	// The panel is hidden when no note is marked or when the dot has no tonic.
    	if (nbNotesDisplayed == 0
    			|| mSelectedBeatDot.getChordTonicMidiNote() < 0)
    	{
    		oLayout.setVisibility(View.GONE);
    	}
    	else
    	{
    		oLayout.setVisibility(View.VISIBLE);
    	}
		// one row per used note, highest first
    	for (int noteCount = midiNotesArray.size() - 1; noteCount >= 0; noteCount--)
    	{
			// The loop runs from high to low, so the highest note gives the top row.
			if (midiNotesArray.get(noteCount) == true)
			{
            	oProgressionTempLayout = new LinearLayout(getActivity());
        		oProgressionTempLayout.setOrientation(LinearLayout.HORIZONTAL);
        		oProgressionNotesLayout.addView(oProgressionTempLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
            		LinearLayout.LayoutParams.WRAP_CONTENT));	    		

            	// left colored bar
            	oView = new View(getActivity());
    			oView.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.white));    			
    			// Rows are colored by the interval to the chord tonic. The pads use the interval
    			// to the song root instead.
    			String color = EnumInterval.values()[(noteCount - mSelectedBeatDot.getChordTonicMidiNote() + 60) % NB_NOTES].Color;
	    		oView.setBackgroundColor(Color.parseColor(color));
	    		oLayoutParams = new LinearLayout.LayoutParams(10, 
	    			LinearLayout.LayoutParams.MATCH_PARENT);
				oProgressionTempLayout.addView(oView, oLayoutParams);

				if (chordNotesStepBarRatio > 0)
				{
	                for (int chordNoteCount = 0; chordNoteCount < chordNotesStepBarRatio; chordNoteCount++)
	                {
	                	// Steps at or beyond the chord's length in dots get no button, so a chord
	                	// cut short by the next chord shows fewer columns.
	                	if (chordNoteCount >= mSelectedBeatDot.getChordDurationInDots())
	                	{
	                		continue;
	                	}
	                	oProgressionTempButton = (Button)oInflater.inflate(R.layout.button_small, oProgressionTempLayout, false);
	                	oProgressionTempButton.setPadding(0, 0, 0, 0);
	                	int octave = noteCount / NB_NOTES;
	    				oProgressionTempButton.setText(getString(R.string.strings_space_separator, 
	    						EnumNote.values()[noteCount % NB_NOTES].title, 
	    						getString(R.string.integer_to_string, octave)));
	                	
	                	oLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
	                	// wider margin at each beat start
	    				int size = chordNotesStepBarRatio / oMeasure.getNbBeats();
	    				// size is the number of steps per beat, by integer division. With 16 steps
	    				// over 4 beats, steps 4, 8 and 12 get the wider margin. With fewer steps
	    				// than beats, size is 0 and no wide margin is drawn.
	    				if (!(chordNoteCount > 0 
	    						&& size > 0 
	    						&& chordNoteCount % size == 0))
	    				{
	    					oLayoutParams.setMargins(1, 0, 0, 0);
	    				}
	    				else
	    				{
	    					oLayoutParams.setMargins(3, 0, 0, 0);
	    				}
	    				oProgressionTempLayout.addView(oProgressionTempButton, oLayoutParams);
	    				
	    				// set state: selected if played at this step, red if not in chord intervals
	    				if (chordNoteCount < chordProgression.size() 
	    						&& chordProgression.get(chordNoteCount).contains(noteCount - rootNote))
	    				{
	    					oProgressionTempButton.setSelected(true);
	    				}
	    				// Red marks a progression note that is not among the chord intervals.
	    				if (!chordIntervals.contains(noteCount - rootNote))
	    				{
	    					oProgressionTempButton.setTextColor(Color.RED);
	    				}

	    				// set click response
	            		final int finalChordNoteCount = chordNoteCount;
	            		final int finalNote = noteCount;
	            		// rootNote is captured when the view is built. The whole grid is rebuilt
	            		// after each change, so a click never uses a stale tonic.
	            		oProgressionTempButton.setOnClickListener(new View.OnClickListener() 
	            		{
	    					@Override
	    					public void onClick(View v) 
	    					{
	    						// toggle button
	    						mSelectedBeatDot.switchChordProgression(finalChordNoteCount, finalNote - rootNote);
	    						// rebuild sequence melodic beat
	    						fillSequence();
	    						// update chord progression
	    						refreshBeatChordProgression();
	    						// update bottom pads
	    						refreshPadsInfo();
	    					}
	    				});
	                }
				}
        		// right colored bar
            	oView = new View(getActivity());
    			oView.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.white));    			
	    		oView.setBackgroundColor(Color.parseColor(color));
	    		oLayoutParams = new LinearLayout.LayoutParams(10, 
	    			LinearLayout.LayoutParams.MATCH_PARENT);
				oProgressionTempLayout.addView(oView, oLayoutParams);
			}
    	}
    }

    /**
     * Manage chord root note.
     */
	private void loadChordRootNoteInputsViews()
	{
		// tap outside of dialog => close it
        mTonicLayout.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				mTonicLayout.setVisibility(View.GONE);
			}
		});
        // consume touches inside dialog so it stays open
        ViewGroup oLayout = (ViewGroup)mRootView.findViewById(R.id.tonicLayoutDialog);
        // Consuming every touch stops it from reaching the outer layout, whose click closes the
        // dialog.
        oLayout.setOnTouchListener(new View.OnTouchListener() 
        {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// intercept touch action
				return true;
			}
        });
        // close button
        ImageButton oImageButton = (ImageButton)mTonicLayout.findViewById(R.id.tonicLayoutCloseButton);
        oImageButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// hide layout
				mTonicLayout.setVisibility(View.GONE);
			}
		});
	}
	
	/**
     * Cycle the EnumNote to display available notes.
     */
    private void loadChordRootNoteNotesButtons()
    {
        LayoutInflater oInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (oInflater == null)
        {
        	return;
        }

        // fill notes layout
        LinearLayout oButtonsLayout = (LinearLayout)mRootView.findViewById(R.id.rootNoteButtonsLayout);
        if (mActivity.oSong != null)
        {
            // prepare notes
        	LinearLayout buttonLayout;
            LinearLayout.LayoutParams oLayoutParams;
            TextView oTextView;
        	// Reverse order puts the highest note first in the list.
        	for (int keysCount = EnumNote.values().length - 1; keysCount >= 0; keysCount--)
        	{
            	buttonLayout = (LinearLayout)oInflater.inflate(R.layout.fragment_sequence_chords_note_button, mIntervalsNotesLayout, false);
            	oLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
            			LinearLayout.LayoutParams.WRAP_CONTENT);
            	oLayoutParams.setMargins(0, 0, 2, 0);
            	oButtonsLayout.addView(buttonLayout, oLayoutParams);
	    		// set name
	    		oTextView = (TextView)buttonLayout.findViewById(R.id.nameTextView);
	    		oTextView.setText(EnumNote.values()[keysCount].title);
            	// highlight notes in song scale
	    		if (EnumScale.intArrayContains(mSongScaleIntervals, (keysCount - mSongRootNote + 60) % NB_NOTES) == true)
	    		{
    				oTextView.setTypeface(null, Typeface.BOLD);
	    		}
	    		// set interval color
	    		View oColorView = buttonLayout.findViewById(R.id.colorView);
	    		View oColorView2 = buttonLayout.findViewById(R.id.colorView2);
        		String color = EnumInterval.values()[(keysCount - mSongRootNote + 60) % NB_NOTES].Color;
	    		oColorView.getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC);
	    		oColorView2.getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC);
	    		final int finalKeysCount = keysCount;
	    		buttonLayout.setOnClickListener(new View.OnClickListener() 
	    		{
					@Override
					public void onClick(View v) 
					{
						// set tonic
                    	Measure oMeasure = mActivity.oSong.getSequenceById(SequenceId).getMeasure(mSelectedBarIndex);
                    	BeatDot oBeatDot = oMeasure.getBeatDot(mSelectedDotIndex);
                    	
                    	if (oBeatDot.getChordTonicMidiNote() < 0)
                    	{
                    		// A dot with no tonic yet gets the chosen note in octave 3: key 2
                    		// gives 38. Otherwise the current octave is kept.
                    		oBeatDot.setChordTonicMidiNote(finalKeysCount + 36, oMeasure.getNbDots(), oMeasure.getTempoPrecision());
                    	}
                    	else
                    	{
                    		// keep octave
                    		int octave = oBeatDot.getChordTonicMidiNote() / NB_NOTES;
	                    	// Example: tonic 50 (octave 4) and key 7 give 55.
	                    	oBeatDot.setChordTonicMidiNote(finalKeysCount + (octave * NB_NOTES), oMeasure.getNbDots(), oMeasure.getTempoPrecision());
                    	}
                    	// hide layout
						mTonicLayout.setVisibility(View.GONE);
						// rebuild sequence melodic beat
						fillSequence();
						// update tonic button
						refreshRootNoteButton();
						// update root note / octave values + other notes
						refreshRootNoteOctaveText();
						loadChordIntervalsViews();
						// update bottom pads
						refreshPadsInfo();
						// update chord button
						refreshSelectChordButton();
						// update customize button (available if tonic set & at least 1 note in chord)
						refreshCustomizeChordIntervalsButton();
					}
				});
        	}
        }
    }

    /**
     * Update root note button with current selected pad root note.
     */
    private void refreshRootNoteButton()
    {
        Button oButton = (Button)mRootView.findViewById(R.id.chordRootNoteButton);
        if (mSelectedBeatDot.getChordTonicMidiNote() >= 0)
        {
			int midiNote = mSelectedBeatDot.getChordTonicMidiNote() % NB_NOTES;
            oButton.setText(EnumNote.values()[midiNote].title);
        }
        else
        {
            oButton.setText("?");
        }
    }
    
    /**
     * Update octave text view with current selected pad root note octave.
     */
    private void refreshRootNoteOctaveText()
    {
        TextView oTextView = (TextView)mRootView.findViewById(R.id.beatTonicOctaveTextView);
        if (mSelectedBeatDot.getChordTonicMidiNote() >= 0)
        {
			int octave = mSelectedBeatDot.getChordTonicMidiNote() / NB_NOTES;
			oTextView.setText(String.format(getString(R.string.display_number), octave));
        }
        else
        {
        	oTextView.setText("?");
        }
    }

    /**
     * Choose a chord type.
     * Display 2 parts: 
     * - chords of the song scale.
     * - all chords.
     */
	private void loadChordSelectInputsViews()
	{
		// click => leave view 
        mChordsSelectTypesLayout.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// hide layout
				mChordsSelectTypesLayout.setVisibility(View.GONE);
			}
		});
		// touch inside (select inputs) => do nothing
        ViewGroup oLayout1 = (ViewGroup)mChordsSelectTypesLayout.findViewById(R.id.chordsSelectPanelLayout);
        // Consuming touches here keeps taps on the panel from closing it through the outer
        // layout's click.
        oLayout1.setOnTouchListener(new View.OnTouchListener() 
        {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// intercept touch action
				return true;
			}
        });
        // close button
        ImageButton oImageButton = (ImageButton)mChordsSelectTypesLayout.findViewById(R.id.chordsSelectCloseButton);
        oImageButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// hide layout
				mChordsSelectTypesLayout.setVisibility(View.GONE);
			}
		});
        // show song scale chord button / all chords
        if (mActivity.oSong != null)
        {
            final LinearLayout chordsSelectLayout = (LinearLayout)mRootView.findViewById(R.id.chordsSelectLayout);
            final Button showSongScaleChordsLayoutButton = (Button)mRootView.findViewById(R.id.showSongScaleChordsLayoutButton);
            final Button showChordsSelectLayoutButton = (Button)mRootView.findViewById(R.id.showChordsSelectLayoutButton);
            final ScrollView songScaleChordsLayout = (ScrollView)mRootView.findViewById(R.id.songScaleChordsLayout);
            // default button
            showSongScaleChordsLayoutButton.setSelected(true);
            showSongScaleChordsLayoutButton.setOnClickListener(new View.OnClickListener() 
            {
    			@Override
    			public void onClick(View v) 
    			{
    				chordsSelectLayout.setVisibility(View.GONE);
    				showChordsSelectLayoutButton.setSelected(false);
    				if (songScaleChordsLayout.getVisibility() == View.GONE)
    				{
    					songScaleChordsLayout.setVisibility(View.VISIBLE);
    				}
    				showSongScaleChordsLayoutButton.setSelected(true);
    			}
    		});
            showChordsSelectLayoutButton.setOnClickListener(new View.OnClickListener() 
            {
    			@Override
    			public void onClick(View v) 
    			{
    				songScaleChordsLayout.setVisibility(View.GONE);
    				showSongScaleChordsLayoutButton.setSelected(false);
    				if (chordsSelectLayout.getVisibility() == View.GONE)
    				{
    					chordsSelectLayout.setVisibility(View.VISIBLE);
    				}
    				showChordsSelectLayoutButton.setSelected(true);
    			}
    		});
        }
    }

    /**
     * Fill song scale chords layout.
     */
    private void loadChordSelectSongScalesViews()
    {
		LayoutInflater oInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (oInflater == null)
        {
        	return;
        }

        final LinearLayout oLayout = (LinearLayout)mRootView.findViewById(R.id.chordSelectSongScaleChordsListLayout);
        if (mActivity.oSong != null)
        {
        	// list tuned song scale chords
        	final List<TunedScale> chordsIn = TunedScales.getTunedChordsIn(mActivity.oSong.getIntervals());
            // prepare chord buttons
        	LinearLayout buttonLayout;
            LinearLayout.LayoutParams oLayoutParams;
            TextView oTextView;
        	for (int keysCount = 0; keysCount < chordsIn.size(); keysCount++)
        	{
        		// add tuned chord
            	buttonLayout = (LinearLayout)oInflater.inflate(R.layout.fragment_sequence_chords_chord_in_song_scale_button, oLayout, false);
	    		oTextView = (TextView)buttonLayout.findViewById(R.id.nameTextView);
	    		oTextView.setTransformationMethod(null);
            	oLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
            			LinearLayout.LayoutParams.WRAP_CONTENT);
            	oLayoutParams.setMargins(0, 0, 2, 0);
            	oLayout.addView(buttonLayout, oLayoutParams);
	    		// The displayed root is the pitch class of MidiNote plus the song root.
	    		oTextView.setText(String.format(chordsIn.get(keysCount).Scale.templateString, EnumNote.values()[(chordsIn.get(keysCount).MidiNote + mSongRootNote) % NB_NOTES].title));
            	// set chord color
	    		View oColorView = buttonLayout.findViewById(R.id.colorView);
	    		View oColorView2 = buttonLayout.findViewById(R.id.colorView2);
        		// MidiNote is already relative to the song root, so it indexes the interval colors
        		// directly, with no +60 offset.
        		String color = EnumInterval.values()[chordsIn.get(keysCount).MidiNote % NB_NOTES].Color;
	    		oColorView.setBackgroundColor(Color.parseColor(color));
	    		oColorView2.setBackgroundColor(Color.parseColor(color));
	    		final int finalKeysCount = keysCount;
	    		buttonLayout.setOnClickListener(new View.OnClickListener() 
	    		{
					@Override
					public void onClick(View v) 
					{
						// set tonic
                    	Measure oMeasure = mActivity.oSong.getSequenceById(SequenceId).getMeasure(mSelectedBarIndex);
                    	// The tonic is placed in octave 3. MidiNote is relative to the song root,
                    	// so with root 2 and MidiNote 7 the tonic is 45. Root plus MidiNote may
                    	// pass 11 and so land in octave 4.
                    	mSelectedBeatDot.setChordTonicMidiNote(chordsIn.get(finalKeysCount).MidiNote + mSongRootNote + 36, oMeasure.getNbDots(), oMeasure.getTempoPrecision());
						// set chord
                    	mSelectedBeatDot.setChordIntervals(chordsIn.get(finalKeysCount).Scale.intervals, oMeasure.getNbDots(), oMeasure.getTempoPrecision());
                    	// refresh chords duration
                    	oMeasure.refreshBeatDotsChordsDuration();
                    	// rebuild sequence melodic beat
						fillSequence();
						// update bottom pads
						refreshPadsInfo();
				    	// refresh chord progression layout
				    	refreshBeatChordProgression();
						// update tonic button
						refreshRootNoteButton();
			        	// update root note value
						refreshRootNoteOctaveText();
						// close dialog
						toggleChordsSelectTypesLayout();
						// update chord button text
						refreshSelectChordButton();
						// refresh available notes layout
						loadChordIntervalsViews();
						// update customize button (available if tonic set & at least 1 note in chord)
						refreshCustomizeChordIntervalsButton();
					}
				});
        	}
        }
    }

    /**
     * Fill list with possible chords = EnumScale.
     */
    private void loadChordSelectAllChordsViews()
    {
		LayoutInflater oInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (oInflater == null)
        {
        	return;
        }

        final LinearLayout oLayout = (LinearLayout)mRootView.findViewById(R.id.chordSelectAllChordsChordsLayout);
        if (mActivity.oSong != null)
        {
            // prepare tonic notes
        	LinearLayout buttonLayout;
            LinearLayout.LayoutParams oLayoutParams;
            TextView oTextView;
        	// Added in reverse EnumNote order. refreshChordsSelectNotesLayout reverses the child
        	// index to match.
        	for (int keysCount = EnumNote.values().length - 1; keysCount >= 0; keysCount--)
        	{
            	buttonLayout = (LinearLayout)oInflater.inflate(R.layout.fragment_sequence_chord_select_note_button, mChordSelectAllChordsNotesLayout, false);
            	oLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
            			LinearLayout.LayoutParams.WRAP_CONTENT);
            	mChordSelectAllChordsNotesLayout.addView(buttonLayout, oLayoutParams);
	    		// set name
	    		oTextView = (TextView)buttonLayout.findViewById(R.id.nameTextView);
	    		oTextView.setText(EnumNote.values()[keysCount].title);
            	// highlight notes in song scale
	    		if (EnumScale.intArrayContains(mSongScaleIntervals, (keysCount - mSongRootNote + 60) % NB_NOTES) == true)
	    		{
    				oTextView.setTypeface(null, Typeface.BOLD);
	    		}
	    		// set interval color
	    		View oColorView = buttonLayout.findViewById(R.id.colorView);
        		String color = EnumInterval.values()[(keysCount - mSongRootNote + 60) % NB_NOTES].Color;
	    		oColorView.getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC);
	    		final int finalKeysCount = keysCount;
	    		// Picking a root here leaves the dialog open and refreshes its highlighted note.
	    		// Picking a chord type closes the dialog.
	    		buttonLayout.setOnClickListener(new View.OnClickListener() 
	    		{
					@Override
					public void onClick(View v) 
					{
						// set tonic
                    	Measure oMeasure = mActivity.oSong.getSequenceById(SequenceId).getMeasure(mSelectedBarIndex);
                    	BeatDot oBeatDot = oMeasure.getBeatDot(mSelectedDotIndex);
                    	
                    	if (oBeatDot.getChordTonicMidiNote() < 0)
                    	{
                    		oBeatDot.setChordTonicMidiNote(finalKeysCount + 36, oMeasure.getNbDots(), oMeasure.getTempoPrecision());
                    	}
                    	else
                    	{
                    		// keep octave
                    		int octave = oBeatDot.getChordTonicMidiNote() / NB_NOTES;
	                    	// Keeps the octave of the existing tonic and replaces only the pitch
	                    	// class.
	                    	oBeatDot.setChordTonicMidiNote(finalKeysCount + (octave * NB_NOTES), oMeasure.getNbDots(), oMeasure.getTempoPrecision());
                    	}
                    	// refresh chords duration
                    	oMeasure.refreshBeatDotsChordsDuration();
                    	// update notes layout
                    	refreshChordsSelectLayout();
						// rebuild sequence melodic beat
						fillSequence();
						// update tonic button
						refreshRootNoteButton();
			        	// update root note value
						refreshRootNoteOctaveText();
						// refresh available notes layout
						loadChordIntervalsViews();
						// update bottom pads
						refreshPadsInfo();
						// update chord button
						refreshSelectChordButton();
						// update customize button (available if tonic set & at least 1 note in chord)
						refreshCustomizeChordIntervalsButton();
					}
				});
        	}
        	// prepare all chords
        	Button oButton;
        	for (int scaleCount = 0; scaleCount < EnumScale.values().length; scaleCount++)
        	{
        		// Only entries flagged as chords are listed, not scales.
        		if (EnumScale.values()[scaleCount].isChord == false)
        		{
        			continue;
        		}
        		oButton = (Button)oInflater.inflate(R.layout.fragment_sequence_chords_chord_button, oLayout, false);
        		oButton.setTransformationMethod(null);
        		oLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
        			LinearLayout.LayoutParams.WRAP_CONTENT);
				oLayout.addView(oButton, oLayoutParams);
				oButton.setText(EnumScale.values()[scaleCount].title);
				
				final int finalScaleCount = scaleCount;
				// The chord type is applied to the dot's current tonic. The duration refresh runs
				// before the views that read chord lengths.
				oButton.setOnClickListener(new View.OnClickListener() 
        		{
					@Override
					public void onClick(View v) 
					{
						// retrieve selected measure
                    	Measure oMeasure = mActivity.oSong.getSequenceById(SequenceId).getMeasure(mSelectedBarIndex);
						// set chord
                    	mSelectedBeatDot.setChordIntervals(EnumScale.values()[finalScaleCount].intervals, oMeasure.getNbDots(), oMeasure.getTempoPrecision());
                    	// refresh chords duration
                    	oMeasure.refreshBeatDotsChordsDuration();
                    	// rebuild sequence melodic beat
						fillSequence();
						// update bottom pads
						refreshPadsInfo();
				    	// refresh chord progression layout
				    	refreshBeatChordProgression();
						// close dialog
						toggleChordsSelectTypesLayout();
						// update chord button text
						refreshSelectChordButton();
						// refresh available notes layout
						loadChordIntervalsViews();
						// update customize button (available if tonic set & at least 1 note in chord)
						refreshCustomizeChordIntervalsButton();
					}
				});
        	}
        }
    }

    /**
     * Refresh list with possible chords.
     */
    private void refreshChordsSelectLayout()
    {
        // refresh chords notes layout
    	refreshChordsSelectNotesLayout();
    }
    
    /**
     * Highlight root note currently active.
     */
    private void refreshChordsSelectNotesLayout()
    {
    	int note;
    	for (int viewCount = 0; viewCount < mChordSelectAllChordsNotesLayout.getChildCount(); viewCount++)
    	{
    		View oView = mChordSelectAllChordsNotesLayout.getChildAt(viewCount);
			oView.setSelected(false);
    		if (mSelectedBeatDot.getChordTonicMidiNote() < 0)
    		{
    			continue;
    		}
    		// Note buttons were added from the last EnumNote down to the first, so child 0 holds
    		// the last note. The index is reversed here to get back the note value.
    		note = EnumNote.values().length - viewCount - 1;
			// This compares the pitch class only, so the octave of the tonic does not matter. It
			// relies on EnumNote having one value per semitone of the octave.
			if ((mSelectedBeatDot.getChordTonicMidiNote() % EnumNote.values().length) == note)
    		{
				oView.setSelected(true);
    		}
    	}
    }
    
    /**
     * Hide or display chord select panel.
     */
    private void toggleChordsSelectTypesLayout()
    {
		// hide or display select panels
		if (mChordsSelectTypesLayout.getVisibility() == View.VISIBLE)
		{
			// hide layout
			mChordsSelectTypesLayout.setVisibility(View.GONE);
		}
		else
		{
			// display layout
			mChordsSelectTypesLayout.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Set custom intervals dialog inputs listeners.
     */
    private void loadChordIntervalsInputsViews()
	{
		// tap outside => close it
        mIntervalsLayout.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				mIntervalsLayout.setVisibility(View.GONE);
			}
		});
        // consume touches inside dialog so it stays open
        ViewGroup oLayout = (ViewGroup)mRootView.findViewById(R.id.intervalsLayoutDialog);
        // Same as the other dialogs: consumed touches keep the outer click from closing it.
        oLayout.setOnTouchListener(new View.OnTouchListener() 
        {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// intercept touch action
				return true;
			}
        });
        // close button
        ImageButton oImageButton = (ImageButton)mRootView.findViewById(R.id.intervalsLayoutCloseButton);
        oImageButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// hide layout
				mIntervalsLayout.setVisibility(View.GONE);
			}
		});
        // show only notes in scale checkbox
        CheckBox oCheckBox = (CheckBox)mRootView.findViewById(R.id.showOnlyNotesInScaleCheckBox);
        oCheckBox.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// Only rebuilds the grid. Chord data is not changed.
				ShowOnlyNotesInScale = ((CheckBox)v).isChecked();
				// refresh chord intervals
				loadChordIntervalsViews();
			}
		});
    }

    /**
     * Chord notes grid: one row per interval, one column per octave.
     * You can filter rows, displaying intervals in song scale only or all notes.
     * When you click a note, it's added or removed from the chord intervals.
     */
    private void loadChordIntervalsViews()
    {
        // Nothing is selected when no song or sequence was found at creation.
        if (mSelectedBeatDot == null)
        {
        	return;
        }

    	TextView oTextView = (TextView)mRootView.findViewById(R.id.scaleNameTextView);
        // display song scale name
    	String scaleName;
        // A negative index means the song intervals match no known scale. The label then keeps its
        // previous text.
        int scaleIndex = EnumScale.getScaleIndexByIntervals(mSongScaleIntervals);
        if (scaleIndex >= 0)
        {
        	scaleName = getString(R.string.strings_space_separator, 
        			EnumNote.values()[mSongRootNote].title, 
        			EnumScale.values()[scaleIndex].title);
        	// prepend chord label
        	if (EnumScale.values()[scaleIndex].isChord == true)
        	{
        		scaleName = String.format(getString(R.string.chord_with_chord_name), scaleName);
        	}
        	oTextView.setText(scaleName);
        }
        
    	mIntervalsNotesLayout.removeAllViews();
    	
        EnumNote[] notes = EnumNote.values();
        EnumInterval[] intervals = EnumInterval.values();
        
        LayoutInflater oInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (oInflater == null)
        {
        	return;
        }
        
        Button oTempButton;
        LinearLayout.LayoutParams oLayoutParams;
        LinearLayout oIntervalsTempLayout;
        TextView oTextViewTemp;
        boolean outOfRange;
        boolean isInChord;
    	int midiValue;
    	// lowest midi note of the chord
    	int lowestMidiValue = 9999;
		int finalMidiNote;
		int noteToPlay;
		int octaveDecay;
		for (int i = intervals.length - 1; i >= 0; i--)
		{
        	// add row line
        	oIntervalsTempLayout = new LinearLayout(getActivity());
    		oIntervalsTempLayout.setOrientation(LinearLayout.HORIZONTAL);
        	// hide intervals not in actual scale
    		
    		if (EnumScale.scaleContainsIntervalAbsolute(mSongScaleIntervals, i) == false
    				&& ShowOnlyNotesInScale == true
    				&& mSelectedBeatDot.getChordIntervalsNormalized().contains(i) == false)
    		{
    			// A row is hidden only when all three hold: its interval is not in the song scale,
    			// the filter is on, and the chord does not use the interval. Chord notes therefore
    			// stay visible so they can be removed.
    			oIntervalsTempLayout.setVisibility(View.GONE);
    		}

    		oLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
        			LinearLayout.LayoutParams.WRAP_CONTENT);
    		mIntervalsNotesLayout.addView(oIntervalsTempLayout, oLayoutParams);
    		
    		oTextViewTemp = new TextView(getActivity());
    		// 40dp wide
    		int dpWidth = (int) (40.0f * getResources().getDisplayMetrics().density + 0.5f);
    		// 40 dp in pixels, rounded by the 0.5f before truncation. At density 1.5 this gives
    		// 60.5, stored as 60.
    		oTextViewTemp.setWidth(dpWidth);
    		oTextViewTemp.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    		oLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
    		oIntervalsTempLayout.addView(oTextViewTemp, oLayoutParams);
    		// set interval name on every row
    		oTextViewTemp.setText(intervals[i].ShortTitle);
    		// Row 0 is the tonic itself.
    		if (i == 0)
    		{
    			oTextViewTemp.setTypeface(null, Typeface.BOLD);
    		}

    		// start one octave lower when the tonic is not a C
    		octaveDecay = mInstrumentOctaveStart;
    		// The tonic pitch class plus a row interval can pass 12. An extra lower column then
    		// shows those notes where they land inside the instrument range. When no tonic is set
    		// (-1), -1 % 12 is -1 in Java, so this branch also lowers the start.
    		if (mSelectedBeatDot.getChordTonicMidiNote() % NB_NOTES != 0)
    		{
    			octaveDecay--;
    		}
    		// place each note at the right place
			for (int octaveCount = octaveDecay; octaveCount <= mInstrumentOctaveEnd; octaveCount++)
			{
				// Example: tonic 38 (pitch class 2), row i = 4, octave 3 gives 2 + 4 + 36 = 42.
				// noteToPlay is then 42 - 38 = 4. In octave 4 it would be 16, so chord intervals
				// above the octave are stored as values of 12 or more.
				finalMidiNote = ((mSelectedBeatDot.getChordTonicMidiNote() % NB_NOTES) + i + (octaveCount * NB_NOTES));
				noteToPlay = finalMidiNote - mSelectedBeatDot.getChordTonicMidiNote();
				isInChord = false;
				// mark available chord notes
				if (mSelectedBeatDot.getChordIntervals().contains(noteToPlay) == true)
				{
					lowestMidiValue = (lowestMidiValue > finalMidiNote) ? finalMidiNote : lowestMidiValue;
					isInChord = true;
				}

    			oTempButton = (Button)oInflater.inflate(R.layout.fragment_sequence_chords_interval_button, mIntervalsNotesLayout, false);

				// Adding 120 keeps the left operand non-negative for columns below the tonic. The
				// result equals the row interval modulo 12 and picks the row's color.
				midiValue = (finalMidiNote - mSelectedBeatDot.getChordTonicMidiNote() + 120) % NB_NOTES;
				// flag notes outside the instrument range
				if (finalMidiNote < (mInstrumentOctaveStart * NB_NOTES)
						|| finalMidiNote > ((mInstrumentOctaveEnd + 1) * NB_NOTES))
				{
					// The accepted range is mInstrumentOctaveStart * 12 through
					// (mInstrumentOctaveEnd + 1) * 12, both ends included. With the defaults 1 and
					// 4 that is 12..60.
					outOfRange = true;
				}
				else
				{
					outOfRange = false;
				}
				// display note name
				if (outOfRange == true
						|| isInChord == false)
				{
					oTempButton.setText("");
				}
				else
				{
    				String pitch = notes[finalMidiNote % NB_NOTES].title;
    				int octave = finalMidiNote / NB_NOTES;
    				oTempButton.setText(String.format(getString(R.string.note_name_and_octave),  pitch, octave));
				}
				// set text color
				if (outOfRange == false)
				{
					oTempButton.setTextColor(Color.parseColor(intervals[midiValue].TextColor));
				}
				// set interval background color
				if (outOfRange == true
						&& isInChord == false)
				{
					oTempButton.setBackgroundColor(Color.WHITE);
				}
				else
				{
					oTempButton.setBackgroundColor(Color.parseColor(intervals[midiValue].Color));
					if (isInChord == false)
					{
						// dim notes not in chord
						// Alpha 64 out of 255 leaves notes outside the chord at about a quarter
						// opacity.
						oTempButton.getBackground().setAlpha(64);
					}
				}

				oLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				oLayoutParams.setMargins(1, 0, 1, 0);
				oIntervalsTempLayout.addView(oTempButton, oLayoutParams);
				
				final int finaleMidiNote = finalMidiNote;
				final boolean finalMidiNoteOutOfRange = outOfRange;
        		oTempButton.setOnClickListener(new View.OnClickListener() 
        		{
					@Override
					public void onClick(View v) 
					{
						// out of range notes can only be removed
						int finaleNoteToPlay = finaleMidiNote - mSelectedBeatDot.getChordTonicMidiNote();
						// The interval is worked out again from the tonic current at click time.
						// An out-of-range cell can only remove an interval, never add one.
						if (finalMidiNoteOutOfRange == false
								|| mSelectedBeatDot.getChordIntervals().contains(finaleNoteToPlay) == true)
						{
							// toggle chord interval note
							mSelectedBeatDot.switchChordIntervals(finaleNoteToPlay);
							// rebuild sequence melodic beat
							fillSequence();
							// refresh available chord notes
							loadChordIntervalsViews();
							refreshPadsInfo();
					    	// refresh chord progression layout
					    	refreshBeatChordProgression();
							// update tonic button
							refreshRootNoteButton();
							// update chord button text
							refreshSelectChordButton();
							// refresh available notes layout
							refreshChordsSelectLayout();
						}
					}
				});
			}
    		// The right label names the row's pitch. Adding 120 keeps the index non-negative even
    		// when the tonic is -1.
    		oTextViewTemp = new TextView(getActivity());
    		oTextViewTemp.setWidth(dpWidth);
    		oTextViewTemp.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    		oLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
    		oIntervalsTempLayout.addView(oTextViewTemp, oLayoutParams);
    		// set note name on every row
    		oTextViewTemp.setText(notes[(mSelectedBeatDot.getChordTonicMidiNote() + i + 120) % NB_NOTES].title);
		}
    }

    /**
     * Clear selected pad.
     */
    private void clearSelectedBeatChord()
    {
    	Sequence oSequence = mActivity.oSong.getSequenceById(SequenceId);
    	Measure oMeasure = oSequence.getMeasure(mSelectedBarIndex);
    	// Any negative tonic counts as no tonic throughout this class. -1 below is that value.
    	BeatDot oBeatDot = oMeasure.getBeatDot(mSelectedDotIndex);

    	// switch tonic to "?"
    	oBeatDot.setChordTonicMidiNote(-1, oMeasure.getNbDots(), oMeasure.getTempoPrecision());
    	// clear chord intervals
    	oBeatDot.clearChordIntervals();
    	// refresh chords duration
    	oMeasure.refreshBeatDotsChordsDuration();

    	// rebuild sequence melodic beat
		fillSequence();
		// update tonic button
		refreshRootNoteButton();
		// update tonic & octave value
		refreshRootNoteOctaveText();
	    // update bottom pads
		refreshPadsInfo();
		// update chord button text
		refreshSelectChordButton();
		// update customize button
		refreshCustomizeChordIntervalsButton();
    }
	
    /**
     * Write the chords progressions of each measure into the instrument melodic beats.
     */
    private void fillSequence()
    {
		// get current sequence
		Sequence oSequence = mActivity.oSong.getSequenceById(SequenceId);
    	
    	// add chord on each beat with a chord set
    	for (int sequenceCount = 0; sequenceCount < oSequence.getNbMeasures(); sequenceCount++)
    	{
    		// retrieve measure
    		Measure oMeasure = oSequence.getMeasure(sequenceCount);
    		// number of dots per progression step
    		int currentMeasureChordNoteRateSemitoneStep = 1;
    		// init empty chord progression
    		List<List<Integer>> currentMeasureChordProgression = new ArrayList<List<Integer>>();
    		BeatDot oBeatDot;
    		
    		int chordTonicMidiNote = -1;
        	int currentChordProgressionIndex;
    		int nbRounds = 0;
    		// Each measure is rebuilt on its own. Tonic, progression and step start over at each
    		// bar line, so a chord never carries into the next measure. A dot with a tonic,
    		// intervals and a progression starts a new chord, and the dots after it keep playing
    		// that chord until the next such dot.
    		for (int beatDotCount = 0; beatDotCount < oMeasure.getNbDots(); beatDotCount++)
	    	{
    			oBeatDot = oMeasure.getBeatDot(beatDotCount);
    			
    			// clear previous instrument beat notes
    			if (oBeatDot.hasBeat(mInstrumentMidiNote))
    			{
    				// Every dot of this instrument is cleared first, so notes from a removed chord
    				// or step do not stay in the beat.
    				oBeatDot.clearMelodicBeat(mInstrumentMidiNote);
    			}
    			
	    		if (oBeatDot.getChordTonicMidiNote() >= 0
	    				&& oBeatDot.getChordIntervals().size() > 0
	    				&& oBeatDot.getChordProgression().size() > 0)
	    		{
	    			chordTonicMidiNote = oBeatDot.getChordTonicMidiNote();
	    			currentMeasureChordProgression = oBeatDot.getChordProgression();
					// hold chord notes rate semitone next step
					currentMeasureChordNoteRateSemitoneStep = oMeasure.getNbDots() / oBeatDot.getChordProgression().size();
					nbRounds = 0;
	    		}
		    	// do we have chord step ?
		    	if (currentMeasureChordNoteRateSemitoneStep <= 0)
		    	{
		    		// Integer division gives 0 when the progression has more steps than the
		    		// measure has dots, for example 5 steps over 4 dots. Forcing 1 keeps the
		    		// division and modulo below from dividing by zero.
		    		currentMeasureChordNoteRateSemitoneStep = 1;
		    	}
		    	// current progression step
		    	currentChordProgressionIndex = nbRounds / currentMeasureChordNoteRateSemitoneStep;
		    	
		    	// Dots before the first chord, and dots past the last progression step, get no
		    	// notes. Their old notes were still cleared above.
		    	if (currentChordProgressionIndex < 0
		    		|| currentChordProgressionIndex >= currentMeasureChordProgression.size())
		    	{
		    		++nbRounds;
		    		continue;
		    	}
				for (int beatNoteCount = 0; beatNoteCount < currentMeasureChordProgression.get(currentChordProgressionIndex).size(); beatNoteCount++)
				{
					// shift down 3 octaves
					int melodicBeatNote = currentMeasureChordProgression.get(currentChordProgressionIndex).get(beatNoteCount) + chordTonicMidiNote - 36;
					// mark beat at the start of each progression step
					if (chordTonicMidiNote >= 0
							&& nbRounds % currentMeasureChordNoteRateSemitoneStep == 0
							&& oBeatDot.hasMelodicBeat(mInstrumentMidiNote, melodicBeatNote) == false)
					{
	    				// Notes go only on the first dot of each step (nbRounds % step == 0).
	    				// switchMelodicBeat toggles, so the hasMelodicBeat check keeps a note that
	    				// appears twice in a step from switching itself off. Example: tonic 48
	    				// with step notes {0, 4, 7} writes 12, 16 and 19, because of the 36 taken
	    				// off.
	    				oBeatDot.switchMelodicBeat(mInstrumentMidiNote, melodicBeatNote);
					}
				}
				++nbRounds;
	    	}
    	}
    	// update bottom pads
		refreshPadsInfo();
    	// refresh chord progression layout
    	refreshBeatChordProgression();
    }
    
	/**
	 * Convert DP size to pixels size.
	 * @param dp
	 * @return Size in pixels.
	 */
	private int dpToPx(int dp) 
	{
		Resources r = getResources();
		// The scale factor is the screen's horizontal physical dpi over 160, not the display
		// density bucket. At xdpi 320, 5 dp becomes 10 px.
		return Math.round(dp * (r.getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}
}
