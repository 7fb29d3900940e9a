/*
 * Exercises the app's MIDI export and import through its dialogs, reading written files back with
 * the com.leff.midi classes. Export tests build a song, open the export dialog from the drawer
 * with openMidiExport, and turn each written track into tick=bytes strings with channelEvents and
 * hex. Import tests write groove.mid with writeGroove, hand it to MainActivity as an ACTION_VIEW
 * audio/midi intent, and check both the import dialog and the sequences it creates. Each test
 * grants storage and starts the app before touching main.
 */
package net.raltenix.drumsequencer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.leff.midi.MidiFile;
import com.leff.midi.MidiTrack;
import com.leff.midi.event.ChannelEvent;
import com.leff.midi.event.Controller;
import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.meta.Tempo;
import com.leff.midi.event.meta.TimeSignature;
import com.leff.midi.event.meta.TrackName;

import net.raltenix.drumsequencer.project.Sequence;
import net.raltenix.drumsequencer.project.Song;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Export of the song to MIDI, import of a MIDI file, and the rules of the com.leff.midi stand-in they use. */
public class MidiTest extends AppTestCase {

    /**
     * Builds a two-slot song and checks the single-file export track by track: tempo meta events,
     * sequence markers, then the channel events of every note.
     */
    @Test
    public void exportSongWritesTempoMarkersAndNotesOfEachSlot() throws Exception {
        grantStorage();
        startApp();
        // main.oSong is read after startApp, so the song edited here is the one the export dialog
        // writes.
        Song song = main.oSong;
        song.setTempo(100);
        // The first slot gets a drum note and a melodic note on the same dot, so the channel track
        // must interleave two channels at tick 0.
        song.getSequence(0).getMeasure(0).getBeatDot(0).switchBeat(36);
        song.getSequence(0).getMeasure(0).getBeatDot(0).switchMelodicBeat(103, 5);
        // addSequence returns the index of the new sequence, which is then used to place the snare
        // in it.
        int chorus = song.addSequence("Chorus", "#ffffff");
        song.getSequence(chorus).getMeasure(1).getBeatDot(2).switchBeat(38);

        Dialog dialog = openMidiExport();
        ((EditText) dialog.findViewById(R.id.exportNameEditText)).setText("Two parts");
        click(dialog, R.id.okButton);

        // The export writes into saveFolder() under the typed name plus .mid, and the dialog shows
        // that full path.
        File file = new File(saveFolder(), "Two parts.mid");
        assertEquals(file.getPath(), ((TextView) dialog.findViewById(R.id.successFilePathTextView)).getText().toString());
        MidiFile midi = new MidiFile(file);
        // Three tracks: tempo, markers, and the one holding the channel events.
        assertEquals(3, midi.getTrackCount());
        assertEquals(480, midi.getResolution());

        // Tempo track: name, 4/4 and 100 BPM at 0, then the second slot's 4/4 where it starts
        // (2 bars of 16 dots, 120 ticks a dot).
        List<MidiEvent> tempo = midi.getTracks().get(0).getEvents();
        assertEquals("Tempo", ((TrackName) tempo.get(0)).getTrackName());
        // 600000 microseconds a quarter note is 60,000,000 / 100, the song tempo set above.
        assertEquals(600000, ((Tempo) tempo.get(2)).getMpqn());
        TimeSignature second = (TimeSignature) tempo.get(3);
        assertEquals(3840, second.getTick());
        assertEquals(4, second.getNumerator());
        assertEquals(4, second.getRealDenominator());

        // Each marker carries a slot's sequence title at the tick where that slot starts, 0 and
        // 3840.
        List<MidiEvent> markers = midi.getTracks().get(1).getEvents();
        assertEquals("Marker tick=0: Sequence 1", markers.get(1).toString());
        assertEquals("Marker tick=3840: Chorus", markers.get(2).toString());

        // Program 3 on channel 3 before its note (48 + 5 semitones), the kick on channel 10, each
        // ended by a velocity 0 note-on 100 ticks later; the snare at 3840 + 1920 + 2 * 120.
        assertEquals("0=C303 0=99247F 0=93357F 100=992400 100=933500 6000=99267F 6100=992600",
                channelEvents(midi.getTracks().get(2)));
        // The length ends at the snare's closing note-on, 6000 + 100, the latest event in the
        // file.
        assertEquals(6100, midi.getLengthInTicks());
    }

