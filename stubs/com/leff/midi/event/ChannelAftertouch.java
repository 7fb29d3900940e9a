// Stand-in for com.leff.midi (android-midi-lib): channel pressure (0xDn), read from files.
package com.leff.midi.event;

public class ChannelAftertouch extends ChannelEvent {

    ChannelAftertouch(long tick, int channel, int amount) {
        super(tick, 0xD, channel, amount, 0);
    }

    public int getAmount() {
        return data1;
    }
}
