/*
 * Lists the 128 MIDI program numbers 0 to 127, each with an instrument title, a group name and an
 * optional icon drawable id. The group strings run in blocks of eight consecutive values, from
 * Piano at 0–7 to Sound effects at 120–127, so a program's group is read from the field rather
 * than worked out from its number. Only _119 passes an icon; the three-argument constructor gives
 * every other constant an IconResourceId of 0.
 */
package net.raltenix.drumsequencer.enumeration;

import net.raltenix.drumsequencer.R;

public enum EnumProgram
{

    //@formatter:off


    // MIDI instrument programs

    _0 (0,"Acoustic Grand Piano","Piano"),
    /**
     * Constants are declared in value order with no gaps, so for every entry value equals
     * ordinal() and EnumProgram.values()[n] is program n.
     */
    _1 (1,"Bright Acoustic Piano","Piano"),
    _2 (2,"Electric Grand Piano","Piano"),
    _3 (3,"Honky-tonk Piano","Piano"),
    _4 (4,"Electric Piano 1","Piano"),
    _5 (5,"Electric Piano 2","Piano"),
    _6 (6,"Harpsichord","Piano"),
    _7 (7,"Clavinet","Piano"),

    //группа хроматично-перкуссионных инструментов
    _8  (8,"Celesta","Chromatic Percussion"),
    _9  (9,"Glockenspiel","Chromatic Percussion"),//колокольчики
    _10 (10,"Music Box","Chromatic Percussion"),
    _11 (11,"Vibraphone","Chromatic Percussion"),
    _12 (12,"Marimba","Chromatic Percussion"),
    _13 (13,"Xylophone","Chromatic Percussion"),//ксилофон
    _14 (14,"Tubular Bells","Chromatic Percussion"),
    _15 (15,"Dulcimer","Chromatic Percussion"),

    // группа органных инструментов
    _16 (16,"Drawbar Organ","Organ"),
    _17 (17,"Percussive Organ","Organ"),
    _18 (18,"Rock Organ","Organ"),
    _19 (19,"Church Organ","Organ"),
    _20 (20,"Reed Organ","Organ"),
    _21 (21,"Accordion","Organ"),
    _22 (22,"Harmonica","Organ"), //Губная Гармошка
    _23 (23,"Tango Accordion","Organ"),

    // группа гитара
    _24 (24,"Acoustic Guitar (nylon)","Guitar"),
    _25 (25,"Acoustic Guitar (steel)","Guitar"),
    _26 (26,"Electric Guitar (jazz)","Guitar"),
    _27 (27,"Electric Guitar (clean)","Guitar"),
    _28 (28,"Electric Guitar (muted)","Guitar"),
    _29 (29,"Overdriven Guitar","Guitar"),
    _30 (30,"Distortion Guitar","Guitar"),
    _31 (31,"Guitar Harmonics","Guitar"),

    // группа БАСА
    _32 (32,"Acoustic Bass","Bass"),
    _33 (33,"Electric Bass (finger)","Bass"),
    _34 (34,"Electric Bass (pick)","Bass"),

    _35 (35,"Fretless Bass","Bass"),
    _36 (36,"Slap Bass 1","Bass"),
    _37 (37,"Slap Bass 2","Bass"),
    _38 (38,"Synth Bass 1","Bass"),
    _39 (39,"Synth Bass 2","Bass"),

    //группа струнных (оркестр)
    _40 (40,"Violin","Strings"),
    _41 (41,"Viola","Strings"),
    _42 (42,"Cello","Strings"),
    _43 (43,"Contrabass","Strings"),
    _44 (44,"Tremolo Strings","Strings"),
    _45 (45,"Pizzicato Strings","Strings"),
    _46 (46,"Orchestral Harp","Strings"),
    _47 (47,"Timpani","Strings"),

    // группа ансамблей
    _48 (48,"String Ensemble 1","Ensemble"),
    _49 (49,"String Ensemble 2","Ensemble"),
    _50 (50,"Synth Strings 1","Ensemble"),
    _51 (51,"Synth Strings 2","Ensemble"),
    _52 (52,"Choir Aahs","Ensemble"),
    _53 (53,"Voice Oohs","Ensemble"),
    _54 (54,"Synth Choir","Ensemble"),
    _55 (55,"Orchestra Hit","Ensemble"),

    // медные инструменты
    _56 (56,"Trumpet","Brass"),
    _57 (57,"Trombone","Brass"),
    _58 (58,"Tuba","Brass"),
    _59 (59,"Muted Trumpet","Brass"),
    _60 (60,"French Horn","Brass"),
    _61 (61,"Brass Section","Brass"),
    _62 (62,"Synth Brass 1","Brass"),
    _63 (63,"Synth Brass 2","Brass"),

    //тростниковые инструменты
    _64 (64,"Soprano Sax","Reed"),
    _65 (65,"Alto Sax","Reed"),
    _66 (66,"Tenor Sax","Reed"),
    _67 (67,"Baritone Sax","Reed"),
    _68 (68,"Oboe","Reed"),
    _69 (69,"English Horn","Reed"),
    _70 (70,"Bassoon","Reed"),
    _71 (71,"Clarinet","Reed"),

