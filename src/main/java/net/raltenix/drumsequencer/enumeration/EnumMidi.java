/*
 * Maps numeric note codes to pad display data: long, short and one-letter-per-line titles, a color
 * string, pad and icon drawable ids, the codes a pad may use as samples, whether it is offered in
 * the drum set, and an octave range. The three shorter constructors all delegate to the
 * eleven-argument one, filling defaults of octaves 2 to 4 and no extra samples, and the shortest
 * form also marks the entry selectable. The static finders scan values() in declaration order, so
 * the positions they return are indexes into that order and match ordinal().
 */
package net.raltenix.drumsequencer.enumeration;

import net.raltenix.drumsequencer.R;

/**
 * MIDI instrument names for drum kit
 */
public enum EnumMidi {

    //@formatter:off

    // General MIDI drum map
    // Код; Название; Короткое название; Короткое вертикальное название; Цвет фона; id ресурса фона; ResourceId иконки

    _36(36, "Bass drum", "BD", "B\nD", "#2196f3", R.drawable.pad_blue, R.drawable.icon_drumset_36_kick),
    /**
     * Besides its own note, this pad lists 36 as an allowed sample, so its allowedSamplesMidiNotes
     * becomes {35, 36}.
     */
    _35 (35, "Bass drum 2", "BD2", "B\nD\n2", "#2196f3", R.drawable.pad_blue, R.drawable.icon_drumset_36_kick, new int[]{36}, true),
    _38( 38, "Snare drum", "SD", "S\nD", "#ffeb3b", R.drawable.pad_yellow, R.drawable.icon_drumset_38_snare),
    _40(40, "Snare drum 2", "SD2", "S\nD\n2", "#F0D809", R.drawable.pad_yellow_dark, R.drawable.icon_drumset_38_snare, new int[]{38}, true),
    _42( 42, "Closed hit-hat", "CH", "C\nH", "#388e3c", R.drawable.pad_green_dark, R.drawable.icon_drumset_42_hithat),
    _46( 46, "Open hit-hat", "OH", "O\nH", "#4caf50", R.drawable.pad_green, R.drawable.icon_drumset_46_open_hithat),
    _49( 49, "Crash cymbal", "CC", "C\nC", "#d32f2f", R.drawable.pad_red_dark, R.drawable.icon_drumset_49_cymbal),
    _57( 57, "Crash cymbal 2", "CC2", "C\nC\n2", "#d32f2f", R.drawable.pad_red_dark, R.drawable.icon_drumset_49_cymbal, new int[]{49}, true),
    _51( 51, "Ride cymbal", "RD", "R\nD", "#f44336", R.drawable.pad_red, R.drawable.icon_drumset_51_ride),
    _53(53, "Ride bell", "RB", "R\nB", "#ef5350", R.drawable.pad_red_400, R.drawable.icon_drumset_51_ride),

    _52(52, "Chinese cymbal", "CN", "C\nN", "#e57373", R.drawable.pad_red_300, R.drawable.icon_drumset_49_cymbal),
    _55(55, "Splash cymbal", "SP", "S\nP", "#ef9a9a", R.drawable.pad_red_200, R.drawable.icon_drumset_51_ride),

    // Tom- 41, 43, 45, 47, 48, 50
    _41( 41, "Low Floor Tom", "LFT", "L\nF\nT", "#3e2723", R.drawable.pad_brown_darker, R.drawable.icon_drumset_43_low_tom),
    _43( 43, "Low tom", "LT", "L\nT", "#3e2723", R.drawable.pad_brown_darker, R.drawable.icon_drumset_43_low_tom),
    _47( 47, "Mid tom", "MT", "M\nT", "#5d4037", R.drawable.pad_brown_dark, R.drawable.icon_drumset_47_mid_tom),
    _50( 50, "High tom", "HT", "H\nT", "#795548", R.drawable.pad_brown, R.drawable.icon_drumset_50_high_tom_1),


    _54(54, "Tambourine", "TA", "T\nA", "#388e3c", R.drawable.pad_green_dark, R.drawable.icon_drumset_54_tambourine),


