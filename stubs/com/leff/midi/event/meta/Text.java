// Stand-in for com.leff.midi (android-midi-lib): text meta event (0xFF 01).
package com.leff.midi.event.meta;

public class Text extends TextualMetaEvent {

    public Text(long tick, long delta, String text) {
        this(tick, utf8(text));
    }

    Text(long tick, byte[] data) {
        super(tick, 0x01, data);
    }

    public String getText() {
        return text();
    }
}
