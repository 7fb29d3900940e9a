// Stand-in for com.leff.midi (android-midi-lib): marker meta event (0xFF 06).
package com.leff.midi.event.meta;

public class Marker extends TextualMetaEvent {

    public Marker(long tick, long delta, String marker) {
        this(tick, utf8(marker));
    }

    Marker(long tick, byte[] data) {
        super(tick, 0x06, data);
    }
}
