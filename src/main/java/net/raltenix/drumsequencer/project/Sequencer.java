/*
 * Keeps the song's playing order as a list of SongSequencerSequence entries, each pointing to a
 * sequence by id, so one sequence can appear at several positions. Entries are inserted or removed
 * by position, with the later entries shifted along. Deleting by id repeats single deletions until
 * none match or the last entry is reached. sequencesCpt is kept alongside the list, and
 * sequencesIds and its accessors are deprecated.
 */
package net.raltenix.drumsequencer.project;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Sequencer implements Serializable
{
    private static final long serialVersionUID = 7792270369630500335L;

    @Deprecated
    List<Integer> sequencesIds = new ArrayList<>();
    private List<SongSequencerSequence> Sequences = new ArrayList<>();
    /**
     * Counts the entries added and deleted; addSequenceNoIncrement does not update it.
     */
    private int sequencesCpt = 0;

    @Deprecated
    public int getSequencesIdsCount()
    {
        return this.sequencesIds.size();
    }

    /**
     * Recreates the list when it is null, e.g. after deserializing data saved without it.
     */
    public List<SongSequencerSequence> getSequences()
    {
        if(this.Sequences == null)
            this.Sequences = new ArrayList<>();
        return this.Sequences;
    }

    /**
     * An out-of-range position gives null instead of throwing.
     */
    public SongSequencerSequence getSequence(int position)
    {
        if(position < 0 || position >= this.Sequences.size())
            return null;
        return this.Sequences.get(position);
    }

    public void addSequence(SongSequencerSequence sequence)
    {
        this.Sequences.add(sequence);
        sequencesCpt++;
    }

    public void addSequenceNoIncrement(SongSequencerSequence sequence)
    {
        this.Sequences.add(sequence);
    }

    public int getNbSequences()
    {
        return this.Sequences.size();
    }

    @Deprecated
    public int getSequenceIdsId(int position)
    {
        if(position >= this.sequencesIds.size() || position < 0)
            return 0;
        return this.sequencesIds.get(position);
    }

    /**
     * Returns 0 for an out-of-range position, so here it cannot be told apart from a real id of 0.
     */
    public int getSequenceId(int position)
    {
        if(position >= this.Sequences.size() || position < 0)
            return 0;

        return this.Sequences.get(position).getSequenceId();
    }

    /**
     * An out-of-range write is only logged at debug level and skipped.
     */
    public void setSequenceId(int position, int value)
    {
        if(position >= this.Sequences.size() || position < 0) {
            Log.d("LYDE", "Sequencer::setSequenceId  indexOutOfBounds Sequences size = " + this.Sequences.size() + ", index = " + position + ", id = " + value);
        } else
            this.Sequences.get(position).setSequenceId(value);
    }

    /**
     * Appends a placeholder, shifts the entries from position onward one step right, then writes
     * the new entry at position. For example, [A,B,C] with addSequence(X,1) gives [A,X,B,C], and a
     * position equal to the old size appends.
     */
    public void addSequence(int sequenceId, int position)
    {
        this.Sequences.add(new SongSequencerSequence(0, 1));
        for(int i = this.Sequences.size() - 1; i > position; i--) this.Sequences.set(i, this.Sequences.get(i - 1));
        this.Sequences.set(position, new SongSequencerSequence(sequenceId, 1));
        sequencesCpt++;
    }

    public boolean deleteSequence(int index)
    {
        return deleteSequence(index, false);
    }

    /**
     * Keeps at least one entry unless allow_empty is true. It then shifts the later entries left
     * over index and drops the last slot, e.g. [A,B,C] with index 0 gives [B,C].
     */
    public boolean deleteSequence(int index, boolean allow_empty)
    {
        boolean ret = true;
        if(this.getNbSequences() <= 1 && (!allow_empty || this.getNbSequences() < 1))
            ret = false;
        else
        {
            for(int i = index + 1; i < Sequences.size(); i++) this.Sequences.set(i - 1, this.Sequences.get(i));
            Sequences.remove(Sequences.size() - 1);
            sequencesCpt--;
        }
        return ret;
    }

    /**
     * Loops until a single deletion fails, either because no entry has the id or because the
     * one-entry minimum blocks it. A last remaining entry is therefore kept even when it matches.
     */
    public void deleteSequencesHavingId(int sequence_id)
    {
        boolean hasdeleted = true;
        while(hasdeleted)
            hasdeleted = this.deleteUniqueSequenceHavingId(sequence_id);

    }

    /**
     * Finds only the first matching position and deletes it with allow_empty false.
     */
    private boolean deleteUniqueSequenceHavingId(int sequence_id)
    {
        boolean ret = false;
        int index = -1;
        for(int i = 0; i < Sequences.size() && index < 0; i++)
            if(this.Sequences.get(i).getSequenceId() == sequence_id)
                index = i;
        if(index >= 0)
        {
            ret = this.deleteSequence(index);
        }
        return ret;
    }

    /**
     * Counts the positions that refer to sequenceId, e.g. [1,2,1] with id 1 gives 2.
     */
    public int getSequencesUsageCount(int sequenceId)
    {
        int count = 0;
        for(SongSequencerSequence sss : Sequences)
            if(sss.getSequenceId() == sequenceId)
                count ++;
        return count;
    }
}
