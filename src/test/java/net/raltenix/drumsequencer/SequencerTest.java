package net.raltenix.drumsequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.raltenix.drumsequencer.enumeration.EnumScale;
import net.raltenix.drumsequencer.project.Sequence;
import net.raltenix.drumsequencer.project.Sequencer;
import net.raltenix.drumsequencer.project.Song;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;

/** The arrangement (SequencerFragment), its slot dialogs, the song settings and the sequences list. */
public class SequencerTest extends EditingTestCase {

    @After
    public void stopPlayer() {
        if (main != null) {
            main.stop(false);
        }
    }

    private Song songOf(int sequences) {
        for (int i = 1; i < sequences; i++) {
            main.oSong.addSequence("S" + i, COLOR);
        }
        showSequencer();
        return main.oSong;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void arrangementShowsSlotsAndPlaysFromTheTappedOne() throws Exception {
        start(false);
        main.oSong.addSequence("B", COLOR);
        main.oSong.addSequence("C", COLOR);
        main.oSong.getSequence(1).setInheritTempo(false);
        main.oSong.getSequence(1).setTempo(90);
        main.oSong.getSequencer().getSequence(2).setRepeat(3);
        showSequencer();
        assertEquals("B", text(row(1), R.id.sequenceTitle));
        assertEquals("90 BPM", text(row(1), R.id.sequenceInfos));
        assertEquals("x3", text(row(2), R.id.repeatTextView));

        click(row(1), R.id.colorButton);
        assertFalse(main.mPlayer.mStopped);
        assertTrue("the played slot is highlighted", waitFor(() -> row(1).isSelected(), 5000));
        click(row(2), R.id.colorButton);
        assertTrue("the player jumps there", waitFor(() -> row(2).isSelected() && !row(1).isSelected(), 5000));
        assertEquals(2, main.getCurrentSequencerSequenceCpt());

        click(main.findViewById(android.R.id.content), R.id.buttonAutoScroll);
        assertEquals(str(R.string.autoScrollDisabled), toast());
        assertFalse(prefs().getBoolean("autoscroll", true));
    }

    @Test
    public void newSequenceGoesAtTheChosenPosition() {
        start(false);
        Song song = songOf(2);
        click(main.findViewById(android.R.id.content), R.id.buttonCreateSequence);
        Dialog dialog = latestDialog();
        Spinner position = dialog.findViewById(R.id.positionSpinner);
        assertEquals("after the last slot by default", 2, position.getSelectedItemPosition());
        ((EditText) dialog.findViewById(R.id.sequenceSettingsTitleEditText)).setText("Verse");
        ((ViewGroup) dialog.findViewById(R.id.sequenceSettingsColorsLayout)).getChildAt(2).performClick();
        select(position, 1);
        click(dialog, R.id.addSequenceButton);

        assertEquals(str(R.string.message_sequence_added), toast());
        assertEquals(3, song.getSequencer().getNbSequences());
        Sequence added = song.getSequenceById(song.getSequencer().getSequenceId(1));
        assertEquals("Verse", added.getTitle());
        assertEquals(main.getResources().getStringArray(R.array.sequences_colors)[2], added.getColor());
        assertEquals(2, added.getNbMeasures());
        assertEquals(Arrays.asList(36, 38, 42), added.getDisplayedSample());
        assertEquals("Verse", text(row(1), R.id.sequenceTitle));
    }

    @Test
    public void slotMenuRemovesRepeatsDuplicatesSharesAndAssigns() {
        start(false);
        Song song = songOf(2);
        popupItem(row(1).findViewById(R.id.buttonMenu), R.id.remove);
        assertEquals(str(R.string.message_sequence_removed), toast());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(str(R.string.message_sequence_deleted), toast());
        assertEquals(1, song.getNbSequences());
        popupItem(row(0).findViewById(R.id.buttonMenu), R.id.remove);
        assertEquals(str(R.string.message_sequence_not_removed), toast());

        popupItem(row(0).findViewById(R.id.buttonMenu), R.id.repeat);
        Dialog repeat = latestDialog();
        for (int i = 0; i < 20; i++) {
            click(repeat, R.id.repeatPlusButton);
        }
        assertEquals(16, song.getSequencer().getSequence(0).getRepeat());
        assertEquals("x16", text(row(0), R.id.repeatTextView));
        click(repeat, R.id.button_cancel);

        popupItem(row(0).findViewById(R.id.buttonMenu), R.id.settings);
        assertNotNull(fragment("sequence_settings_dialog_fragment"));
        latestDialog().dismiss();

        song.getSequence(0).getMeasure(0).getBeatDot(0).switchBeat(36);
        popupItem(row(0).findViewById(R.id.buttonMenu), R.id.duplicate);
        Dialog duplicate = latestDialog();
        assertEquals(song.getSequence(0).getTitle(), text(duplicate.getWindow().getDecorView(), R.id.input_sequence_title));
        ((EditText) duplicate.findViewById(R.id.input_sequence_title)).setText("Copy");
        click(duplicate, R.id.button_ok);
        assertEquals(str(R.string.message_sequence_duplicated), toast());
        Sequence copy = song.getSequenceById(song.getSequencer().getSequenceId(1));
        assertEquals("Copy", copy.getTitle());
        assertEquals(song.getSequence(0).getColor(), copy.getColor());
        assertTrue(copy.getMeasure(0).getBeatDot(0).hasBeat(36));
        assertNotSame(song.getSequence(0).getMeasure(0), copy.getMeasure(0));

        popupItem(row(0).findViewById(R.id.buttonMenu), R.id.copy_shared);
        Dialog shared = latestDialog();
        click(shared, R.id.amountPlusButton);
        click(shared, R.id.amountPlusButton);
        click(shared, R.id.button_ok);
        assertEquals(str(R.string.message_sequence_shared_copy_added), toast());
        assertEquals(5, song.getSequencer().getNbSequences());
        for (int slot = 0; slot < 4; slot++) {
            assertEquals(0, song.getSequencer().getSequenceId(slot));
        }

        click(row(4), R.id.selectSequenceButton);
        ((ViewGroup) latestDialog().findViewById(R.id.sequences_layout)).getChildAt(0).performClick();
        idle();
        assertEquals(0, song.getSequencer().getSequenceId(4));
        assertEquals(song.getSequence(0).getDisplayTitle(str(R.string.no_name_numbered)), text(row(4), R.id.sequenceTitle));
    }

    @Test
    public void loopRangeIsChosenOnTheRowsAndPlayed() throws Exception {
        start(false);
        Song song = songOf(3);
        song.setTempo(300);
        for (int i = 0; i < 3; i++) {
            song.getSequence(i).deleteMeasure(false);
        }
        View screen = main.findViewById(android.R.id.content);
        click(screen, R.id.buttonLoopStartEnd);
        assertEquals(str(R.string.message_choose_first_loop_sequence), toast());
        row(1).performClick();
        assertEquals(str(R.string.message_choose_start_loop_sequence), toast());
        row(0).performClick();
        assertEquals(str(R.string.message_choose_another_loop_sequence), toast());
        row(2).performClick();
        idle();
        assertEquals(str(R.string.message_choose_end_loop_sequence), toast());
        assertEquals(1, main.getPlayerLoopStart());
        assertEquals(2, main.getPlayerLoopEnd());

        main.findViewById(R.id.playerPlayButton).performClick();
        boolean[] slotZeroPlayed = {false};
        int[] reached = {0};
        assertTrue("the range 1..2 loops", waitFor(() -> {
            int slot = main.getCurrentSequencerSequenceCpt();
            slotZeroPlayed[0] |= slot == 0;
            if (slot == 2 && reached[0] == 0 || slot == 1 && reached[0] == 1) {
                reached[0]++;
            }
            return reached[0] == 2;
        }, 10000));
        assertFalse(slotZeroPlayed[0]);
        main.stop(false);

        click(screen, R.id.buttonLoopStartEnd);
        assertEquals(-1, main.getPlayerLoopStart());
        assertEquals(-1, main.getPlayerLoopEnd());
        click(screen, R.id.buttonLoopStartEnd);
        row(1).performClick();
        row(1).performClick();
        idle();
        assertEquals("the start tapped again loops to the last slot", 2, main.getPlayerLoopEnd());
    }

    @Test
    public void songSettingsReachTheInheritingSequences() {
        start(true);
        Song song = songOf(2);
        Sequence own = song.getSequence(1);
        own.setInheritTempo(false);
        own.setTempo(90);
        own.setInheritNbBeats(false);
        own.setNbBeats(5);
        menu(R.id.action_song_settings);
        View screen = fragment("song_fragment").requireView();

        ((EditText) screen.findViewById(R.id.artistEditText)).setText("Me");
        ((EditText) screen.findViewById(R.id.titleEditText)).setText("Tune");
        ((EditText) screen.findViewById(R.id.descriptionEditText)).setText("About");
        assertEquals("Me", song.getArtistName());
        assertEquals("About", song.getDescription());
        assertEquals("Tune", main.getSupportActionBar().getSubtitle());

        click(screen, R.id.bpmPlusImageButton);
        screen.findViewById(R.id.bpmPlusImageButton).performLongClick();
        assertEquals(131, song.getTempo());
        assertEquals(131, song.getSequence(0).getTempo());
        assertEquals(90, own.getTempo());
        EditText bpm = screen.findViewById(R.id.bpmEditText);
        bpm.setText("fast");
        assertEquals(131, song.getTempo());
        bpm.setText("500");
        click(screen, R.id.bpmPlusImageButton);
        assertEquals("clamped to bpm_max", 300, song.getTempo());

        select(screen.findViewById(R.id.spinnerNbBeats), 2);
        select(screen.findViewById(R.id.spinnerTempoPrecision), 1);
        assertEquals(3, song.getNbBeats());
        assertEquals(3, song.getSequence(0).getNbBeats());
        assertEquals(5, own.getNbBeats());
        assertEquals(2, song.getSequence(0).getMeasure(0).getNbDots() / 3);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.scaleLayout).getVisibility());
        select(screen.findViewById(R.id.instrumentScaleSpinner), EnumScale.PentatonicMinor.ordinal());
        assertTrue(Arrays.equals(EnumScale.PentatonicMinor.intervals, song.getIntervals()));
        ViewGroup pads = screen.findViewById(R.id.scalePadsLayout);
        int lit = 0;
        for (int i = 0; i < pads.getChildCount(); i++) {
            lit += pads.getChildAt(i).isSelected() ? 1 : 0;
        }
        assertEquals(5, lit);
    }

    @Test
    public void sequencesListDeletesAfterConfirming() {
        start(false);
        Song song = songOf(2);
        ListView drawer = main.findViewById(R.id.drawer_list);
        drawer.performItemClick(null, 8, 8);
        idle();
        assertNotNull(fragment("sequences_fragment"));
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.layoutSequences)).getChildCount());

        ((ViewGroup) row(1)).getChildAt(0).performClick();
        ((android.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(str(R.string.message_sequence_deleted), toast());
        assertEquals(1, song.getNbSequences());
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.layoutSequences)).getChildCount());
        ((ViewGroup) row(0)).getChildAt(0).performClick();
        ((android.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(str(R.string.message_sequence_not_deleted), toast());
    }

    @Test
    public void arrangementRulesInTheModel() {
        Sequencer sequencer = new Sequencer();
        assertFalse("an empty sequencer keeps nothing to delete", sequencer.deleteSequence(0, true));
        sequencer.addSequence(7, 0);
        sequencer.addSequence(8, 1);
        sequencer.addSequence(9, 1);
        sequencer.addSequence(8, 0);
        assertEquals(Arrays.asList(8, 7, 9, 8), Arrays.asList(sequencer.getSequenceId(0), sequencer.getSequenceId(1),
                sequencer.getSequenceId(2), sequencer.getSequenceId(3)));
        sequencer.deleteSequencesHavingId(8);
        assertEquals(2, sequencer.getNbSequences());
        assertEquals(9, sequencer.getSequenceId(1));
        assertTrue(sequencer.deleteSequence(0));
        assertFalse("the last slot stays", sequencer.deleteSequence(0));

        Song song = new Song(0, -1, 36, EnumScale.M.intervals);
        assertEquals("tempo is at least 1", 1, song.getTempo());
        song.setTempo(100);
        song.setNbBeats(3);
        song.setTempoPrecision(2);
        song.addSequence("A", COLOR);
        assertFalse("the only sequence is kept", song.deleteSequence(0));
        song.addSequence("B", COLOR, 0);
        Sequence a = song.getSequence(0);
        Sequence b = song.getSequence(1);
        assertEquals(1, song.getSequencer().getSequenceId(0));
        assertEquals(100, b.getTempo());
        assertEquals(6, b.getMeasure(0).getNbDots());

        b.setInheritTempo(false);
        b.setTempo(80);
        b.setInheritNbBeats(false);
        b.setInheritTempoPrecision(false);
        song.setTempo(140);
        song.setNbBeats(4);
        song.setTempoPrecision(4);
        assertEquals(140, a.getTempo());
        assertEquals(16, a.getMeasure(1).getNbDots());
        assertEquals(80, b.getTempo());
        assertEquals(6, b.getMeasure(1).getNbDots());
        b.setInheritTempo(true);
        assertEquals("inheriting again takes the song tempo", 140, b.getTempo());

        a.getMeasure(0).getBeatDot(3).switchBeat(38);
        song.duplicateSequence(a.getId(), "A2", "#ffffff", 1);
        Sequence copy = song.getSequenceById(song.getSequencer().getSequenceId(1));
        assertEquals(2, copy.getId());
        assertTrue(copy.getMeasure(0).getBeatDot(3).hasBeat(38));
        copy.getMeasure(0).getBeatDot(3).switchBeat(38);
        assertTrue("a deep copy", a.getMeasure(0).getBeatDot(3).hasBeat(38));

        song.getSequencer().deleteSequence(2);
        song.getSequencer().deleteSequence(1);
        assertFalse("the sequence of the only slot is kept", song.deleteSequence(b.getIndex()));
        assertTrue(song.deleteSequence(a.getIndex()));
        assertEquals(2, song.getNbSequences());
        assertEquals(copy, song.getSequence(1));
        assertEquals(1, song.getSequencer().getNbSequences());
    }
}
