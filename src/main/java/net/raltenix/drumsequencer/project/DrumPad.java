/*
 * A pad at a matrix cell (CellX, CellY) holding an ordered list of DrumPadNote. The
 * package-private constructor makes one note per MIDI number. The public one keeps the given list
 * itself, so outside changes to that list show up here. getNote returns null for a null list or an
 * index out of range.
 */
package net.raltenix.drumsequencer.project;

import java.io.Serializable;
import java.util.ArrayList;

// This is one of the drum pads on the matrix
public class DrumPad implements Serializable {

    private int CellX;
    private int CellY;
    private ArrayList<DrumPadNote> Notes;

    DrumPad(int cellX,int cellY,int[] pMidiNotes) {
        CellX = cellX;
        CellY = cellY;
        Notes = new ArrayList<>();
        for (int pMidiNote : pMidiNotes) {
            Notes.add(new DrumPadNote(pMidiNote));
        }
    }

    public DrumPad(int cellX,int cellY,ArrayList<DrumPadNote> pNotes) {
        CellX = cellX;
        CellY = cellY;
        Notes=pNotes;
    }

    int getCellX(){
        return CellX;
    }

    int getCellY(){
        return CellY;
    }

    public ArrayList<DrumPadNote> getNotes() {
        return Notes;
    }

    public DrumPadNote getNote(int i) {
        if (Notes == null) {
            return null;
        }
        if(i<0 || i>=Notes.size()){
            return null;
        }
        return Notes.get(i);
    }

}