    //flute
    _72 (72,"Piccolo","Pipe"),
    _73 (73,"Flute","Pipe"),//флейта
    _74 (74,"Recorder","Pipe"),
    _75 (75,"Pan Flute","Pipe"),
    _76 (76,"Blown bottle","Pipe"),//вь. бутылка
    _77 (77,"Shakuhachi","Pipe"),//сякухачи
    _78 (78,"Whistle","Pipe"),
    _79 (79,"Ocarina","Pipe"),// окарина

    //синтетизическ. мелодии
    _80 (80,"Lead 1 (square)","Synth Lead"),
    _81 (81,"Lead 2 (sawtooth)","Synth Lead"),
    _82 (82,"Lead 3 (calliope)","Synth Lead"),//каллиопа
    _83 (83,"Lead 4 chiff","Synth Lead"),
    _84 (84,"Lead 5 (charang)","Synth Lead"),
    _85 (85,"Lead 6 (voice)","Synth Lead"),
    _86 (86,"Lead 7 (fifths)","Synth Lead"),
    _87 (87,"Lead 8 (bass + lead)","Synth Lead"),

    //синтетизические пэды
    _88 (88,"Pad 1 (new age)","Synth Pad"),
    _89 (89,"Pad 2 (warm)","Synth Pad"),
    _90 (90,"Pad 3 (polysynth)","Synth Pad"),
    _91 (91,"Pad 4 (choir)","Synth Pad"),
    _92 (92,"Pad 5 (bowed)","Synth Pad"),
     _93(93,"Pad 6 (metallic)","Synth Pad"),
    _94 (94,"Pad 7 (halo)","Synth Pad"),
    _95 (95,"Pad 8 (sweep)","Synth Pad"),

    //синтетизические эффекты
    _96 (96,"FX 1 (rain)","Synth Effects"),
    _97 (97,"FX 2 (soundtrack)","Synth Effects"),
    _98 (98,"FX 3 (crystal)","Synth Effects"),
    _99 (99,"FX 4 (atmosphere)","Synth Effects"),
    _100(100,"FX 5 (brightness)","Synth Effects"),
    _101(101,"FX 6 (goblins)","Synth Effects"),//гоблины, гномы
    _102(102,"FX 7 (echoes)","Synth Effects"),//эхо
    _103(103,"FX 8 (sci-fi)","Synth Effects"),

    // группа этнических инструментов
    _104(104,"Sitar","Ethnic"),
    _105(105,"Banjo","Ethnic"),
    _106(106,"Shamisen","Ethnic"),
    _107(107,"Koto","Ethnic"),//кото - национальный музыкальный инструмент Японии
    _108(108,"Kalimba","Ethnic"),//калимба
    _109(109,"Bagpipe","Ethnic"),//волынка
    _110(110,"Fiddle","Ethnic"),//скрипка
    _111(111,"Shanai","Ethnic"),//шанай

    //группа перкусионных инструментов
    _112(112,"Tinkle Bell","Percussive"),//Колокольчики
    _113(113,"Agogo","Percussive"),
    _114(114,"Steel Drums","Percussive"),
    _115(115,"Woodblock","Percussive"),
    _116(116,"Taiko Drum","Percussive"),
    _117(117,"Melodic Tom","Percussive"),
    _118(118,"Synth Drum","Percussive"),
    /**
     * The only constant built with the four-argument constructor, so its IconResourceId holds a
     * drawable id where every other constant holds 0.
     */
    _119(119,"Reverse Cymbal","Percussive", R.drawable.icon_drumset_51_ride),

    _120(120,"Guitar Fret Noise","Sound effects"),
    /**
     * From 121 to 127 the title is just the program number written as text, so for these entries
     * the title does not name an instrument.
     */
    _121(121,"121","Sound effects"),
    _122(122,"122","Sound effects"),
    _123(123,"123","Sound effects"),
    _124(124,"124","Sound effects"),
    _125(125,"125","Sound effects"),
    _126(126,"126","Sound effects"),
    _127(127,"127","Sound effects")

    ;

    //@formatter:on


    public int value;
    /**
     * Unlike those in EnumMidi, these fields are not final, so any assignment changes the single
     * shared constant for the rest of the process.
     */
    public String title;
    /**
     * Free text rather than a type of its own, so code that groups programs must compare these
     * strings, whose capitalization varies, as in "Sound effects" versus "Synth Effects".
     */
    public String group;
    /**
     * 0 is Android's null resource id and marks entries declared without an icon.
     */
    public int IconResourceId;


    /**
     * Stores the arguments unchanged; nothing here checks value against the declaration position,
     * so keeping the two in step depends on the declarations above.
     */
    EnumProgram(int value, String title, String group, int IconResourceId)
    {
        this.value = value;
        this.title = title;
        this.group = group;
        this.IconResourceId = IconResourceId;
    }

    /**
     * Delegates with IconResourceId 0; every constant except _119 is built this way.
     */
    EnumProgram(int value, String title, String group)
    {
        this(value, title, group, 0);
    }
}