    /**
     * Checks the name filter, the replace state when the file already exists, the
     * one-file-per-slot export, and that a write failure is reported as an error.
     */
    @Test
    public void exportRefusesBadCharactersOffersReplaceAndSplitsSlotsIntoFiles() throws Exception {
        grantStorage();
        startApp();
        main.oSong.getSequence(0).getMeasure(0).getBeatDot(4).switchBeat(42);
        main.oSong.addSequence("Chorus", "#ffffff");

        Dialog dialog = openMidiExport();
        ((EditText) dialog.findViewById(R.id.exportNameEditText)).setText("Two/parts");
        // Typing the slash raises the toast at once, before any button is pressed.
        assertEquals(main.getString(R.string.unauthorized_character), ShadowToast.getTextOfLatestToast());
        click(dialog, R.id.okButton);
        // The file written is "Two parts.mid", so the slash does not reach the file name.
        assertTrue(new File(saveFolder(), "Two parts.mid").isFile());
        click(dialog, R.id.cancelButton);

        dialog = openMidiExport();
        ((EditText) dialog.findViewById(R.id.exportNameEditText)).setText("Two parts");
        // With "Two parts.mid" now on disk, OK is disabled and the replace button and notice are
        // shown instead.
        assertFalse(dialog.findViewById(R.id.okButton).isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.replaceButton).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.fileExistsTextView).getVisibility());

        // The per-slot export makes a folder named after the export, holding one file per slot
        // named after its sequence.
        click(dialog, R.id.exportSeparateSequencesButton);
        File folder = new File(saveFolder(), "Two parts");
        String[] names = folder.list();
        // File.list gives no set order, so the names are sorted before comparing.
        Arrays.sort(names);
        assertArrayEquals(new String[] {"Chorus.mid", "No name 1.mid"}, names);
        MidiFile first = new MidiFile(new File(folder, "No name 1.mid"));
        // Two tracks per slot file, against three in the single file.
        assertEquals(2, first.getTrackCount());
        // The hi-hat of dot 4 lasts one dot; "End" closes the file at 2 bars.
        assertEquals("480=992A64 600=992A00", channelEvents(first.getTracks().get(1)));
        assertEquals(3840, first.getLengthInTicks());
        click(dialog, R.id.cancelButton);

        // Files that cannot be written are not reported as exported.
        assertTrue(new File(saveFolder(), "Busy.mid").mkdir() && new File(saveFolder(), "Busy/Chorus.mid").mkdirs());
        // A directory named Busy.mid makes the replace path fail, and a directory at
        // Busy/Chorus.mid makes the per-slot path fail on the Chorus file; both buttons must end
        // with the error toast and no success text.
        for (int button : new int[] {R.id.replaceButton, R.id.exportSeparateSequencesButton}) {
            dialog = openMidiExport();
            ((EditText) dialog.findViewById(R.id.exportNameEditText)).setText("Busy");
            // Clearing toasts first means the toast read below comes from this click alone.
            ShadowToast.reset();
            click(dialog, button);
            assertEquals("error, file not saved", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, dialog.findViewById(R.id.successTextView).getVisibility());
            click(dialog, R.id.cancelButton);
        }
    }

    /**
     * Opens groove.mid through an ACTION_VIEW intent, checks what the import dialog reads, imports
     * it beside the existing song, then checks that a file that is not MIDI is refused with a
     * toast.
     */
    @Test
    public void midiFileSentToTheAppImportsItsSequencesIntoTheSequencer() throws Exception {
        grantStorage();
        startApp();
        // With no marker controllers in the file, the dialog proposes sequences of 4 bars: the
        // boundary at 7680 is 4 × 1920, a 4/4 bar at 480 ppq.
        File file = writeGroove(new MidiTrack());
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/midi");
        List<ResolveInfo> handlers = main.getPackageManager().queryIntentActivities(view, 0);
        // The package manager resolves an audio/midi view to MainActivity first.
        assertEquals(MainActivity.class.getName(), handlers.get(0).activityInfo.name);

        // Sent from another app, the view intent starts a MainActivity of its own.
        main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        // The activity opened by the intent shows the import dialog under this tag with no click
        // needed.
        ImportMidiDialogFragment fragment = fragment("import_midi_dialog_fragment");
        Dialog dialog = fragment.requireDialog();
        assertEquals("BPM 100", text(dialog, R.id.bpmTextView));
        assertEquals("Time signature 4/4", text(dialog, R.id.timeSignatureTextView));
        assertEquals("mSequencesCount: 2", text(dialog, R.id.sequencesCountTextView));
        ViewGroup boundaries = dialog.findViewById(R.id.sequencesLayout);
        // Child 1 is the second sequence; its text gives its number and its start tick.
        assertEquals("2 - 7680", ((TextView) boundaries.getChildAt(1)).getText().toString());
        // The channel row shows the lowest and highest note used: 36 and 42 among 36, 42 and 38.
        View drums = ((ViewGroup) dialog.findViewById(R.id.channelsLayout)).getChildAt(0);
        assertEquals("36", text(drums, R.id.lowerNoteTextView));
        assertEquals("42", text(drums, R.id.higherNoteTextView));

        click(dialog, R.id.button_ok);
        // The song's own sequence stays empty; 4/4 gives 4 beats of 8 dots, 60 ticks a dot.
        Song song = main.oSong;
        // Three slots: the app's own plus one per imported sequence.
        assertEquals(3, song.getSequencer().getNbSequences());
        assertEquals(0, song.getSequence(0).getMidiNoteUsageCount(36));
        Sequence verse = song.getSequence(1);
        // The "4.0b" matches the 4 bars asserted next.
        assertEquals("Groove 1 4.0b", verse.getTitle());
        assertEquals(4, verse.getNbMeasures());
        // At 60 ticks a dot, the kick at 0 is dot 0, the hi-hat at 240 dot 4, the snare at 480 dot
        // 8.
        assertTrue(verse.getMeasure(0).getBeatDot(0).hasBeat(36));
        assertTrue(verse.getMeasure(0).getBeatDot(4).hasBeat(42));
        assertTrue(verse.getMeasure(0).getBeatDot(8).hasBeat(38));
        // The kick at 8640 falls 960 ticks into the second sequence, which starts at 7680: 960 /
        // 60 is dot 16 of its first bar.
        assertTrue(song.getSequence(2).getMeasure(0).getBeatDot(16).hasBeat(36));

        // A file with a .mid name and the audio/midi type but plain text content.
        File notMidi = new File(Environment.getExternalStorageDirectory(), "notes.mid");
        Files.write(notMidi.toPath(), "not MIDI".getBytes());
        // onNewIntent reaches the running activity, as a file sent while the app is open does.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(notMidi), "audio/midi"));
        idle();
        assertEquals("Not a MIDI file: " + notMidi, ShadowToast.getTextOfLatestToast());
        // An unreadable file leaves no import dialog open.
        assertNull(fragment("import_midi_dialog_fragment"));

        // The sequencer list shows one row per slot, the last titled from the second imported
        // sequence.
        LinearLayout rows = fragment("sequencer_fragment").requireView().findViewById(R.id.layoutSequences);
        assertEquals(3, rows.getChildCount());
        assertEquals("Groove 2 1.0b", ((TextView) rows.getChildAt(2).findViewById(R.id.sequenceTitle)).getText().toString());
    }

    /**
     * With controller-9 markers in the file and "clear song" ticked, the import replaces the song,
     * taking sequences, tempo and title from the file; a second file without tempo or time
     * signature then checks the defaults.
     */
    @Test
    public void importWithOwnSequenceMarkersAndClearSongReplacesTheSong() throws Exception {
        grantStorage();
        startApp();
        main.oSong.addSequence("Old", "#3f51b5");
        MidiTrack markers = new MidiTrack();
        // Controller(tick, channel, controller, value): controller 9 on channel 0 at ticks 0 and
        // 1920 marks two sequence starts, one bar apart.
        markers.insertEvent(new Controller(0, 0, 9, 1));
        markers.insertEvent(new Controller(1920, 0, 9, 2));
        File file = writeGroove(markers);

        main.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/midi"));
        Dialog dialog = this.<ImportMidiDialogFragment>fragment("import_midi_dialog_fragment").requireDialog();
        assertEquals("mSequencesCount: 2", text(dialog, R.id.sequencesCountTextView));
        // Since the file gives its own sequence markers, the automatic split controls are hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.autoSetSequencesLayout).getVisibility());
        ((CheckBox) dialog.findViewById(R.id.clearSongCheckBox)).setChecked(true);
        click(dialog, R.id.button_ok);
        assertFalse(dialog.isShowing());

        Song song = main.oSong;
        // Clearing the song drops both "Old" and the app's first sequence.
        assertEquals("the imported sequences only", 2, song.getNbSequences());
        assertEquals(100, song.getTempo());
        // The title comes from the file name without its extension, not the track name "Groove",
        // and the action bar subtitle follows it.
        assertEquals("groove", song.getTitle());
        assertEquals("groove", main.getSupportActionBar().getSubtitle());
        assertEquals(2, song.getSequencer().getNbSequences());
        Sequence first = song.getSequenceById(song.getSequencer().getSequenceId(0));
        Sequence second = song.getSequenceById(song.getSequencer().getSequenceId(1));
        // The first sequence spans tick 0 to the marker at 1920, one bar.
        assertEquals("Groove 1 1.0b", first.getTitle());
        assertTrue(first.getMeasure(0).getBeatDot(8).hasBeat(38));
        // 8640 is 6720 past the marker at 1920: bar 3, dot 16.
        assertTrue(second.getMeasure(3).getBeatDot(16).hasBeat(36));

        // Without time signature and tempo, a file is 4/4 at 120 BPM.
        MidiTrack name = new MidiTrack();
        name.insertEvent(new TrackName(0, 0, "Plain"));
        MidiTrack notes = new MidiTrack();
        // insertNote(channel, pitch, velocity, tick, duration): a snare at 480 on zero-based
        // channel 9.
        notes.insertNote(9, 38, 100, 480, 60);
        File plain = new File(Environment.getExternalStorageDirectory(), "plain.mid");
        new MidiFile(480, new ArrayList<>(List.of(name, notes))).writeToFile(plain);
        main.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(plain), "audio/midi"));
        dialog = this.<ImportMidiDialogFragment>fragment("import_midi_dialog_fragment").requireDialog();
        ((CheckBox) dialog.findViewById(R.id.clearSongCheckBox)).setChecked(true);
        click(dialog, R.id.button_ok);
        // The default 120 BPM replaces the 100 left by the previous import.
        assertEquals(120, main.oSong.getTempo());
        assertTrue(main.oSong.getSequence(0).getMeasure(0).getBeatDot(8).hasBeat(38));
    }

    /**
     * A single marker at 0 makes one sequence keeping every bar up to the last note rather than
     * cutting at 4 bars; the automatic split is then checked on a file with a second time
     * signature.
     */
    @Test
    public void aLongLastSequenceKeepsItsLaterBarsAndAutoSetSplitsAtEachTimeSignature() throws Exception {
        grantStorage();
        startApp();
        MidiTrack marker = new MidiTrack();
        marker.insertEvent(new Controller(0, 0, 9, 1));
        main.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(writeGroove(marker)), "audio/midi"));
        click(this.<ImportMidiDialogFragment>fragment("import_midi_dialog_fragment").requireDialog(), R.id.button_ok);
        // One sequence of 5 bars: the kick at 8640 is in bar 5, dot 16.
        Sequence groove = main.oSong.getSequence(1);
        // 8640 / 1920 = 4.5, so the late kick sits in bar index 4 and the sequence needs five
        // bars.
        assertEquals(5, groove.getNbMeasures());
        assertTrue(groove.getMeasure(4).getBeatDot(16).hasBeat(36));
        // Bar 0, dot 16 stays empty, so the late kick is not folded back onto the first bar.
        assertFalse(groove.getMeasure(0).getBeatDot(16).hasBeat(36));

        // A second 4/4 at 7680 and 1 bar a sequence give more boundaries than the 2 sequences hold.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Pictures").mkdirs());
        // TimeSignature(tick, delta, numerator, denominator, meter, division): a 4/4 at 7680, the
        // start of bar 5.
        MidiTrack signature = new MidiTrack();
        signature.insertEvent(new TimeSignature(7680, 0, 4, 4, 24, 8));
        main.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(writeGroove(signature)), "audio/midi"));
        Dialog dialog = this.<ImportMidiDialogFragment>fragment("import_midi_dialog_fragment").requireDialog();
        // After auto-set, child 1 reading "2 - 1920" shows the second sequence now starts after
        // one bar.
        click(dialog, R.id.autoSetSequencesButton);
        ViewGroup boundaries = dialog.findViewById(R.id.sequencesLayout);
        assertEquals("2 - 1920", ((TextView) boundaries.getChildAt(1)).getText().toString());
    }

    /**
     * Where the exports write, both single files and per-slot folders.
     */
    private static File saveFolder() {
        return new File(Environment.getExternalStorageDirectory(), "DrumSequencer");
    }

    /** The drawer's export, then MIDI in the chooser: the MIDI export dialog. */
    private Dialog openMidiExport() {
        // Position 5 of the drawer list opens a chooser dialog holding the MIDI button.
        ListView drawer = main.findViewById(R.id.drawer_list);
        drawer.performItemClick(null, 5, 5);
        // The chooser is the latest dialog; its MIDI button opens the export dialog fragment
        // fetched by tag below.
        click(latestDialog(), R.id.exportMidiButton);
        return this.<ExportSongMidiDialogFragment>fragment("export_song_midi_dialog_fragment").requireDialog();
    }

    /**
     * groove.mid at 480 ppq: 4/4 at 100 BPM, then on channel 10 a kick at 0, a hi-hat at 240, a
     * snare at 480 and a kick at 8640, past the first 4 bars; the given track comes last.
     */
    private static File writeGroove(MidiTrack extra) throws IOException {
        // Track 0 holds name, signature and tempo; TimeSignature() with no arguments gives the 4/4
        // the import dialog reports.
        MidiTrack meta = new MidiTrack();
        meta.insertEvent(new TrackName(0, 0, "Groove"));
        meta.insertEvent(new TimeSignature());
        Tempo tempo = new Tempo();
        tempo.setBpm(100);
        meta.insertEvent(tempo);
        MidiTrack notes = new MidiTrack();
        // Each note lasts 60 ticks, one dot on the import's 4/4 grid.
        notes.insertNote(9, 36, 100, 0, 60);
        notes.insertNote(9, 42, 100, 240, 60);
        notes.insertNote(9, 38, 100, 480, 60);
        notes.insertNote(9, 36, 100, 8640, 60);
        // Every call writes the same groove.mid, replacing the previous one.
        File file = new File(Environment.getExternalStorageDirectory(), "groove.mid");
        // The extra track becomes the third, after meta and notes.
        new MidiFile(480, new ArrayList<>(List.of(meta, notes, extra))).writeToFile(file);
        return file;
    }

    /**
     * Both text overloads read a TextView's text as a String; this one looks inside a dialog, the
     * other inside a view.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The track's channel events as tick=bytes in hex. */
    private static String channelEvents(MidiTrack track) {
        StringBuilder s = new StringBuilder();
        // Meta events such as names, tempos and markers are skipped; channel events are kept in
        // track order.
        for (MidiEvent event : track.getEvents()) {
            if (event instanceof ChannelEvent) {
                // Entries are separated by single spaces, none before the first.
                s.append(s.length() > 0 ? " " : "").append(event.getTick()).append('=').append(hex(event.getEventBytes()));
            }
        }
        return s.toString();
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            // For a Byte argument, %X prints a negative value as its unsigned byte, so each byte
            // gives exactly two digits.
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }
}
