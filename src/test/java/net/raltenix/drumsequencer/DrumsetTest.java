/*
 * Tests for the drumset screen and its dialogs, plus direct tests of kit merging, randomizing and
 * unused-sample cleanup, and of WavUtilsInfo. UI tests go through openDrumset, which starts the
 * app, puts a hit of each given note on the first step and opens the drumset from the drawer.
 * row(note) then finds a note's row by counting the SelectableInDrumset entries in EnumMidi order.
 * Sound checks use hear(), which plays through the player bar and waits for the AudioTrack bytes
 * that AppTestCase captures. sound() then skips the leading silence and returns FRAMES interleaved
 * stereo frames, so two mixes can be compared array to array. Previews are checked through the
 * ShadowMediaPlayer instances recorded by the create listener set before each test.
 */
package net.raltenix.drumsequencer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;

import net.raltenix.drumsequencer.enumeration.EnumMidi;
import net.raltenix.drumsequencer.enumeration.EnumSample;
import net.raltenix.drumsequencer.project.Instrument;
import net.raltenix.drumsequencer.project.Instruments;
import net.raltenix.drumsequencer.project.PanningsSets;
import net.raltenix.drumsequencer.project.Sample;
import net.raltenix.drumsequencer.project.Song;
import net.raltenix.drumsequencer.utils.WavUtilsInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntFunction;

/**
 * The drumset screen and its dialogs, reached from the drawer, and what the Player then mixes: a
 * changed drum is heard changed in the stereo output written to the AudioTrack.
 */
public class DrumsetTest extends AppTestCase {

    /**
     * Each comparison covers 2048 stereo 16-bit frames, which is 2048 × 4 = 8192 bytes of output.
     */
    private static final int FRAMES = 2048;

    /**
     * Filled by the create listener, in creation order; assertPreviewPlays checks only the last
     * one.
     */
    private final List<ShadowMediaPlayer> previews = new ArrayList<>();
    private DrumsetFragment drumset;

    @Before
    public void listen() {
        // Gives every media source a 100 ms duration and no preparation delay, so a preview can be
        // prepared and started without a real sound file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> previews.add(shadow));
    }

