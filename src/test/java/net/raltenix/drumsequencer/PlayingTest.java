/*
 * Drives playback through the UI: the player bar's transport, count-in and metronome, the drum
 * pads, live and training fragments, then the Player's loop, mix and speed rules. sequences builds
 * one-bar sequences at 240 bpm told apart by their kick counts, play resets the captured audio,
 * and gaps turns the PCM written to the AudioTrack into distances between tones in steps, so each
 * expected list traces which steps played. idle and waitFor let the UI and playback catch up
 * before each assertion.
 */
package net.raltenix.drumsequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import net.raltenix.drumsequencer.enumeration.EnumMidi;
import net.raltenix.drumsequencer.project.BeatDot;
import net.raltenix.drumsequencer.project.Instrument;
import net.raltenix.drumsequencer.project.Measure;
import net.raltenix.drumsequencer.project.Sample;
import net.raltenix.drumsequencer.project.Sequence;
import net.raltenix.drumsequencer.project.SongSequencerSequence;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Playing: the player bar, the drum pads, live and training, then the Player's rules read from
 * what it writes to its AudioTrack: every hit of the test kit is a 0.1 s tone, so the gaps between
 * the tones heard give the steps played.
 */
public class PlayingTest extends AppTestCase {

    /** Frames of one step at 100%: 240 bpm, 4 steps a beat, 44100 Hz. */
    private static final double FRAMES_PER_STEP = 44100 * 60.0 / 240 / 4;

