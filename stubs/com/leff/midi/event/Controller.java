// Stand-in for com.leff.midi (android-midi-lib): control change (0xBn).
package com.leff.midi.event;

public class Controller extends ChannelEvent {

    public Controller(long tick, int channel, int controllerType, int value) {
        super(tick, 0xB, channel, controllerType, value);
    }

    public int getControllerType() {
        return data1;
    }

    public int getValue() {
        return data2;
    }
}
