// Stand-in for com.leff.midi (android-midi-lib): system exclusive event (0xF0 or 0xF7), kept as read.
package com.leff.midi.event;

public class SystemExclusiveEvent extends MidiEvent {

    private final int status;
    private final byte[] data;

    public SystemExclusiveEvent(long tick, int status, byte[] data) {
        super(tick);
        this.status = status;
        this.data = data;
    }

    @Override
    public byte[] getEventBytes() {
        return lengthPrefixed(new byte[] {(byte) status}, data);
    }
}
