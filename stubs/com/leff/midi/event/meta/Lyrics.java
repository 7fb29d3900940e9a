// Stand-in for com.leff.midi (android-midi-lib): lyric meta event (0xFF 05).
package com.leff.midi.event.meta;

public class Lyrics extends TextualMetaEvent {

    Lyrics(long tick, byte[] data) {
        super(tick, 0x05, data);
    }

    public String getLyric() {
        return text();
    }
}
