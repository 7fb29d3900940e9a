/*
 * Drives the sequence editor through Robolectric. Each test opens the app through the base class
 * helpers, taps views found by id or by a recursive search, and then checks the song model in
 * main.oSong, not only the screen. openEditor must run first, because it builds the two-sequence
 * song and sets the sequence field that measure() reads. Playback checks press the real play
 * button, poll with waitFor until a view state or player index appears, and then stop the player.
 * The last test uses Sequence, Measure and BeatDot directly, with no activity.
 */
package net.raltenix.drumsequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import net.raltenix.drumsequencer.enumeration.EnumMidi;
import net.raltenix.drumsequencer.enumeration.EnumScale;
import net.raltenix.drumsequencer.project.BeatDot;
import net.raltenix.drumsequencer.project.Measure;
import net.raltenix.drumsequencer.project.Sequence;
import net.raltenix.drumsequencer.utils.FragmentUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** The sequence editor (SequenceFragment), its dialogs and the volumes, chords and bass screens. */
public class SequenceEditTest extends EditingTestCase {

    /**
     * Sequence 0 of the song, set by openEditor; it is null until then, so measure() fails if it
     * is called earlier.
     */
    private Sequence sequence;

    /** Starts the app and taps the first sequencer row, which opens its editor. */
    private View openEditor(boolean melodicSamples) {
        start(melodicSamples);
        // 300 is the value the song screen clamps larger tempos to, so the bar changes polled in
        // the playback checks arrive well inside their timeouts.
        main.oSong.setTempo(300);
        // The second sequence is the import source and the sequence the editor switches to after
        // the pause in the first test.
        main.oSong.addSequence("B", COLOR);
        showSequencer();
        // Row 0 is the first arrangement slot, so the editor opens on sequence 0, which the field
        // below then holds.
        row(0).performClick();
        // Runs the pending fragment transaction before fragment(...) looks the editor up by tag.
        idle();
        sequence = main.oSong.getSequence(0);
        return fragment("sequence_fragment").requireView();
    }

    private View bar(int index) {
        return child(main.findViewById(android.R.id.content), R.id.measuresLinearLayout, index);
    }

    private int pads(int bar) {
        // Counts every Button under the bar's dots layout, so pads of all drum rows are counted
        // together: 12 dots on the three displayed drum rows give the 12 * 3 asserted later.
        return all(bar(bar).findViewById(R.id.barBeatsDotsLayout), v -> v instanceof Button).size();
    }

    private Measure measure(int index) {
        return sequence.getMeasure(index);
    }

