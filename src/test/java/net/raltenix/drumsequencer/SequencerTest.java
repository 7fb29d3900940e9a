/*
 * Checks the arrangement screen and the song-wide settings. Tests build a song of n sequences with
 * songOf, act through row popups, dialogs and the song screen, then read back Song, Sequencer and
 * shared preferences. Rows are arrangement slots that each point to a sequence id, so one sequence
 * can fill several slots. Playback checks press play and poll the player's current slot. The last
 * test uses Sequencer and Song without views and runs one delete on its own thread, so a hang
 * fails the test instead of blocking it.
 */
package net.raltenix.drumsequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.raltenix.drumsequencer.enumeration.EnumScale;
import net.raltenix.drumsequencer.project.Sequence;
import net.raltenix.drumsequencer.project.Sequencer;
import net.raltenix.drumsequencer.project.Song;
import net.raltenix.drumsequencer.project.SongSequencerSequence;

import org.junit.Test;

import java.util.Arrays;

/** The arrangement (SequencerFragment), its slot dialogs, the song settings and the sequences list. */
public class SequencerTest extends EditingTestCase {

    private Song songOf(int sequences) {
        // The app opens with one sequence in one slot, so adding sequences 1 to n - 1 gives n;
        // redrawing the arrangement lets row(i) see them.
        for (int i = 1; i < sequences; i++) {
            main.oSong.addSequence("S" + i, COLOR);
        }
        showSequencer();
        return main.oSong;
    }

    private static String text(View root, int id) {
        // Expects the view with this id to be a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void slotMenu(int slot, int itemId) {
        popupItem(row(slot).findViewById(R.id.buttonMenu), itemId);
    }

    private void screenClick(int id) {
        click(main.findViewById(android.R.id.content), id);
    }

    @Test
    public void arrangementShowsSlotsAndPlaysFromTheTappedOne() throws Exception {
        start(false);
        main.oSong.addSequence("B", COLOR);
        main.oSong.getSequence(1).setInheritTempo(false);
        main.oSong.getSequence(1).setTempo(90);
        // Together with "B" added above, this makes three sequences; slot 2 then gets repeat 3.
        Song song = songOf(2);
        song.getSequencer().getSequence(2).setRepeat(3);
        // Redraws so the rows show the repeat set directly in the model.
        showSequencer();
        assertEquals("B", text(row(1), R.id.sequenceTitle));
        // The row shows the sequence's own 90 BPM, since it does not inherit.
        assertEquals("90 BPM", text(row(1), R.id.sequenceInfos));
        assertEquals("x3", text(row(2), R.id.repeatTextView));

        // Tapping a row's colour button plays from that slot and highlights the row; tapping
        // another row's button moves the player there.
        click(row(1), R.id.colorButton);
        assertTrue("the played slot is highlighted", waitFor(() -> row(1).isSelected(), 5000));
        click(row(2), R.id.colorButton);
        assertTrue("the player jumps there", waitFor(() -> row(2).isSelected() && !row(1).isSelected(), 5000));
        assertEquals(2, main.getCurrentSequencerSequenceCpt());
        main.stop(false);

        screenClick(R.id.buttonAutoScroll);
        assertEquals(str(R.string.autoScrollDisabled), toast());
        // Autoscroll starts on, so the default here is true, and the toggle stores false.
        assertFalse(prefs().getBoolean("autoscroll", true));
    }

    @Test
    public void newSequenceGoesAtTheChosenPosition() {
        start(false);
        Song song = songOf(2);
        screenClick(R.id.buttonCreateSequence);
        Dialog dialog = latestDialog();
        Spinner position = dialog.findViewById(R.id.positionSpinner);
        // With two slots, index 2 of the position spinner means after the last one; choosing 1
        // inserts the new sequence at slot 1, which row 1 then shows.
        assertEquals("after the last slot by default", 2, position.getSelectedItemPosition());
        ((EditText) dialog.findViewById(R.id.sequenceSettingsTitleEditText)).setText("Verse");
        child(dialog, R.id.sequenceSettingsColorsLayout, 2).performClick();
        select(position, 1);
        click(dialog, R.id.addSequenceButton);

        assertEquals(str(R.string.message_sequence_added), toast());
        Sequence added = song.getSequenceById(song.getSequencer().getSequenceId(1));
        assertEquals(main.getResources().getStringArray(R.array.sequences_colors)[2], added.getColor());
        // A new sequence starts with two bars and shows kick, snare and hat (36, 38, 42).
        assertEquals(2, added.getNbMeasures());
        assertEquals(Arrays.asList(36, 38, 42), added.getDisplayedSample());
        assertEquals("Verse", text(row(1), R.id.sequenceTitle));
    }

