// Stand-in for com.leff.midi (android-midi-lib): tempo meta event (0xFF 51), microseconds per quarter note.
package com.leff.midi.event.meta;

public class Tempo extends MetaEvent {

    /** 120 BPM (500000 microseconds per quarter note) at tick 0. */
    public Tempo() {
        this(0, new byte[] {0x07, (byte) 0xA1, 0x20});
    }

    Tempo(long tick, byte[] data) {
        super(tick, 0x51, data);
    }

    public int getMpqn() {
        return (data[0] & 0xFF) << 16 | (data[1] & 0xFF) << 8 | (data[2] & 0xFF);
    }

    public float getBpm() {
        return 60000000f / getMpqn();
    }

    /** Microseconds per quarter note become (int) (60000000 / bpm), kept within 1 to 0xFFFFFF. */
    public void setBpm(float bpm) {
        int mpqn = Math.max(1, Math.min(0xFFFFFF, (int) (60000000 / bpm)));
        data = new byte[] {(byte) (mpqn >> 16), (byte) (mpqn >> 8), (byte) mpqn};
    }
}
