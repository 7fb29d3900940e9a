/*
 * Describes twelve musical intervals, each carrying a full title, a short label, a Roman-numeral
 * degree, and a background and a text color string; intArrayContains is a standalone helper that
 * searches an int array.
 */
package net.raltenix.drumsequencer.enumeration;

public enum EnumInterval
{
    Perfect(       "Perfect",         "T",   "I", "#000000",  "#ffffff"),

    MinorSecond(   "MinorSecond",     "m2",  "II", "#b71c1c", "#ffffff"),
    MajorSecond(   "MajorSecond",     "2",   "II", "#c62828", "#ffffff"),


    MinorThird(    "MinorThird",      "m3",  "III", "#1b5e20", "#ffffff"),
    MajorThird(    "MajorThird",      "3",   "III", "#2e7d32", "#ffffff"),


    PerfectFourth("PerfectFourth",   "4",    "IV", "#ffeb3b", "#444444"),

    /**
     * Minor and major variants share one degree numeral, so DegreeRomanNumber alone cannot tell
     * them apart; here the diminished and perfect fifth both give "V".
     */
    DiminishedFifth( "DiminishedFifth","m5",  "V", "#0d47a1", "#ffffff"),
    PerfectFifth("PerfectFifth",       "5",   "V", "#1565c0", "#ffffff"),


    MinorSixth( "MinorSixth",          "m6",  "VI", "#6200ea", "#ffffff"),
    MajorSixth( "MajorSixth",          "6",   "VI", "#651fff", "#ffffff"),


    MinorSeventh("MinorSeventh",       "m7",  "VII", "#3e2723", "#ffffff"),
    MajorSeventh("MajorSeventh",       "7",   "VII", "#4e342e", "#ffffff");


    public final String Title;
    public final String ShortTitle;
    public final String DegreeRomanNumber;
    public final String Color;
    public final String TextColor;


    EnumInterval(String Title, String ShortTitle, String DegreeRomanNumber, String Color, String TextColor)
    {
        this.Title = Title;
        this.ShortTitle = ShortTitle;
        this.DegreeRomanNumber = DegreeRomanNumber;
        this.Color = Color;
        this.TextColor = TextColor;
    }

    /**
     * Scans every element without stopping early and returns true if any equals keyValue; an empty
     * array gives false, and a null array throws NullPointerException from the for-each loop.
     */
    public static boolean intArrayContains(int[] intArray, int keyValue)
    {
        boolean contains = false;

        for(int item : intArray)
            if(item == keyValue)
                contains = true;

        return contains;
    }
}
