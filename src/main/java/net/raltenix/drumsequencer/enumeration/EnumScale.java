/*
 * Catalog of scales and chords, each a set of semitone offsets from a root with a title and, for
 * chords, name templates, plus static searches that compare an incoming set of offsets with every
 * constant. getScaleIndexByIntervals looks for an exact set match and returns its ordinal.
 * getAllScalesIn, getScalesIn and getChordsIn return the constants whose offsets all occur in the
 * input. The two tuned searches also try each EnumNote position as the root and wrap each hit in a
 * TunedScale. Every search goes through intArrayContains, which compares with ==, so input offsets
 * must already lie in one octave with the root at 0.
 */
package net.raltenix.drumsequencer.enumeration;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.raltenix.drumsequencer.utils.TunedScale;

public enum EnumScale {

	Chromatic			(new int[]{0,1,2,3,4,5,6,7,8,9,10,11} , false,	"Chromatic",					"","" ),
	M					(new int[]{0,2,4,5,7,9,11}            , false,	"Major",						"",""),
	mNatural			(new int[]{0,2,3,5,7,8,10}            , false,	"Minor natural",				"",""),
	mMelodic			(new int[]{0,2,3,5,7,9,11}            , false,	"Minor melodic",				"",""),
	mHarmonic			(new int[]{0,2,3,5,7,8,11}            , false,	"Minor harmonic" ,				"",""),
	PentatonicMinor		(new int[]{0,3,5,7,10}                , false,	"Pentatonic minor" ,			"",""),
	PentatonicMajor		(new int[]{0,2,4,7,9}                 , false,	"Pentatonic major",				"",""),
	WholeTone			(new int[]{0,2,4,6,8,10}              , false,	"Whole tone",					"",""),
	Persian				(new int[]{0,1,3,5,7,8,10}            , false,	"Persian",						"",""),

	M7					(new int[]{0,2,4,5,7,9,10} , false,		"Major 7th",					"",""),
	m7					(new int[]{0,2,3,5,7,9,10} , false,		"Minor 7th",					"",""),

	//Chords
	Chord5				(new int[]{0,7}          , true , "5"		                , "%s5"		, "%s 5"),
	/**
	 * The short template here is "%s" alone, so filling it with a root name gives just that name,
	 * while Chordm's "%sm" appends "m", e.g. "A" becomes "Am".
	 */
	ChordM				(new int[]{0,4,7}        , true , "Major"							, "%s"		, "%s major"),
	Chordm				(new int[]{0,3,7}        , true ,  "Minor"							, "%sm"		, "%s minor"),
	ChordAug			(new int[]{0,4,8}        , true , "Augmented"	            		, "%saug"	, "%s augmented"),
	ChordDim			(new int[]{0,3,6}        , true , "Diminished"                      , "%sdim"	, "%s diminished"),
	ChordSus4			(new int[]{0,5,7}        , true , "Suspended 4"                     , "%ssus4"	, "%s suspended 4"),
	ChordSus2			(new int[]{0,2,7}        , true , "Suspended 2"                     , "%ssus2"	, "%s suspended 2"),
	ChordM7				(new int[]{0,4,7,10}     , true , "Dominant 7th"	                , "%s7"		, "%s dominant 7th"),
	Chordm7				(new int[]{0,3,7,10}     , true , "Minor 7th"    	                , "%sm7"	, "%s minor 7th"),
	ChordM7M			(new int[]{0,4,7,11}     , true , "Major 7th"    	                , "%s7M"	, "%s major 7th"),
	Chordm7M			(new int[]{0,3,7,11}     , true , "m7M"	                	        , "%sm7M"	, "%s m7M"),
	ChordM7m5b			(new int[]{0,4,6,10}     , true , "Dominant 7th flat 5"          	, "%s7(b5)"	, "%s dominant 7th flat 5"),
	ChordM7m5d			(new int[]{0,4,8,10}     , true , "7m5#"	                	    , "%sM7m5#"	, "%s 7m5#"),
	Chordm5b7bb			(new int[]{0,3,6,9}      , true , "Diminished 7th"	                , "%sdim7"	, "%s diminished 7th"),
	ChordM9				(new int[]{0,2,4,7,11}   , true , "Major 9th"		                        , "%s9"		, "%s major 9th"),
	Chordm9				(new int[]{0,2,3,7,10}   , true , "Minor 9th"	                    , "%sm9"	, "%s minor 9th"),
	ChordM11			(new int[]{0,2,4,5,7,11} , true , "Major 11th"            	     , "%s11"	, "%s major 11th"),
	Chordm11			(new int[]{0,2,3,5,7,10} , true , "Minor 11th"	                 , "%sm11"	, "%s minor 11th"),
	ChordM4				(new int[]{0,4,5,7}      , true , "4"    	                                , "%s4"		, "%s 4"),
	Chordm4				(new int[]{0,3,5,7}      , true , "m4"   	                                , "%sm4"	, "%s m4"),
	ChordM6M			(new int[]{0,4,7,9}      , true , "Major 6th"	                  , "%s6"		, "%s major 6th"),
	Chordm6M			(new int[]{0,3,7,9}      , true , "Minor 6th"	                  , "%sm6"		, "%s minor 6th");

