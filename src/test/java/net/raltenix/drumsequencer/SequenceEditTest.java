package net.raltenix.drumsequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.raltenix.drumsequencer.enumeration.EnumMidi;
import net.raltenix.drumsequencer.enumeration.EnumScale;
import net.raltenix.drumsequencer.project.BeatDot;
import net.raltenix.drumsequencer.project.Measure;
import net.raltenix.drumsequencer.project.Sequence;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The sequence editor (SequenceFragment), its dialogs and the volumes, chords and bass screens. */
public class SequenceEditTest extends EditingTestCase {

    private Sequence sequence;

    @After
    public void stopPlayer() {
        if (main != null) {
            main.stop(false);
        }
    }

    /** Starts the app and taps the first sequencer row, which opens its editor. */
    private View openEditor(boolean melodicSamples) {
        start(melodicSamples);
        main.oSong.setTempo(300);
        main.oSong.addSequence("B", COLOR);
        showSequencer();
        row(0).performClick();
        idle();
        sequence = main.oSong.getSequence(0);
        return fragment("sequence_fragment").requireView();
    }

    private View bar(int index) {
        return ((ViewGroup) main.findViewById(R.id.measuresLinearLayout)).getChildAt(index);
    }

    private static List<View> all(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static View withText(View root, String text) {
        for (View v : all(root, TextView.class)) {
            if (text.contentEquals(((TextView) v).getText())) {
                return v;
            }
        }
        throw new AssertionError("no " + text);
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static View key(View bass, int index) {
        return ((ViewGroup) ((ViewGroup) bass.findViewById(R.id.instrumentLayout)).getChildAt(0)).getChildAt(index);
    }

    private Measure measure(int index) {
        return sequence.getMeasure(index);
    }

    @Test
    public void gridTapTogglesADrumAndTheLoopedSequenceShowsItsPlayingStep() throws Exception {
        View editor = openEditor(false);
        assertTrue("the edited sequence loops", main.isLoopSequence());
        Button pad = (Button) all(bar(0).findViewById(R.id.barBeatsDotsLayout), Button.class).get(0);
        pad.performClick();
        BeatDot dot = measure(0).getBeatDot(0);
        assertEquals(1, dot.getNbBeats());
        pad.performClick();
        assertEquals(0, dot.getNbBeats());
        pad.performClick();

        main.findViewById(R.id.playerPlayButton).performClick();
        boolean[] otherPlayed = {false};
        int[] bars = {0};
        assertTrue("the sequence plays bar 1 then bar 0 again", waitFor(() -> {
            otherPlayed[0] |= main.getCurrentSequenceIndex(true) == 1;
            int barIndex = main.getCurrentMeasureId(true);
            if (barIndex == 1 && bars[0] == 0 || barIndex == 0 && bars[0] == 1) {
                bars[0]++;
            }
            return bars[0] == 2;
        }, 10000));
        assertFalse(otherPlayed[0]);
        assertTrue("the playing step shows", waitFor(() -> {
            for (View b : all(editor, Button.class)) {
                if (".".contentEquals(((Button) b).getText())) {
                    return true;
                }
            }
            return false;
        }, 5000));
    }

    @Test
    public void sequenceSettingsChangeTheSequenceAndRebuildTheGrid() {
        openEditor(false);
        menu(R.id.action_sequence_settings);
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.sequenceSettingsTitleEditText)).setText("Intro");
        ((ViewGroup) dialog.findViewById(R.id.sequenceSettingsColorsLayout)).getChildAt(1).performClick();
        assertEquals("Intro", sequence.getTitle());
        assertEquals(main.getResources().getStringArray(R.array.sequences_colors)[1], sequence.getColor());

        click(dialog, R.id.inherit_tempo_checkbox);
        assertFalse(sequence.InheritTempo());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tempo_layout).getVisibility());
        click(dialog, R.id.button_tempo_plus);
        main.oSong.setTempo(200);
        assertEquals(301, sequence.getTempo());

        select(dialog.findViewById(R.id.spinnerNbBeats), 3);
        assertEquals(3, sequence.getNbBeats());
        assertEquals(12 * 3, all(bar(0).findViewById(R.id.barBeatsDotsLayout), Button.class).size());
        select(dialog.findViewById(R.id.spinnerTempoPrecision), 2);
        assertEquals(6 * 3, all(bar(1).findViewById(R.id.barBeatsDotsLayout), Button.class).size());
        select(dialog.findViewById(R.id.spinnerTempoPrecision), 0);
        assertTrue(sequence.hasInheritTempoPrecision());
        assertEquals(12, measure(1).getNbDots());
        click(dialog, R.id.closeButton);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void barsAreAddedDuplicatedDeletedAndGivenTheirBeats() {
        View editor = openEditor(false);
        main.oSong.setTempoPrecision(1);
        popupItem(bar(1).findViewById(R.id.optionsButton), R.id.delete);
        assertEquals(str(R.string.message_measure_deleted), toast());
        popupItem(bar(0).findViewById(R.id.optionsButton), R.id.delete);
        assertEquals(str(R.string.message_measure_not_deleted), toast());
        assertEquals(1, sequence.getNbMeasures());

        for (int i = 0; i < 16; i++) {
            click(editor, R.id.buttonAddMeasure);
        }
        assertEquals(str(R.string.message_measure_not_added), toast());
        assertEquals(16, ((ViewGroup) main.findViewById(R.id.measuresLinearLayout)).getChildCount());
        popupItem(bar(0).findViewById(R.id.optionsButton), R.id.duplicate);
        assertEquals(str(R.string.bar_not_duplicated), toast());

        popupItem(bar(15).findViewById(R.id.optionsButton), R.id.delete);
        measure(0).getBeatDot(2).switchBeat(38);
        popupItem(bar(0).findViewById(R.id.optionsButton), R.id.duplicate);
        assertEquals(str(R.string.bar_duplicated), toast());
        assertTrue("appended at the end", measure(15).getBeatDot(2).hasBeat(38));
        assertNotSame(measure(0).getBeatDot(2), measure(15).getBeatDot(2));

        popupItem(bar(0).findViewById(R.id.optionsButton), R.id.bar_options);
        Dialog barDialog = latestDialog();
        select(barDialog.findViewById(R.id.spinnerNbBeats), 3);
        assertEquals(3, measure(0).getNbBeats());
        assertFalse(measure(0).InheritNbBeats());
        assertEquals(3 * 3, all(bar(0).findViewById(R.id.barBeatsDotsLayout), Button.class).size());
        select(barDialog.findViewById(R.id.spinnerNbBeats), 0);
        assertEquals(4, measure(0).getNbBeats());
        assertTrue(measure(0).InheritNbBeats());
    }

    @Test
    public void displayedDrumsAndFill() {
        View editor = openEditor(false);
        click(editor, R.id.showSamplesButton);
        Dialog drums = latestDialog();
        EnumMidi crash = EnumMidi.getEnumMidiByMidiNote(49);
        withText(drums.getWindow().getDecorView(), crash.drumTitleShort).performClick();
        assertEquals(crash.drumTitle, toast());
        withText(drums.getWindow().getDecorView(), EnumMidi.getEnumMidiByMidiNote(38).drumTitleShort).performClick();
        assertEquals(Arrays.asList(36, 42, 49), sequence.getDisplayedSample());
        click(drums, R.id.button_cancel);
        assertEquals(3, ((ViewGroup) bar(0).findViewById(R.id.barSamplesLabelsLayout)).getChildCount());

        click(editor, R.id.showFillButton);
        Dialog fill = latestDialog();
        click(fill, R.id.stepStartPlusButton);
        for (int i = 0; i < 3; i++) {
            click(fill, R.id.stepPlusButton);
        }
        ((ViewGroup) fill.findViewById(R.id.barsLayout)).getChildAt(1).findViewById(R.id.enableCheckBox).performClick();
        EnumMidi hat = EnumMidi.getEnumMidiByMidiNote(42);
        withText(fill.findViewById(R.id.samplesLayout), hat.drumTitleShort).performClick();
        assertEquals(hat.drumTitle + " filled", toast());
        for (int d = 0; d < 16; d++) {
            assertEquals("dot " + d, d % 4 == 1, measure(0).getBeatDot(d).hasBeat(42));
            assertFalse(measure(1).getBeatDot(d).hasBeat(42));
        }
        click(fill, R.id.eraseModeCheckBox);
        withText(fill.findViewById(R.id.samplesLayout), hat.drumTitleShort).performClick();
        assertEquals(hat.drumTitle + " un filled", toast());
        assertEquals(0, sequence.getMidiNoteUsageCount(42));
    }

    @Test
    public void importBeatsAndSetStepVolumes() throws Exception {
        openEditor(false);
        Sequence source = main.oSong.getSequence(1);
        for (int d = 0; d < 16; d += 4) {
            source.getMeasure(0).getBeatDot(d).switchBeat(d % 8 == 0 ? 36 : 38);
        }
        measure(0).getBeatDot(1).switchBeat(42);
        menu(R.id.action_import);
        Dialog dialog = latestDialog();
        select(dialog.findViewById(R.id.sequence_spinner), 1);
        select(dialog.findViewById(R.id.erase_mode_spinner), 1);
        withText(dialog.findViewById(R.id.midi_notes_layout), EnumMidi.getEnumMidiByMidiNote(38).drumTitleShort).performLongClick();
        click(dialog, R.id.button_ok);
        assertEquals(str(R.string.beats_imported), toast());
        assertTrue(dialog.isShowing());
        assertEquals(0, sequence.getMidiNoteUsageCount(42));
        assertEquals(0, sequence.getMidiNoteUsageCount(36));
        assertTrue(measure(0).getBeatDot(4).hasBeat(38) && measure(0).getBeatDot(12).hasBeat(38));
        dialog.dismiss();

        menu(R.id.action_sequence_volumes);
        ViewGroup bar = (ViewGroup) ((ViewGroup) fragment("sequence_volumes_fragment").requireView()
                .findViewById(R.id.barsLayout)).getChildAt(0);
        assertTrue(waitFor(() -> bar.getWidth() > 0, 2000));
        touch(bar, bar.getWidth() * 4.5f / 16, bar.getHeight() * 0.25f);
        assertEquals(0.75f, measure(0).getBeatDot(4).getVolume(), 0.02f);

        main.findViewById(R.id.playerPlayButton).performClick();
        int red = ContextCompat.getColor(main, R.color.danger);
        assertTrue("the playing step is red", waitFor(() -> {
            for (View v : all(bar, View.class)) {
                if (v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getColor() == red) {
                    return true;
                }
            }
            return false;
        }, 5000));
    }

    @Test
    public void chordsAndBassEditorsWriteTheMelodicBeats() {
        openEditor(true);
        menu(R.id.action_sequence_chords);
        View chords = fragment("sequence_chords_fragment").requireView();
        click(chords, R.id.chordCustomIntervalsButton);
        assertEquals("choose tonic and chord first",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());

        click(chords, R.id.chordRootNoteButton);
        ((ViewGroup) chords.findViewById(R.id.rootNoteButtonsLayout)).getChildAt(11).performClick();
        BeatDot first = measure(0).getBeatDot(0);
        assertEquals(36, first.getChordTonicMidiNote());
        click(chords, R.id.selectChordButton);
        ((ViewGroup) chords.findViewById(R.id.chordSelectAllChordsChordsLayout)).getChildAt(1).performClick();
        assertEquals(Arrays.asList(0, 4, 7), first.getChordIntervals());
        assertEquals(Arrays.asList(0, 4, 7), first.getMidiNoteRateSemitones(100));
        click(chords, R.id.beatTonicOctavePlusButton);
        click(chords, R.id.beatTonicOctavePlusButton);
        assertEquals("octave 4 at most", 48, first.getChordTonicMidiNote());
        assertEquals(Arrays.asList(12, 16, 19), first.getMidiNoteRateSemitones(100));

        ViewGroup highest = (ViewGroup) ((ViewGroup) chords.findViewById(R.id.beatChordProgressionLayout)).getChildAt(0);
        highest.getChildAt(2).performClick();
        assertEquals(Arrays.asList(19), measure(0).getBeatDot(1).getMidiNoteRateSemitones(100));
        click(chords, R.id.clearPadButton);
        assertEquals(-1, first.getChordTonicMidiNote());
        assertEquals(0, sequence.getMidiNoteUsageCount(100));

        menu(R.id.action_show_sequence_instrument_fragment);
        View bass = fragment("sequence_instrument_fragment").requireView();
        touch(key(bass, 26), 1, 1);
        touch(key(bass, 28), 1, 1);
        assertEquals(2, measure(0).getBeatDot(0).getMidiNoteRateSemitone(133));
        assertEquals("the selection moved on", 4, measure(0).getBeatDot(1).getMidiNoteRateSemitone(133));
        click(bass, R.id.moveStepsPlusButton);
        assertEquals(2, prefs().getInt(str(R.string.shared_preferences_sequence_instrument_move_steps), 0));

        bass.findViewById(R.id.instrumentSetRandowNoteButton).performLongClick();
        assertEquals("random notes set", toast());
        assertEquals(32, sequence.getMidiNoteUsageCount(133));
        bass.findViewById(R.id.clear_pad_button).performLongClick();
        assertEquals(0, sequence.getMidiNoteUsageCount(133));
    }

    @Test
    public void detectScaleListsTheScalesOfTheChords() {
        openEditor(true);
        int[][] chords = {{0, 36}, {4, 41}, {8, 43}};
        for (int[] chord : chords) {
            measure(0).getBeatDot(chord[0]).setChordTonicMidiNote(chord[1], 16, 4);
            measure(0).getBeatDot(chord[0]).setChordIntervals(EnumScale.ChordM.intervals, 16, 4);
        }
        menu(R.id.action_sequence_chords);
        menu(R.id.action_detect_scale);
        Dialog dialog = latestDialog();
        withText(dialog.findViewById(R.id.scalesInLayout), "C Major");
        withText(dialog.findViewById(R.id.scalesInLayout), "A Minor natural");
        withText(dialog.findViewById(R.id.scalesContainingLayout), "G Major 7th");
    }

    @Test
    public void barAndDotRulesInTheModel() {
        Sequence s = new Sequence(0, 120, 4, 4, COLOR);
        assertEquals(2, s.getNbMeasures());
        assertFalse(s.duplicateBar(2));
        s.getMeasure(0).getBeatDot(6).switchBeat(36);
        assertTrue(s.duplicateBar(0));
        assertEquals(2, s.getMeasure(2).getId());
        assertTrue(s.getMeasure(2).getBeatDot(6).hasBeat(36));
        assertTrue(s.deleteMeasure(1) && s.deleteMeasure(false));
        assertFalse("the last bar stays", s.deleteMeasure(0));

        Measure m = s.getMeasure(0);
        m.setTempoPrecision(2);
        assertTrue("dot 6 of 16 moves to 3 of 8", m.getBeatDot(3).hasBeat(36));
        m.setTempoPrecision(4);
        assertTrue(m.getBeatDot(6).hasBeat(36));
        assertNull(m.getBeatDot(16));

        BeatDot dot = m.getBeatDot(6);
        dot.switchBeat(100);
        assertEquals(Arrays.asList(-9999, 0), dot.beatsRatesSemitones);
        assertTrue(dot.hasMelodicBeat(36, 0));
        dot.switchMelodicBeat(133, 5);
        dot.switchMelodicBeat(133, 7);
        dot.switchMelodicBeat(133, 5);
        assertEquals(Arrays.asList(7), dot.getMidiNoteRateSemitones(133));
        dot.switchBeat(36);
        assertEquals(Arrays.asList(0, 7), dot.beatsRatesSemitones);

        BeatDot chord = m.getBeatDot(5);
        chord.setChordTonicMidiNote(40, 4, 16);
        chord.setChordIntervals(new int[]{0, 4, 7}, 4, 16);
        assertEquals(4, chord.getChordProgression().size());
        assertEquals(Arrays.asList(0, 4, 7), chord.getChordProgression().get(0));
        chord.switchChordIntervals(4);
        assertEquals(Arrays.asList(0, 7), chord.getChordProgression().get(0));
        m.getBeatDot(0).setChordTonicMidiNote(36, 4, 16);
        m.getBeatDot(0).setChordIntervals(new int[]{0, 3, 7}, 4, 16);
        m.refreshBeatDotsChordsDuration();
        assertEquals(5, m.getBeatDot(0).getChordDurationInDots());
        assertEquals(11, chord.getChordDurationInDots());
        assertEquals(40, m.getDotDeductedChord(9).MidiNote);
        chord.setChordTonicMidiNote(-1, 4, 16);
        assertTrue(chord.getChordIntervals().isEmpty() && chord.getChordProgression().isEmpty());
    }
}
