/*
 * Holds a named layout of drum pads placed on grid cells, with SizeX and SizeY as its dimensions.
 * Pads are found by scanning for a matching cell, setting a note creates a pad on demand, and
 * deepClone makes an independent copy through a serialization round trip.
 */
package net.raltenix.drumsequencer.project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class DrumPads implements Serializable {
	
	private static final long serialVersionUID = -8120580119061987247L;
	
	private List<DrumPad> Pads;
	public int SizeX;
	public int SizeY;
	private String Name;

	/**
	 * Stores the given list itself, not a copy, and later adds go into it, so the list must
	 * support add.
	 */
	DrumPads(String name, int sizeX, int sizeY, List<DrumPad> pads) {
		this.Name = name;
		this.SizeX = sizeX;
		this.SizeY = sizeY;
		this.Pads = pads;
	}
	
	public String getName() {
		return Name;
	}

	public DrumPad getPadByCellPosition(int cellX, int cellY) {
		// The scan runs to the end of the list, so if two pads share a cell, the last one wins.
		int idx=-1;
		for (int i=0;i<Pads.size();i++){
			if (Pads.get(i).getCellX() == cellX && Pads.get(i).getCellY() == cellY ){
				idx = i;
			}
		}
		if(idx>=0) {
			return Pads.get(idx);
		} else {
			return null;
		}
	}

	public void setPadMidiNoteByCellPosition(int cellX, int cellY, int midiNoteNumber) {
		
		if (getPadByCellPosition(cellX, cellY) == null) {
			Pads.add(new DrumPad(cellX, cellY, new int[]{midiNoteNumber}));
		}
		
		// The pad is looked up again because it may have just been added, and only note 0 is set.
		getPadByCellPosition(cellX, cellY).getNote(0).setMidiNote(midiNoteNumber);
	}
	
	

	DrumPads deepClone() { // Deep Clone - creates a fully separate object that shares no field with this one
		// DEEP Clone BY SERIALIZATION.
		try {
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    new ObjectOutputStream(bos).writeObject(this);
		    ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
		    return (DrumPads) new ObjectInputStream(bis).readObject();
		}
		catch(IOException e) {
		    // Any failure returns null instead of throwing, so callers must check the result.
		    e.printStackTrace();
		    return null;
		}
		catch(ClassNotFoundException e) {
		    e.printStackTrace();
		    return null;
		}
	}

}
