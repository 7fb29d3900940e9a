/*
 * Lists the twelve pitch classes C to B; id and index both equal ordinal(), 0 to 11, and title
 * uses sharps for some black keys and flats for others.
 */
package net.raltenix.drumsequencer.enumeration;

public enum EnumNote
{

    c   (0, 0, "C"),
    cd  (1, 1, "C#"),
    d   (2, 2, "D"),
    eb  (3, 3, "Eb"),
    e   (4, 4, "E"),
    f   (5, 5, "F"),
    fd  (6, 6, "F#"),
    G   (7, 7, "G"),
    Ab  (8, 8, "Ab"),
    a   (9, 9, "A"),
    bb  (10, 10, "Bb"),
    b   (11, 11, "B");

    public final int id;
    public final int index;
    public final String title;

    EnumNote(int id, int index, String title)
    {
        this.id = id;
        this.index = index;
        this.title = title;
    }
}