    @Test
    public void slotMenuRemovesRepeatsDuplicatesSharesAndAssigns() {
        start(false);
        Song song = songOf(2);
        // Removing a slot first takes it out of the arrangement and then asks whether to delete
        // the sequence too; confirming leaves one sequence.
        slotMenu(1, R.id.remove);
        assertEquals(str(R.string.message_sequence_removed), toast());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(str(R.string.message_sequence_deleted), toast());
        assertEquals(1, song.getNbSequences());
        // The single remaining slot cannot be removed.
        slotMenu(0, R.id.remove);
        assertEquals(str(R.string.message_sequence_not_removed), toast());

        slotMenu(0, R.id.repeat);
        // Twenty taps, but the repeat stops at 16.
        for (int i = 0; i < 20; i++) {
            click(latestDialog(), R.id.repeatPlusButton);
        }
        assertEquals("x16", text(row(0), R.id.repeatTextView));
        click(latestDialog(), R.id.button_cancel);
        slotMenu(0, R.id.settings);
        assertNotNull(fragment("sequence_settings_dialog_fragment"));
        latestDialog().dismiss();

        song.getSequence(0).getMeasure(0).getBeatDot(0).switchBeat(36);
        slotMenu(0, R.id.duplicate);
        ((EditText) latestDialog().findViewById(R.id.input_sequence_title)).setText("Copy");
        click(latestDialog(), R.id.button_ok);
        assertEquals(str(R.string.message_sequence_duplicated), toast());
        // The copy sits in slot 1 with the new title and the source's colour and beats.
        Sequence copy = song.getSequenceById(song.getSequencer().getSequenceId(1));
        assertEquals("Copy", copy.getTitle());
        assertEquals(song.getSequence(0).getColor(), copy.getColor());
        assertTrue(copy.getMeasure(0).getBeatDot(0).hasBeat(36));

        slotMenu(0, R.id.copy_shared);
        // The amount starts at one, so two taps make three shared slots: 2 slots become 5, and
        // sequence 0 fills 4 of them.
        click(latestDialog(), R.id.amountPlusButton);
        click(latestDialog(), R.id.amountPlusButton);
        click(latestDialog(), R.id.button_ok);
        assertEquals(str(R.string.message_sequence_shared_copy_added), toast());
        assertEquals(5, song.getSequencer().getNbSequences());
        assertEquals(4, song.getSequencer().getSequencesUsageCount(0));

        click(row(4), R.id.selectSequenceButton);
        // Choosing entry 0 in row 4's picker assigns sequence id 0 to that slot.
        child(latestDialog(), R.id.sequences_layout, 0).performClick();
        idle();
        assertEquals(0, song.getSequencer().getSequenceId(4));
    }