	/* The various scales and chords.
	 * Intervals are semitone offsets in a 12 note system,
	 * starting with 0 and in ascending order.
	 */

	private static final int NB_NOTES = 12;
	/**
	 * Compared by exact value in every search except scaleContainsIntervalAbsolute, which reduces
	 * both sides modulo NB_NOTES.
	 */
	public int[] intervals;
	/**
	 * Separates getScalesIn from getChordsIn, and both tuned searches skip constants where this is
	 * true.
	 */
	public boolean isChord=false;
	public String title="";
	/**
	 * Scales keep "" for both templates; chords hold a single %s where the root name goes.
	 */
	public String templateString ="";
	public String templateStringLong ="";

	EnumScale (int[] pIntervals,  boolean pIsChord, String pTitle, String pTemplateString, String pTemplateStringLong) {
		intervals = pIntervals;
		isChord= pIsChord;
		title = pTitle;
		templateString= pTemplateString;
		templateStringLong= pTemplateStringLong;
	}

	public static int getScaleIndexByIntervals(List<Integer> _intervals) {
		int[] intervals = new int[_intervals.size()];
		// Move for the middle octave
		for (int i =0; i <_intervals.size(); i++) {
			// Adding 60 before taking the remainder keeps inputs down to -60 nonnegative, since
			// Java's % keeps the sign of the dividend; e.g. -3 gives 57 % 12 = 9, and 14 gives 74
			// % 12 = 2.
			intervals[i] = (_intervals.get(i) + 60) % EnumScale.NB_NOTES;
		}
		return EnumScale.getScaleIndexByIntervals(intervals);
	}
	public static int getScaleIndexByIntervals(int[] _intervals) {
		// Return the scale(index) corresponding to incoming notes
		if (_intervals!=null) {
			EnumScale[] availableScales = EnumScale.values();
			int foundScaleIndex=-1;
			// The loop does not stop at a match, so when several constants qualify, the last one
			// in declaration order is returned; no match, including empty input, leaves -1.
			for (int j = 0; j < availableScales.length; j++) {
				boolean foundScale =true;
				for (int _interval : _intervals) {
					// First pass: each input value must be one of the constant's offsets.
					if (!EnumScale.intArrayContains(availableScales[j].intervals, _interval)) {
						foundScale=false;
					}
				}

				if (foundScale) {
					for (int k=0; k<availableScales[j].intervals.length;k++) {
						// Second pass: each of the constant's offsets must appear in the input,
						// making the test set equality regardless of order or repeats; e.g.
						// {7,0,4} matches only ChordM and returns 12.
						if (!EnumScale.intArrayContains(_intervals, availableScales[j].intervals[k])) {
							foundScale=false;
						}
					}
				}
				if (foundScale) {
					foundScaleIndex=j;
				}
			}
			return foundScaleIndex;
		}
		return -1;
	}

	public static List<EnumScale> getAllScalesIn(int[] _intervals) {
		// Return all scales (incl. chords) that fit _intervals
		List<EnumScale> foundScales = new ArrayList<>();
		if (_intervals!=null) {
			EnumScale[] availableScales = EnumScale.values();
			// Subset test: a constant qualifies when all its offsets are in the input, and extra
			// input values are allowed; e.g. {0,2,4,5,7,9,11} yields M, PentatonicMajor and chords
			// such as ChordM and ChordSus4.
			for (EnumScale availableScale : availableScales) {
				boolean foundScale = true;
				for (int k = 0; k < availableScale.intervals.length; k++) {
					if (!EnumScale.intArrayContains(_intervals, availableScale.intervals[k])) {
						foundScale = false;
					}
				}
				if (foundScale) {
					foundScales.add(availableScale);
				}
			}
			return foundScales;
		}
		return foundScales;
	}

	public static List<EnumScale> getScalesIn(int[] _intervals) {
		// Return all scales that fit _intervals
		List<EnumScale> foundScales = new ArrayList<>();
		if (_intervals!=null) {
			EnumScale[] availableScales = EnumScale.values();
			for (EnumScale availableScale : availableScales) {
				boolean foundScale = true;
				// Same subset test as getAllScalesIn, restricted to non-chord constants.
				if (!availableScale.isChord) {
					for (int k = 0; k < availableScale.intervals.length; k++) {
						if (!EnumScale.intArrayContains(_intervals, availableScale.intervals[k])) {
							foundScale = false;
						}
					}
					if (foundScale) {
						foundScales.add(availableScale);
					}
				}
			}
			return foundScales;
		}
		return foundScales;
	}
	public static List<EnumScale> getChordsIn(int[] _intervals) {
		// Return all chords that fit _intervals
		List<EnumScale> foundScales = new ArrayList<>();
		if (_intervals!=null) {
			EnumScale[] availableScales = EnumScale.values();
			for (EnumScale availableScale : availableScales) {
				boolean foundScale = true;
				// Only chord constants are tested; e.g. {0,4,7,11} yields Chord5, ChordM and
				// ChordM7M, in that order.
				if (availableScale.isChord) {
					for (int k = 0; k < availableScale.intervals.length; k++) {
						if (!EnumScale.intArrayContains(_intervals, availableScale.intervals[k])) {
							foundScale = false;
						}
					}

					if (foundScale) {
						foundScales.add(availableScale);
					}
				}
			}
			return foundScales;
		}
		return foundScales;
	}

