// Stand-in for com.leff.midi (android-midi-lib): note-off (0x8n), read from files; not a NoteOn.
package com.leff.midi.event;

public class NoteOff extends ChannelEvent {

    NoteOff(long tick, int channel, int note, int velocity) {
        super(tick, 0x8, channel, note, velocity);
    }
}
