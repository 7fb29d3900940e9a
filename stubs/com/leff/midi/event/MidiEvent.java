// Stand-in for com.leff.midi (android-midi-lib): base of every track event.
package com.leff.midi.event;

import java.io.ByteArrayOutputStream;

public abstract class MidiEvent {

    private final long tick;

    protected MidiEvent(long tick) {
        this.tick = Math.max(0, tick);
    }

    public long getTick() {
        return tick;
    }

    /** The event as written after its delta time, status byte included. */
    public abstract byte[] getEventBytes();

    @Override
    public String toString() {
        return getClass().getSimpleName() + " tick=" + tick;
    }

    /** head, then the length of data as a variable-length quantity, then data. */
    protected static byte[] lengthPrefixed(byte[] head, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head, 0, head.length);
        int shift = 0;
        while (shift < 28 && (data.length >>> (shift + 7)) != 0) {
            shift += 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(((data.length >>> shift) & 0x7F) | 0x80);
        }
        out.write(data.length & 0x7F);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }
}
