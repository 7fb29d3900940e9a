/*
 * Tests the drawer's song exports end to end, looking at the files they leave in the app's
 * external save folder. Each test builds the same song with makeSong, opens the export chooser
 * through export, and drives the dialog that the chosen button opens. The audio exports finish in
 * the background, so those tests poll with waitFor until the dialog shows its links layout. The
 * WAV test decodes the PCM, finds each hit as sound after silence, and matches it against its
 * drum's raw sample. The OGG test runs the external oggdec tool to check the decoded length and
 * channel count.
 */
package net.raltenix.drumsequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.raltenix.drumsequencer.player.Player;
import net.raltenix.drumsequencer.project.Sequence;
import net.raltenix.drumsequencer.project.Song;
import net.raltenix.drumsequencer.utils.FragmentUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The song exports of the drawer's export chooser: WAV and OGG through the Player, and the drum
 * tablature. The song: Intro (kick and snare on the beats, 2 bars) then Verse (closed hi-hat on
 * the beats, 2 bars) played twice, at 240 BPM: 24 hits a quarter of a second apart, 6 s.
 */
public class ExportTest extends AppTestCase {

    private static final int RATE = Player.DEFAULT_SAMPLE_RATE;
    /**
     * Frames per beat at 240 BPM, which is RATE / 4; for example, a rate of 44100 would give 11025
     * frames.
     */
    private static final int BEAT = RATE * 60 / 240;
    /**
     * The Intro has 2 bars of 4 beats, which is 8 hits, and the Verse adds 8 hits each time it
     * plays; it plays twice, so 8 + 16 = 24.
     */
    private static final int HITS = 24;
    /**
     * Five minutes, the longest waitFor polls for a background export to finish.
     */
    private static final long EXPORT_TIMEOUT_MS = 300000;

    @Test
    public void wavExportWritesTheSongsMix() throws Exception {
        makeSong();
        // From the Verse's screen, whose slot the player bar would start from, the whole song is exported.
        FragmentUtils.showSequenceFragment(main, main.oSong.getSequence(1).getId(), 1);
        idle();
        // The export dialog fills its name field with the artist and title joined by " - ".
        Dialog dialog = export(R.id.exportWavButton);
        assertEquals("Band - Song", text(dialog, R.id.exportNameEditText));
        click(dialog, R.id.okButton);
        // The links layout appears only once the export has finished, so it serves as the
        // completion signal.
        assertTrue(waitFor(() -> visible(dialog, R.id.intentsLinksLayout), EXPORT_TIMEOUT_MS));

        File wav = new File(folder(), "Band - Song.wav");
        assertEquals(wav.getPath(), text(dialog, R.id.successFilePathTextView));
        assertTrue(text(dialog, R.id.exportStateTextView).startsWith("Exporting"));
        // The temporary raw file the Player writes must be gone after a successful export.
        assertFalse(new File(folder(), "raw.tmp").exists());

        int[] mix = pcm(wav);
        List<Integer> onsets = onsets(mix);
        assertEquals(HITS, onsets.size());
        int[] drums = new int[HITS];
        for (int k = 0; k < HITS; k++) {
            // Hits 0 to 7 are the Intro, with the bass drum on even k (dots 0 and 8) and the snare
            // on odd k (dots 4 and 12); every later hit is the Verse's hi-hat.
            drums[k] = k >= 8 ? R.raw.punk_hithat_left : k % 2 == 0 ? R.raw.punk_bass_drum : R.raw.punk_snare;
        }
        // A sample opens on a zero frame, so it starts one frame before the mix sounds.
        int start = onsets.get(0) - 1;
        // The lead-in must be shorter than one beat.
        assertTrue("silent lead-in only", start < RATE / 4);
        for (int k = 0; k < HITS; k++) {
            // Hit k is expected at start + k * BEAT, give or take 128 frames.
            assertEquals("hit " + k + " at the tempo", start + k * BEAT, onsets.get(k) - 1, 128);
            // A correlation above 0.98 means the mixed sound has the same shape as that drum's raw
            // sample.
            assertTrue("hit " + k + " is its drum's sample", correlation(mix, onsets.get(k) - 1, sample(drums[k])) > 0.98);
        }
        // The song lasts 24 beats, which is 6 s of frames after the start.
        int end = start + HITS * BEAT;
        // The stop may come before the buffer being mixed as the song ends is queued (a few ms).
        assertTrue("as long as the song", mix.length >= end - RATE / 50);
        // Every frame from the song's end onward must be exactly zero.
        for (int i = end; i < mix.length; i++) {
            assertEquals("silence after the song", 0, mix[i]);
        }
    }

