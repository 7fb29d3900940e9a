/*
 * Provides one shared registry of pan tables, built eagerly when the class loads. The private
 * constructor creates a set named "Default", overwrites the pan value of a fixed list of drum
 * notes on top of its 64 defaults, and registers it at index 0. getPanningSet reads sets by list
 * position.
 */
package net.raltenix.drumsequencer.project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PanningsSets implements Serializable
{
    private static final long serialVersionUID = -4654239760462419977L;

    /**
     * Created in the static initializer, so the default table exists before the first getInstance
     * call. addPanningSet is private, so nothing outside can register more sets.
     */
    private static PanningsSets INSTANCE = new PanningsSets();

    private List<PanningsSet> mPanningsSets;

    private PanningsSets()
    {
        this.mPanningsSets = new ArrayList<>();
        {
            PanningsSet panningDefault = new PanningsSet("Default");
            // Each call replaces the 64 placed by the PanningsSet constructor, and any note not
            // listed here keeps 64.
            panningDefault.setPanningByMidiNote(36, 48); // C Kick
            panningDefault.setPanningByMidiNote(38, 80); // D Snare
            panningDefault.setPanningByMidiNote(42, 16);
            panningDefault.setPanningByMidiNote(46, 108);
            panningDefault.setPanningByMidiNote(49, 32);
            panningDefault.setPanningByMidiNote(51, 96);
            panningDefault.setPanningByMidiNote(43, 48);
            panningDefault.setPanningByMidiNote(47, 80);
            panningDefault.setPanningByMidiNote(50, 112);
            panningDefault.setPanningByMidiNote(54, 48);
            panningDefault.setPanningByMidiNote(39, 80);
            panningDefault.setPanningByMidiNote(56, 80);
            panningDefault.setPanningByMidiNote(60, 48);
            panningDefault.setPanningByMidiNote(61, 80);
            panningDefault.setPanningByMidiNote(62, 48);
            panningDefault.setPanningByMidiNote(63, 64);
            panningDefault.setPanningByMidiNote(64, 80);
            panningDefault.setPanningByMidiNote(65, 48);
            panningDefault.setPanningByMidiNote(66, 80);
            panningDefault.setPanningByMidiNote(69, 48);
            panningDefault.setPanningByMidiNote(70, 80);
            this.addPanningSet(panningDefault);
        }
    }

    public static PanningsSets getInstance()
    {
        return INSTANCE;
    }

    private void addPanningSet(PanningsSet panningSet)
    {
        this.mPanningsSets.add(panningSet);
    }

    /**
     * id is a list position, not a note. Since only one set is added, any id other than 0 makes
     * ArrayList.get throw IndexOutOfBoundsException.
     */
    public PanningsSet getPanningSet(int id)
    {
        return this.mPanningsSets.get(id);
    }
}
