/*
 * Keeps one shared, eagerly created list of TunedScale entries, and offers static helpers that
 * match note arrays against EnumScale. getTunedChordsIn tries each chord scale at each root offset
 * and keeps the pairs whose notes all occur in the input, testing each note with intArrayContains.
 */
package net.raltenix.drumsequencer.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.raltenix.drumsequencer.enumeration.EnumNote;
import net.raltenix.drumsequencer.enumeration.EnumScale;

public class TunedScales implements Serializable {

    private static final int NB_NOTES = 12;
    private static final long serialVersionUID = -4654239760462419977L;

    /**
     * Built when the class loads, so getInstance never returns null and all callers share one
     * list.
     */
    private static TunedScales INSTANCE = new TunedScales();

    private List<TunedScale> mTunedScales = new ArrayList<>();

    private TunedScales() {
        // Private constructor so we can't alloc in other modules
    }

    public static TunedScales getInstance() {
        return INSTANCE;
    }


    public static List<TunedScale> getTunedScalesIn(int midiNotes[]) {

        int midiNote;

        List<TunedScale> scales = new ArrayList<TunedScale>();

        if (midiNotes != null) {
            EnumScale enumScales[] = EnumScale.values();
            for (int i = 0; i < enumScales.length; i++) {
                for(int j = 0; j < enumScales[i].intervals.length; j++)
                {
                    midiNote  = enumScales[i].intervals[j];

                    intArrayContains(midiNotes, midiNote);
                }
            }
        }

        return scales;
    }

    // Get root note if the list of note corresponds to a chord
    public static List<TunedScale> getTunedChordsIn(int midiNotes[]) {

        // A null input returns this empty list; otherwise matches come in scale order, then root
        // order.
        List<TunedScale> chords = new ArrayList<TunedScale>();

        if (midiNotes != null) {

            EnumNote allNotes[] = EnumNote.values();
            EnumScale enumScales[] = EnumScale.values();

            // Loop through all scales to find one that matches
            for (int i = 0; i < enumScales.length; i++) {

                if(enumScales[i].isChord){

                    // Loop through all notes to find root note
                    for (int j = 0; j < allNotes.length; j++) {

                        boolean containsAllNotes = true;

                        // Loop through all chord notes
                        for(int k = 0; k < enumScales[i].intervals.length; k++) {
                            int midiNote;
                            // Wrapping at 12 yields a pitch class in 0-11, so input notes match
                            // only when given as pitch classes. Example: intervals 0, 4, 7 at root
                            // j = 9 give 9, 1 and 4.
                            midiNote = (enumScales[i].intervals[k] + j)%NB_NOTES;

                            if(!intArrayContains(midiNotes, midiNote)){
                                containsAllNotes = false;
                            }
                        }

                        // If chord, add to chords
                        if(containsAllNotes){
                            // MidiNote receives the root offset j, not a full MIDI note.
                            chords.add(new TunedScale(j, enumScales[i]));
                        }

                    }

                }
            }
        }

        return chords;
    }

    /**
     * Linear scan that stops at the first match; callers check the array for null first.
     */
    private static boolean intArrayContains(int [] a, int value) {

        for (int n : a)
            if( n == value)
                return true;

        return false;
    }

    public void addTunedScale(TunedScale scale) {
        mTunedScales.add(scale);
    }


    public TunedScale getTunedScale(int index){
        return mTunedScales.get(index);
    }

    public int getTunedScalesCount(){
        return mTunedScales.size();
    }
}
