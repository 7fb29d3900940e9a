package net.raltenix.drumsequencer.project;

import java.io.Serializable;

/**
 * Song sequencer entry holding the id of a sequence and its number of repetitions.
 */
public class SongSequencerSequence implements Cloneable, Serializable {

    private int SequenceId;

    /**
     * Number of repetition of this sequence before next sequence in the list of the sequencer
     */
    private int Repeat;

    public SongSequencerSequence(int sequenceId, int repeat) {
        SequenceId = sequenceId;
        Repeat = repeat;
    }

    public int getSequenceId() {
        return SequenceId;
    }

    public void setSequenceId(int sequenceId) {
        // Negative ids are ignored and the old id is kept. The constructor does not check its
        // arguments.
        if(sequenceId >= 0) {
            SequenceId = sequenceId;
        }
    }

    public int getRepeat() {
        return Repeat;
    }

    public void setRepeat(int repeat) {
        // Repeat counts below 1 are ignored, keeping the previous count.
        if(repeat > 0) {
            Repeat = repeat;
        }
    }
}
