// Stand-in for com.leff.midi (android-midi-lib): track name meta event (0xFF 03).
package com.leff.midi.event.meta;

public class TrackName extends TextualMetaEvent {

    public TrackName(long tick, long delta, String name) {
        this(tick, utf8(name));
    }

    TrackName(long tick, byte[] data) {
        super(tick, 0x03, data);
    }

    public String getTrackName() {
        return text();
    }
}