    @Test
    public void loopRangeIsChosenOnTheRowsAndPlayed() throws Exception {
        start(false);
        Song song = songOf(3);
        song.setTempo(300);
        for (int i = 0; i < 3; i++) {
            // Each sequence drops one bar, so every slot plays a single bar and the slot changes
            // polled below come sooner.
            song.getSequence(i).deleteMeasure(false);
        }
        // Choosing a loop is a series of taps: the button, the start row and the end row. A row
        // before the start is refused with a toast.
        screenClick(R.id.buttonLoopStartEnd);
        assertEquals(str(R.string.message_choose_first_loop_sequence), toast());
        row(1).performClick();
        assertEquals(str(R.string.message_choose_start_loop_sequence), toast());
        row(0).performClick();
        assertEquals(str(R.string.message_choose_another_loop_sequence), toast());
        row(2).performClick();
        assertEquals(str(R.string.message_choose_end_loop_sequence), toast());
        assertEquals(1, main.getPlayerLoopStart());
        assertEquals(2, main.getPlayerLoopEnd());

        main.findViewById(R.id.playerPlayButton).performClick();
        boolean[] slotZeroPlayed = {false};
        int[] reached = {0};
        assertTrue("the range 1..2 loops", waitFor(() -> {
            int slot = main.getCurrentSequencerSequenceCpt();
            slotZeroPlayed[0] |= slot == 0;
            // The counter expects slots in the order 2, 1, 2: at 0 it waits for slot 2, at 1 for
            // slot 1 and at 2 for slot 2 again. Reaching 3 proves the player went back from the
            // end to the start, and slotZeroPlayed records whether slot 0 ever played.
            reached[0] += slot == 2 - reached[0] % 2 ? 1 : 0;
            return reached[0] == 3;
        }, 10000));
        assertFalse(slotZeroPlayed[0]);
        main.stop(false);

        // The button clears a set loop, so the start becomes -1. Pressing it again begins a new
        // choice, and tapping the start row twice sets the end to the last slot, 2.
        screenClick(R.id.buttonLoopStartEnd);
        assertEquals(-1, main.getPlayerLoopStart());
        screenClick(R.id.buttonLoopStartEnd);
        row(1).performClick();
        row(1).performClick();
        assertEquals("the start tapped again loops to the last slot", 2, main.getPlayerLoopEnd());
    }

    @Test
    public void songSettingsReachTheInheritingSequences() throws Exception {
        start(true);
        Song song = songOf(2);
        Sequence own = song.getSequence(1);
        own.setInheritTempo(false);
        own.setInheritNbBeats(false);
        own.setNbBeats(5);
        menu(R.id.action_song_settings);
        View screen = fragment("song_fragment").requireView();
        assertEquals("the tonic keeps its octave", 36, song.getTonicMidiNote());
        select(screen.findViewById(R.id.instrumentTonalSpinner), 2);
        // Spinner index 2 moves the tonic from 36 to 38 in the same octave.
        assertEquals(38, song.getTonicMidiNote());
        ((EditText) screen.findViewById(R.id.artistEditText)).setText("Me");
        ((EditText) screen.findViewById(R.id.titleEditText)).setText("Tune");
        assertEquals("Me", song.getArtistName());
        // The song title is shown as the action bar subtitle.
        assertEquals("Tune", main.getSupportActionBar().getSubtitle());

        click(screen, R.id.bpmPlusImageButton);
        screen.findViewById(R.id.bpmPlusImageButton).performLongClick();
        // The song was at 120, the value the non-inheriting sequence kept, so the click and the
        // long click together add 11 for inheriting sequence 0.
        assertEquals(131, song.getSequence(0).getTempo());
        assertEquals(120, own.getTempo());
        EditText bpm = screen.findViewById(R.id.bpmEditText);
        // Non-numeric text leaves the tempo unchanged; after "500", the plus press leaves it at
        // 300.
        bpm.setText("fast");
        assertEquals(131, song.getTempo());
        bpm.setText("500");
        click(screen, R.id.bpmPlusImageButton);
        assertEquals("clamped to bpm_max", 300, song.getTempo());
        tapAt150Bpm(screen.findViewById(R.id.tempoTapButton));
        assertTapped(song.getTempo());

        select(screen.findViewById(R.id.spinnerNbBeats), 2);
        select(screen.findViewById(R.id.spinnerTempoPrecision), 1);
        assertEquals(3, song.getSequence(0).getNbBeats());
        assertEquals(5, own.getNbBeats());
        // Inheriting sequence 0 gets 3 beats at 2 dots per beat, so its bar has 6 dots; sequence 1
        // keeps its own 5 beats.
        assertEquals(6, song.getSequence(0).getMeasure(0).getNbDots());

        select(screen.findViewById(R.id.instrumentScaleSpinner), EnumScale.PentatonicMinor.ordinal());
        assertTrue(Arrays.equals(EnumScale.PentatonicMinor.intervals, song.getIntervals()));
        assertTrue(child(screen, R.id.scalePadsLayout, 3).isSelected());
        assertFalse(child(screen, R.id.scalePadsLayout, 4).isSelected());
    }

