// Stand-in for com.leff.midi (android-midi-lib): base of the channel events (status 0x80-0xEF).
package com.leff.midi.event;

public class ChannelEvent extends MidiEvent {

    final int type;    // high nibble of the status byte, 0x8 to 0xE
    final int channel; // 0-15
    final int data1;   // 0-127
    final int data2;   // 0-127, unused by the one-data-byte types 0xC and 0xD

    ChannelEvent(long tick, int type, int channel, int data1, int data2) {
        super(tick);
        this.type = type;
        this.channel = clamp(channel, 15);
        this.data1 = clamp(data1, 127);
        this.data2 = clamp(data2, 127);
    }

    public int getChannel() {
        return channel;
    }

    /** The event for a status byte 0x80-0xEF read from a file. */
    public static ChannelEvent create(long tick, int status, int data1, int data2) {
        int channel = status & 0x0F;
        switch (status >> 4) {
            case 0x9: return new NoteOn(tick, channel, data1, data2);
            case 0xA: return new NoteAftertouch(tick, channel, data1, data2);
            case 0xB: return new Controller(tick, channel, data1, data2);
            case 0xC: return new ProgramChange(tick, channel, data1);
            case 0xD: return new ChannelAftertouch(tick, channel, data1);
            default: return new ChannelEvent(tick, status >> 4, channel, data1, data2); // note-off, pitch bend
        }
    }

    @Override
    public byte[] getEventBytes() {
        byte status = (byte) (type << 4 | channel);
        return type == 0xC || type == 0xD
                ? new byte[] {status, (byte) data1}
                : new byte[] {status, (byte) data1, (byte) data2};
    }

    private static int clamp(int value, int max) {
        return value < 0 ? 0 : Math.min(value, max);
    }
}
