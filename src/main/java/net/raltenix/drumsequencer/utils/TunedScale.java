/*
 * Serializable pairing of a note value and a scale; getTunedChordsIn stores a root offset in
 * MidiNote.
 */
package net.raltenix.drumsequencer.utils;

import java.io.Serializable;

import net.raltenix.drumsequencer.enumeration.EnumScale;

public class TunedScale implements Serializable {

    public int MidiNote;
    public EnumScale Scale;

    public TunedScale(int inMidiNote, EnumScale inScale) {
        MidiNote = inMidiNote;
        Scale = inScale;
    }
}
