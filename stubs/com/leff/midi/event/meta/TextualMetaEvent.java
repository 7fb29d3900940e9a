// Stand-in for com.leff.midi (android-midi-lib): base of the text meta events (UTF-8 bytes).
package com.leff.midi.event.meta;

import java.nio.charset.StandardCharsets;

/** The delta arguments of the public constructors of the subclasses are not used: deltas are computed on write. */
public abstract class TextualMetaEvent extends MetaEvent {

    TextualMetaEvent(long tick, int type, byte[] data) {
        super(tick, type, data);
    }

    /** A null text is written as an empty one. */
    static byte[] utf8(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    String text() {
        return new String(data, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return super.toString() + ": " + text();
    }
}