    _39(39, "Hand clap", "CP", "C\nP", "#00bcd4", R.drawable.pad_cyan, R.drawable.icon_drumset_39_hand_clap),

    _56(56, "Cowbell", "CB", "C\nB", "#9c27b0", R.drawable.pad_purple, R.drawable.icon_drumset_56_cowbell),


    _60(60, "High bongo", "HB", "H\nB", "#795548", R.drawable.pad_brown_darker, R.drawable.icon_drumset_60_high_bongo),
    _61(61, "Low bongo", "LB", "L\nB", "#3e2723", R.drawable.pad_brown, R.drawable.icon_drumset_61_low_bongo),

    _62(62, "Mute High Conga", "MHC", "M\nH\nC", "#9c27b0", R.drawable.pad_purple, R.drawable.icon_drumset_64_low_conga),
    _63(63, "Open High Conga", "OHC", "O\nH\nC", "#9c27b0", R.drawable.pad_purple, R.drawable.icon_drumset_64_low_conga),
    _64(64, "Low Conga", "LC", "L\nC", "#512da8", R.drawable.pad_deeppurple_dark, R.drawable.icon_drumset_64_low_conga),


    _65(65, "High timbale", "HT", "H\nT", "#ffeb3b", R.drawable.pad_yellow, R.drawable.icon_drumset_65_high_timbale),
    _66(66, "Low timbale", "LT", "L\nT", "#ffeb3b", R.drawable.pad_yellow, R.drawable.icon_drumset_66_low_timbale),
    _69(69, "Cabasa", "CB", "C\nB", "#4caf50", R.drawable.pad_green, R.drawable.icon_drumset_69_cabasa),
    _70(70, "Maracas", "MA", "M\nA", "#388e3c", R.drawable.pad_green_dark, R.drawable.icon_drumset_70_maracas),


    _71(71, "Short Whistle", "SW", "S\nW", "#9c27b0", R.drawable.pad_purple, R.drawable.icon_drumset_71_short_whistle),
    _72(72, "Long Whistle", "LW", "L\nW", "#9c27b0", R.drawable.pad_purple, R.drawable.icon_drumset_72_long_whistle),


    _37(37, "Stick/rimshot", "ST", "S\nT", "#ff9800", R.drawable.pad_orange, R.drawable.icon_drumset_37_stick),

    /**
     * Gets {33, 37} as its allowed sample codes.
     */
    _33(33, "Metronome Click", "MC", "M\nC", "#2196f3", R.drawable.pad_blue, R.drawable.icon_metronome_424542, new int[]{37}, true),

    // Chords:
    _100( 100, "Chords", "CRD", "C\nR\nD", "#ffeb3b", R.drawable.pad_yellow, R.drawable.icon_chord_424542, new int[]{101, 116, 125, 131, 176, 205, 206}, true),


    /**
     * Entries passing false are left out of drum set selection; several of them appear in the
     * sample lists of _100 and _133, for example 101 under _100 and 134 under _133.
     */
    _101(101, "Acoustic Grand Piano", "ACGP", "A\nC\nG\nP", "#795548", R.drawable.pad_green, R.drawable.icon_drumset_133_bass, false),

    _116(116, "Dulcimer", "DU", "D\nU", "#795548", R.drawable.pad_green, R.drawable.icon_drumset_133_bass, false),

    _125(125, "Acoustic Guitar (nylon)", "AG", "A\nG", "#795548", R.drawable.pad_lime, R.drawable.icon_drumset_133_bass, false),
    _126(126, "Acoustic Guitar (steel)", "AGS", "A\nG\nS", "#795548", R.drawable.pad_lime, R.drawable.icon_drumset_133_bass, false),
    _128(128, "Electric Guitar (clean)", "EGC", "E\nG\nC", "#795548", R.drawable.pad_lime, R.drawable.icon_drumset_133_bass, false),

