// Stand-in for com.leff.midi (android-midi-lib): key signature meta event (0xFF 59), read from files.
package com.leff.midi.event.meta;

public class KeySignature extends MetaEvent {

    KeySignature(long tick, byte[] data) {
        super(tick, 0x59, data);
    }

    /** Sharps (positive) or flats (negative), -7 to 7. */
    public int getKey() {
        return data[0];
    }

    /** 0 major, 1 minor. */
    public int getScale() {
        return data[1] & 0xFF;
    }
}