    @Test
    public void sequencesListDeletesAfterConfirmingAndOpensASequence() {
        start(false);
        Song song = songOf(2);
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 8, 8);
        idle();
        assertEquals(2, count(R.id.layoutSequences));
        // Deletes from the last row down. The second delete, of the single sequence left, is
        // refused even after confirming.
        for (int i = 1; i >= 0; i--) {
            ((ViewGroup) row(i)).getChildAt(0).performClick();
            ((android.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertEquals(str(R.string.message_sequence_not_deleted), toast());
        assertEquals(1, song.getNbSequences());
        assertEquals(1, count(R.id.layoutSequences));

        ((ViewGroup) row(0)).getChildAt(1).performClick();
        assertNotNull(fragment("sequence_fragment"));
        assertEquals(song.getSequence(0).getId(), main.getCurrentSequenceEdit());
    }

    @Test
    public void arrangementRulesInTheModel() throws Exception {
        Sequencer sequencer = new Sequencer();
        // Pairs of (id, position) give [7], then [7, 8], [7, 9, 8] and [8, 7, 9, 8]; removing id 8
        // then drops both of its slots.
        int[] inserts = {7, 0, 8, 1, 9, 1, 8, 0};
        for (int i = 0; i < inserts.length; i += 2) {
            sequencer.addSequence(inserts[i], inserts[i + 1]);
        }
        assertEquals("8 7 9 8", sequencer.getSequenceId(0) + " " + sequencer.getSequenceId(1) + " "
                + sequencer.getSequenceId(2) + " " + sequencer.getSequenceId(3));
        sequencer.deleteSequencesHavingId(8);
        assertEquals(9, sequencer.getSequenceId(1));
        assertEquals(2, sequencer.getNbSequences());
        Sequencer loaded = new Sequencer();
        for (int id : new int[]{5, 6, 7}) {
            loaded.addSequenceNoIncrement(new SongSequencerSequence(id, 1));
        }
        loaded.deleteSequence(0);
        assertEquals("the chosen slot goes", "6 7", loaded.getSequenceId(0) + " " + loaded.getSequenceId(1));
        loaded.deleteSequencesHavingId(6);
        // Removing the id of the single slot runs on its own thread with a 5-second join, so a
        // delete that never returns fails the test instead of hanging it.
        Thread delete = new Thread(() -> loaded.deleteSequencesHavingId(7));
        delete.start();
        delete.join(5000);
        assertFalse("deleting the id of the only slot ends", delete.isAlive());
        assertEquals("the only slot is kept", 7, loaded.getSequenceId(0));

        // The song tempo starts at 100.
        Song song = new Song(100, -1, 36, EnumScale.M.intervals);
        song.addSequence("A", COLOR);
        song.addSequence("B", COLOR);
        song.addSequence("C", COLOR, 0);
        Sequence b = song.getSequence(1);
        b.setInheritTempo(false);
        b.setInheritTempoPrecision(false);
        song.setTempo(140);
        song.setTempoPrecision(2);
        // Inheriting sequences follow the song: 2 dots per beat gives 8 dots. B keeps 16 dots and
        // its tempo of 100.
        assertEquals(8, song.getSequence(0).getMeasure(1).getNbDots());
        assertEquals(16, b.getMeasure(1).getNbDots());
        assertEquals("its own tempo stays", 100, b.getTempo());
        b.setInheritTempo(true);
        assertEquals("inheriting again takes the song tempo", 140, b.getTempo());

        assertTrue(song.deleteSequence(1));
        // Ids are not renumbered: after the delete, index 1 holds id 2.
        assertEquals("later sequences move down", 2, song.getSequence(1).getId());
        song.getSequencer().deleteSequence(1);
        // With one slot removed, the delete is refused; adding a slot for id 2 at position 0 keeps
        // it refused.
        assertFalse("the sequence of the only slot is kept", song.deleteSequence(1));
        song.getSequencer().addSequence(2, 0);
        assertFalse("so is the sequence of every slot", song.deleteSequence(1));
    }
}