    _129(129, "Electric Guitar (muted)", "EGM", "E\nG\nM", "#795548", R.drawable.pad_lime, R.drawable.icon_drumset_133_bass, false),
    _130(130, "Overdriven Guitar", "OG", "O\nG", "#795548", R.drawable.pad_lime, R.drawable.icon_drumset_133_bass, false),
    _132(132, "Guitar Harmonics", "GH", "G\nH", "#795548", R.drawable.pad_brown, R.drawable.icon_drumset_133_bass, false),

    /**
     * The only entry that sets its own octave range, 1 to 3; every other entry gets 2 to 4 from
     * the shorter constructors.
     */
    _133(133, "Bass", "BS", "B\nS", "#795548", R.drawable.pad_brown, R.drawable.icon_drumset_133_bass, new int[]{134, 135, 139}, true, 1, 3),

    _134(134, "Electric Bass (finger)", "BS", "B\nS", "#795548", R.drawable.pad_brown, R.drawable.icon_drumset_133_bass, false),
    _135(135, "Electric Bass (pick)", "BS", "B\nS", "#795548", R.drawable.pad_brown, R.drawable.icon_drumset_133_bass, false),
    _136(136, "Fretless Bass", "FB", "F\nB", "#795548", R.drawable.pad_brown, R.drawable.icon_drumset_133_bass, false),
    _137(137, "Slap Bass 1", "SB", "S\nB", "#795548", R.drawable.pad_brown, R.drawable.icon_drumset_133_bass, false),
    _138(138, "Slap Bass 2", "SB2", "S\nB\n2", "#795548", R.drawable.pad_brown, R.drawable.icon_drumset_133_bass, false),
    _139(139, "Synth Bass", "BSS", "B\nS\nS", "#795548", R.drawable.pad_brown, R.drawable.icon_drumset_133_bass, false),

    _150( 150, "String Ensemble 2", "SE2", "S\nE\n2", "#795548", R.drawable.pad_brown, R.drawable.icon_drumset_133_bass, false),
    _152( 152, "Synth Strings 2", "SS2", "S\nS\n2", "#795548", R.drawable.pad_brown, R.drawable.icon_drumset_133_bass, false),
    _156( 156, "Orchestra Hit", "OH", "O\nH", "#795548", R.drawable.pad_brown, R.drawable.icon_drumset_133_bass, false),

    _176(176, "Pan Flute", "PF", "P\nF", "#ffeb3b", R.drawable.pad_orange, R.drawable.icon_drumset_122_accordion, false),
    _205(205, "Sitar", "SI", "S\nI", "#795548", R.drawable.pad_brown, R.drawable.icon_drumset_133_bass, false),
    _206(206, "Banjo", "BA", "B\nA", "#795548", R.drawable.pad_brown, R.drawable.icon_drumset_133_bass, false),

    //@formatter:on

    ;

    /**
     * Key used by the static finders; every code declared above is distinct, so each finder
     * matches at most one constant, unlike drumTitleShort, where HT, LT, CB, OH and BS repeat.
     */
    public final int midiNote;
    public final String drumTitle;
    public final String drumTitleShort;
    /**
     * Holds the short title with one character per line, for example "B\nD\n2" for _35.
     */
    public final String drumTitleShortVertical;
    public final String color;
    public final int buttonResourceId;
    public final int buttonIconResourceId;
    /**
     * Always starts with the entry's own midiNote, followed by the extra codes from its
     * declaration, so it is never empty and its length is one more than the number of extras.
     */
    public final int[] allowedSamplesMidiNotes;
    public final boolean SelectableInDrumset;
    public final int OctaveStart;
    public final int OctaveEnd;


