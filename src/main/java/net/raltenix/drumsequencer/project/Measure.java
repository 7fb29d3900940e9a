package net.raltenix.drumsequencer.project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a musical measure, made of a list of beat dots.
 */
public class Measure implements Serializable {

	private static final long serialVersionUID = 2378064090988786592L;

	/**
	 * Stays -1 until setId is called.
	 */
	private int id = -1;

	/**
	 * nombre de points dans la mesure : nbBeats * TempoPrecision
	 */
	private int NbDots = 0;

	/**
	 * nombre de points (subdivisions) par temps
	 */
	private int TempoPrecision = 4;

	/**
	 * La mesure hérite elle du nombre de temps de la séquence
	 **/
	private boolean InheritNbBeats = true;

	/**
	 * nombre de places (donc de temps), dans une mesure
	 **/
	private int nbBeats = 4;

	/*
	 * titre de la mesure
	 */
	private String title = null;

	/*
	 * une mesure contient une liste de beatsDots
	 */
	private List<BeatDot> BeatsDots = new ArrayList<BeatDot>();

	/** nombre de temps par mesure dans la séquence */
	private int SequenceNbBeats;

	/**
	 * NbDots starts at sequenceNbBeats * 4. For example, 4 beats gives 16 dots.
	 */
	public Measure(int sequenceNbBeats) {
		SequenceNbBeats = sequenceNbBeats;
		setNbBeats(sequenceNbBeats);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getNbBeats() {
		return nbBeats;
	}

	/**
	 * The dot list only grows. After lowering nbBeats, extra BeatDots stay in the list beyond
	 * NbDots.
	 */
	public void setNbBeats(int nbBeats) {
		this.nbBeats = nbBeats;
		refreshNbDots();
	}

	public int getNbDots() {
		return this.NbDots;
	}

	public String getTitle() {
		return this.title;
	}

	public int getTempoPrecision() {
		return TempoPrecision;
	}

	/**
	 * Définir la précision tempo (nombre de points par temps) ; les points existants
	 * sont replacés proportionnellement dans la nouvelle grille.
	 */
	public void setTempoPrecision(int tempoPrecision) {
		// Remaps set dots onto the new grid with newIndex = NbDots * i / oldNbDots, using floor
		// division. For 4 beats going from precision 4 to 2 (16 to 8 dots), dot 6 moves to 3, and
		// dots 4 and 5 both map to 2, where the later one wins. Going from 2 to 4, dot 3 moves to
		// 6.
		int oldTempoPrecision = TempoPrecision;
		TempoPrecision = tempoPrecision;
		if (TempoPrecision != oldTempoPrecision) {
			int oldNbDots = NbDots;
			refreshNbDots();
			// The snapshot of the first oldNbDots dots is taken before the reset loop below
			// replaces those positions.
			BeatDot[] oldDots = new BeatDot[BeatsDots.size()];
			for (int i = 0; i < oldNbDots; i++) {
				oldDots[i] = BeatsDots.get(i).deepClone();
			}
			for (int i = 0; i < BeatsDots.size(); ++i) {
				BeatsDots.set(i, new BeatDot());
			}
			for (int i = 0; i < oldNbDots; ++i) {
				// Only dots with at least one beat are moved. Empty dots stay as fresh BeatDots.
				if (oldDots[i].getNbBeats() > 0) {
					int newIndex = (NbDots * i) / oldNbDots;
					BeatsDots.set(newIndex, null);
					BeatsDots.set(newIndex, oldDots[i]);
				}
			}
			// Dot spacing changed, so chord durations must be recounted.
			refreshBeatDotsChordsDuration();
		}
	}

	public boolean InheritNbBeats() {
		return InheritNbBeats;
	}

	/**
	 * Returns null, rather than throwing, for indices outside 0 to NbDots-1, including stored dots
	 * beyond NbDots.
	 */
	public BeatDot getBeatDot(int index) {
		if (index >= 0 && index < NbDots && index < BeatsDots.size()) {
			return BeatsDots.get(index);
		} else
			return null;
	}

	/**
	 * @param midiNote
	 * @return le nombre de fois où la note midi est utilisée dans cette mesure
	 */
	public int getMidiNoteUsageCount(int midiNote) {
		int nb = 0;
		// Scans the whole list, so it also counts dots beyond NbDots.
		for (int i = 0; i < BeatsDots.size(); ++i) {
			BeatDot beat = BeatsDots.get(i);
			if (beat.hasBeat(midiNote)) {
				nb++;
			}
		}
		return nb;
	}

	/**
	 * Si on change l'héritage du nombre de temps, on doit mettre à jour le nombre de temps de la mesure
	 * si elle hérite des temps de la séquence;
	 */
	public void setInheritNbBeats(boolean inheritNbBeats) {
		boolean oldInherit = InheritNbBeats;
		InheritNbBeats = inheritNbBeats;
		// Only a change from false to true resets nbBeats from the stored sequence value. Turning
		// inheritance off keeps the current beats.
		if (InheritNbBeats && !oldInherit)
			this.setNbBeats(SequenceNbBeats);
	}

	/**
	 * Mémorise le nombre de temps de la séquence, utilisé lorsque la mesure se remet à en hériter.
	 */
	public void setSequenceNbBeats(int sequenceNbBeats) {
		// Only stores the value. nbBeats changes later, when inheritance is switched back on.
		SequenceNbBeats = sequenceNbBeats;
	}

	/**
	 * clears every beat dot of the measure
	 */
	public void clear() {
		for (int i = 0; i < NbDots; ++i) {
			BeatsDots.get(i).clear();
		}
	}

	/**
	 * removes the midi note from the current measure
	 * 
	 * @param midiNote
	 */
	public void clearMidiNote(int midiNote) {
		for (int i = 0; i < NbDots; ++i) {
			if (BeatsDots.get(i).hasBeat(midiNote)) {
				BeatsDots.get(i).switchBeat(midiNote);
			}
		}
	}

	/**
	 * clears the melodic notes of the given MIDI note in every beat dot
	 */
	public void deleteAllInstrumentNotes(int instrumentMidiNote) {
		for (int i = 0; i < BeatsDots.size(); ++i) {
			BeatsDots.get(i).clearMelodicBeat(instrumentMidiNote);
		}
	}

	private void refreshNbDots() {
		NbDots = nbBeats * TempoPrecision;
		if (BeatsDots.size() < NbDots) {
			for (int i = BeatsDots.size(); i < NbDots; ++i) {
				BeatsDots.add(i, new BeatDot());
			}
		}
	}

	/**
	 * Rafraichit les durées des accords de la mesure
	 */
	public void refreshBeatDotsChordsDuration() {

		// A chord's duration runs until the next chord or the end of the measure. With 8 dots and
		// chords at 0 and 5, dot 0 gets 5 and dot 5 gets 3. Dots before the first chord are not
		// counted.
		BeatDot prevBeatDot = null;
		int chordDuration = 0;
		for (int i = 0; i < NbDots; ++i) {
			BeatDot beatDot = BeatsDots.get(i);

			// le point contient t'il une note fondamentale ?
			// && cet accord contient t'il des intervalles
			if (beatDot.getChordTonicMidiNote() >= 0
					&& beatDot.getChordIntervals().size() > 0) {
				if (prevBeatDot != null) {
					prevBeatDot.setChordDurationInDots(chordDuration);
					chordDuration = 0;
				}
				prevBeatDot = BeatsDots.get(i);
			}
			if (prevBeatDot != null) {
				chordDuration++;
			}
		}

		if (prevBeatDot != null) {
			prevBeatDot.setChordDurationInDots(chordDuration);
		}

	}

	/**
	 * @return the TunedIntervals of the closest BeatDot holding a chord (from beatDotIndex down to 0), NULL if missing
	 */
	public TunedIntervals getDotDeductedChord(int beatDotIndex) {
		TunedIntervals newIntervals = null;

		// on essaie de deviner
		int possibleIndex = beatDotIndex;
		// Searches backwards from beatDotIndex. Returns null for a negative index or when no chord
		// exists at or before it. Indices at or beyond NbDots are skipped, because getBeatDot
		// returns null for them.
		while (possibleIndex >= 0 && newIntervals == null) {
			BeatDot possibleBeatDot = getBeatDot(possibleIndex);
			if (possibleBeatDot != null && possibleBeatDot.getChordTonicMidiNote() >= 0 && possibleBeatDot.getChordIntervals().size() > 0) {
				newIntervals = new TunedIntervals(possibleBeatDot.getChordTonicMidiNote(), possibleBeatDot.getChordIntervals());
			}
			possibleIndex--;
		}

		return newIntervals;
	}

	/**
	 * @return a copy of the measure
	 */
	public Measure deepClone() {
		// Serialization of object
		ByteArrayOutputStream bos;
		// Copies through Java serialization, so every field, BeatDot included, must be
		// Serializable. On any failure the stack trace is printed and null is returned.
		try {
			bos = new ByteArrayOutputStream();
			ObjectOutputStream out;
			out = new ObjectOutputStream(bos);
			out.writeObject(this);

			// Deserialization of object
			ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
			ObjectInputStream in = new ObjectInputStream(bis);
			return (Measure) in.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
