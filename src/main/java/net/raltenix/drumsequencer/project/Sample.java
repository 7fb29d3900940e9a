/*
 * Describes one drum sound: its source (a built-in resource name resolved through EnumSample, or
 * an external file path), the MIDI note it plays on, left and right volume ranges, a pitch range
 * in semitones, panning, swing, and lock and mute flags. The paired min/max setters call each
 * other so that after any setter call the pair stays ordered. The rate range is also held within
 * plus or minus twelve semitones. deepClone copies a sample through serialization and returns null
 * on failure.
 */
package net.raltenix.drumsequencer.project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import net.raltenix.drumsequencer.enumeration.EnumMidi;
import net.raltenix.drumsequencer.enumeration.EnumSample;

public class Sample implements Serializable
{
    private static final long serialVersionUID = -8120580119061987247L;

    /**
     * Doubles as the bound of the rate range, so the pitch can move at most twelve semitones
     * either way.
     */
    private static final int NB_NOTES = 12;
    private static final int SEMITONES_STEP_MIN = -NB_NOTES;
    private static final int SEMITONES_STEP_MAX = NB_NOTES;

    private String title;
    private int ressourceId;
    private String ressourceName;
    public EnumMidi midiEnum;
    private float leftVolumeMin;
    private float leftVolumeMax;
    private float rightVolumeMin;
    private float rightVolumeMax;
    private int minRateSemitone;
    private int maxRateSemitone;
    private int panning;
    private int swing;
    private boolean locked;
    private boolean muted;
    private String ExternalFilePath;

    public Sample(String resourceName)
    {
        this(resourceName, 0, 1, 1, 1, 1);
    }

    public Sample(String resourceName, int midiNote)
    {
        this(resourceName, midiNote, 1, 1, 1, 1);
    }

    /**
     * For a known resource name, a midiNote of zero or less is replaced by that sample's own note,
     * and the title comes from the enum. For an unknown name, title and resource name stay null
     * and ressourceId stays 0 rather than -1, because setResourceName is not called.
     */
    public Sample(String resourceName, int midiNote, float leftVolumeMin, float leftVolumeMax, float rightVolumeMin, float rightVolumeMax)
    {
        EnumSample enumSample = EnumSample.getEnumSampleByResourceName(resourceName);
        if(enumSample != null)
        {
            if(midiNote <= 0)
                midiNote = enumSample.MidiNote;
            this.title = enumSample.Title;
            this.setResourceName(resourceName);
        }

        // Negative notes are clamped to 0 before the lookup, e.g. Sample("unknown", -5) looks up
        // note 0.
        this.midiEnum = EnumMidi.getEnumMidiByMidiNote(midiNote < 0 ? 0 : midiNote);
        this.leftVolumeMin = leftVolumeMin;
        this.leftVolumeMax = leftVolumeMax;
        this.rightVolumeMin = rightVolumeMin;
        this.rightVolumeMax = rightVolumeMax;
        this.minRateSemitone = 0;
        this.maxRateSemitone = 0;
        this.panning = 64;
        this.swing = 0;
        this.locked = false;
        this.ExternalFilePath = null;
    }

    /**
     * Falls back from the explicit title to the drum title of the MIDI enum, and then to the
     * resource name, which may be null.
     */
    public String getDisplayTitle()
    {
        if(this.title != null && this.title.length() > 0)
            return this.title;

        if(this.midiEnum != null)
            return this.midiEnum.drumTitle;

        return this.ressourceName;
    }

    public String getResourceName()
    {
        return this.ressourceName;
    }

    /**
     * ressourceId is reset to -1 first, so an unknown name does not keep the id of the previous
     * resource.
     */
    public void setResourceName(String resourceName)
    {
        this.ressourceName = resourceName;
        this.ressourceId = -1;

        EnumSample enumSample = EnumSample.getEnumSampleByResourceName(this.ressourceName);
        if(enumSample != null)
            this.ressourceId = enumSample.ResourceId;
    }

    public int getResourceId()
    {
        return this.ressourceId;
    }

    public String getExternalFilePath()
    {
        return this.ExternalFilePath;
    }

    public void setExternalFilePath(String path)
    {
        this.ExternalFilePath = path;
    }

    public float getLeftVolumeMin() {
        return leftVolumeMin;
    }

    /**
     * Raising min above max drags max up with it: with min 0.2 and max 0.5, setLeftVolumeMin(0.8)
     * leaves both at 0.8. The nested call stops after one step because the two values are then
     * equal.
     */
    public void setLeftVolumeMin(float leftVolumeMin) {
        this.leftVolumeMin = leftVolumeMin;
        if(this.leftVolumeMin > this.leftVolumeMax)
            this.setLeftVolumeMax(this.leftVolumeMin);
    }

    public float getLeftVolumeMax() {
        return leftVolumeMax;
    }

    /**
     * Mirror rule: lowering max below min pulls min down to the same value.
     */
    public void setLeftVolumeMax(float leftVolumeMax) {
        this.leftVolumeMax = leftVolumeMax;
        if(this.leftVolumeMax < this.leftVolumeMin)
            this.setLeftVolumeMin(this.leftVolumeMax);
    }

    public boolean isLocked()
    {
        return this.locked;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    /**
     * Same ordering rule for the right channel.
     */
    public void setRightVolumeMin(float rightVolumeMin) {
        this.rightVolumeMin = rightVolumeMin;
        if(this.rightVolumeMin > this.rightVolumeMax)
            this.setRightVolumeMax(this.rightVolumeMin);
    }

    public void setRightVolumeMax(float rightVolumeMax) {
        this.rightVolumeMax = rightVolumeMax;
        if(this.rightVolumeMax < this.rightVolumeMin)
            this.setRightVolumeMin(this.rightVolumeMax);
    }

    public int getMinRateSemitone()
    {
        return this.minRateSemitone;
    }

    /**
     * Out-of-range values are ignored, not clamped, e.g. 13 leaves the range unchanged. Raising
     * min above max also raises max, and that nested call always passes the range check because
     * value was already checked.
     */
    public void setMinRateSemitone(int value)
    {
        if(value < SEMITONES_STEP_MIN || value > SEMITONES_STEP_MAX)
            return;

        this.minRateSemitone = value;
        if(this.minRateSemitone > this.maxRateSemitone)
            this.setMaxRateSemitone(this.minRateSemitone);
    }

    /**
     * Converts semitones to a playback-rate multiplier as 2^(n/12): -12 gives 0.5, 0 gives 1.0, 7
     * gives about 1.498, and 12 gives 2.0.
     */
    public double getMinRateFactor()
    {
        return Math.pow(2.0, 1.0 * this.minRateSemitone / NB_NOTES);
    }

    /**
     * Uses the same range check; lowering max below min lowers min to match.
     */
    public void setMaxRateSemitone(int value)
    {
        if(value < SEMITONES_STEP_MIN || value > SEMITONES_STEP_MAX)
            return;
        this.maxRateSemitone = value;

        if(this.maxRateSemitone < this.minRateSemitone)
            this.setMinRateSemitone(this.maxRateSemitone);
    }

    public int getPanning()
    {
        return this.panning;
    }

    /**
     * No range check is applied; the value is stored as given.
     */
    public void setPanning(int value)
    {
        this.panning = value;
    }

    public int getSwing()
    {
        return this.swing;
    }

    public void setSwing(int value)
    {
        this.swing = value;
    }

    public boolean getMuted()
    {
        return this.muted;
    }

    public void setMuted(boolean value)
    {
        this.muted = value;
    }

    public Sample deepClone()
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);

            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            return (Sample) ois.readObject();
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