    /**
     * Pre-order, depth-first search that includes root itself; the loop condition checks
     * instanceof before casting, so a plain view ends the recursion.
     */
    private static List<View> all(View root, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        if (test.test(root)) {
            found.add(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) root).getChildAt(i), test));
        }
        return found;
    }

    private static View withText(View root, String text) {
        // Takes the first match in pre-order; get(0) throws IndexOutOfBoundsException when no
        // TextView has exactly this text, which fails the calling test.
        return all(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())).get(0);
    }

    private static void touch(View view, float x, float y) {
        // Down and up at the same point, in the view's own coordinates, so the view reads one tap
        // at (x, y); the volume checks derive both a step and a level from these coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the updates posted by the touch run before the caller asserts.
        idle();
    }

    private boolean play(Predicate<View> playingStep, View screen) throws InterruptedException {
        main.findViewById(R.id.playerPlayButton).performClick();
        // Polls for up to 5000 ms for any view under screen that matches playingStep; the player
        // is stopped whether or not it appeared, so a timeout does not leave playback running into
        // later steps.
        boolean shown = waitFor(() -> !all(screen, playingStep).isEmpty(), 5000);
        main.stop(false);
        return shown;
    }

    @Test
    public void gridTapTogglesADrumAndTheLoopedSequenceShowsItsPlayingStep() throws Exception {
        View editor = openEditor(false);
        assertTrue("the edited sequence loops", main.isLoopSequence());
        View pad = all(bar(0).findViewById(R.id.barBeatsDotsLayout), v -> v instanceof Button).get(0);
        // A tap on the first pad puts one beat on dot 0 of bar 0, and a second tap removes it
        // again.
        pad.performClick();
        BeatDot dot = measure(0).getBeatDot(0);
        assertEquals(1, dot.getNbBeats());
        pad.performClick();
        assertEquals(0, dot.getNbBeats());

        // Starts playback; the play call further down reuses it.
        main.findViewById(R.id.playerPlayButton).performClick();
        int[] bars = {0};
        assertTrue("bar 1, then bar 0 of the same sequence", waitFor(() -> {
            assertEquals(0, Math.max(0, main.getCurrentSequenceIndex(true)));
            // The counter tracks alternation: at 0 it waits for bar index 1 and at 1 for bar 0, so
            // 2 means bar 1 played and then bar 0 again. Every poll also asserts that sequence 0
            // is current, with a negative index counted as 0, so the loop never moved on to
            // sequence 1.
            bars[0] += main.getPlayerBarIndex(true) == 1 - bars[0] % 2 ? 1 : 0;
            return bars[0] == 2;
        }, 10000));
        // The playing step is a pad whose text is ".".
        assertTrue("the playing step shows", play(v -> v instanceof Button && ".".contentEquals(((Button) v).getText()), editor));

        controller.pause();
        // Changing the edited id while the activity is paused checks that on resume the editor
        // rebuilds for sequence 1; the pad tap then lands there and not in the field's sequence 0.
        main.setCurrentSequenceEditId(main.oSong.getSequence(1).getId());
        controller.resume();
        all(bar(0).findViewById(R.id.barBeatsDotsLayout), v -> v instanceof Button).get(0).performClick();
        assertEquals("the sequence edited since the pause", 1, main.oSong.getSequence(1).getMeasure(0).getBeatDot(0).getNbBeats());
    }

    @Test
    public void sequenceSettingsChangeTheSequenceAndRebuildTheGrid() throws Exception {
        openEditor(false);
        menu(R.id.action_sequence_settings);
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.sequenceSettingsTitleEditText)).setText("Intro");
        child(dialog, R.id.sequenceSettingsColorsLayout, 1).performClick();
        // Title and colour reach the model while the dialog is still open.
        assertEquals("Intro", sequence.getTitle());
        assertEquals(main.getResources().getStringArray(R.array.sequences_colors)[1], sequence.getColor());

        // The checkbox reveals the sequence's own tempo controls. Plus takes the inherited 300 to
        // 301, and the later song change to 200 leaves it at 301, which shows the sequence no
        // longer inherits.
        click(dialog, R.id.inherit_tempo_checkbox);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tempo_layout).getVisibility());
        click(dialog, R.id.button_tempo_plus);
        main.oSong.setTempo(200);
        assertEquals("its own tempo", 301, sequence.getTempo());
        tapAt150Bpm(dialog.findViewById(R.id.button_tempo_tap));
        assertTapped(sequence.getTempo());

        select(dialog.findViewById(R.id.spinnerNbBeats), 3);
        assertEquals(12 * 3, pads(0));
        // Checked on bar 1, so the precision reaches bars beyond the first: 6 dots on three drum
        // rows.
        select(dialog.findViewById(R.id.spinnerTempoPrecision), 2);
        assertEquals(6 * 3, pads(1));
        // Index 0 is the inheriting entry: measure 1 returns to the song's precision, 12 dots.
        select(dialog.findViewById(R.id.spinnerTempoPrecision), 0);
        assertEquals("the song's precision again", 12, measure(1).getNbDots());
        click(dialog, R.id.closeButton);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void barsAreAddedDuplicatedDeletedAndGivenTheirBeats() {
        View editor = openEditor(false);
        // Precision is dots per beat, so with 1 here the bar dialog's 3 beats below give 3 dots,
        // or 3 * 3 pads.
        main.oSong.setTempoPrecision(1);
        // The sequence starts with two bars, so deleting bar 1 succeeds and deleting the single
        // bar left is refused.
        popupItem(bar(1).findViewById(R.id.optionsButton), R.id.delete);
        assertEquals(str(R.string.message_measure_deleted), toast());
        popupItem(bar(0).findViewById(R.id.optionsButton), R.id.delete);
        assertEquals(str(R.string.message_measure_not_deleted), toast());

        // From one bar, 15 taps reach 16 and the 16th is refused; duplicating at that cap is
        // refused too.
        for (int i = 0; i < 16; i++) {
            click(editor, R.id.buttonAddMeasure);
        }
        assertEquals(str(R.string.message_measure_not_added), toast());
        assertEquals(16, count(R.id.measuresLinearLayout));
        popupItem(bar(0).findViewById(R.id.optionsButton), R.id.duplicate);
        assertEquals(str(R.string.bar_not_duplicated), toast());

        // Removing bar 15 frees one place, so the duplicate of bar 0 is allowed and is appended as
        // bar 15.
        popupItem(bar(15).findViewById(R.id.optionsButton), R.id.delete);
        measure(0).getBeatDot(2).switchBeat(38);
        popupItem(bar(0).findViewById(R.id.optionsButton), R.id.duplicate);
        assertEquals(str(R.string.bar_duplicated), toast());
        assertTrue("appended at the end", measure(15).getBeatDot(2).hasBeat(38));

        // Beats set on the sequence itself, so re-inheriting in the bar dialog can be told apart
        // from the song's value.
        sequence.setInheritNbBeats(false);
        sequence.setNbBeats(2);
        popupItem(bar(0).findViewById(R.id.optionsButton), R.id.bar_options);
        Dialog barDialog = latestDialog();
        // Robolectric's own selection reports no row view, as a spinner may.
        ((Spinner) barDialog.findViewById(R.id.spinnerNbBeats)).setSelection(3);
        idle();
        assertEquals(3 * 3, pads(0));
        // Index 0 makes the bar inherit again, so it takes the sequence's 2 beats instead of its
        // own 3.
        select(barDialog.findViewById(R.id.spinnerNbBeats), 0);
        assertTrue(measure(0).InheritNbBeats());
        assertEquals("the sequence's beats", 2, measure(0).getNbBeats());
    }

    @Test
    public void displayedDrumsAndFill() {
        View editor = openEditor(false);
        click(editor, R.id.showSamplesButton);
        View drums = latestDialog().getWindow().getDecorView();
        EnumMidi crash = EnumMidi.getEnumMidiByMidiNote(49);
        // A tap on a drum label toggles that drum and shows its full title. Crash 49 is added, and
        // the snare tapped next is dropped from the default 36, 38, 42.
        withText(drums, crash.drumTitleShort).performClick();
        assertEquals(crash.drumTitle, toast());
        withText(drums, EnumMidi.getEnumMidiByMidiNote(38).drumTitleShort).performClick();
        assertEquals(Arrays.asList(36, 42, 49), sequence.getDisplayedSample());
        click(drums, R.id.button_cancel);
        // One label per displayed drum in each bar.
        assertEquals(3, ((ViewGroup) child(bar(0), R.id.barSamplesLabelsLayout)).getChildCount());

        click(editor, R.id.showFillButton);
        Dialog fill = latestDialog();
        // Start moved to step 1 and the step raised three times, giving the pattern d % 4 == 1
        // checked below: dots 1, 5, 9 and 13 of bar 0.
        click(fill, R.id.stepStartPlusButton);
        for (int i = 0; i < 3; i++) {
            click(fill, R.id.stepPlusButton);
        }
        // Toggling bar 1's checkbox leaves it out, so the usage count below is only bar 0's four
        // hat notes.
        click(child(fill, R.id.barsLayout, 1), R.id.enableCheckBox);
        EnumMidi hat = EnumMidi.getEnumMidiByMidiNote(42);
        withText(fill.findViewById(R.id.samplesLayout), hat.drumTitleShort).performClick();
        assertEquals(hat.drumTitle + " filled", toast());
        for (int d = 0; d < 16; d++) {
            assertEquals("dot " + d, d % 4 == 1, measure(0).getBeatDot(d).hasBeat(42));
        }
        assertEquals(4, sequence.getMidiNoteUsageCount(42));
        // In erase mode the same label removes the fill, and the toast reads "un filled".
        click(fill, R.id.eraseModeCheckBox);
        withText(fill.findViewById(R.id.samplesLayout), hat.drumTitleShort).performClick();
        assertEquals(hat.drumTitle + " un filled", toast());
        assertEquals(0, sequence.getMidiNoteUsageCount(42));
    }

    @Test
    public void importBeatsAndSetStepVolumes() throws Exception {
        openEditor(false);
        // Source sequence 1, bar 0: kick 36 on dots 0 and 8, snare 38 on dots 4 and 12, plus note
        // 56 on dot 2. The edited sequence holds only a hat 42 on dot 1.
        for (int d = 0; d < 16; d += 4) {
            main.oSong.getSequence(1).getMeasure(0).getBeatDot(d).switchBeat(d % 8 == 0 ? 36 : 38);
        }
        measure(0).getBeatDot(1).switchBeat(42);
        main.oSong.getSequence(1).getMeasure(0).getBeatDot(2).switchBeat(56);
        menu(R.id.action_import);
        Dialog dialog = latestDialog();
        select(dialog.findViewById(R.id.sequence_spinner), 1);
        click(dialog, R.id.button_ok);
        assertTrue("a drum the kit lacks is imported, as its button shows", measure(0).getBeatDot(2).hasBeat(56));
        // Second pass uses erase mode index 1 with only the snare chosen by long click. Afterwards
        // the edited sequence holds just the snares on dots 4 and 12, so the earlier hat and the
        // kicks from the first pass are gone, and the dialog stays open.
        select(dialog.findViewById(R.id.erase_mode_spinner), 1);
        withText(dialog.findViewById(R.id.midi_notes_layout), EnumMidi.getEnumMidiByMidiNote(38).drumTitleShort).performLongClick();
        click(dialog, R.id.button_ok);
        assertEquals(str(R.string.beats_imported), toast());
        assertTrue(dialog.isShowing());
        assertEquals("only the chosen drum, in a cleaned sequence", 2, sequence.getMidiNoteUsageCount(38));
        assertEquals(0, sequence.getMidiNoteUsageCount(42) + sequence.getMidiNoteUsageCount(36));
        assertTrue(measure(0).getBeatDot(12).hasBeat(38));
        dialog.dismiss();

        // Bar 1 gets its own 3 beats, so the touches below treat bar 0 as 16 equal steps and bar 1
        // as 12.
        measure(1).setInheritNbBeats(false);
        measure(1).setNbBeats(3);
        menu(R.id.action_sequence_volumes);
        View volumes = fragment("sequence_volumes_fragment").requireView();
        View bar = child(volumes, R.id.barsLayout, 0);
        assertTrue(waitFor(() -> bar.getWidth() > 0, 2000));
        // x at 4.5 / 16 of the width is the middle of step 4; y at a quarter of the height sets
        // volume 0.75, one minus the height fraction.
        touch(bar, bar.getWidth() * 4.5f / 16, bar.getHeight() * 0.25f);
        assertEquals(0.75f, measure(0).getBeatDot(4).getVolume(), 0.02f);

        // Leaving for the drumset screen and coming back rebuilds the volumes view, so the checks
        // that follow read from the model and not from leftover widgets.
        FragmentUtils.showDrumsetFragment(main);
        idle();
        main.onBackPressed();
        idle();
        volumes = fragment("sequence_volumes_fragment").requireView();
        View bar0 = child(volumes, R.id.barsLayout, 0);
        View bar1 = child(volumes, R.id.barsLayout, 1);
        assertTrue(waitFor(() -> bar1.getWidth() > 0, 2000));
        // Step 4 is dot 0 of beat 1; its lowered volume draws shorter than step 5 beside it.
        assertTrue("the rebuilt view shows the volume", height(bar0, 1, 0) < height(bar0, 1, 1));
        // 2.5 / 12 of the width is step 2 of the 3-beat bar, and half the height gives volume 0.5.
        touch(bar1, bar1.getWidth() * 2.5f / 12, bar1.getHeight() * 0.5f);
        assertEquals(0.5f, measure(1).getBeatDot(2).getVolume(), 0.02f);
        assertTrue("the touched step of a 3-beat bar", height(bar1, 0, 2) < height(bar1, 0, 3));
        int red = main.getColor(R.color.danger);
        // The playing step is marked by a solid background in the danger colour.
        assertTrue("the playing step is red", play(v -> v.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) v.getBackground()).getColor() == red, volumes));
    }

    @Test
    public void chordsAndBassEditorsWriteTheMelodicBeats() throws Exception {
        openEditor(true);
        menu(R.id.action_sequence_chords);
        View chords = fragment("sequence_chords_fragment").requireView();
        click(chords, R.id.chordCustomIntervalsButton);
        // The custom intervals button refuses to act before a tonic and a chord are set; the toast
        // uses a custom view, so its text is read from R.id.text.
        assertEquals("choose tonic and chord first",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());

        click(chords, R.id.chordRootNoteButton);
        // Root button 11 writes tonic 36 to step 0, the selected step.
        child(chords, R.id.rootNoteButtonsLayout, 11).performClick();
        BeatDot first = measure(0).getBeatDot(0);
        assertEquals("C in octave 3", 36, first.getChordTonicMidiNote());
        click(chords, R.id.selectChordButton);
        child(chords, R.id.chordSelectAllChordsChordsLayout, 1).performClick();
        // getMidiNoteRateSemitones(100) lists the semitones that note 100 plays on the step; chord
        // entry 1 gives 0, 4 and 7.
        assertEquals(Arrays.asList(0, 4, 7), first.getMidiNoteRateSemitones(100));
        click(chords, R.id.beatTonicOctavePlusButton);
        click(chords, R.id.beatTonicOctavePlusButton);
        // Two octave-up taps raise the chord by only 12 semitones, so the second tap has no
        // effect.
        assertEquals("octave 4 at most", Arrays.asList(12, 16, 19), first.getMidiNoteRateSemitones(100));

        child(chords, R.id.beatChordProgressionLayout, 0, 2).performClick();
        // The progression pad puts a single note on step 1, semitone 19, which is 12 + 7.
        assertEquals(Arrays.asList(19), measure(0).getBeatDot(1).getMidiNoteRateSemitones(100));
        click(chords, R.id.chordCustomIntervalsButton);
        // Adds interval 2, and the list stays sorted: 0, 2, 4, 7.
        child(chords, R.id.intervalsNotesLayout, 9, 3).performClick();
        assertEquals(Arrays.asList(0, 2, 4, 7), first.getChordIntervals());
        assertTrue(play(v -> v.isPressed(), chords.findViewById(R.id.padsBarsLayout)));
        click(chords, R.id.clearPadButton);
        assertEquals(-1, first.getChordTonicMidiNote());
        assertEquals(0, sequence.getMidiNoteUsageCount(100));

        main.oSong.setTonicMidiNote(38);
        menu(R.id.action_show_sequence_instrument_fragment);
        View bass = fragment("sequence_instrument_fragment").requireView();
        click(bass, R.id.displayNotesModeButton);
        // With tonic 38 (D), this notes mode hides key 0 of row 0 and shows key 1. The next two
        // taps change the mode again before any keys are touched.
        assertEquals("C# of octave 1 is in D major", View.VISIBLE, child(bass, R.id.instrumentLayout, 0, 1).getVisibility());
        assertEquals(View.GONE, child(bass, R.id.instrumentLayout, 0, 0).getVisibility());
        click(bass, R.id.displayNotesModeButton);
        click(bass, R.id.displayNotesModeButton);
        for (int key : new int[]{26, 28}) {
            // Each key touch writes to the selected step and moves the selection on: key 26 gives
            // step 0 semitone 2, and key 28 gives step 1 semitone 4.
            touch(child(bass, R.id.instrumentLayout, 0, key), 1, 1);
        }
        assertEquals(2, measure(0).getBeatDot(0).getMidiNoteRateSemitone(133));
        assertEquals("the selection moved on", 4, measure(0).getBeatDot(1).getMidiNoteRateSemitone(133));
        click(bass, R.id.moveStepsPlusButton);
        // One plus tap stores 2 as the move-steps preference.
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
        // Pairs of {dot, tonic}: major triads on C (36), F (41) and G (43) at dots 0, 4 and 8 of
        // bar 0.
        for (int[] chord : new int[][]{{0, 36}, {4, 41}, {8, 43}}) {
            measure(0).getBeatDot(chord[0]).setChordTonicMidiNote(chord[1], 16, 4);
            measure(0).getBeatDot(chord[0]).setChordIntervals(EnumScale.ChordM.intervals, 16, 4);
        }
        menu(R.id.action_sequence_chords);
        menu(R.id.action_detect_scale);
        Dialog dialog = latestDialog();
        assertEquals(Arrays.asList("C Major", "A Minor natural", "D Pentatonic minor", "E Pentatonic minor",
                "A Pentatonic minor", "C Pentatonic major", "F Pentatonic major", "G Pentatonic major", "E Persian",
                "G Major 7th", "D Minor 7th"), buttons(dialog, R.id.scalesInLayout));
        assertEquals(Arrays.asList("C Major", "A Minor natural", "E Persian", "G Major 7th", "D Minor 7th"),
                buttons(dialog, R.id.scalesContainingLayout));
    }

    private static int height(View bar, int beat, int dot) {
        // Height is how a step's volume is drawn; the cell is reached by beat index, then dot
        // index, under beats_layout.
        return child(bar, R.id.beats_layout, beat, dot).getLayoutParams().height;
    }

    private static List<String> buttons(Dialog dialog, int layoutId) {
        ViewGroup layout = dialog.findViewById(layoutId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Expects every child to be a TextView; any other child throws ClassCastException.
            texts.add(((TextView) layout.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void gridAndChordRulesInTheModel() {
        // 4 beats at 4 dots per beat, so each measure has 16 dots.
        Measure m = new Sequence(0, 120, 4, 4, COLOR).getMeasure(0);
        m.getBeatDot(6).switchBeat(36);
        // Halving to 2 dots per beat maps dot 6 to 6 * 8 / 16 = 3; returning to 4 maps it back to
        // 6.
        m.setTempoPrecision(2);
        assertTrue("dot 6 of 16 moves to 3 of 8", m.getBeatDot(3).hasBeat(36));
        m.setTempoPrecision(4);
        assertTrue(m.getBeatDot(6).hasBeat(36));

        BeatDot dot = m.getBeatDot(6);
        dot.switchBeat(100);
        dot.switchMelodicBeat(133, 5);
        dot.switchMelodicBeat(133, 7);
        dot.switchMelodicBeat(133, 5);
        // This kick was placed above, so the switch turns it off. That leaves beats 100 and 133,
        // with semitone 0 for the note added by switchBeat and 7 for 133.
        dot.switchBeat(36);
        assertEquals(Arrays.asList(100, 133), dot.beats);
        assertEquals(Arrays.asList(0, 7), dot.beatsRatesSemitones);
        dot.switchBeat(38);
        // A semitone value of 0 for a drum switches it off.
        dot.switchMelodicBeat(38, 0);
        assertFalse("ratio 0 switches a drum off", dot.hasBeat(38));

        Measure grown = new Sequence(0, 120, 4, 4, COLOR).getMeasure(0);
        grown.getBeatDot(12).switchBeat(38);
        // Dot 12 of 16 becomes dot 6 of 8. Growing to 8 beats at 2 dots per beat makes 16 dots
        // again, and the snare stays on dot 6.
        grown.setTempoPrecision(2);
        grown.setNbBeats(8);
        assertTrue(grown.getBeatDot(6).hasBeat(38));
        assertFalse("no note left from the old grid", grown.getBeatDot(12).hasBeat(38));

        BeatDot chord = m.getBeatDot(5);
        chord.setChordTonicMidiNote(40, 4, 16);
        chord.setChordIntervals(new int[]{0, 4, 7}, 4, 16);
        // Switching interval 4 builds a four-entry progression whose first entry keeps only 0 and
        // 7.
        chord.switchChordIntervals(4);
        assertEquals(4, chord.getChordProgression().size());
        assertEquals("the progression keeps the chord's notes", Arrays.asList(0, 7), chord.getChordProgression().get(0));
        m.getBeatDot(0).setChordTonicMidiNote(36, 4, 16);
        m.getBeatDot(0).setChordIntervals(new int[]{0, 3, 7}, 4, 16);
        // Each chord lasts until the next one. Dot 0 to dot 4 is 5 dots, and dot 5 to the end of
        // the 16-dot bar is 11, so dot 9 falls under the chord at dot 5, tonic 40.
        m.refreshBeatDotsChordsDuration();
        assertEquals(5, m.getBeatDot(0).getChordDurationInDots());
        assertEquals(11, chord.getChordDurationInDots());
        assertEquals(40, m.getDotDeductedChord(9).MidiNote);
        // Tonic -1 clears the chord, and its intervals and progression go with it.
        chord.setChordTonicMidiNote(-1, 4, 16);
        assertTrue(chord.getChordIntervals().isEmpty() && chord.getChordProgression().isEmpty());
        assertEquals("root, minor third, tritone", EnumScale.ChordDim.ordinal(), EnumScale.getScaleIndexByIntervals(new int[]{0, 3, 6}));
    }
}
