/*
 * Holds a song's settings (tempo, beat count, tempo precision, drumset, tuning, drum pads) and its
 * list of Sequence objects, and keeps the Sequencer playlist in step with that list. Each sequence
 * carries two numbers: an id from SequencesIdCpt, which only grows and is what the Sequencer
 * refers to, and an index kept equal to its position in Sequences and renumbered on delete.
 * Song-wide setters push tempo, beat count and precision down to the sequences that inherit them.
 * After a song is restored from JSON, checkObjectVersionNumber brings older stored data up to
 * level 10 and re-links samples by resource name; save writes the whole object as JSON under
 * FilePath.
 */
package net.raltenix.drumsequencer.project;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.raltenix.drumsequencer.enumeration.EnumScale;

/**
 * Class composed of a list of Sequences that manages the saving and initialization of tempo, tuning...
 */
public class Song implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Format level of the stored data; new songs start at 10, and checkObjectVersionNumber raises
     * a loaded lower value one step at a time until it reaches 10.
     */
    private int ObjectVersionNumber = 10;

    /**
     * Starts empty; getDisplayTitle shows a placeholder instead of an empty title.
     */
    private String ArtistName = "";

    private String Title = "";

    private String Description;

    private int Tempo;

    /**
     * Beat count handed to new sequences and, through setNbBeats, to sequences that inherit it.
     */
    public int NbBeats;

    /**
     * Precision handed to new sequences and, through setTempoPrecision, to sequences that inherit
     * it.
     */
    private int TempoPrecision;

    /**
     * Position of the source instrument in the Instruments catalogue.
     */
    private int InstrumentIndex;

    /**
     * The song's own deep copy of a catalogue instrument, so editing its samples leaves the
     * catalogue entry untouched.
     */
    public Instrument Drumset;

    /**
     * Slot i holds the sequence whose index is i; deleteSequence shifts later entries down to keep
     * this.
     */
    private List<Sequence> Sequences;

    /**
     * Count kept alongside the list; most loops run up to it rather than to Sequences.size().
     */
    private int NbSequences;

    /**
     * Index given to the next added sequence; it rises on add and falls on delete.
     */
    private int SequencesCpt;

    /**
     * Next id to hand out; it is only incremented, so ids of deleted sequences are not given out
     * again.
     */
    private int SequencesIdCpt;

    /**
     * Playlist that refers to sequences by id, not by index.
     */
    private Sequencer Sequencer;

    /**
     * File name passed to openFileOutput; while it is null, save writes nothing.
     */
    private String FilePath;

    private int TonicMidiNote;

    /**
     * Used together with TonicMidiNote by getTunedIntervals.
     */
    private int[] Intervals;

    /**
     * Deep copy of the first drum pad layout in DrumPadsList.
     */
    public DrumPads DrumPads;

    public Song(int tempo, int instrumentIndex, int tonicMidiNote, int[] intervals) {
        // Tempo is clamped to at least 1, so 0 or -5 becomes 1.
        Tempo = (tempo <= 1 ? 1 : tempo);
        NbBeats = 4;
        TempoPrecision = 4;
        InstrumentIndex = 0;
        // A negative instrumentIndex falls back to catalogue entry 0.
        if (instrumentIndex >= 0) {
            InstrumentIndex = instrumentIndex;
        }
        // Cloning keeps drumset edits private to this song; panning set 0 is then applied to the
        // copy.
        Drumset = Instruments.getInstance().getInstrument(InstrumentIndex).deepClone();
        Drumset.setPanningSet(PanningsSets.getInstance().getPanningSet(0));
        Sequences = new ArrayList<>();
        NbSequences = 0;
        SequencesCpt = 0;
        SequencesIdCpt = 0;
        Sequencer = new Sequencer();
        FilePath = null;

        TonicMidiNote = 0;
        Intervals = intervals;

        TonicMidiNote = tonicMidiNote;
        DrumPads = DrumPadsList.getInstance().getDrumPads(0).deepClone();
    }

    /**
     * Add new sequence
     */
    public int addSequence(final String title,
                           final String color) {

        // Position -1 makes the private overload append a new playlist entry with one repeat.
        return addSequence(title, color, -1);
    }

    /**
     * Add new sequence
     */
    public int addSequence(final String title,
                           final String color,
                           final int position) {

        // The new sequence takes the next id and the song's current tempo, precision and beat
        // count.
        Sequence s = new Sequence(SequencesIdCpt, Tempo, TempoPrecision, NbBeats, color);
        s.setTitle(title);
        return addSequence(s, position);
    }

    /**
     * Sets the index, appends to Sequences and registers the id in the Sequencer, then raises all
     * three counters; e.g. on an empty song the first call gives index 0 and id 0 and returns 0.
     */
    private int addSequence(final Sequence sequence,
                            final int position) {

        sequence.setIndex(SequencesCpt);
        Sequences.add(sequence);
        if (position >= 0) {
            // A position of zero or more inserts the id at that playlist slot.
            Sequencer.addSequence(SequencesIdCpt, position);
        } else {
            Sequencer.addSequence(new SongSequencerSequence(SequencesIdCpt, 1));
        }
        NbSequences++;
        SequencesCpt++;
        SequencesIdCpt++;
        // Returns the list position, which matches the index just set while SequencesCpt equals
        // the list size.
        return Sequences.size() - 1;
    }

    /**
     * Duplicate a sequence
     */
    public void duplicateSequence(final int sequenceId,
                                  final String title,
                                  final String color,
                                  final int position) {

        // An unknown id yields -1 here and ArrayList.get(-1) throws IndexOutOfBoundsException.
        int index = getSequenceIndex(sequenceId);
        Sequence s = Sequences.get(index).deepClone();
        // The clone gets a fresh id, title and colour; addSequence then gives it the next index.
        s.setId(SequencesIdCpt);
        s.setTitle(title);
        s.setColor(color);
        addSequence(s, position);
    }

    public String getArtistName() {
        return ArtistName;
    }

    public void setArtistName(final String artistName) {
        ArtistName = artistName;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(final String title) {
        Title = title;
    }

    public String getDisplayTitle() {
        // Null or empty titles show a fixed placeholder.
        if (Title == null || Title.length() <= 0) {
            return "No song name";
        } else return Title;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(final String description) {
        Description = description;
    }

    public int getNbBeats() {
        return NbBeats;
    }

    public void setNbBeats(final int nbBeats) {

        // Only sequences whose inheritNbBeats returns true take the new value; the rest keep their
        // own.
        NbBeats = nbBeats;
        for (int i = 0; i < NbSequences; i++) {
            if (Sequences.get(i).inheritNbBeats()) {
                Sequences.get(i).setNbBeats(nbBeats);
            }
        }
    }

    public int getTempoPrecision() {
        return TempoPrecision;
    }

    public void setTempoPrecision(final int tempoPrecision) {

        // Only sequences that inherit precision follow the song value.
        TempoPrecision = tempoPrecision;
        //Change precision
        for (int i = 0; i < NbSequences; i++) {
            if (Sequences.get(i).hasInheritTempoPrecision()) {
                Sequences.get(i).setTempoPrecision(tempoPrecision);
            }
        }
    }

    public int getTonicMidiNote() {
        return TonicMidiNote;
    }

    public void setTonicMidiNote(final int tonicMidiNote) {

        TonicMidiNote = tonicMidiNote;
    }

    public int[] getIntervals() {

        return Intervals;
    }

    public void setIntervals(final int[] intervals) {

        Intervals = intervals;
    }

    /**
     * Returns null when the tonic is negative or there are no intervals; otherwise boxes the array
     * into a list, e.g. tonic 60 with {0, 4, 7} gives TunedIntervals(60, [0, 4, 7]).
     */
    public TunedIntervals getTunedIntervals() {
        TunedIntervals ti = null;
        if (getTonicMidiNote() >= 0 &&
                getIntervals().length > 0) {
            List<Integer> intervals = new ArrayList<>();
            for (int s : Intervals) {
                intervals.add(s);
            }
            ti = new TunedIntervals(getTonicMidiNote(), intervals);
        }
        return ti;
    }

    /**
     * @return Number of sequences
     */
    public int getNbSequences() {
        return NbSequences;
    }

    /**
     * @return Sequencer: list of all Sequence and number of repetition
     */
    public net.raltenix.drumsequencer.project.Sequencer getSequencer() {
        return Sequencer;
    }

    /**
     * @return Tempo in BPM
     */
    public int getTempo() {
        return Tempo;
    }

    /**
     * Changes the song tempo, all Sequences that have InheritTempo set change tempo accordingly.
     */
    public void setTempo(int tempo) {

        // Every sequence records the song tempo via setSongTempo, but only those that inherit
        // tempo also change their own.
        Tempo = (tempo <= 1 ? 1 : tempo);
        for (int i = 0; i < NbSequences; i++) {
            Log.d("LYDE", "Song::setTempo i = " + i + "Tempo = " + Tempo + ", seq InheritTempo = " + Sequences.get(i).InheritTempo());

            Sequences.get(i).setSongTempo(Tempo);

            if (Sequences.get(i).InheritTempo()) {
                Sequences.get(i).setTempo(Tempo);
            }
        }
    }

    /**
     * @return Index of the song Drumset
     */
    public int getInstrumentIndex() {
        return InstrumentIndex;
    }

    /**
     * Changes the instrument index
     */
    public void setInstrumentIndex(int instrumentIndex) {
        // The catalogue instrument goes through setDrumset, which merges its samples into the
        // current Drumset rather than replacing the object.
        this.InstrumentIndex = instrumentIndex;
        setDrumset(Instruments.getInstance().getInstrument(this.InstrumentIndex));
    }


    /**
     * @return File path on storage
     */
    public String getFilePath() {
        return FilePath;
    }

    /**
     * Changes the file path
     */
    public void setFilePath(String filePath) {
        FilePath = filePath;
    }

    /**
     * @return Instrument containing the samples with midi notes used in the song (drums samples).
     */
    public Instrument getDrumset() {
        return Drumset;
    }

    /**
     * Changes stored Drumset to use new set of samples with midi notes and remove unused samples with midi notes
     */
    public void setDrumset(final Instrument newDrumset) {

        // Notes present in the incoming set; a current unlocked sample sharing one of them is
        // dropped so the incoming copy replaces it.
        List<Integer> sampleMidiNotes = new ArrayList<>();
        for (int a = 0; a < newDrumset.getSamplesCount(); a++) {
            Sample s = newDrumset.getSample(a);
            if (s != null) {
                sampleMidiNotes.add(s.midiEnum.midiNote);
            }
        }
        //Collect unlocked samples that are unused or also present in the new Drumset
        List<Integer> ToRemove = new ArrayList<>();
        for (int i = 0; i < Drumset.getSamplesCount(); i++) {
            Sample s = Drumset.getSample(i);

            if (s != null) {
                if (s.midiEnum != null) {
                    int midiNote = s.midiEnum.midiNote;
                    int count = getMidiNoteUsageCount(midiNote);

                    // Locked samples always stay, even when the new set has the same note, and
                    // then block the incoming sample for that note in the last loop.
                    if (!s.isLocked()) {
                        // Example: current unlocked 36 (used) and 38 (unused) plus locked 42, new
                        // set 36 and 42: 36 and 38 are removed, 42 stays, and a clone of the new
                        // 36 is added.
                        if (count <= 0 || sampleMidiNotes.contains(midiNote))
                            ToRemove.add(midiNote);
                    }
                } else {
                    Log.d("LYDE", "LYDE Song setDrumset sampleIndex=" + i + " > " + s.getDisplayTitle() + " has no midiNote...");
                }
            }
        }

        // Removal by MIDI note happens after the scan so the scan's indexes do not shift under it.
        for (int i = 0; i < ToRemove.size(); i++) {
            Drumset.removeSample(ToRemove.get(i));
        }

        //Duplicate samples of the new Drumset that are not already in Drumset
        for (int i = 0; i < newDrumset.getSamplesCount(); i++) {
            // Here every sample of newDrumset must be non-null with a midiEnum, unlike in the
            // first loop, which skips null samples.
            Sample newSample = newDrumset.getSampleByMidiNumber(newDrumset.getSample(i).midiEnum.midiNote);
            Sample currentSample = Drumset.getSampleByMidiNumber(newDrumset.getSample(i).midiEnum.midiNote);
            if (currentSample == null) {
                if (newSample != null) {
                    // Clones keep the song's drumset independent of the instrument passed in.
                    Sample s = newSample.deepClone();
                    Drumset.addSample(s);
                }
            }
        }
    }

    /**
     * Get the sequence having the given index
     *
     * @param index sequence index
     * @return Sequence
     */
    public Sequence getSequence(int index) {
        // Linear scan on the stored index field; returns the last match, or null when none
        // matches.
        Sequence res = null;
        for (int i = 0; i < NbSequences; i++) {
            if (Sequences.get(i).getIndex() == index) {
                res = Sequences.get(i);
            }
        }
        return res;
    }

    /**
     * Get the sequence having the given id
     *
     * @param sequenceId sequence id
     * @return Sequence
     */
    public Sequence getSequenceById(int sequenceId) {
        int index = getSequenceIndex(sequenceId);
        // The bounds check turns the -1 from an unknown id into null.
        if (index >= 0 && index < Sequences.size()) {
            return Sequences.get(index);
        } else {
            return null;
        }
    }

    /**
     * Get the index of the sequence from its id
     *
     * @return Sequence index
     */
    public int getSequenceIndex(int sequenceId) {
        // Returns the matching sequence's stored index, or -1 when the id is absent or the list is
        // null.
        int r = -1;
        if (Sequences != null) {
            for (int i = 0; i < NbSequences; i++) {
                if (Sequences.get(i).getId() == sequenceId) {
                    r = Sequences.get(i).getIndex();
                }
            }
        }
        return r;
    }

    /**
     * Tries to remove a Sequence from Sequences and Sequencer
     *
     * @return TRUE if remove succeed
     */
    public boolean deleteSequence(int sequenceIndex) {

        // Refuses when only one sequence remains, or when every playlist entry refers to this
        // sequence, since deleting them would empty the playlist; an empty Sequencer does not
        // block it. sequenceIndex must be a valid list position.
        boolean changed = false;

        //Must keep at least 1 sequence
        if (getNbSequences() > 1) {
            //Check if not the last sequence in Sequencer
            boolean canDelete = !(Sequencer.getNbSequences() > 0 && Sequencer.getSequencesUsageCount(Sequences.get(sequenceIndex).getId()) == Sequencer.getNbSequences());
            if (canDelete) {
                //Remove all occurrences of this sequence id in Sequencer
                Sequencer.deleteSequencesHavingId(Sequences.get(sequenceIndex).getId());
                Sequences.set(sequenceIndex, null);
                // Later sequences move down one slot and take the new slot as their index; e.g.
                // deleting index 1 of 0,1,2 moves the old 2 into slot 1 as index 1.
                for (int i = sequenceIndex + 1; i < SequencesCpt; i++) {
                    Sequences.set(i - 1, Sequences.get(i));
                    Sequences.get(i - 1).setIndex(i - 1);
                }
                // The duplicated tail slot is dropped after the shift.
                Sequences.remove(SequencesCpt - 1);
                SequencesCpt--;
                NbSequences--;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Get total number of use of the specified sample midiNote
     *
     * @param midiNote Sample midi note
     * @return total number of use
     */
    public int getMidiNoteUsageCount(int midiNote) {
        // Sums per-sequence counts over the whole list; setDrumset uses a zero result to treat a
        // sample as unused.
        int count = 0;
        for (int i = 0; i < Sequences.size(); i++) {
            count += Sequences.get(i).getMidiNoteUsageCount(midiNote);
        }
        return count;
    }

    /**
     * @return Duration of the whole song in seconds
     */
    public int getDuration() {
        // For each playlist entry, the seconds per beat are 60 / tempo of that sequence, added
        // once per beat of every measure; e.g. tempo 120 gives 0.5 s, so two 4-beat measures add 4
        // s. The total is truncated to whole seconds.
        float duration = 0.0f;
        for (int i = 0; i < getSequencer().getNbSequences(); i++) {
            final Sequence s = getSequenceById(getSequencer().getSequenceId(i));
            final float tempoInSecs = 60.f / s.getTempo();
            for (int j = 0; j < s.getNbMeasures(); j++) {
                duration += s.getMeasure(j).getNbBeats() * tempoInSecs;
            }
        }
        return (int) duration;
    }

    /**
     * Deletes all notes of the specified drumset instrument MIDI note.
     */
    public void deleteAllInstrumentNotes(int instrumentMidiNote) {
        for (int i = 0; i < Sequences.size(); i++) {
            Sequences.get(i).deleteAllInstrumentNotes(instrumentMidiNote);
        }
    }

    /**
     * Save Song to file
     *
     * @return TRUE if the file was written
     */
    public boolean save(Context c) {

        // Returns true only when the write and flush completed without an IOException.
        boolean saved = false;
        if (FilePath != null) {
            // don't save the drumset file name in json
            String hash = Drumset.getFileName();
            File folder = new File(c.getFilesDir(), File.separator + "user_songs/");

            // A failure to create the folder is only logged; saving still goes ahead.
            if (!folder.exists() && !folder.mkdirs()) {
                Log.d("LYDE", "LYDE Song::save user_songs Dir not created");
            }
            // MODE_PRIVATE replaces any existing content of the file.
            try (FileOutputStream fos = c.openFileOutput(FilePath, Context.MODE_PRIVATE)) {
                Drumset.setFileName(null);
                Gson gson = new Gson();
                // Serializes every non-transient field of this object, including Sequences,
                // Sequencer and Drumset.
                String json = gson.toJson(this);
                fos.write(json.getBytes());
                fos.flush();
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            Drumset.setFileName(hash);
        }
        return saved;
    }

    public int getObjectVersionNumber() {
        return ObjectVersionNumber;
    }

    /**
     * Updates a loaded song to the current object version
     */
    public void checkObjectVersionNumber() {
        // The level checks are separate ifs in rising order, so a song at 0 passes through every
        // step up to 10, while one already at 10 skips them all and only has its samples re-linked
        // at the end.
        if (ObjectVersionNumber == 0) {
            Log.d("LYDE", "LYDE Song::checkObjectVersionNumber Update from version " + ObjectVersionNumber + " to " + (ObjectVersionNumber + 1));
            ObjectVersionNumber = 1;
        }
        // Level 1 steps: fresh catalogue drumset, displayed samples of 8 or less removed, every
        // beat dot given zeroed semitone rates and full volume, and beat 45 replaced through
        // switchBeat.
        if (ObjectVersionNumber == 1) {
            Log.d("LYDE", "LYDE Song::checkObjectVersionNumber Update from version " + ObjectVersionNumber + " to " + (ObjectVersionNumber + 1));

            // Version 1 songs take a copy of the catalogue drumset for their InstrumentIndex.
            Drumset = Instruments.getInstance().getInstrument(InstrumentIndex).deepClone();

            ObjectVersionNumber = 2;

            for (int i = 0; i < getNbSequences(); i++) {
                Sequence sequence = getSequence(i);
                if (sequence != null) {
                    //Collect legacy displayed samples (below 9)
                    List<Integer> legacySamples = new ArrayList<>();
                    for (int k = 0; k < sequence.getDisplayedSample().size(); k++) {
                        // Values are collected first and removed afterwards so the list is not
                        // changed while it is being indexed.
                        if (sequence.getDisplayedSample().get(k) <= 8) {
                            legacySamples.add(sequence.getDisplayedSample().get(k));
                        }
                    }
                    //Remove them from displayed samples
                    for (Integer integer : legacySamples) {
                        if (sequence.getDisplayedSample().contains(integer)) {
                            // Passing an Integer selects List.remove(Object), which removes the
                            // value, not the element at that position.
                            sequence.getDisplayedSample().remove(integer);
                        }
                    }

                    for (int j = 0; j < sequence.getNbMeasures(); j++) {
                        Measure measure = sequence.getMeasure(j);
                        for (int k = 0; k < measure.getNbDots(); k++) {
                            BeatDot beatDot = measure.getBeatDot(k);
                            if (beatDot != null) {

                                //Initialize beatsRatesSemitones
                                beatDot.beatsRatesSemitones = new ArrayList<>();
                                for (int l = 0; l < beatDot.beats.size(); l++) {
                                    beatDot.beatsRatesSemitones.add(0);
                                }

                                //Move beat 45 to 47
                                if (beatDot.hasBeat(45)) {
                                    beatDot.switchBeat(45);
                                    beatDot.switchBeat(47);
                                }
                                beatDot.setVolume(1.0f);
                            }
                        }
                    }
                }
            }
        }
        //Add sequences colors
        if (ObjectVersionNumber == 2) {
            Log.d("LYDE", "LYDE Song::checkObjectVersionNumber Update from version " + ObjectVersionNumber + " to " + (ObjectVersionNumber + 1));
            ObjectVersionNumber = 3;
            for (int i = 0; i < getNbSequences(); i++) {
                Sequence sequence = getSequence(i);
                if (sequence != null) {
                    sequence.setColor("#3f51b5");
                    for (int j = 0; j < sequence.getNbMeasures(); j++) {
                        Measure measure = sequence.getMeasure(j);
                        measure.setSequenceNbBeats(sequence.getNbBeats());
                        measure.setInheritNbBeats(true);
                    }
                }
            }
        }
        //Initialize beatsRatesSemitones
        if (ObjectVersionNumber == 3) {
            // Repeats the semitone and volume reset for every dot; a song coming up from level 1
            // goes through it twice.
            Log.d("LYDE", "LYDE Song::checkObjectVersionNumber Update from version " + ObjectVersionNumber + " to " + (ObjectVersionNumber + 1));

            for (int i = 0; i < getNbSequences(); i++) {
                Sequence sequence = getSequence(i);
                if (sequence != null) {
                    for (int j = 0; j < sequence.getNbMeasures(); j++) {
                        Measure measure = sequence.getMeasure(j);
                        for (int k = 0; k < measure.getNbDots(); k++) {
                            BeatDot beatDot = measure.getBeatDot(k);

                            //Initialize beatsRatesSemitones
                            beatDot.beatsRatesSemitones = new ArrayList<>();
                            for (int l = 0; l < beatDot.beats.size(); l++) {
                                beatDot.beatsRatesSemitones.add(0);
                            }
                            beatDot.setVolume(1.0f);
                        }
                    }
                }
            }
            ObjectVersionNumber = 4;
        }
        //Set the song tempo on sequences and make them inherit it
        if (ObjectVersionNumber == 4) {
            // Aligns each sequence with the song tempo and marks it as inheriting, so later
            // setTempo calls reach it.
            Log.d("LYDE", "LYDE Song::checkObjectVersionNumber Update from version " + ObjectVersionNumber + " to " + (ObjectVersionNumber + 1));
            for (int i = 0; i < getNbSequences(); i++) {
                Sequence sequence = getSequence(i);
                if (sequence != null) {
                    sequence.setTempo(Tempo);
                    sequence.setSongTempo(Tempo);
                    sequence.setInheritTempo(true);
                }
            }
            ObjectVersionNumber = 5;
        }
        //Add TunedIntervals
        if (ObjectVersionNumber == 5) {
            // Default tonic and the intervals of the second EnumScale entry.
            Log.d("LYDE", "LYDE Song::checkObjectVersionNumber Update from version " + ObjectVersionNumber + " to " + (ObjectVersionNumber + 1));
            setTonicMidiNote(60);
            setIntervals(EnumScale.values()[1].intervals);
            ObjectVersionNumber = 6;
        }
        //Add DrumPads
        if (ObjectVersionNumber == 6) {
            Log.d("LYDE", "LYDE Song::checkObjectVersionNumber Update from version " + ObjectVersionNumber + " to " + (ObjectVersionNumber + 1));
            // Songs below level 7 get the first drum pad layout in DrumPadsList.
            DrumPads = DrumPadsList.getInstance().getDrumPads(0).deepClone();
            ObjectVersionNumber = 7;
        }
        if (ObjectVersionNumber == 7) {
            // Sets panning 64 on every non-null drumset sample.
            Log.d("LYDE", "LYDE Song::checkObjectVersionNumber Update from version " + ObjectVersionNumber + " to " + (ObjectVersionNumber + 1));
            if (Drumset != null) {
                for (int i = 0; i < Drumset.getSamplesCount(); i++) {
                    Sample s = Drumset.getSample(i);
                    if (s != null) {
                        s.setPanning(64);
                    }
                }
            }
            ObjectVersionNumber = 8;
        }
        if (ObjectVersionNumber == 8) {
            Log.d("LYDE", "LYDE Song::checkObjectVersionNumber Update from version " + ObjectVersionNumber + " to " + (ObjectVersionNumber + 1));
            //Change name of samples
            if (Drumset != null) {
                for (int i = 0; i < Drumset.getSamplesCount(); i++) {
                    Sample s = Drumset.getSample(i);
                    // Three resource names are merged into one; other names are left as they are.
                    switch (s.getResourceName()) {
                        case "hmbnt_46_shorter":
                        case "hmbnt_46_short":
                        case "hmbnt_46_shortest":
                            s.setResourceName("hmbnt_46");
                            break;
                    }
                }
            }
            ObjectVersionNumber = 9;
        }
        if (ObjectVersionNumber == 9) {
            // Adds one playlist entry with one repeat for each stored sequence id, through
            // addSequenceNoIncrement.
            Log.d("LYDE", "LYDE Song::checkObjectVersionNumber Update from version " + ObjectVersionNumber + " to " + (ObjectVersionNumber + 1));
            //Convert to SongSequencerSequence
            for (int i = 0; i < getSequencer().getSequencesIdsCount(); i++) {
                Log.d("LYDE", "LYDE Song::checkObjectVersionNumber add sequence " + i);
                getSequencer().addSequenceNoIncrement(new SongSequencerSequence(getSequencer().getSequenceIdsId(i), 1));
            }
            ObjectVersionNumber = 10;
        }
        Log.d("LYDE", "LYDE Song::checkObjectVersionNumber ObjectVersionNumber=" + ObjectVersionNumber);
        Log.d("LYDE", "LYDE -------------------------------------------------------------------------------------");

        //Re-association of samples from resource name
        for (int i = 0; i < Drumset.getSamplesCount(); i++) {
            Sample s = Drumset.getSample(i);
            if (s != null) {
                s.setResourceName(s.getResourceName());
            }
        }
    }

}
