// Stand-in for com.leff.midi (android-midi-lib): program change (0xCn).
package com.leff.midi.event;

public class ProgramChange extends ChannelEvent {

    public ProgramChange(long tick, int channel, int program) {
        super(tick, 0xC, channel, program, 0);
    }

    public int getProgramNumber() {
        return data1;
    }
}
