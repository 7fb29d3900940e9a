/*
 * Models one pattern of a song as an ordered list of measures, plus tempo, tempo precision and
 * beat count. Tempo and tempo precision fall back to song-level values when the sequence's own
 * value is not positive. Beat count and tempo precision are pushed down to every live measure when
 * set. Measures are added at the end, removed from the end or by index, and duplicated onto the
 * end, with MeasuresIdCpt tracking how many are live. The inherit flags act only when switched
 * from false to true, which copies the song value in.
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

public class Sequence implements Cloneable, Serializable
{
    private static final long serialVersionUID = -5377702804203004555L;

    /**
     * Number of measures each new sequence starts with.
     */
    private static final int InitNbMeasure = 2;

    private int index = -1;
    /**
     * Used as the measure count, as the loop bound, and as the id given to the next added measure.
     * Every add and delete here keeps it equal to Measures.size().
     */
    private int MeasuresIdCpt = 0;
    private String title;
    private List<Measure> Measures;
    private int SongNbBeats;
    private boolean HeritTempoPrecision = true;
    private int TempoPrecision = 0;
    private boolean HeritNbBeats = true;
    private int NbBeats = 0;
    private int id;
    private int SongTempo;
    private boolean InheritTempo = true;
    private int Tempo = 0;
    private int SongTempoPrecision;
    private String Color;
    private List<Integer> DisplayedSample;

    /**
     * Order matters here. setNbBeats runs before any measure exists, so its loop does nothing, and
     * the measures take NbBeats from their own constructor. They first receive TempoPrecision 0 in
     * addMeasure. The later setTempoPrecision call then reaches both measures and overwrites that
     * 0.
     */
    public Sequence(int id, int songTempo, int songTempoPrecision, int songNbBeats, String color)
    {

        this.title = "";
        this.SongNbBeats = songNbBeats;

        this.setNbBeats(songNbBeats);
        this.setColor(color);
        this.Measures = new ArrayList<>();
        for(int i = 0; i < InitNbMeasure; i++)
            this.addMeasure();

        this.id = id;
        this.SongTempo = songTempo;
        this.setTempo(songTempo);
        this.SongTempoPrecision = songTempoPrecision;
        this.setTempoPrecision(songTempoPrecision);
		
		this.DisplayedSample = new ArrayList<>();
		this.DisplayedSample.add(36);
		this.DisplayedSample.add(38);
		this.DisplayedSample.add(42);
    }
	
	public String getTitle()
	{
		return this.title;		
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}

    public String getDisplayTitle()
    {
        return getDisplayTitle(null);
    }

    /**
     * seqFormat is a String.format pattern that receives the one-based id, e.g. "Seq %d" with id 2
     * gives "Seq 3". With no title and no format the result is "No name 3".
     */
    public String getDisplayTitle(String seqFormat)
    {
        if(this.title != null && this.title.length() > 0) return this.title;
        if(seqFormat != null)
            return String.format(seqFormat, this.id + 1);
        return "No name " + (this.id + 1);
    }

    /**
     * A Tempo of 0 or below means the song tempo is used, e.g. Tempo 0 with SongTempo 120 gives
     * 120.
     */
    public int getTempo()
    {
        return this.Tempo > 0 ? this.Tempo : this.SongTempo;
    }

    public void setTempo(int value)
    {
        this.Tempo = value;
    }

    public boolean InheritTempo()
    {
        return this.InheritTempo;
    }

    /**
     * Only a false-to-true change copies SongTempo into Tempo. Setting false keeps the current
     * Tempo, and setting true when already true leaves it untouched.
     */
    public void setInheritTempo(boolean value)
    {
        boolean old = this.InheritTempo;
        this.InheritTempo = value;

        if(this.InheritTempo && !old)
        {
            this.setTempo(this.SongTempo);
        }
    }

    /**
     * Does not touch Tempo, so a sequence with its own positive Tempo keeps it.
     */
    public void setSongTempo(int value)
    {
        this.SongTempo = value;
    }

    public int getTempoPrecision()
    {
        return this.TempoPrecision > 0 ? this.TempoPrecision : this.SongTempoPrecision;
    }

    /**
     * Also overwrites the precision of every live measure.
     */
    public void setTempoPrecision(int value)
    {
        this.TempoPrecision = value;
        for(int i = 0; i < this.MeasuresIdCpt; i++)
            this.Measures.get(i).setTempoPrecision(value);
    }

    public boolean hasInheritTempoPrecision()
    {
        return this.HeritTempoPrecision;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public int getNbBeats()
    {
        return this.NbBeats;
    }

    public void setNbBeats(int value)
    {
        this.NbBeats = value;
        for(int i = 0; i < this.MeasuresIdCpt; i++) this.Measures.get(i).setNbBeats(value);
    }

    public boolean inheritNbBeats()
    {
        return this.HeritNbBeats;
    }

    public int getNbMeasures()
    {
        return this.MeasuresIdCpt;
    }

    public String getColor()
    {
        return this.Color != null ? this.Color : "#3f51b5";
    }

    public void setColor(String color)
    {
        this.Color = color;
    }

    /**
     * @param measureIndex - Index of measure (0 based)
     * @return Measure object, or null when out of range
     */
    public Measure getMeasure(int measureIndex)
    {
        if(measureIndex < 0 || measureIndex >= this.MeasuresIdCpt) {
            return null;
        }
        return this.Measures.get(measureIndex);
    }

    /**
     * Sums over every measure in the list.
     */
    public int getMidiNoteUsageCount(int midiNote)
    {
        int ret = 0;
        for(int i = 0; i < this.Measures.size(); i++)
            ret += this.Measures.get(i).getMidiNoteUsageCount(midiNote);
        return ret;
    }

    /**
     * Recreates the list when it is null, e.g. on objects deserialized without this field.
     */
    public List<Integer> getDisplayedSample()
    {
		if(this.DisplayedSample == null)
			this.DisplayedSample = new ArrayList<>();
        return this.DisplayedSample;
    }

    public void setInheritTempoPrecision(boolean value)
    {
        boolean old = this.HeritTempoPrecision;
        this.HeritTempoPrecision = value;
        if(this.HeritTempoPrecision && !old)
            this.setTempoPrecision(this.SongTempoPrecision);

    }

    /**
     * As with tempo, only a false-to-true change resets the beats to the song value, and through
     * setNbBeats that also updates every measure.
     */
    public void setInheritNbBeats(boolean value)
    {
        boolean old = this.HeritNbBeats;
        this.HeritNbBeats = value;
        if(this.HeritNbBeats && !old)
            this.setNbBeats(this.SongNbBeats);

    }

    /**
     * The new measure takes the current NbBeats and TempoPrecision and an id equal to its
     * position, and that index is returned. For example, with 2 measures the new one gets id 2 and
     * index 2.
     */
    public int addMeasure()
    {
        this.Measures.add(new Measure(this.NbBeats));
        this.Measures.get(this.MeasuresIdCpt).setId(this.MeasuresIdCpt);
        this.Measures.get(this.MeasuresIdCpt).setTempoPrecision(this.TempoPrecision);
        this.MeasuresIdCpt++;
        return this.Measures.size() - 1;
    }

    /**
     * Used by duplicateBar; it gives the appended copy an id equal to its new position.
     */
    private void addMeasure(Measure newMeasure)
    {
        this.Measures.add(newMeasure);
        this.Measures.get(this.MeasuresIdCpt).setId(this.MeasuresIdCpt);
        this.Measures.get(this.MeasuresIdCpt).setTempoPrecision(this.TempoPrecision);
        this.MeasuresIdCpt++;
    }

    /**
     * Removes the last measure. One measure is always kept unless allow_empty is true: with 1
     * measure and false it returns false, with 1 and true it removes it, and with 0 it returns
     * false.
     */
    public boolean deleteMeasure(boolean allow_empty)
    {
        if(this.MeasuresIdCpt <= 1 && (!allow_empty || this.MeasuresIdCpt <= 0))
            return false;

        this.Measures.remove(this.MeasuresIdCpt - 1);
        this.MeasuresIdCpt--;
        return true;
    }

    /**
     * Keeps at least one measure. Measures after the removed index keep their old ids, so after
     * this call ids can differ from positions.
     */
    public boolean deleteMeasure(int measureIndex)
    {
        if(this.MeasuresIdCpt <= 1 || measureIndex >= this.Measures.size())
            return false;

        this.Measures.remove(measureIndex);
        this.MeasuresIdCpt--;
        return true;
    }

    /**
     * The copy is appended at the end, not next to the original; e.g. duplicating index 0 of three
     * measures adds the copy as index 3.
     */
    public boolean duplicateBar(int measureIndex)
    {
        if(measureIndex < 0 || measureIndex >= this.Measures.size())
            return false;

        Measure newMeasure = this.Measures.get(measureIndex).deepClone();
        newMeasure.setId(this.MeasuresIdCpt);
        this.addMeasure(newMeasure);

        return true;
    }

    /**
     * Each measure is emptied, but the measures themselves stay.
     */
    public void clear()
    {
        for(int i = 0; i < this.MeasuresIdCpt; i++) this.Measures.get(i).clear();
    }

    public void clearMidiNote(int midiNote)
    {
        for(int i = 0; i < this.MeasuresIdCpt; i++) this.Measures.get(i).clearMidiNote(midiNote);
    }

    public void deleteAllInstrumentNotes(int instrumentMidiNote)
    {
        for(int i = 0; i < this.Measures.size(); i++)
            this.Measures.get(i).deleteAllInstrumentNotes(instrumentMidiNote);

    }

    /**
     * Shallow copy: the clone shares the Measures and DisplayedSample lists with the original, so
     * edits to a measure show in both. deepClone gives an independent copy.
     */
    @Override
    public Sequence clone()
    {
        try
        {
            return (Sequence) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }

    /**
     * Serialization copies the measures as well, which needs Measure to be Serializable. Returns
     * null on failure.
     */
    public Sequence deepClone()
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);

            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            return (Sequence) ois.readObject();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }
    }

}