    /**
     * Covers song order with count-in, the metronome, and playing only the edited sequence, with
     * the views that follow the playing position.
     */
    @Test
    public void transportPlaysTheSongOrTheEditedSlotWithCountInClickAndBeats() throws Exception {
        startApp();
        sequences(3);
        drawer(0);
        ViewGroup rows = ((Fragment) fragment("sequencer_fragment")).requireView().findViewById(R.id.layoutSequences);
        ViewGroup beats = main.findViewById(R.id.playerBeatsLayout);

        press(R.id.playerCountInCheckBox);
        play();
        // Clicks at steps 0, 4, 8, 12; slot 0's kick at 16; slot 1 at 32 and 36; slot 2 at 48, 52,
        // 56; the next pass starts at 64.
        assertEquals("4 clicks, then the song from its start", List.of(4, 4, 4, 4, 16, 4, 12, 4, 4, 8), gaps(10));
        // Row 2 selected means the third slot has been reached.
        assertTrue("the sequencer row follows", waitFor(() -> rows.getChildAt(2).isSelected(), 10000));
        assertTrue("the beat indicator follows", waitFor(() -> beats.getChildAt(3).isSelected(), 10000));
        assertEquals(4, beats.getChildCount());
        main.findViewById(R.id.playerStopButton).performClick();
        // Stop clears every beat indicator.
        for (int i = 0; i < beats.getChildCount(); i++) {
            assertFalse(beats.getChildAt(i).isSelected());
        }
        idle();

        press(R.id.playerCountInCheckBox);
        press(R.id.playerMetronomeCheckBox);
        play();
        // Clicks and kicks both fall on beats, so every onset is 4 steps apart whichever slot
        // plays.
        assertEquals("a click on every beat", List.of(4, 4, 4, 4, 4, 4), gaps(6));
        press(R.id.playerStopButton);
        press(R.id.playerMetronomeCheckBox);

        // Clicking row 2 opens the sequence editor on slot 2's sequence, which play then repeats:
        // kicks at 0, 4, 8, then 16.
        rows.getChildAt(2).performClick();
        idle();
        View grid = ((Fragment) fragment("sequence_fragment")).requireView();
        play();
        assertEquals("the edited slot's sequence", List.of(4, 4, 8, 4, 4, 8), gaps(6));
        assertTrue("the grid marks the playing step", waitFor(() -> has(grid, v -> v instanceof TextView
                && ".".contentEquals(((TextView) v).getText())), 10000));
        // The volumes screen marks the playing step with the danger color as background.
        shadowOf(main).clickMenuItem(R.id.action_sequence_volumes);
        View volumes = ((Fragment) fragment("sequence_volumes_fragment")).requireView();
        int danger = main.getColor(R.color.danger);
        assertTrue("the volumes mark the playing step", waitFor(() -> has(volumes, v -> v.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) v.getBackground()).getColor() == danger), 10000));
    }

    /**
     * Drum pads: a tap sounds a MediaPlayer, records only while recording, erases in erase mode, a
     * long press erases all, pad notes and grid size can be edited, and leaving turns the
     * metronome off.
     */
    @Test
    public void drumPadsPlayRecordEraseEditResizeAndLeadBack() throws Exception {
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // Every MediaPlayer reports 100 ms of media with no prepare delay, and each one created is
        // collected, so a tap is checked by the resource it plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        startApp();
        // Adding Verse then deleting sequence 0 leaves Verse at index 0.
        main.oSong.addSequence("Verse", "#FF0000");
        main.oSong.deleteSequence(0);
        drawer(0);
        Sequence sequence = main.oSong.getSequence(0);
        sequence.getMeasure(0).getBeatDot(0).switchBeat(36);
        ((ViewGroup) ((Fragment) fragment("sequencer_fragment")).requireView().findViewById(R.id.layoutSequences))
                .getChildAt(0).performClick();
        idle();
        shadowOf(main).clickMenuItem(R.id.action_drumpads);
        View root = ((Fragment) fragment("drum_pads_fragment")).requireView();
        ViewGroup grid = root.findViewById(R.id.verticalLayout);
        assertEquals("sequence 1, at index 0", "Verse", text(root, R.id.buttonSequence));

        tap(pad(grid, 2, 2));
        assertEquals(1, sounds.size());
        assertEquals(main.oSong.getDrumset().getSampleByMidiNumber(36).getResourceId(), sounds.get(0).getSourceResId());
        assertTrue("the kick sounds", sounds.get(0).isReallyPlaying());
        // A tap outside recording leaves the sequence unchanged.
        assertEquals("not recording", 0, sequence.getMidiNoteUsageCount(38));

        click(root, R.id.buttonRecord);
        play();
        // Waiting for audio makes sure playback runs before the tap, so there is a playing step to
        // write on.
        assertTrue(waitFor(() -> heard().length > 0, 10000));
        tap(pad(grid, 2, 1));
        assertEquals("the snare is written on the playing step", 1, sequence.getMidiNoteUsageCount(38));
        press(R.id.playerStopButton);

        click(root, R.id.buttonMetronome);
        assertTrue(main.getMetronomeActive());

        click(root, R.id.buttonClearSequence);
        assertEquals(main.getString(R.string.message_erase_mode_activated), ShadowToast.getTextOfLatestToast());
        tap(pad(grid, 2, 1));
        assertEquals(0, sequence.getMidiNoteUsageCount(38));
        assertEquals(String.format(main.getString(R.string.midi_note_cleared), EnumMidi._38.drumTitle), ShadowToast.getTextOfLatestToast());
        View erase = root.findViewById(R.id.buttonClearSequence);
        // A down event, one second of looper time, then the up make a long press on the erase
        // button.
        erase.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        erase.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        // The long press clears every note, including the kick set before.
        assertEquals(0, sequence.getMidiNoteUsageCount(36));
        assertEquals(main.getString(R.string.sequence_midi_notes_cleared), ShadowToast.getTextOfLatestToast());
        assertFalse("the long press leaves erase mode", erase.isSelected());

        click(root, R.id.buttonEditPads);
        // In edit mode a pad tap opens its settings dialog.
        tap(pad(grid, 0, 0));
        Spinner notes = ((DialogFragment) fragment("drum_pads_pad_settings_dialog_fragment")).requireDialog().findViewById(R.id.midi_note_spinner);
        // Robolectric's own AbsSpinner selection reports no view, which the listener takes.
        notes.setSelection(EnumMidi.getEnumMidiPositionByMidiNote(38));
        idle();
        // Grid row 0, column 0 is the pad getPadByCellPosition(0, 2) returns.
        assertEquals(38, main.oSong.DrumPads.getPadByCellPosition(0, 2).getNote(0).getMidiNote());
        assertEquals(EnumMidi._38.drumTitle, ((TextView) pad(grid, 0, 0).findViewById(R.id.padTextView)).getText().toString());
        ((DialogFragment) fragment("drum_pads_pad_settings_dialog_fragment")).dismiss();

        shadowOf(main).clickMenuItem(R.id.action_drum_pads_settings);
        android.app.Dialog size = ((DialogFragment) fragment("drum_pads_settings_dialog_fragment")).requireDialog();
        for (int i = 0; i < 3; i++) {
            click(size, R.id.widthPlusButton);
            click(size, R.id.heightMinusButton);
        }
        click(size, R.id.button_ok);
        // Three width increases and three height decreases leave 2 rows of 5 pads.
        assertEquals(2, grid.getChildCount());
        assertEquals(5, ((ViewGroup) grid.getChildAt(0)).getChildCount());

        click(root, R.id.buttonSequence);
        assertNotNull(fragment("sequence_fragment"));
        // Going back to the editor turns off the metronome switched on from the pads.
        assertFalse("the click goes off with the pads", main.getMetronomeActive());
    }

    /**
     * Live: tapping a row plays it, a queued row follows, mute, solo and solo mode act on the kit,
     * the instruments strip toggles, and leaving gives the player bar back.
     */
    @Test
    public void liveLoopsQueuesMutesSolosAndGivesThePlayerBarBack() throws Exception {
        startApp();
        sequences(3);
        SeekBar speed = main.findViewById(R.id.playerSpeedSeekBar);
        // A speed other than 100% before entering Live makes the reset on leaving visible.
        speed.setProgress(30);
        drawer(6);
        View root = ((Fragment) fragment("live_fragment")).requireView();
        assertFalse(speed.isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.playerExtraControlsLayout).getVisibility());

        ViewGroup rows = root.findViewById(R.id.layoutSequences);
        rows.getChildAt(1).performClick();
        idle();
        assertTrue(rows.getChildAt(1).findViewById(R.id.playLayout).isSelected());
        assertTrue("tapping a sequence plays it", waitFor(() -> heard().length > 0, 10000));
        // The next button queues row 2; its marker shows until that row plays, then hides.
        rows.getChildAt(2).findViewById(R.id.nextImageButton).performClick();
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.nextImageView).getVisibility());
        assertTrue("the queued sequence follows", waitFor(() -> rows.getChildAt(2).findViewById(R.id.playLayout).isSelected(), 10000));
        assertEquals(View.GONE, rows.getChildAt(2).findViewById(R.id.nextImageView).getVisibility());

        Instrument kit = main.oSong.getDrumset();
        click(root, R.id.muteAllButton);
        assertTrue(kit.getSampleByMidiNumber(36).getMuted() && kit.getSampleByMidiNumber(38).getMuted());
        click(root, R.id.unMuteAllButton);
        assertFalse(kit.getSampleByMidiNumber(36).getMuted() || kit.getSampleByMidiNumber(38).getMuted());
        click(instrument(root, 38), R.id.muteButton);
        assertTrue(kit.getSampleByMidiNumber(38).getMuted());
        // Outside solo mode, solo sets a single instrument note; pressing it again resets that to
        // 0.
        click(instrument(root, 36), R.id.soloButton);
        assertEquals(36, kit.getSingleInstrumentMidiNote());
        click(instrument(root, 36), R.id.soloButton);
        assertEquals(0, kit.getSingleInstrumentMidiNote());
        // In solo mode, solo on the snare mutes the other drums and leaves the snare unmuted.
        click(root, R.id.soloModeButton);
        click(instrument(root, 38), R.id.soloButton);
        assertFalse(kit.getSampleByMidiNumber(38).getMuted());
        assertTrue(kit.getSampleByMidiNumber(36).getMuted() && kit.getSampleByMidiNumber(42).getMuted());

        View strip = root.findViewById(R.id.instrumentsMainLayout);
        // The strip may start shown or hidden, so the check is that the menu item flips it.
        int shown = strip.getVisibility();
        shadowOf(main).clickMenuItem(R.id.actionToggleInstrumentsLayout);
        assertEquals(shown == View.VISIBLE ? View.GONE : View.VISIBLE, strip.getVisibility());

        drawer(0);
        // Back in the sequencer, speed is enabled again at 100%, extras show and looping is off.
        assertTrue(speed.isEnabled());
        assertEquals(main.getString(R.string.main_speed_percent, 100), text(main.getWindow().getDecorView(), R.id.playerSpeedTextView));
        assertEquals(View.VISIBLE, main.findViewById(R.id.playerExtraControlsLayout).getVisibility());
        assertFalse(main.isLoopSequence());
    }

    /**
     * Training: a G minor chord on the first dot shows as Gm while playing, with its degrees
     * marked on the C major scale and the guitar neck; the sequencer's save and song settings menu
     * items still work there.
     */
    @Test
    public void trainingShowsScaleNeckAndPlayingChordAndSharesTheSequencerMenu() throws Exception {
        startApp();
        main.oSong.getSequence(0).setTitle("Verse");
        BeatDot first = main.oSong.getSequence(0).getMeasure(0).getBeatDot(0);
        // 43 is the tonic; {0, 3, 7} are tonic, minor third and fifth.
        first.setChordTonicMidiNote(43, 1, 16);
        first.setChordIntervals(new int[]{0, 3, 7}, 1, 16);
        drawer(7);
        View root = ((Fragment) fragment("training_fragment")).requireView();
        assertEquals("C Major", text(root, R.id.scaleNameTextView));
        ViewGroup degrees = root.findViewById(R.id.notesNotesLayout);
        assertEquals(12, degrees.getChildCount());
        // Child 7 is seven semitones above C, degree V.
        assertEquals("V", text(degrees.getChildAt(7), R.id.degreeTextView));
        ViewGroup neck = root.findViewById(R.id.guitarLayout);
        assertEquals(6, neck.getChildCount());
        assertEquals(12, ((ViewGroup) neck.getChildAt(0)).getChildCount());

        play();
        assertTrue(waitFor(() -> "Gm".equals(text(root, R.id.chordNameTextView)), 10000));
        assertEquals("Verse 1/1", text(root, R.id.sequenceNameTextView));
        // The tonic, 43 mod 12 = 7, is gray; the third, 46 mod 12 = 10, light gray; C, outside the
        // chord, stays transparent.
        assertEquals(Color.GRAY, background(degrees.getChildAt(7)));
        assertEquals(Color.LTGRAY, background(degrees.getChildAt(10)));
        assertEquals(Color.TRANSPARENT, background(degrees.getChildAt(0)));
        // String 0, fret 3 is a G, a chord tone, shown white.
        TextView g = ((ViewGroup) neck.getChildAt(0)).getChildAt(3).findViewById(R.id.noteNameTextView);
        assertEquals("G", g.getText().toString());
        assertEquals(Color.WHITE, g.getCurrentTextColor());
        press(R.id.playerStopButton);

        shadowOf(main).clickMenuItem(R.id.action_save);
        // Save opens the save dialog from the training screen too.
        DialogFragment save = fragment(SaveSongDialogFragment.TAG);
        assertNotNull(save);
        save.dismiss();
        shadowOf(main).clickMenuItem(R.id.action_song_settings);
        assertNotNull(fragment(SongFragment.TAG));
    }

    /**
     * A one-sequence loop, a loop handing over to a queued sequence, and a loop range of slots.
     */
    @Test
    public void playerLoopsOneSequenceOrARangeAndGoesOnToTheQueuedOne() throws Exception {
        startApp();
        sequences(3);
        // A fourth slot after slots 0 to 2 lets the range check show it is never reached.
        main.oSong.getSequencer().addSequence(new SongSequencerSequence(0, 1));

        main.setLoopSequence(true);
        main.setCurrentSequenceIndex(1);
        play();
        // Sequence 1 kicks at steps 0 and 4 in a 16-step bar: gaps 4, 12 repeated.
        assertEquals("sequence 1 again and again", List.of(4, 12, 4, 12, 4, 12), gaps(6));
        press(R.id.playerStopButton);

        main.setCurrentSequenceIndex(0);
        main.setLoopSequenceNextSequenceIndex(2);
        play();
        // Sequence 0's single kick, 16 steps to sequence 2, then its 4, 4, 8 repeated.
        assertEquals("sequence 0 once, then 2 looped", List.of(16, 4, 4, 8, 4, 4, 8), gaps(7));
        press(R.id.playerStopButton);

        main.setLoopSequence(false);
        main.setLoopSequenceNextSequenceIndex(-1);
        main.setPlayerLoopStart(1);
        main.setPlayerLoopEnd(2);
        play();
        // Slot 1 gives 4, 12 and slot 2 gives 4, 4, 8, then back to slot 1.
        assertEquals("slots 1 and 2, never slot 3", List.of(4, 12, 4, 4, 8, 4, 12, 4, 4, 8), gaps(10));
    }

    @Test
    public void playerMixFollowsMuteSoloAndSpeed() throws Exception {
        startApp();
        sequences(1);
        Measure bar = main.oSong.getSequence(0).getMeasure(0);
        for (int beat = 1; beat < 4; beat++) {
            // Snares on beats 1 to 3 plus the kick on beat 0 give a hit every 4 steps.
            bar.getBeatDot(beat * 4).switchBeat(38);
        }
        Sample snare = main.oSong.getDrumset().getSampleByMidiNumber(38);
        main.setLoopSequence(true);
        main.setCurrentSequenceIndex(0);

        play();
        assertEquals(List.of(4, 4, 4, 4, 4), gaps(5));
        press(R.id.playerStopButton);

        snare.setMuted(true);
        play();
        // With the snare muted only the kick at step 0 of each pass sounds.
        assertEquals("the kick alone", List.of(16, 16, 16), gaps(3));
        press(R.id.playerStopButton);

        snare.setMuted(false);
        main.oSong.getDrumset().setSingleInstrumentMidiNote(38);
        play();
        // Snare soloed: hits at 4, 8, 12, then 4 of the next pass, so gaps 4, 4, 8.
        assertEquals("the snare alone", List.of(4, 4, 8, 4, 4, 8), gaps(6));
        press(R.id.playerStopButton);

        main.oSong.getDrumset().setSingleInstrumentMidiNote(36);
        ((SeekBar) main.findViewById(R.id.playerSpeedSeekBar)).setProgress(150);
        assertEquals(main.getString(R.string.main_speed_percent, 200), text(main.getWindow().getDecorView(), R.id.playerSpeedTextView));
        play();
        // Gaps are counted in steps at 100%, so 16 steps at double speed read as 8.
        assertEquals("twice as fast", List.of(8, 8, 8), gaps(3));
    }

    /**
     * Reloading the drumset while playing must keep the player on its current slot, not send it
     * back to the loop start, slot 1.
     */
    @Test
    public void aKitChangeWhilePlayingGoesOnFromItsSlotNotTheLoopStart() throws Exception {
        startApp();
        sequences(3);
        main.setPlayerLoopStart(1);
        // As on a device, each write to the AudioTrack lasts as long as the frames it is given.
        ShadowAudioTrack.OnAudioDataWrittenListener realTime = (track, audio, format) -> {
            try {
                // Milliseconds = bytes × 1000 / (2 × channels × rate): 17640 bytes of stereo 44100
                // Hz audio sleep 100 ms.
                Thread.sleep(audio.length * 1000L / (2 * format.getChannelCount() * format.getSampleRate()));
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the interruption is not lost.
                Thread.currentThread().interrupt();
            }
        };
        ShadowAudioTrack.addAudioDataListener(realTime);
        try {
            play();
            assertTrue(waitFor(() -> main.getCurrentSequencerSequenceCpt() == 2, 10000));
            main.loadDrumset(main.oSong.getDrumset());
            assertEquals(2, main.getCurrentSequencerSequenceCpt());
        } finally {
            // The listener is registered statically, so it is removed even when an assertion
            // fails.
            ShadowAudioTrack.removeAudioDataListener(realTime);
        }
    }

    /** Sequences 0 to n-1 at 240 bpm, one bar of 4 beats, sequence i with a kick on its first i+1 beats. */
    private void sequences(int n) {
        // Sequence 0 is the song's own; only the others are added.
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                main.oSong.addSequence("s" + i, "#FF0000");
            }
            Sequence sequence = main.oSong.getSequence(i);
            sequence.setTempo(240);
            // Deleting measure 1 leaves one bar, so each sequence lasts 16 steps.
            sequence.deleteMeasure(1);
            for (int beat = 0; beat <= i; beat++) {
                // Beat b is dot b × 4: sequence 2 gets kicks on dots 0, 4 and 8.
                sequence.getMeasure(0).getBeatDot(beat * 4).switchBeat(36);
            }
        }
    }

    private void drawer(int position) {
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, position, position);
        idle();
    }

    private void press(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    /** Presses play, keeping only what this play writes. */
    private void play() {
        // hearFromNow before the click keeps audio from earlier plays out of the gaps.
        hearFromNow();
        press(R.id.playerPlayButton);
    }

    /** The first count gaps between the tones heard, in steps at 100%, waiting until they are heard. */
    private List<Integer> gaps(int count) throws InterruptedException {
        List<Integer> onsets = new ArrayList<>();
        // Count gaps need count + 1 onsets; the list is rebuilt from all audio heard on each poll.
        assertTrue("heard " + onsets, waitFor(() -> {
            onsets.clear();
            onsets.addAll(onsets());
            return onsets.size() > count;
        }, 30000));
        List<Integer> gaps = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            // Frames to steps, rounded: 11025 frames / 2756.25 gives 4.
            gaps.add((int) Math.round((onsets.get(i) - onsets.get(i - 1)) / FRAMES_PER_STEP));
        }
        return gaps;
    }

    /** The frames where a tone starts after at least 1000 quiet frames. */
    private List<Integer> onsets() {
        byte[] pcm = heard();
        int size = heardFrameSize;
        List<Integer> onsets = new ArrayList<>();
        // quiet starts at its maximum so the first loud frame counts as an onset, and stops
        // growing there.
        int quiet = Integer.MAX_VALUE;
        for (int f = 0; size > 0 && (f + 1) * size <= pcm.length; f++) {
            int amplitude = 0;
            // A frame's amplitude is its loudest channel, each sample 16-bit little-endian.
            for (int c = f * size; c < (f + 1) * size; c += 2) {
                amplitude = Math.max(amplitude, Math.abs((short) ((pcm[c] & 255) | (pcm[c + 1] << 8))));
            }
            if (amplitude > 500) {
                // A loud frame after over 1000 quiet ones starts a tone; loud frames inside a tone
                // only reset the count.
                if (quiet > 1000) {
                    onsets.add(f);
                }
                quiet = 0;
            } else if (quiet < Integer.MAX_VALUE) {
                quiet++;
            }
        }
        return onsets;
    }

    private static View pad(ViewGroup grid, int row, int column) {
        return ((ViewGroup) grid.getChildAt(row)).getChildAt(column);
    }

    private static void tap(View view) {
        // A down then an up 10 ms later make a tap; idle lets the handlers run.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** Live's row for that drum. */
    private static View instrument(View live, int midiNote) {
        ViewGroup rows = live.findViewById(R.id.instrumentsLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows are matched on the short drum title each shows.
            if (EnumMidi.getEnumMidiByMidiNote(midiNote).drumTitleShort.equals(text(rows.getChildAt(i), R.id.titleTextView))) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + midiNote);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int background(View note) {
        return ((ColorDrawable) note.findViewById(R.id.degreeTextView).getBackground()).getColor();
    }

    private static boolean has(View view, Predicate<View> test) {
        // Depth-first over the view and all its descendants, stopping at the first match.
        if (test.test(view)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (has(((ViewGroup) view).getChildAt(i), test)) {
                    return true;
                }
            }
        }
        return false;
    }
}
