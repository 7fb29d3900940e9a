/*
 * Holds a named table of per-note pan values, where the constructor fills one entry for each note
 * number 0 to 255 with the value 64. Lookups and updates scan that list for a matching note.
 * deepClone copies the whole table through Java serialization, so the copy gets its own item
 * objects.
 */
package net.raltenix.drumsequencer.project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PanningsSet implements Serializable
{
    private static final long serialVersionUID = -8120580119061987247L;

    /**
     * PanningItem is an inner (non-static) class, so each item keeps a reference to its enclosing
     * set, and that reference is serialized along with it.
     */
    public class PanningItem implements Serializable
    {
        PanningItem(int midi, int panning)
        {
            this.MidiNote = midi;
            this.Panning = panning;
        }

        public int MidiNote;
        int Panning;
    }

    private String Name;
    private List<PanningItem> Pannings;

    PanningsSet(String name)
    {
        this.Name = name;
        this.Pannings = new ArrayList<>();
        // 0x100 gives 256 entries, one for each note from 0 to 255. setPanningByMidiNote only
        // updates existing items and never adds, so notes outside this range cannot be stored.
        for(int note = 0; note < 0x100; note++)
        {
            this.Pannings.add(new PanningItem(note, 64));
        }
    }

    public String getName()
    {
        return this.Name;
    }

    /**
     * Scans the whole list instead of indexing by note. If no item matches, the result is 64. If
     * several items matched, the last one would win, but the constructor's list has exactly one
     * item per note.
     */
    int getPanningByMidiNote(int midiNote)
    {
        int ret = 64;
        for(int i = 0; i < Pannings.size(); i++)
        {
            if(Pannings.get(i).MidiNote == midiNote)
                ret = Pannings.get(i).Panning;
        }
        return ret;
    }

    /**
     * Does nothing for a note that has no item, e.g. -1 or 300.
     */
    void setPanningByMidiNote(int midiNote, int panning)
    {
        for(int i = 0; i < Pannings.size(); i++) {
            if(Pannings.get(i).MidiNote == midiNote)
               Pannings.get(i).Panning = panning;
        }
    }
    public PanningsSet deepClone()
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);

            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            return (PanningsSet) ois.readObject();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Returns null after printing the trace, so callers must check the result.
            return null;
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