    @Test
    public void drumsetScreenShowsRowsPreviewsAndLocks() {
        // With the melodic samples setting on, the screen is expected to include the row for note
        // 100, titled Chords.
        prefs().edit().putBoolean(RuntimeEnvironment.getApplication().getString(
                R.string.shared_preferences_melodic_samples_enabled), true).commit();
        openDrumset(36, 39);
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_random_samples));
        LinearLayout rows = drumset.requireView().findViewById(R.id.midiNotesLayout);
        // One row per EnumMidi entry that is SelectableInDrumset.
        assertEquals(Arrays.stream(EnumMidi.values()).filter(m -> m.SelectableInDrumset).count(), rows.getChildCount());
        assertEquals("Chords", text(row(100), R.id.midiNoteTitle));
        EnumSample kick = EnumSample.getEnumSampleByResourceName(res(36));
        assertEquals(kick.GroupTitle + " - " + kick.Title, text(row(36), R.id.midiNoteInformation));
        // The clap is used but has no sample in the first kit.
        assertEquals(View.VISIBLE, row(39).findViewById(R.id.midiNoteUsageTextView).getVisibility());
        assertEquals(main.getString(R.string.use_with_number, 1), text(row(39), R.id.midiNoteUsageTextView));

        // Touching the colour square of a note that has a sample starts a preview; for note 39,
        // which has no sample, the same touch opens the instrument dialog instead.
        touch(row(36).findViewById(R.id.midiNoteColor));
        assertPreviewPlays();
        touch(row(39).findViewById(R.id.midiNoteColor));
        assertNotNull(fragment(DrumsetInstrumentDialogFragment.TAG));

        click(row(36), R.id.lockButton);
        assertTrue(sample(36).isLocked());
        assertFalse(sample(38).isLocked());
        // A long press on any lock button locks every sample in the kit, and a second long press
        // unlocks them all.
        row(38).findViewById(R.id.lockButton).performLongClick();
        for (int i = 0; i < kit().getSamplesCount(); i++) {
            assertTrue(kit().getSample(i).isLocked());
        }
        row(38).findViewById(R.id.lockButton).performLongClick();
        assertFalse(sample(36).isLocked());
    }

    @Test
    public void choosingAKitReplacesTheUnlockedSamplesAndThePlayerPlaysIt() throws Exception {
        openDrumset(36, 38);
        short[] punk = hear();
        // Playing the same kit twice must give identical frames, which lets the later comparisons
        // treat any difference as a changed sound.
        assertArrayEquals("the same kit sounds the same", punk, hear());
        click(row(38), R.id.lockButton);

        ListView appKits = kitList(R.id.appDrumsetListView);
        // The app offers 16 built-in kits, and position 1 is Metal.
        assertEquals(16, appKits.getAdapter().getCount());
        assertEquals("Metal", appKits.getAdapter().getItem(1));
        appKits.getAdapter().getView(1, null, appKits).performClick();
        assertEquals("metal_bass_left", res(36));
        // The locked snare stays from the first kit while the unlocked kick is replaced.
        assertEquals("locked", "punk_snare", res(38));
        assertFalse("a new kick is heard", Arrays.equals(punk, hear()));
    }

    @Test
    public void oneInstrumentsSampleToneAndPlaceChangeItsSound() throws Exception {
        openDrumset(36);
        short[] before = hear();
        Dialog dialog = instrumentDialog(36);
        // The panning controls are shown because the output is stereo.
        assertEquals("stereo", View.VISIBLE, dialog.findViewById(R.id.panningLayout).getVisibility());
        float min = sample(36).getLeftVolumeMin(), max = sample(36).getLeftVolumeMax();
        for (int id : new int[]{R.id.volumeMinSeekBar, R.id.volumeMaxSeekBar}) {
            SeekBar bar = dialog.findViewById(id);
            // Sliding each bar to its current value fires no progress change, so the volumes must
            // stay as they were.
            slide(bar, bar.getProgress());
        }
        assertEquals("a touch without a drag keeps the volumes", min, sample(36).getLeftVolumeMin(), 0.01);
        assertEquals(max, sample(36).getLeftVolumeMax(), 0.01);

        List<EnumSample> kicks = EnumSample.getSamplesByMidiNumber(36);
        LinearLayout wavs = wavList(dialog);
        // Row 0 is the "---" entry, so row n holds kicks.get(n - 1); row 3 is the third kick.
        assertEquals(kicks.size() + 1, wavs.getChildCount());
        assertEquals("---", text(wavs.getChildAt(0), R.id.samplesNameTextView));
        touch(wavs.getChildAt(3).findViewById(R.id.previewImageButton));
        assertPreviewPlays();
        click(wavs, 3);
        // Choosing a sample closes the sample list dialog.
        assertFalse(latestDialog().isShowing());
        assertEquals(kicks.get(2).ResourceName, res(36));
        assertEquals(kicks.get(2).GroupTitle + " - " + kicks.get(2).Title, text(row(36), R.id.midiNoteInformation));
        short[] other = hear();
        assertFalse(Arrays.equals(before, other));

        // Starting from the third kick, two steps back reach the first kick, and one more step
        // gives no sample at all.
        click(dialog, R.id.midiNoteWavSpinnerPrevious);
        click(dialog, R.id.midiNoteWavSpinnerPrevious);
        assertEquals(kicks.get(0).ResourceName, res(36));
        click(dialog, R.id.midiNoteWavSpinnerPrevious);
        assertNull("before the first sample: none", sample(36));
        // Three steps forward from no sample go through kicks 0, 1 and 2, returning to the earlier
        // choice and its exact mix.
        for (int i = 0; i < 3; i++) {
            click(dialog, R.id.midiNoteWavSpinnerNext);
        }
        assertEquals(kicks.get(2).ResourceName, res(36));
        assertArrayEquals(other, hear());

        // One semitone up raises the kick's pitch, so the mix must change.
        click(dialog, R.id.ratePlus);
        assertEquals(1, sample(36).getMinRateSemitone());
        assertEquals("1", text(dialog, R.id.rateText));
        short[] higher = hear();
        assertFalse(Arrays.equals(other, higher));

        // Setting the maximum volume bar to 50 is asserted to bring the minimum to 0.5 too, and
        // the left peak halves within 2%.
        slide(dialog.findViewById(R.id.volumeMaxSeekBar), 50);
        assertEquals(0.5f, sample(36).getLeftVolumeMin(), 0);
        assertEquals(peak(higher, 0) / 2.0, peak(hear(), 0), peak(higher, 0) * 0.02);

        slide(dialog.findViewById(R.id.panningSeekBar), 0);
        // The swing bar's 0 to 100 maps to 0 to 128, so 100 gives 128; the panning bar maps the
        // same way, so 0 is hard left.
        slide(dialog.findViewById(R.id.swingSeekbar), 100);
        assertEquals(0, sample(36).getPanning());
        assertEquals(128, sample(36).getSwing());
        short[] left = hear();
        assertTrue(peak(left, 0) > 0);
        assertEquals("panned hard left", 0, peak(left, 1));

        // Choosing the "---" row removes the sample, and the sample button then shows "…".
        click(wavList(dialog), 0);
        assertNull("the --- row removes it", sample(36));
        assertEquals("…", text(dialog, R.id.midiNoteWavButton));
    }

    @Test
    public void ownWavIsBrowsedCheckedAndPlayed() throws Exception {
        // The samples folder sits in external storage, which is why the browser needs the storage
        // permission.
        File folder = new File(Environment.getExternalStorageDirectory(), "samples");
        assertTrue(new File(folder, "sub").mkdirs());
        File dc = new File(folder, "dc.WAV");
        // Mono 16-bit at 44100 Hz, a constant level of 10000 for 4410 frames, a tenth of a second.
        writeWav(dc, 1, 16, 44100, 10000, 4410);
        Files.write(new File(folder, "text.wav").toPath(), "this is not a sound at all".getBytes());
        assertTrue(new File(folder, "empty.wav").createNewFile());
        File gone = new File(folder, "gone.wav");
        // A valid file that the test deletes after listing, to check the preview of a file that no
        // longer exists.
        writeWav(gone, 1, 16, 44100, 1, 10);
        // Zero bits per sample gives zero data bytes, so the header is the only thing wrong with
        // this file.
        writeWav(new File(folder, "zero.wav"), 1, 0, 44100, 0, 0);
        // A non-WAV file, which the listing must leave out.
        assertTrue(new File(folder, "notes.txt").createNewFile());
        openDrumset(36);
        short[] kick = hear();
        Dialog instrument = instrumentDialog(36);

        // Asked for the storage permission first, the browser opens once it is granted.
        click(instrument, R.id.externalWavButton);
        // The permission request is made with code 5, and the same code is delivered back by hand
        // below.
        assertEquals(5, shadowOf(main).getLastRequestedPermission().requestCode);
        assertNull(fragment(DrumsetSelectWavExternalDialogFragment.TAG));
        grantStorage();
        main.onRequestPermissionsResult(5, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The browser fragment is expected only once the activity has been paused and resumed
        // after the grant.
        controller.pause().resume();
        Dialog browser = ((DrumsetSelectWavExternalDialogFragment) fragment(DrumsetSelectWavExternalDialogFragment.TAG)).getDialog();
        ListView files = browser.findViewById(R.id.filesListView);
        choose(files, "samples");
        assertEquals(folder.getPath(), text(browser, R.id.breadcrumbsTextView));
        // The parent entry comes first, then folders, then WAV files in name order, matching the
        // .WAV extension regardless of case; notes.txt is absent.
        assertEquals(List.of("../", "sub", "dc.WAV", "empty.wav", "gone.wav", "text.wav", "zero.wav"), titles(files));

        choose(files, "text.wav");
        // The first four bytes of the text are read as the chunk id, and each failed check adds
        // its own line to the alert.
        assertEquals("Wrong chunk ID: this\nWrong number of channels: 0\nWrong sample rate: 0\n", invalidFileAlert());
        choose(files, "zero.wav");
        assertEquals("Wrong bit per sample: 0\n", invalidFileAlert());
        choose(files, "empty.wav");
        assertEquals("Not detected as wav file\n", invalidFileAlert());

        // The file is removed after the list was built, so its row is still there but its preview
        // must report the missing path.
        assertTrue(gone.delete());
        row(files, "gone.wav").findViewById(R.id.previewImageButton).performClick();
        assertEquals(gone.getPath() + "\nnot exists", ShadowToast.getTextOfLatestToast());
        row(files, "dc.WAV").findViewById(R.id.previewImageButton).performClick();
        assertPreviewPlays();

        choose(files, "dc.WAV");
        assertFalse(browser.isShowing());
        assertEquals(dc.getPath(), sample(36).getExternalFilePath());
        assertEquals("dc.WAV", text(instrument, R.id.externalWavButton));
        assertEquals("dc.WAV", text(row(36), R.id.midiNoteInformation));
        short[] sound = hear();
        assertTrue(sound[0] != 0);
        // Even indexes are the left channel of each frame; the file's constant level must come out
        // as one constant value across 500 frames.
        for (int i = 2; i < 1000; i += 2) {
            assertEquals("the file's constant level", sound[0], sound[i]);
        }

        click(instrument, R.id.externalWavButton);
        // The browser reopens in the folder chosen last time.
        assertEquals("the last folder again", folder.getPath(), text(latestDialog(), R.id.breadcrumbsTextView));
        assertTrue(dc.delete());
        // After the chosen file is deleted, the refreshed row must show the not-found text with
        // the file's name.
        drumset.refreshUI();
        assertEquals(main.getString(R.string.sample_not_found_with_sample_name, "dc.WAV"), text(row(36), R.id.midiNoteInformation));
        click(instrument, R.id.clearExternalWavButton);
        assertNull(sample(36).getExternalFilePath());
        // Clearing the external file brings back the kit's own kick, identical to the first
        // recording.
        assertArrayEquals("the kit's kick again", kick, hear());
    }

    @Test
    public void clearingAnInstrumentsNotesFromItsLongPress() {
        openDrumset(38);
        // A second hit of the snare on step 4 makes its usage count 2.
        main.oSong.getSequence(0).getMeasure(0).getBeatDot(4).switchBeat(38);
        row(38).performLongClick();
        Dialog advanced = latestDialog();
        assertEquals(main.getString(R.string.use_with_number, 2), text(advanced, R.id.instrumentUsageTextView));
        click(advanced, R.id.clearNotesButton);
        assertEquals(0, main.oSong.getMidiNoteUsageCount(38));
        // The dialog's usage label updates right after clearing, without reopening.
        assertEquals(main.getString(R.string.use_with_number, 0), text(advanced, R.id.instrumentUsageTextView));
    }

    @Test
    public void randomizingThenRemovingUnusedSamples() {
        openDrumset(36, 38, 39);
        // The locked snare must survive randomizing; the used clap, which had no sample, must get
        // one.
        click(row(38), R.id.lockButton);
        shadowOf(main).clickMenuItem(R.id.action_random_samples);
        assertEquals(main.getString(R.string.drumset_randomized), customToastText());
        assertNotNull(sample(39));
        assertEquals("punk_snare", res(38));
        // The usage warning is hidden once the clap has a sample.
        assertEquals(View.GONE, row(39).findViewById(R.id.midiNoteUsageTextView).getVisibility());

        shadowOf(main).clickMenuItem(R.id.action_show_unused_samples);
        Dialog unused = latestDialog();
        LinearLayout rows = unused.findViewById(R.id.midiNotesLayout);
        // Rows are indexed by EnumMidi ordinal: the hi-hat has a sample but no hits, so it is
        // listed, and the kick is hidden because it is used.
        assertEquals(View.VISIBLE, rows.getChildAt(EnumMidi._42.ordinal()).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(EnumMidi._36.ordinal()).getVisibility());
        click(unused, R.id.clearUnusedSamplesButton);
        assertFalse(unused.isShowing());
        assertEquals(main.getString(R.string.drumset_cleaned), customToastText());
        // A note whose sample was removed shows " - " as its sample information.
        assertNull(sample(42));
        assertEquals(" - ", text(row(42), R.id.midiNoteInformation));

        shadowOf(main).clickMenuItem(R.id.action_show_unused_samples);
        // With nothing unused left, the dialog shows the all-used notice and hides the clear
        // button.
        assertEquals(View.VISIBLE, latestDialog().findViewById(R.id.allSamplesUsedRelativeLayout).getVisibility());
        assertEquals(View.GONE, latestDialog().findViewById(R.id.clearUnusedSamplesButton).getVisibility());
    }

    @Test
    public void savingTheKitWritesItAndItComesBackFromTheUserKits() throws Exception {
        openDrumset(36);
        shadowOf(main).clickMenuItem(R.id.action_save_drumset);
        Dialog save = latestDialog();
        EditText name = save.findViewById(R.id.saveDrumsetInputFileTitle);
        View ok = save.findViewById(R.id.button_ok);
        assertFalse("no name yet", ok.isEnabled());
        // A slash is refused with a toast as it is typed.
        name.setText("a/b");
        assertEquals(main.getString(R.string.unauthorized_character), ShadowToast.getTextOfLatestToast());
        name.setText("");
        assertFalse(ok.isEnabled());
        name.setText("My kit");
        name.setText("My kit/");
        // Even after a valid name, adding a refused character disables OK again.
        assertFalse("a disallowed character disables OK", ok.isEnabled());
        name.setText("My kit");
        click(save, R.id.button_ok);
        // A kit is saved as JSON named after the title with the .drsds extension in the app's
        // files dir.
        File file = new File(main.getFilesDir(), "My kit.drsds");
        assertEquals("punk_bass_drum", readKit(file).getSampleByMidiNumber(36).getResourceName());

        click(instrumentDialog(36), R.id.midiNoteWavSpinnerNext);
        String next = res(36);
        shadowOf(main).clickMenuItem(R.id.action_save_drumset);
        save = latestDialog();
        assertEquals("My kit", text(save, R.id.saveDrumsetInputFileTitle));
        // The name is prefilled and already exists, so OK stays disabled and only Replace
        // overwrites the file.
        assertFalse(save.findViewById(R.id.button_ok).isEnabled());
        assertEquals(View.VISIBLE, save.findViewById(R.id.saveDrumsetFileExists).getVisibility());
        click(save, R.id.button_replace);
        assertEquals(next, readKit(file).getSampleByMidiNumber(36).getResourceName());

        ListView appKits = kitList(R.id.appDrumsetListView);
        appKits.getAdapter().getView(1, null, appKits).performClick();
        assertEquals("metal_bass_left", res(36));
        ListView userKits = kitList(R.id.userDrumsetsListView);
        View mine = userKits.getAdapter().getView(0, null, userKits);
        assertEquals("My kit", ((TextView) mine).getText().toString());
        mine.performClick();
        // Loading the user kit after switching to Metal restores the changed kick and the kit's
        // file name.
        assertEquals(next, res(36));
        assertEquals("My kit.drsds", kit().getFileName());

        Files.write(file.toPath(), "not a kit".getBytes());
        userKits.getAdapter().getView(0, null, userKits).performClick();
        // A file that fails to parse leaves the current kit unchanged.
        assertEquals("an unreadable kit leaves the kit as it is", next, res(36));
    }

    @Test
    public void mixingTheKitsVolumesPanningAndSwings() throws Exception {
        openDrumset(36);
        short[] centre = hear();

        View kickVolume = firstMixRow(R.id.samplesVolumesButton);
        slide(kickVolume.findViewById(R.id.volumeSeekbar), 50);
        // The volume bar's 50 sets the maximum to 0.5, and tapping the row's colour square is
        // asserted to leave the minimum at 1.
        assertEquals(0.5f, sample(36).getLeftVolumeMax(), 0);
        kickVolume.findViewById(R.id.midiNoteColor).performClick();
        assertEquals(1f, sample(36).getLeftVolumeMin(), 0);

        View kickPan = firstMixRow(R.id.samplesPanningButton);
        Dialog panning = latestDialog();
        slide(kickPan.findViewById(R.id.panningSeekBar), 100);
        // 100 on the panning bar gives 128, hard right, so the left channel goes silent.
        assertEquals(128, sample(36).getPanning());
        short[] right = hear();
        assertEquals("panned hard right", 0, peak(right, 0));
        assertTrue(peak(right, 1) > peak(centre, 1));
        kickPan.findViewById(R.id.midiNoteColor).performClick();
        // Tapping the colour square centres the panning at 64; the default set then puts the kick
        // at 48.
        assertEquals(64, sample(36).getPanning());
        click(panning, R.id.defaultPanningSetButon);
        assertEquals(48, sample(36).getPanning());
        // The recording at the start used the default panning set, so applying it again must mix
        // identically.
        assertArrayEquals("the default set is mixed", centre, hear());

        View kickSwing = firstMixRow(R.id.samplesSwingsButton);
        slide(kickSwing.findViewById(R.id.swingSeekbar), 50);
        // 50 on the swing bar gives 64, and tapping the colour square resets the swing to 0.
        assertEquals(64, sample(36).getSwing());
        kickSwing.findViewById(R.id.midiNoteColor).performClick();
        assertEquals(0, sample(36).getSwing());
    }

    @Test
    public void kitMergeRandomizeAndUnusedSamplesRules() {
        Song song = new Song(120, 0, 36, new int[]{0});
        song.addSequence("A", "#000000");
        for (int note : new int[]{36, 38, 39}) {
            song.getSequence(0).getMeasure(0).getBeatDot(0).switchBeat(note);
        }
        Instrument kit = song.getDrumset();
        // Fails with a NullPointerException if the note has no sample, which doubles as a check
        // that the note has one.
        IntFunction<String> res = note -> kit.getSampleByMidiNumber(note).getResourceName();
        kit.getSampleByMidiNumber(42).setLocked(true);
        kit.getSampleByMidiNumber(38).setLocked(true);
        // To Metal: its kick replaces the used one, the locked snare and hi-hat stay, the unused
        // crash is replaced, the unused bell Metal lacks is dropped.
        Instrument metal = Instruments.getInstance().getInstrument(1);
        song.setInstrumentIndex(1);
        assertEquals("metal_bass_left", res.apply(36));
        assertEquals("punk_snare", res.apply(38));
        assertEquals("punk_hithat_left", res.apply(42));
        assertEquals(metal.getSampleByMidiNumber(49).getResourceName(), res.apply(49));
        // Note 53 was in the kit and unused, and Metal has no sample for it, so it is dropped.
        assertNull(kit.getSampleByMidiNumber(53));

        // Note 41 is made used and given only an external file, to check randomizing where no
        // built-in samples exist for it.
        song.getSequence(0).getMeasure(0).getBeatDot(0).switchBeat(41);
        Sample ownTom = new Sample(null, 41);
        ownTom.setExternalFilePath("/sdcard/tom.wav");
        kit.addSample(ownTom);
        kit.setRandomSamples(song);
        assertSame("a drum without built-in samples keeps its own", ownTom, kit.getSampleByMidiNumber(41));
        assertNotNull("a used note gets one", kit.getSampleByMidiNumber(39));
        assertEquals("punk_snare", res.apply(38));
        assertTrue(EnumSample.getSamplesByMidiNumberExtended(36).contains(
                EnumSample.getEnumSampleByResourceName(res.apply(36))));

        // Clearing keeps only notes with hits plus note 33; the locked, unused hi-hat is removed
        // too.
        kit.clearUnusedSamples(song);
        for (int i = 0; i < kit.getSamplesCount(); i++) {
            int note = kit.getSample(i).midiEnum.midiNote;
            assertTrue(note + " used or the click", note == 33 || song.getMidiNoteUsageCount(note) > 0);
        }
        // What remains is 33, 36, 38, 39 and 41: five samples.
        assertEquals(5, kit.getSamplesCount());

        for (String title : EnumSample.getSamplesStringsByMidiNumber(38)) {
            // The snare sample list must contain no title with the kick's drum title.
            assertFalse(title, title.contains(EnumMidi._36.drumTitle));
        }
        assertNotNull(PanningsSets.getInstance().getPanningSet(0).deepClone());
        Song old = new Gson().fromJson("{\"ObjectVersionNumber\":1,\"InstrumentIndex\":2,\"Sequences\":[],\"Sequencer\":{}}", Song.class);
        // The upgrade runs before the kit switch, as for a song read from an old file.
        old.checkObjectVersionNumber();
        String kick = Instruments.getInstance().getInstrument(2).getSampleByMidiNumber(36).getResourceName();
        old.setInstrumentIndex(1);
        // Switching the old song's kit must not change the shared catalogue instrument 2, so the
        // song works on its own kit.
        assertEquals("an old song's new kit leaves the catalogue's", kick, Instruments.getInstance().getInstrument(2).getSampleByMidiNumber(36).getResourceName());
    }

    @Test
    public void wavInfoReadsGoodFilesAndRefusesBadOnes() throws Exception {
        File stereo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "stereo.wav");
        // Two channels of 24-bit at 48000 Hz, 100 frames: 100 × 2 × 3 = 600 data bytes after a
        // 44-byte header.
        writeWav(stereo, 2, 24, 48000, 5, 100);
        WavUtilsInfo.WavInfo info = WavUtilsInfo.getWavInfo(stereo.getPath());
        assertEquals("RIFF WAVE 2 24 48000 44 600", info.ChunkId + " " + info.Format + " " + info.Channels + " "
                + info.BitPerSample + " " + info.SampleRate + " " + info.DataOffset + " " + info.DataChunkSize);

        // A LIST chunk and an unknown one before the data move the data past them.
        byte[] plain = Files.readAllBytes(stereo.toPath());
        // Inserted after the 36-byte header: a LIST chunk of 8 + 16 = 24 bytes and a junk chunk of
        // 8 + 8 = 16 bytes. The data starts at 36 + 24 + 16 + 8 = 84.
        ByteBuffer b = ByteBuffer.allocate(plain.length + 40).order(ByteOrder.LITTLE_ENDIAN).put(plain, 0, 36)
                .put("LIST".getBytes()).putInt(16).put("INFOINAM".getBytes()).putInt(4).put("kick".getBytes())
                .put("junk".getBytes()).putInt(8).put("12345678".getBytes()).put(plain, 36, plain.length - 36);
        info = WavUtilsInfo.getWavInfo(new ByteArrayInputStream(b.array()), b.capacity());
        assertEquals(36 + 24 + 16 + 8, info.DataOffset);
        assertEquals(600, info.DataChunkSize);
        assertEquals(2, info.Channels);

        // An 18-byte fmt chunk, then a LIST whose odd value is followed by its pad byte.
        b = ByteBuffer.allocate(plain.length + 38).order(ByteOrder.LITTLE_ENDIAN).put(plain, 0, 16).putInt(18)
                .put(plain, 20, 16).putShort((short) 0).put("LIST".getBytes()).putInt(28).put("INFOINAM".getBytes())
                .putInt(3).put("kik\0IART".getBytes()).putInt(4).put("band".getBytes()).put(plain, 36, plain.length - 36);
        info = WavUtilsInfo.getWavInfo(new ByteArrayInputStream(b.array()), b.capacity());
        // 12 bytes of RIFF header, then a fmt chunk of 8 + 18 = 26 and a LIST of 8 + 28 = 36,
        // where the 3-byte "kik" is padded to 4. Adding 8 for the data header gives 82.
        assertEquals(12 + 26 + 36 + 8, info.DataOffset);
        assertEquals(600, info.DataChunkSize);
        assertEquals(48000, info.SampleRate);

        assertNull("missing", WavUtilsInfo.getWavInfo(new File(stereo.getParent(), "none.wav").getPath()));
        assertNull("empty", WavUtilsInfo.getWavInfo(new ByteArrayInputStream(new byte[0]), 0));
        // A bare RIFF/WAVE header is still parsed, but without a fmt chunk its channel count and
        // sample rate stay 0.
        info = WavUtilsInfo.getWavInfo(new ByteArrayInputStream("RIFF\0\0\0\0WAVE".getBytes()), 12);
        assertEquals("no fmt chunk", 0, info.Channels);
        assertEquals(0, info.SampleRate);
    }

    /** Starts the app with a hit of each note on the first step and opens the drumset from the drawer. */
    private void openDrumset(int... notes) {
        startApp();
        for (int note : notes) {
            main.oSong.getSequence(0).getMeasure(0).getBeatDot(0).switchBeat(note);
        }
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 4, 4);
        drumset = fragment(DrumsetFragment.TAG);
        assertNotNull(drumset);
    }

    private Instrument kit() {
        return main.oSong.getDrumset();
    }

    private Sample sample(int note) {
        return kit().getSampleByMidiNumber(note);
    }

    private String res(int note) {
        return sample(note).getResourceName();
    }

    /** The drumset screen's row of a note, rows standing in the EnumMidi order. */
    private View row(int note) {
        LinearLayout rows = drumset.requireView().findViewById(R.id.midiNotesLayout);
        // Counts only the rows that exist on screen, so notes not selectable in the drumset take
        // no row.
        int row = 0;
        for (EnumMidi midi : EnumMidi.values()) {
            if (midi.midiNote == note) {
                return rows.getChildAt(row);
            }
            row += midi.SelectableInDrumset ? 1 : 0;
        }
        // A note without a row fails the test here.
        throw new AssertionError(note);
    }

    private Dialog instrumentDialog(int note) {
        row(note).performClick();
        return ((DrumsetInstrumentDialogFragment) fragment(DrumsetInstrumentDialogFragment.TAG)).getDialog();
    }

    private static LinearLayout wavList(Dialog instrument) {
        click(instrument, R.id.midiNoteWavButton);
        return latestDialog().findViewById(R.id.wav_buttons_layout);
    }

    /** The kits screen, from the drumset menu if not shown yet, showing one of its two lists. */
    private ListView kitList(int id) {
        // The kits screen is opened from the menu only once; later calls switch between its two
        // lists.
        if (fragment(InstrumentsFragment.TAG) == null) {
            shadowOf(main).clickMenuItem(R.id.action_drumset_select);
        }
        View kits = ((InstrumentsFragment) fragment(InstrumentsFragment.TAG)).requireView();
        click(kits, id == R.id.appDrumsetListView ? R.id.appInstrumentsButton : R.id.userDrumsetsButton);
        // The chosen list's parent must be visible, showing the button switched to it.
        assertEquals(View.VISIBLE, ((View) kits.findViewById(id).getParent()).getVisibility());
        return kits.findViewById(id);
    }

    private View firstMixRow(int button) {
        click(drumset.requireView(), button);
        // Child 0 is taken to be the kick, the only used note in the test that calls this.
        return ((LinearLayout) latestDialog().findViewById(R.id.instrumentsLayout)).getChildAt(0);
    }

    private static void click(LinearLayout rows, int index) {
        rows.getChildAt(index).performClick();
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    private static void touch(View view) {
        // Only an ACTION_DOWN is sent, with zero times and coordinates; the tested views react on
        // that touch alone.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
    }

    private void assertPreviewPlays() {
        assertEquals(ShadowMediaPlayer.State.STARTED, previews.get(previews.size() - 1).getState());
    }

    /** Drags a seek bar to the value and lets it go. */
    private static void slide(SeekBar bar, int progress) {
        // Calls the listener's start and stop around setProgress, as a drag would, so code run on
        // release takes effect. setProgress with the current value reports no change.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        l.onStopTrackingTouch(bar);
        idle();
    }

    private static String invalidFileAlert() {
        Dialog alert = latestDialog();
        assertEquals("Invalid file", text(alert, androidx.appcompat.R.id.alertTitle));
        return text(alert, android.R.id.message);
    }

    private static String customToastText() {
        // These toasts use a custom view, so the text is read from its text view rather than
        // through getTextOfLatestToast.
        return text(ShadowToast.getLatestToast().getView(), androidx.room.R.id.text);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(text(list.getAdapter().getView(i, null, list), R.id.titleTextView));
        }
        return titles;
    }

    private static View row(ListView list, String title) {
        return list.getAdapter().getView(titles(list).indexOf(title), null, list);
    }

    private static void choose(ListView list, String title) {
        // Each file row has its own choose view, distinct from the preview button.
        row(list, title).findViewById(R.id.chooseSampleView).performClick();
        idle();
    }

    /**
     * Plays the song from its start with the player bar and gives the first FRAMES stereo frames
     * (left, right, ...) from the first hit on, then stops.
     */
    private short[] hear() throws InterruptedException {
        // Forgets what earlier plays wrote and may still write, so only this play's bytes are
        // kept.
        hearFromNow();
        main.findViewById(R.id.playerPlayButton).performClick();
        assertFalse(main.mPlayer.mStopped);
        // Polls the main looper for up to 10 s until a full window of sound follows the silence.
        assertTrue("sound reaches the AudioTrack", waitFor(() -> sound() != null, 10000));
        main.findViewById(R.id.playerStopButton).performClick();
        assertTrue(main.mPlayer.mStopped);
        return sound();
    }

    private short[] sound() {
        byte[] bytes = heard();
        // A play starts with silent buffers; a last buffer of the play before may come first.
        int first = -1;
        // Looks for the first non-zero byte after at least 1024 zero bytes, skipping any leftover
        // tail of an earlier play that arrives first. It then rounds down to a 4-byte stereo
        // frame, so index 5001 becomes 5000.
        for (int i = 0, zeros = 0; i < bytes.length && first < 0; i++) {
            if (bytes[i] != 0 && zeros >= 1024) {
                first = i - i % 4;
            }
            zeros = bytes[i] == 0 ? zeros + 1 : 0;
        }
        // At least FRAMES × 4 = 8192 bytes must follow; otherwise null tells the caller to keep
        // waiting.
        if (first < 0 || bytes.length - first < FRAMES * 4) {
            return null;
        }
        short[] frames = new short[FRAMES * 2];
        // The AudioTrack bytes are 16-bit little-endian samples, left then right.
        ByteBuffer.wrap(bytes, first, FRAMES * 4).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(frames);
        return frames;
    }

    /** The loudest sample of one channel, 0 left or 1 right. */
    private static int peak(short[] frames, int channel) {
        int peak = 0;
        // Steps by 2 over the interleaved frames, starting at 0 for left or 1 for right.
        for (int i = channel; i < frames.length; i += 2) {
            peak = Math.max(peak, Math.abs(frames[i]));
        }
        return peak;
    }

    private static Instrument readKit(File file) throws IOException {
        try (FileReader in = new FileReader(file)) {
            return new Gson().fromJson(in, Instrument.class);
        }
    }

    /** A PCM WAV whose samples all hold level (in their top two bytes). */
    private static void writeWav(File file, int channels, int bits, int rate, int level, int frames) throws IOException {
        // 8, 16 or 24 bits give 1, 2 or 3 bytes per sample; 0 bits gives 0 and an empty data
        // chunk.
        int bytes = bits / 8;
        int size = frames * channels * bytes;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // Writes the 44-byte PCM header, with the RIFF size set to 36 + data size, the byte rate,
        // the block align and the bit depth.
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) channels).putInt(rate).putInt(rate * channels * bytes)
                .putShort((short) (channels * bytes)).putShort((short) bits).put("data".getBytes()).putInt(size);
        for (int i = 0; i < frames * channels; i++) {
            // Skips the low bytes beyond two, then writes the level little-endian. At 24 bits,
            // level 5 becomes bytes 00 05 00; at 16 bits, nothing is skipped.
            b.position(b.position() + bytes - 2).putShort((short) level);
        }
        Files.write(file.toPath(), b.array());
    }
}
