// Stand-in for com.leff.midi (android-midi-lib): note-on (0x9n); velocity 0 is a note-off.
package com.leff.midi.event;

public class NoteOn extends ChannelEvent {

    public NoteOn(long tick, int channel, int note, int velocity) {
        super(tick, 0x9, channel, note, velocity);
    }

    public int getNoteValue() {
        return data1;
    }

    public int getVelocity() {
        return data2;
    }
}