	/**
	 * Tries every root j and adds j to each scale interval. Example: interval 9 with j = 3 and 12
	 * notes gives (9 + 3 + 120) % 12 = 0. notes.length serves as the octave size.
	 */
	public static List<TunedScale> getTunedScalesIn(int[] _intervals) {
		Log.d("LYDE", "LYDE getTunedScalesIn ---------------------");

		Log.d("LYDE", "LYDE _intervals="+ Arrays.toString(_intervals));
		// Return all scales that fit _intervals
		List<TunedScale> foundTunedScales = new ArrayList<>();
		if (_intervals!=null) {
			EnumScale[] availableScales = EnumScale.values();
			EnumNote[] notes = EnumNote.values();

			for (EnumScale availableScale : availableScales) {

				if (!availableScale.isChord) {
					// Each scale is tried at every root j from 0 to notes.length - 1, so one scale
					// can be reported at several roots.
					for (int j=0;j<notes.length;j++) {

						boolean foundScale = true;

						// All transposed degrees must be in _intervals; once one is missing,
						// foundScale stays false for this root.
						for (int k = 0; k < availableScale.intervals.length; k++) {
							int scaleWithTone = (availableScale.intervals[k]+j+10*notes.length)%notes.length;
							if (!EnumScale.intArrayContains(_intervals, scaleWithTone)) {
								if (foundScale) {
									foundScale = false;
								}
							}
						}

						if (foundScale) {
							// Results come out grouped by scale declaration order and, within a
							// scale, by ascending root.
							TunedScale tunedScale =new TunedScale(j,availableScale);
							foundTunedScales.add(tunedScale);
						}
					}
				}
			}
			Log.d("LYDE", "LYDE getTunedScalesIn end---------------------");
			return foundTunedScales;
		}
		Log.d("LYDE", "LYDE getTunedScalesIn end---------------------");
		return foundTunedScales;
	}

	public static List<TunedScale> getTunedScalesContaining(int[] _intervals) {
		Log.d("LYDE", "LYDE getTunedScalesContaining ---------------------");

		Log.d("LYDE", "LYDE _intervals="+ Arrays.toString(_intervals));
		// Return all tuned scales containing _intervals
		List<TunedScale> foundTunedScales = new ArrayList<>();
		if (_intervals!=null) {
			EnumScale[] availableScales = EnumScale.values();
			EnumNote[] notes = EnumNote.values();

			for (EnumScale availableScale : availableScales) {

				if (!availableScale.isChord) {
					for (int j=0;j<notes.length;j++) {

						boolean foundScale = true;

						// This is the reverse of getTunedScalesIn: each input value is moved down
						// by j and must land on a degree of the scale, so the scale at root j
						// contains the input. An empty input matches every non-chord scale at
						// every root.
						for (int _interval : _intervals) {
							// The added 10*notes.length keeps the dividend nonnegative, since
							// Java's % keeps its sign; e.g. interval 2, root 5 and 12 notes give
							// (2 - 5 + 120) % 12 = 9.
							int scaleWithTone = (_interval-j+10*notes.length)%notes.length;
							if (!EnumScale.intArrayContains(availableScale.intervals, scaleWithTone)) {
								if (foundScale) {
									foundScale = false;
								}
							}
						}

						if (foundScale) {
							TunedScale tunedScale =new TunedScale(j,availableScale);
							foundTunedScales.add(tunedScale);
						}
					}
				}
			}
			Log.d("LYDE", "LYDE getTunedScalesContaining end---------------------");
			return foundTunedScales;
		}
		Log.d("LYDE", "LYDE getTunedScalesContaining end---------------------");
		return foundTunedScales;
	}




	public static boolean scaleContainsIntervalAbsolute(int[] _intervals, int _interval) {
		// Find if a midi note is contained in a scale
		for (int scaleInterval : _intervals) {
			// Both values are reduced modulo 12 before comparing, so MIDI note 62 matches offset
			// 2, as does 14; the first hit returns true.
			if (scaleInterval % EnumScale.NB_NOTES == _interval % EnumScale.NB_NOTES) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Linear scan by exact value; a null array makes the enhanced for loop throw
	 * NullPointerException.
	 */
	public static boolean intArrayContains(int[] _intervals, int _interval) {
		for (int item : _intervals) {
			if (item == _interval) {
				return true;
			}
		}
		return false;
	}
}
