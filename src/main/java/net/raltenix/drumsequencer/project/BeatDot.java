/*
 * Holds the contents of one sequencer step: the MIDI notes that sound on it, a semitone rate per
 * note, a volume, and optional chord data. The chord data is a tonic, intervals, a duration in
 * dots, a bar-step count and a progression with one row of intervals per step. beats and
 * beatsRatesSemitones are parallel lists, and each method that adds or removes entries changes
 * both at the same index. Setting a tonic or intervals for the first time, while the other is
 * already present, seeds progression row 0 with the intervals. deepClone copies the whole object
 * through Java serialization.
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

import net.raltenix.drumsequencer.enumeration.EnumNote;

public class BeatDot implements Serializable {

    //This is the version of the Object
    //The version is used for the serializable
    private static final long serialVersionUID = 1L;
    /**
     * Index i here pairs with index i of beatsRatesSemitones; both lists are public, so outside
     * edits must keep them the same length and order.
     */
    public List<Integer> beats = new ArrayList<>();
    private float Volume=1;
    /**
     * switchBeat stores -9999 for notes below 100, and hasMelodicBeat and switchMelodicBeat read
     * it as ratio 0.
     */
    public List<Integer> beatsRatesSemitones=new ArrayList<>();
    private int CrdTonic=-1;//-1 = no chord tonic
    private List<Integer> CrdIntvls=new ArrayList<>();
    private int CrdDotsDur = 0;//1 = 1 Dot, 2 = 2 dots, 3 = 3 dots  etc.
    /**
     * Number of progression rows; 0 means unset and is reported as 1.
     */
    private int CrdBarSteps=0;
    private  List<List<Integer>> CrdProg=new ArrayList<>();

    public void switchBeat(int midiNote) {
        if (this.hasBeat(midiNote)) {
            // The rate is removed first, while indexOf still finds the note; beats.get returns an
            // Integer, so the next call uses remove(Object) and drops the first occurrence, which
            // is the same index.
            beatsRatesSemitones.remove(beats.indexOf(midiNote));
            beats.remove(beats.get(beats.indexOf(midiNote)));
        } else {
            if(midiNote>=100) {
                beatsRatesSemitones.add(0);
            }else {
                beatsRatesSemitones.add(-9999);
            }
            beats.add(midiNote);
        }
    }

    public boolean hasBeat(int midiNote) {
        return beats.contains(midiNote);
    }

    public boolean hasMelodicBeat(int midiNote, int semiToneRatio) {
        boolean midiNoteFound=false;

        for(int i=0;i<beats.size();i++) {
            // A note matches when its stored rate equals semiToneRatio, or when ratio 0 is asked
            // for and the stored rate is -9999; e.g. after switchBeat(60), hasMelodicBeat(60, 0)
            // is true.
            if(i<beats.size() && beats.get(i) ==midiNote &&  i<beatsRatesSemitones.size() && (beatsRatesSemitones.get(i) ==semiToneRatio || semiToneRatio==0 && beatsRatesSemitones.get(i) ==-9999)) {
                midiNoteFound =true;
            }
        }
        return midiNoteFound;
    }

    public void switchMelodicBeat(int midiNote, int semiToneRatio) {
        //Do we already have a note with same ratio ?
        boolean sameNoteFound=false;
        // Toggle: a note stored with this ratio (or with -9999 when the ratio is 0) is removed
        // from both lists at the same index; if nothing was removed, the pair is appended.
        for(int i=0;i<beats.size();i++) {
            if (beats.get(i) ==midiNote) {
                if (beatsRatesSemitones.get(i) == semiToneRatio || semiToneRatio == 0 && beatsRatesSemitones.get(i) == -9999) {
                    this.beats.remove(i);
                    this.beatsRatesSemitones.remove(i);
                    sameNoteFound = true;
                }
            }
        }

        if (!sameNoteFound) {
            beats.add(midiNote);
            beatsRatesSemitones.add(semiToneRatio);
        }
    }

    public void clearMelodicBeat(Integer midiNote) {
        // A note can appear several times with different ratios, so removal repeats until none is
        // left, each time from both lists.
        while (this.hasBeat(midiNote)) {
            int index =beats.indexOf(midiNote);
            beats.remove(index);
            beatsRatesSemitones.remove(index);
        }
    }

    public int getNbBeats() {
        return beats.size();
    }

    public int getBeatMidiNumber(int i){
        // An index past the end gives -1; a negative index is not checked, and ArrayList.get
        // throws.
        if(i>= beats.size()){
            return -1;
        }
        return beats.get(i);
    }



    public int getMidiNoteRateSemitone(int midiNote){
        // Only the first occurrence is read; an absent note gives 0.
        if (beats.contains(midiNote)){
            int index=beats.indexOf(midiNote);
            return beatsRatesSemitones.get(index);
        }
        return 0;
    }

    public void setMidiNoteRateSemitone(int midiNote,int newvalue) {
        // Only the first occurrence is changed; an absent note is ignored.
        if (beats.contains(midiNote)){
            int index=beats.indexOf(midiNote);
            beatsRatesSemitones.set(index,newvalue);
        }
    }


    public List<Integer> getMidiNoteRateSemitones(int midiNote) {
        List<Integer> midiNoteRateSemitonSelected = new ArrayList<>();
        for(int i=0;i<beats.size();i++) {
            if (beats.get(i) ==midiNote) {
                midiNoteRateSemitonSelected.add(beatsRatesSemitones.get(i));
            }
        }
        return midiNoteRateSemitonSelected;
    }



    public int getChordTonicMidiNote() {
        return CrdTonic;
    }

    public void setChordTonicMidiNote(int midiNote,int barSteps,int dotsDur) {

        //If we have chord defined but no Chord notes, create Chord Notes
        if (CrdTonic<0 && midiNote>=0 && CrdIntvls.size()>0) {
            // Bar steps are applied first so the progression has its rows, then each interval goes
            // into row 0; e.g. intervals [0,4,7] and a call with (60, 4, 2) give 4 rows, row 0 =
            // [0,4,7], and duration 2.
            this.setChordDurationInDots(dotsDur);
            this.setChordNotesStepBarRatio(barSteps);

            for (int k=0;k<CrdIntvls.size();k++) {
                this.addChordProgression(0,this.CrdIntvls.get(k));
            }
        }
        CrdTonic = midiNote;
        // A negative note clears the intervals and the progression, but bar steps and dot duration
        // stay.
        if (midiNote<0) {
            this.clearChordIntervals();
            this.clearChordProgression();
        }
    }

    public List<Integer> getChordIntervals() {
        // The live list is returned, so changes made through it act on this dot without pruning
        // the progression.
        return CrdIntvls;
    }

    public List<Integer> getChordIntervalsNormalized() {
        List<Integer> normalizedIntervals= new ArrayList<>();
        for (int k=0;k<CrdIntvls.size();k++) {
            // Each interval is reduced modulo the EnumNote count and repeats are skipped, keeping
            // first-seen order; with n notes, 4 and n + 4 become a single 4.
            if (!normalizedIntervals.contains(CrdIntvls.get(k)%EnumNote.values().length)) {
                normalizedIntervals.add(CrdIntvls.get(k)%EnumNote.values().length);
            }
        }
        return normalizedIntervals;
    }

    public void setChordIntervals(int[] intervals,int barSteps,int dotsDur) {
        //If we have tonic, but no notes, let's copy all the notes in the progression
        if (CrdIntvls.size()==0 && intervals.length>0 && CrdTonic>=0) {
            this.setChordDurationInDots(dotsDur);
            this.setChordNotesStepBarRatio(barSteps);

            for (int interval : intervals) {
                this.addChordProgression(0, interval);
            }

        }

        // The old intervals are replaced rather than merged, and the progression is then pruned
        // against the new ones.
        this.CrdIntvls.clear();
        for (int interval : intervals) {
            this.CrdIntvls.add(interval);
        }
        this.clearChordProgressionIntervalsOut();
    }

    public void clearChordIntervals() {
        CrdIntvls.clear();
    }

    private void addChordInterval(Integer interval) {
        //Set the new note in the chord intervals , ordered by increasing interval
        if (!CrdIntvls.contains(interval)) {
            // posNote ends one past the last smaller value, so an ascending list stays ascending;
            // e.g. 5 goes into [0,4,7] at index 2.
            int posNote = 0;
            for (int k = 0; k < CrdIntvls.size(); k++) {
                if (CrdIntvls.get(k) < interval) {
                    posNote = k + 1;
                }
            }
            CrdIntvls.add(posNote, interval);
        }
    }

    public void switchChordIntervals(Integer interval) {
        if(!CrdIntvls.contains(interval)) {
            this.addChordInterval(interval);
        }else {
            // interval is an Integer, so this removes by value, not by index; only removal prunes
            // the progression.
            CrdIntvls.remove(interval);
            this.clearChordProgressionIntervalsOut();
        }
    }



    public int getChordNotesStepBarRatio() {
        if(CrdBarSteps==0){
            return 1;
        }
        return CrdBarSteps;
    }

    public void setChordNotesStepBarRatio(int byBars) {
        CrdBarSteps = byBars;
        // Rows are appended empty or cut from the end until exactly byBars remain, so notes in cut
        // rows are lost.
        while(CrdProg.size()<CrdBarSteps){
            CrdProg.add(new ArrayList<Integer>());
        }

        while(CrdProg.size()>CrdBarSteps){
            CrdProg.remove(CrdProg.size()-1);
        }
    }



    public int getChordDurationInDots() {
        return CrdDotsDur;
    }

    public void setChordDurationInDots(int dotsDuration) {
        this.CrdDotsDur = dotsDuration;
    }



    public List<List<Integer>> getChordProgression() {
        return CrdProg;
    }

    public void setChordProgression(List<List<Integer>> progression) {
        // A new outer list with copied rows is built, so later edits to the argument do not reach
        // this dot.
        CrdProg=new ArrayList<>();
        for(int k=0;k<progression.size();k++) {
            CrdProg.add(new ArrayList<Integer>());
            for (int j = 0; j < progression.get(k).size(); j++) {
                CrdProg.get(k).add(progression.get(k).get(j));
            }
        }
    }


    public void setChordProgression(int[][] progression) {
        // The existing list is cleared in place, so a list previously returned by
        // getChordProgression sees the new rows.
        CrdProg.clear();
        for(int k=0;k<progression.length;k++) {
            List<Integer> row = new ArrayList<>();
            for (int j=0;j<progression[k].length;j++){
                row.add(progression[k][j]);
            }
            CrdProg.add(row);
        }
    }

    private  void addChordProgression(int index, Integer interval) {
        // Missing rows up to index are created empty, and an interval already in the row is not
        // added again.
        while(CrdProg.size()<=index){
            CrdProg.add(new ArrayList<Integer>());
        }
        if(!CrdProg.get(index).contains(interval)) {
            CrdProg.get(index).add(interval);
        }
    }
    public void switchChordProgression(int index, Integer interval) {
        // An index beyond the existing rows is ignored; because interval is an Integer, remove
        // drops it by value.
        if(index<CrdProg.size()) {
            if (!CrdProg.get(index).contains(interval)) {
                this.addChordProgression(index, interval);
            } else {
                CrdProg.get(index).remove(interval);
            }
        }
    }

    private void clearChordProgression() {
        CrdProg.clear();
    }

    private void clearChordProgressionIntervalsOut() {
        //Remove all notes in progression that are not in the chord intervals
        int numRow = CrdProg.size();
        for(int u = 0; u < numRow; u++) {
            List<Integer> row= CrdProg.get(u);
            List<Integer> keptNotes= new ArrayList<>();
            for(int o = 0; o < row.size(); o++) {
                // An entry is kept when its value modulo the EnumNote count is among the chord
                // intervals; e.g. intervals [0,3,7] turn row [0,4,7] into [0,7].
                if(CrdIntvls.contains(row.get(o)%EnumNote.values().length)) {
                    keptNotes.add(row.get(o));
                }
            }
            CrdProg.get(u).clear();
            for(int o = 0; o < keptNotes.size(); o++) {
                CrdProg.get(u).add(keptNotes.get(o));
            }
        }
    }


    public void clear() {
        // Only the notes and their rates are cleared; volume and chord data stay.
        beats.clear();
        beatsRatesSemitones.clear();
    }

    public float getVolume() {
        return Volume ;
    }

    public void setVolume(float lVolume) {
        Volume = lVolume;
    }



    /**
     * The object is written to a byte buffer and read back, so every list is duplicated; on
     * IOException or ClassNotFoundException the trace is printed and null is returned.
     */
    public BeatDot deepClone() {
        try {

            BeatDot beatDot;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            ObjectOutputStream oos = new ObjectOutputStream(bos);

            oos.writeObject(this);



            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());

            ObjectInputStream iis = new ObjectInputStream(bis);

            beatDot = (BeatDot) iis.readObject();

            return beatDot;

        } catch (IOException e) {

            e.printStackTrace();

            return null;

        } catch (ClassNotFoundException e) {

            e.printStackTrace();

            return null;

        }

    }
}
