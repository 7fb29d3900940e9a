/*
 * Serializable holder for one MIDI note number that can be read and replaced after creation.
 */
package net.raltenix.drumsequencer.project;

import java.io.Serializable;

public class DrumPadNote implements Serializable {

    private int MidiNote;

    DrumPadNote(int pMidiNote) {
        MidiNote = pMidiNote;
    }

    public int getMidiNote() {
        return MidiNote;
    }

    public void setMidiNote(int pMidiNote) {
        MidiNote=pMidiNote;
    }
}
