// Stand-in for com.leff.midi (android-midi-lib): polyphonic key pressure (0xAn), read from files.
package com.leff.midi.event;

public class NoteAftertouch extends ChannelEvent {

    NoteAftertouch(long tick, int channel, int note, int amount) {
        super(tick, 0xA, channel, note, amount);
    }

    public int getNoteValue() {
        return data1;
    }

    public int getAmount() {
        return data2;
    }
}