    @Test
    public void oggExportEncodesTheSong() throws Exception {
        makeSong();
        Dialog dialog = export(R.id.exportOggButton);
        click(dialog, R.id.okButton);
        assertTrue(waitFor(() -> visible(dialog, R.id.intentsLinksLayout), EXPORT_TIMEOUT_MS));

        File ogg = new File(folder(), "Band - Song.ogg");
        assertEquals(ogg.getPath(), text(dialog, R.id.successFilePathTextView));
        // The compression ratio is shown as a whole percentage.
        assertTrue(text(dialog, R.id.compressionTextView).matches("\\d+%"));
        // An Ogg stream begins with the capture pattern "OggS".
        assertEquals("OggS", new String(Files.readAllBytes(ogg.toPath()), 0, 4, StandardCharsets.US_ASCII));

        File decoded = new File(folder(), "decoded.wav");
        // Needs the oggdec command on the test machine's PATH; -Q keeps it quiet and -o names the
        // WAV it writes.
        Process oggdec = new ProcessBuilder("oggdec", "-Q", "-o", decoded.getPath(), ogg.getPath()).inheritIO().start();
        assertEquals(0, oggdec.waitFor());
        int[] mix = pcm(decoded);
        double seconds = mix.length / (double) RATE;
        // 24 hits a quarter second apart make 6 s, and up to one more second is allowed for
        // encoder padding.
        assertTrue("decodes to the song's length: " + seconds, seconds >= HITS * 0.25 && seconds < HITS * 0.25 + 1);
        int loud = 0;
        for (int frame : mix) {
            loud = Math.max(loud, Math.abs(frame));
        }
        assertTrue("not silent", loud > 5000);

        // In mono the encoder is told one channel, and the song keeps its length.
        click(dialog, R.id.cancelButton);
        // The channel count is a preference, so it takes effect for the next export.
        prefs().edit().putInt(main.getString(R.string.shared_preferences_output_channels_count), 1).commit();
        Dialog mono = export(R.id.exportOggButton);
        // The OGG from the first run already exists, so OK is disabled and Replace overwrites the
        // file.
        click(mono, R.id.replaceButton);
        assertTrue(waitFor(() -> visible(mono, R.id.intentsLinksLayout), EXPORT_TIMEOUT_MS));
        oggdec = new ProcessBuilder("oggdec", "-Q", "-o", decoded.getPath(), ogg.getPath()).inheritIO().start();
        assertEquals(0, oggdec.waitFor());
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(decoded.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes 22 and 23 of the WAV header hold the channel count.
        assertEquals(1, b.getShort(22));
        // The data follows the 44-byte header, at 2 bytes per mono frame.
        seconds = (b.capacity() - 44) / 2.0 / RATE;
        assertTrue("mono, the song's length: " + seconds, seconds >= HITS * 0.25 && seconds < HITS * 0.25 + 1);
    }

    @Test
    public void tabExportWritesTheHitsOfEachSlot() throws Exception {
        makeSong();
        Dialog dialog = export(R.id.exportTabButton);
        assertEquals("Band - Song", text(dialog, R.id.exportNameEditText));
        // Without the folder the save fails with a toast and no success view; the same dialog then
        // succeeds once the folder is back.
        assertTrue(folder().delete());
        click(dialog, R.id.okButton);
        assertEquals("error, file not saved", ShadowToast.getTextOfLatestToast());
        assertFalse(visible(dialog, R.id.successTextView));
        assertTrue(folder().mkdirs());
        click(dialog, R.id.okButton);

        File tab = new File(folder(), "Band - Song.txt");
        assertEquals(tab.getPath(), text(dialog, R.id.successFilePathTextView));
        assertTrue(visible(dialog, R.id.intentsLinksLayout));
        assertEquals(tablature(), new String(Files.readAllBytes(tab.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void exportsNeedTheFolderRefuseSeparatorsAndOfferReplace() throws Exception {
        makeSong();
        File folder = folder();
        // If the save folder is missing, the chooser refuses to open and shows a toast instead of
        // the dialog.
        assertTrue(folder.delete());
        openExportChooser();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot export song..."));
        assertNull(fragment(ExportSongDialogFragment.TAG));
        assertTrue(folder.mkdirs());

        int[] buttons = {R.id.exportWavButton, R.id.exportOggButton, R.id.exportTabButton};
        String[] extensions = {".wav", ".ogg", ".txt"};
        for (int i = 0; i < buttons.length; i++) {
            File existing = new File(folder, "Band - Song" + extensions[i]);
            // A one-byte file with the default name puts the dialog into its "file exists" state.
            Files.write(existing.toPath(), new byte[]{1});
            Dialog dialog = export(buttons[i]);
            assertFalse(extensions[i], dialog.findViewById(R.id.okButton).isEnabled());
            assertTrue(extensions[i], visible(dialog, R.id.replaceButton) && visible(dialog, R.id.fileExistsTextView));

            EditText name = dialog.findViewById(R.id.exportNameEditText);
            // A slash is a path separator, so typing it shows a toast, and the changed name no
            // longer clashes.
            name.setText("AC/DC");
            assertEquals(main.getString(R.string.unauthorized_character), ShadowToast.getTextOfLatestToast());
            assertTrue(extensions[i], dialog.findViewById(R.id.okButton).isEnabled());
            assertFalse(extensions[i], visible(dialog, R.id.replaceButton) || visible(dialog, R.id.fileExistsTextView));
            // Indexes 0 and 1 are the WAV and OGG buttons.
            if (i < 2) {
                // The audio exports put a space in place of the separator while typing.
                assertEquals("AC DC", name.getText().toString());
                click(dialog, R.id.cancelButton);
            } else {
                // The tab keeps what was typed and leaves the separator out of the file name.
                click(dialog, R.id.okButton);
                assertTrue(new File(folder, "AC DC.txt").exists());
                click(dialog, R.id.cancelButton);

                // Reopening brings back the default name; Replace overwrites the one-byte file
                // with the full tablature.
                dialog = export(buttons[i]);
                click(dialog, R.id.replaceButton);
                assertEquals(tablature(), new String(Files.readAllBytes(existing.toPath()), StandardCharsets.UTF_8));
            }
        }

        // The folder gone while the WAV export's dialog is open: the export stops and says why.
        Dialog wav = export(R.id.exportWavButton);
        // File.delete fails on a folder that is not empty, so the files go first.
        for (File file : folder.listFiles()) {
            assertTrue(file.delete());
        }
        assertTrue(folder.delete());
        click(wav, R.id.replaceButton);
        // With no folder, the Player cannot create its temporary raw file; it stops, and the toast
        // names that file.
        assertTrue(waitFor(() -> main.mPlayer.mStopped && ShadowToast.getTextOfLatestToast().toString().contains("raw.tmp"), 10000));
    }

    /** Builds the song of this class in the app's model. */
    private void makeSong() {
        // Storage permission is granted before the app starts.
        grantStorage();
        startApp();
        Song song = main.oSong;
        song.setArtistName("Band");
        song.setTitle("Song");
        song.setTempo(240);
        Sequence intro = song.getSequence(0);
        intro.setTitle("Intro");
        // addSequence returns the new sequence's index, and the first palette color is used.
        Sequence verse = song.getSequence(song.addSequence("Verse", main.getResources().getStringArray(R.array.sequences_colors)[0]));
        // Slot 1 of the sequencer holds the Verse; a repeat of 2 plays it twice in the song.
        song.getSequencer().getSequence(1).setRepeat(2);
        for (int bar = 0; bar < 2; bar++) {
            // With 16 dots per bar, dots 0, 4, 8 and 12 fall on the beats.
            for (int dot = 0; dot < 16; dot += 4) {
                // Notes 36, 38 and 42 are the sounds the tablature writes as BD, SD and CH.
                intro.getMeasure(bar).getBeatDot(dot).switchBeat(dot % 8 == 0 ? 36 : 38);
                verse.getMeasure(bar).getBeatDot(dot).switchBeat(42);
            }
        }
    }

    private static String tablature() {
        // Each bar is a block of 16 characters between bars, with x for a hit; the Verse appears
        // twice because it plays twice.
        String verse = "Verse\nCH  |x---x---x---x---|x---x---x---x---|\n\n";
        return "Intro\nBD  |x-------x-------|x-------x-------|\nSD  |----x-------x---|----x-------x---|\n\n" + verse + verse;
    }

    private void openExportChooser() {
        ListView drawer = main.findViewById(R.id.drawer_list);
        // The drawer's sixth entry is export.
        drawer.performItemClick(null, 5, 5);
        idle();
    }

    /** Opens the export chooser from the drawer and taps one of its buttons. */
    private Dialog export(int button) {
        openExportChooser();
        // The first latestDialog is the chooser, and the second is the export dialog its button
        // opened.
        click(latestDialog(), button);
        return latestDialog();
    }

    private File folder() {
        return new File(Environment.getExternalStorageDirectory(), main.getString(R.string.sd_card_save_folder));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean visible(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The frames (left plus right) of a 16-bit stereo WAV at the Player's rate, whose header must match its data. */
    private static int[] pcm(File wav) throws Exception {
        byte[] bytes = Files.readAllBytes(wav.toPath());
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The tags at offsets 0, 8 and 36 confirm a 44-byte canonical header with the data chunk
        // directly after the fmt chunk.
        assertEquals("RIFFWAVEdata", new String(bytes, 0, 4, StandardCharsets.US_ASCII)
                + new String(bytes, 8, 4, StandardCharsets.US_ASCII) + new String(bytes, 36, 4, StandardCharsets.US_ASCII));
        assertEquals(2, b.getShort(22));
        assertEquals(RATE, b.getInt(24));
        assertEquals(16, b.getShort(34));
        assertEquals("RIFF size", bytes.length - 8, b.getInt(4));
        assertEquals("data size", bytes.length - 44, b.getInt(40));
        // Each stereo 16-bit frame takes 4 bytes.
        int[] frames = new int[(bytes.length - 44) / 4];
        for (int i = 0; i < frames.length; i++) {
            // The sum of left and right can exceed the short range, which is why frames are ints.
            frames[i] = b.getShort(44 + 4 * i) + b.getShort(46 + 4 * i);
        }
        return frames;
    }

    /** Where the mix starts to sound after at least 50 ms of silence. */
    private static List<Integer> onsets(int[] mix) {
        List<Integer> onsets = new ArrayList<>();
        // Starting quiet at RATE makes the first nonzero frame count as an onset.
        int quiet = RATE;
        for (int i = 0; i < mix.length; i++) {
            if (mix[i] == 0) {
                quiet++;
            } else {
                // RATE / 20 frames is 50 ms of unbroken zero frames.
                if (quiet >= RATE / 20) {
                    onsets.add(i);
                }
                quiet = 0;
            }
        }
        return onsets;
    }

    /** A raw mono 16-bit sample of the app, behind its 44-byte header. */
    private short[] sample(int rawId) throws Exception {
        try (InputStream in = main.getResources().openRawResource(rawId)) {
            ByteBuffer b = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
            // Samples follow the 44-byte header at 2 bytes each.
            short[] sample = new short[(b.capacity() - 44) / 2];
            for (int i = 0; i < sample.length; i++) {
                sample[i] = b.getShort(44 + 2 * i);
            }
            return sample;
        }
    }

    /** The best normalised correlation of the sample with the mix from about that frame. */
    private static double correlation(int[] mix, int from, short[] sample) {
        double best = 0;
        // Trying lags from -3 to 3 absorbs an offset of a few frames around the given start.
        for (int lag = -3; lag <= 3; lag++) {
            double xy = 0, xx = 0, yy = 0;
            for (int i = 0; i < sample.length && from + lag + i < mix.length; i++) {
                // Math.max clamps any negative index to frame 0 at the very start of the mix.
                double x = mix[Math.max(0, from + lag + i)];
                xy += x * sample[i];
                xx += x * x;
                yy += (double) sample[i] * sample[i];
            }
            // xy / sqrt(xx * yy) is the cosine similarity, which ignores gain, so a sample mixed
            // at a different volume still scores near 1.
            best = Math.max(best, xy / Math.sqrt(xx * yy));
        }
        return best;
    }
}
