// Stand-in for com.leff.midi (android-midi-lib): SMPTE offset meta event (0xFF 54), read from files.
package com.leff.midi.event.meta;

public class SmpteOffset extends MetaEvent {

    private static final float[] FRAME_RATES = {24f, 25f, 29.97f, 30f};

    SmpteOffset(long tick, byte[] data) {
        super(tick, 0x54, data);
    }

    /** Frames per second, from bits 5-6 of the hour byte. */
    public float getFrameRate() {
        return FRAME_RATES[(data[0] >> 5) & 0x03];
    }

    public int getHours() {
        return data[0] & 0x1F;
    }

    public int getMinutes() {
        return data[1] & 0xFF;
    }

    public int getSeconds() {
        return data[2] & 0xFF;
    }

    public int getFrames() {
        return data[3] & 0xFF;
    }

    public int getSubFrames() {
        return data[4] & 0xFF;
    }
}
