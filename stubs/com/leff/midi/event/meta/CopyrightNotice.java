// Stand-in for com.leff.midi (android-midi-lib): copyright notice meta event (0xFF 02).
package com.leff.midi.event.meta;

public class CopyrightNotice extends TextualMetaEvent {

    CopyrightNotice(long tick, byte[] data) {
        super(tick, 0x02, data);
    }

    public String getNotice() {
        return text();
    }
}