    /**
     * Copies the extra sample codes into a new array one slot longer with midiNote at index 0, so
     * the caller's array is not kept; a null array throws NullPointerException on .length. For
     * _100, 7 codes go in and {100, 101, 116, 125, 131, 176, 205, 206} comes out.
     */
    EnumMidi(final int midiNote, final String drumTitle, final String drumTitleShort, String drumTitleShortVertical, final String color, int buttonResourceId, int buttonIconResourceId, int[] alloweSamplesMidiNotes, boolean SelectableInDrumset, int OctaveStart, int OctaveEnd)
    {
        this.midiNote = midiNote;
        this.drumTitle = drumTitle;
        this.drumTitleShort = drumTitleShort;
        this.drumTitleShortVertical = drumTitleShortVertical;
        this.color = color;
        this.buttonResourceId = buttonResourceId;
        this.buttonIconResourceId = buttonIconResourceId;

        // The extra slot is index 0, reserved for the entry's own note; the loop below shifts each
        // given code up by one index to fill the rest.
        this.allowedSamplesMidiNotes = new int[alloweSamplesMidiNotes.length + 1];

        this.allowedSamplesMidiNotes[0] = this.midiNote;

        for (int i = 0; i < alloweSamplesMidiNotes.length; i++) {
            this.allowedSamplesMidiNotes[i + 1] = alloweSamplesMidiNotes[i];
        }

        this.SelectableInDrumset = SelectableInDrumset;
        this.OctaveStart = OctaveStart;
        this.OctaveEnd = OctaveEnd;
    }

    /**
     * Used for entries with no extra samples but an explicit selectable flag; it passes an empty
     * extra list and octaves 2 to 4.
     */
    EnumMidi(final int midiNote, final String drumTitle, final String drumTitleShort, String drumTitleShortVertical, final String color, int buttonResourceId, int buttonIconResourceId, boolean SelectableInDrumset)
    {
        this(midiNote, drumTitle, drumTitleShort, drumTitleShortVertical, color, buttonResourceId, buttonIconResourceId, new int[0], SelectableInDrumset, 2, 4);
    }

    /**
     * Keeps the given extra sample list and selectable flag and defaults the octaves to 2 to 4;
     * _35, _40, _57, _33 and _100 use this form.
     */
    EnumMidi(final int midiNote, final String drumTitle, final String drumTitleShort, String drumTitleShortVertical, final String color, int buttonResourceId, int buttonIconResourceId, int[] alloweSamplesMidiNotes, boolean SelectableInDrumset)
    {
        this(midiNote, drumTitle, drumTitleShort, drumTitleShortVertical, color, buttonResourceId, buttonIconResourceId, alloweSamplesMidiNotes, SelectableInDrumset, 2, 4);
    }

    /**
     * Plain drum form: no extra samples, selectable in the drum set, and octaves 2 to 4.
     */
    EnumMidi(final int midiNote, final String drumTitle, final String drumTitleShort, String drumTitleShortVertical, final String color, int buttonResourceId, int buttonIconResourceId)
    {
        this(midiNote, drumTitle, drumTitleShort, drumTitleShortVertical, color, buttonResourceId, buttonIconResourceId, new int[0], true, 2, 4);
    }

    /**
     * Returns the declaration index of the first constant whose midiNote matches, or -1 when none
     * does; the loop runs to the end, but the position < 0 check keeps the earliest match.
     * Example: 38 is the third constant declared, so it gives 2, while 99 gives -1.
     */
    public static int getEnumMidiPositionByMidiNote(int midiNote)
    {
        int position = -1;
        for (int i = 0; i < EnumMidi.values().length; i++) {
            if (EnumMidi.values()[i].midiNote == midiNote && position < 0)
                position = i;
        }

        return position;
    }

    /**
     * Runs the same scan but returns the constant itself, or null when no code matches, so a
     * caller passing an unknown note gets null rather than an exception.
     */
    public static EnumMidi getEnumMidiByMidiNote(int midiNote)
    {
        EnumMidi enumMidiFound = null;
        for (int i = 0; i < EnumMidi.values().length; i++) {
            if (EnumMidi.values()[i].midiNote == midiNote && enumMidiFound == null)
                enumMidiFound = EnumMidi.values()[i];
        }

        return enumMidiFound;
    }

    /**
     * Compares by identity; since each constant occurs once in values(), the result equals
     * enumMidi.ordinal(), and a null argument gives -1 rather than an exception.
     */
    public static int getEnumMidiPosition(EnumMidi enumMidi)
    {
        int position = -1;
        for (int i = 0; i < EnumMidi.values().length; i++) {
            if (EnumMidi.values()[i] == enumMidi)
                position = i;
        }

        return position;
    }
}
