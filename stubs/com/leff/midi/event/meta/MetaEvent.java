// Stand-in for com.leff.midi (android-midi-lib): base of the meta events (0xFF type length data); unknown types stay as this.
package com.leff.midi.event.meta;

import com.leff.midi.event.MidiEvent;

public class MetaEvent extends MidiEvent {

    final int type;
    byte[] data;

    MetaEvent(long tick, int type, byte[] data) {
        super(tick);
        this.type = type;
        this.data = data;
    }

    /** The event for a meta type and data read from a file (End-of-Track excepted). */
    public static MetaEvent create(long tick, int type, byte[] data) {
        switch (type) {
            case 0x01: return new Text(tick, data);
            case 0x02: return new CopyrightNotice(tick, data);
            case 0x03: return new TrackName(tick, data);
            case 0x05: return new Lyrics(tick, data);
            case 0x06: return new Marker(tick, data);
            case 0x51: if (data.length == 3) return new Tempo(tick, data); break;
            case 0x54: if (data.length == 5) return new SmpteOffset(tick, data); break;
            case 0x58: if (data.length == 4) return new TimeSignature(tick, data); break;
            case 0x59: if (data.length == 2) return new KeySignature(tick, data); break;
            case 0x7F: return new SequencerSpecificEvent(tick, data);
            default: break;
        }
        return new MetaEvent(tick, type, data);
    }

    @Override
    public byte[] getEventBytes() {
        return lengthPrefixed(new byte[] {(byte) 0xFF, (byte) type}, data);
    }
}
