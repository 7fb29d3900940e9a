// Stand-in for com.leff.midi (android-midi-lib): time signature meta event (0xFF 58).
package com.leff.midi.event.meta;

public class TimeSignature extends MetaEvent {

    /** 4/4, 24 clocks per click, 8 thirty-seconds per quarter, at tick 0. */
    public TimeSignature() {
        this(0, 0, 4, 4, 24, 8);
    }

    /** denominator is the real one (4 for x/4); delta is not used, deltas are computed on write. */
    public TimeSignature(long tick, long delta, int numerator, int denominator, int meter, int division) {
        super(tick, 0x58, null);
        setTimeSignature(numerator, denominator, meter, division);
    }

    TimeSignature(long tick, byte[] data) {
        super(tick, 0x58, data);
    }

    /** The denominator is stored as its power of two for 2, 4, 8, 16 and 32; anything else as 0 (x/1). */
    public void setTimeSignature(int numerator, int denominator, int meter, int division) {
        int power = 0;
        switch (denominator) {
            case 2: power = 1; break;
            case 4: power = 2; break;
            case 8: power = 3; break;
            case 16: power = 4; break;
            case 32: power = 5; break;
            default: break;
        }
        data = new byte[] {(byte) numerator, (byte) power, (byte) meter, (byte) division};
    }

    public int getNumerator() {
        return data[0] & 0xFF;
    }

    /** The stored power of two. */
    public int getDenominatorValue() {
        return data[1] & 0xFF;
    }

    public int getRealDenominator() {
        return 1 << getDenominatorValue();
    }

    public int getMeter() {
        return data[2] & 0xFF;
    }

    public int getDivision() {
        return data[3] & 0xFF;
    }
}
