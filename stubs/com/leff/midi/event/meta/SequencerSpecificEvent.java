// Stand-in for com.leff.midi (android-midi-lib): sequencer-specific meta event (0xFF 7F), kept as read.
package com.leff.midi.event.meta;

public class SequencerSpecificEvent extends MetaEvent {

    SequencerSpecificEvent(long tick, byte[] data) {
        super(tick, 0x7F, data);
    }
}
