/*
 * Pairs a tonic MIDI note with a list of intervals; Song.getTunedIntervals builds it.
 */
package net.raltenix.drumsequencer.project;

import java.io.Serializable;
import java.util.List;

public class TunedIntervals implements Serializable {

	public int MidiNote;

	public List<Integer> Intervals;

	TunedIntervals(int midiNote, List<Integer> intervals) {
		MidiNote = midiNote;
		Intervals = intervals;
	}
}
