package net.raltenix.drumsequencer.project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.raltenix.drumsequencer.enumeration.EnumMidi;
import net.raltenix.drumsequencer.enumeration.EnumSample;

public class Instrument implements Serializable {

	/**
	 * Changing this value makes Instrument streams written before the change fail to deserialize.
	 */
	private static final long serialVersionUID = -8120580119061987247L;
	
	private String name;
	private String FileName;
	private List<Sample> samples = new ArrayList<Sample>();
	private int SingleInstrumentMidiNote = 0;

	public Instrument(String instrumentName) {
		this.name = instrumentName;
		// New Instrument has no filename
		this.FileName = null;
	}
	
	public String getName() {
		return name;
	}
	
	public String getFileName() {
		return FileName;
	}
	
	public void setFileName(String fileName) {
		FileName = fileName;
	}
	
	public int getSingleInstrumentMidiNote() {
		return SingleInstrumentMidiNote;
	}

	public void setSingleInstrumentMidiNote(int singleInstrumentMidiNote) {
		SingleInstrumentMidiNote = singleInstrumentMidiNote;
	}

	public int getSamplesCount() {
		return samples.size();
	}
	
	/**
	 * Positions outside 0 to size minus 1 give null instead of throwing.
	 */
	public Sample getSample(int position) {
		if (position >= 0 && position < samples.size() ) {
			return samples.get(position);
		} else {
			return null;
		}
	}
	
	/**
	 * Samples with no midiEnum are skipped; when several samples match, the last one in the list
	 * wins.
	 */
	public Sample getSampleByMidiNumber(int noteMidiCode) {
		int idx=-1;
		for (int i=0;i<samples.size();i++){
			if (samples.get(i).midiEnum != null && samples.get(i).midiEnum.midiNote == noteMidiCode){
				idx = i;
			}
		}
		if(idx>=0) {
			return samples.get(idx);
		} else {
			return null;
		}
	}
	
	public void addSample(Sample sample) {
		samples.add(sample);
	}
	
	/**
	 * Removes only the last matching sample per call; a note with no sample leaves the list
	 * unchanged.
	 */
	public void removeSample(int noteMidiCode) {
		int idx=-1;
		for (int i=0;i<samples.size();i++){
			if (samples.get(i).midiEnum != null && samples.get(i).midiEnum.midiNote == noteMidiCode){
				idx = i;
			}
		}
		if(idx>=0) {
			samples.remove(idx);
		} 
	}
	
	/**
	 * Remove Samples which are not used in this Song!
	 * @param song
	 */
	public void clearUnusedSamples(Song song) {
		for (int i = 0; i < EnumMidi.values().length; i++) // Looping over noteMidi numbers
		{			
			int noteMidiCode = EnumMidi.values()[i].midiNote; 			
			if (noteMidiCode != 33) { // Note 33 is never removed

				// A note is removed only when the song's Drumset holds a sample for it and the
				// song never uses it.
				if (song.Drumset.getSampleByMidiNumber(noteMidiCode) != null) {
					if (song.getMidiNoteUsageCount(noteMidiCode) == 0) {
						// remove sample - not used in song
						removeSample(noteMidiCode);
					}
			
				}
			}

		}
	}

	/**
	 * Assign random samples to all notes used in the song
	 * @param song
	 */
	public void setRandomSamples(Song song) {
		for (int i=0; i< EnumMidi.values().length; i++) // Looping over noteMidi numbers
		{
			int noteMidiCode = EnumMidi.values()[i].midiNote; 

			if (song.getMidiNoteUsageCount(noteMidiCode) > 0) // If this note is used anywhere in Song, then set a matching Sample  
			{
				List<EnumSample> matchingSamples = EnumSample.getSamplesByMidiNumberExtended(noteMidiCode);
				// A used note that no sample matches keeps the sample it has.
				int matchingSamplesCount = matchingSamples.size();
				if (matchingSamplesCount == 0) {
					continue;
				}
				// Pick random
				int rand = new Random().nextInt(matchingSamplesCount);		
					
				// An existing Sample is modified, not replaced, and Locked samples are left as they are
				Sample currentSample = song.Drumset.getSampleByMidiNumber(noteMidiCode);
	
				if (currentSample ==null) {
					// We need to ADD Sample
					song.Drumset.addSample(new Sample(matchingSamples.get(rand).ResourceName, noteMidiCode));
				} else if (currentSample.isLocked() == false) {
					// modify existing sample
					song.Drumset.getSampleByMidiNumber(noteMidiCode).setResourceName(matchingSamples.get(rand).ResourceName);
				}
			
			}
		}
	}
	
	
	/**
	 * Each sample must have a non-null midiEnum; the panning of every sample is overwritten from
	 * the set.
	 */
	public void setPanningSet(PanningsSet panningSet){
		for (int i=0;i<samples.size();i++){
			int nextPanning = panningSet.getPanningByMidiNote(samples.get(i).midiEnum.midiNote);
			samples.get(i).setPanning(nextPanning);
		}
	}

	/**
	 * Every object reachable from this one must be Serializable; any failure returns null, so
	 * callers must handle null.
	 */
	public Instrument deepClone() { // Deep Clone - creates a fully separate object that shares no field with this one

		// DEEP Clone BY SERIALIZATION.
		try {
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    new ObjectOutputStream(bos).writeObject(this);
		    ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
		    return (Instrument) new ObjectInputStream(bis).readObject();
		}
		catch(IOException e) {
		    e.printStackTrace();
		    return null;
		}
		catch(ClassNotFoundException e) {
		    e.printStackTrace();
		    return null;
		}
	}	

}
