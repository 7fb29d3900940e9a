/*
 * Robolectric tests of song files as a user handles them: the New Song dialog and its tempo
 * controls, Save and Save As naming, loading from the songs list, each row's popup menu, export
 * all to the SD card in its three modes, and the list of songs on the SD card. The files
 * themselves are checked on disk, through app() for the app's files folder and sd() for the SD
 * card folder named by a string resource, by comparing bytes, lengths and modification times.
 * Drawer entries are tapped by fixed position. row() lays a list out before use so that its rows
 * exist as views, and rowMenu() opens a row's popup and taps an item by id. makeSong() creates and
 * saves a named song, which most tests use as their starting data.
 */
package net.raltenix.drumsequencer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Song files: new, save, save as, load, a song's menu, export all and the songs on the SD card. */
public class SongFilesTest extends AppTestCase {

    /**
     * Positions in the drawer list used by drawer(int).
     */
    private static final int NEW_SONG = 1, MY_SONGS = 2, SAVE = 3;


    @Test
    public void newSongSavedThenLoadedComesBackWithItsDrumset() throws Exception {
        startApp();
        drawer(NEW_SONG);
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.input_song_artist)).setText("Ann");
        ((EditText) dialog.findViewById(R.id.input_song_title)).setText("Loop");
        ((EditText) dialog.findViewById(R.id.input_first_sequence_title)).setText("Intro");
        Spinner kits = dialog.findViewById(R.id.drumset_spinner);
        // Index 8 of the kit spinner is the 808-Rhythms kit, as the check below confirms.
        kits.setSelection(8);
        assertEquals("808-Rhythms", kits.getSelectedItem().toString());
        // One tap on plus; the song is then expected to have a tempo of 121.
        click(dialog, R.id.button_tempo_plus);
        click(dialog, R.id.button_ok);

        assertNotNull(fragment("sequencer_fragment"));
        assertEquals("Loop", main.getSupportActionBar().getSubtitle().toString());
        assertEquals(121, main.oSong.getTempo());
        assertEquals("Intro", main.oSong.getSequence(0).getTitle());
        // Puts a beat on the first dot of the first measure, so playing the reloaded song has
        // something to sound.
        main.oSong.getSequence(0).getMeasure(0).getBeatDot(0).switchBeat(39);

        SequencerFragment sequencer = fragment("sequencer_fragment");
        // A song with no file yet opens Save As, with the name filled in as artist, a dash and the
        // title.
        sequencer.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        Dialog saveAs = latestDialog();
        assertEquals("Ann - Loop", ((EditText) saveAs.findViewById(R.id.saveSongInputFileTitle)).getText().toString());
        click(saveAs, R.id.button_ok);
        assertTrue(app("Ann - Loop.drs").exists());
        assertEquals("Ann - Loop.drs", main.oSong.getFilePath());
        // The saved file is replaced by a folder of the same name, so writing must fail and save()
        // must return false.
        app("Ann - Loop.drs").delete();
        assertTrue(app("Ann - Loop.drs").mkdir());
        assertFalse("a failed write is not reported as saved", main.oSong.save(main));
        assertTrue(app("Ann - Loop.drs").delete());
        // Now that the song has a file path, Save writes the file again without opening a dialog.
        sequencer.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertTrue("a song with a file is saved without asking", app("Ann - Loop.drs").exists());

        drawer(NEW_SONG);
        click(latestDialog(), R.id.button_ok);
        // A default new song gets the Punk kit, so finding 808-Rhythms after the load shows that
        // the kit came from the file.
        assertEquals("Punk", main.oSong.getDrumset().getName());

        drawer(MY_SONGS);
        ListView songs = list(LoadSongFragment.TAG);
        assertEquals(1, songs.getCount());
        // Tapping a row asks for confirmation; the positive answer loads the song.
        click(row(songs, 0), R.id.mainLayout);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(fragment("sequencer_fragment"));
        assertEquals("Loop", main.oSong.getTitle());
        assertEquals("Ann - Loop.drs", main.oSong.getFilePath());
        assertEquals("808-Rhythms", main.oSong.getDrumset().getName());
        assertEquals("Loop", main.getSupportActionBar().getSubtitle().toString());

        // The clap is in the 808 kit alone: the Player plays it once it has the loaded kit.
        main.findViewById(R.id.playerPlayButton).performClick();
        // Sound is polled for up to 5000 ms, since playback runs asynchronously.
        assertTrue(waitFor(this::soundHeard, 5000));
        main.findViewById(R.id.playerStopButton).performClick();
    }

    @Test
    public void anEmptiedTempoBecomesTheMinimumTapsGiveTheirPaceAndTempoStaysInRange() throws Exception {
        startApp();
        drawer(NEW_SONG);
        Dialog dialog = latestDialog();
        EditText tempo = dialog.findViewById(R.id.input_tempo);
        tempo.setText("");
        // An empty field counts as the minimum of 40: minus stays at 40 and plus gives 41.
        click(dialog, R.id.button_tempo_minus);
        assertEquals("40", tempo.getText().toString());
        tempo.setText("");
        click(dialog, R.id.button_tempo_plus);
        assertEquals("41", tempo.getText().toString());
        tempo.setText("");
        // A long press steps by 10: from an empty field, plus gives 50 and minus falls back to the
        // floor of 40.
        dialog.findViewById(R.id.button_tempo_plus).performLongClick();
        assertEquals("50", tempo.getText().toString());
        tempo.setText("");
        dialog.findViewById(R.id.button_tempo_minus).performLongClick();
        assertEquals("40", tempo.getText().toString());
        // Four digits typed leave "234"; the field keeps three characters.
        tempo.setText("1234");
        assertEquals("234", tempo.getText().toString());
        tempo.setText("5");
        // Leaving the field with a value below 40, or with an empty value, raises it to 40.
        tempo.getOnFocusChangeListener().onFocusChange(tempo, false);
        assertEquals("40", tempo.getText().toString());
        tempo.setText("");
        tempo.getOnFocusChangeListener().onFocusChange(tempo, false);
        assertEquals("40", tempo.getText().toString());
        tapAt150Bpm(dialog.findViewById(R.id.button_tempo_tap));
        assertTapped(Integer.parseInt(tempo.getText().toString()));
        tempo.setText("");
        // An empty tempo at OK gives a song at 40.
        click(dialog, R.id.button_ok);
        assertEquals(40, main.oSong.getTempo());

        drawer(NEW_SONG);
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.input_tempo)).setText("999");
        click(dialog, R.id.button_ok);
        assertEquals(300, main.oSong.getTempo());
    }

    @Test
    public void saveAsRefusesBadCharactersAndTakenNames() {
        startApp();
        makeSong("Taken");
        drawer(NEW_SONG);
        // The new song has neither an artist nor a title, so Save As starts with no name and OK
        // disabled.
        click(latestDialog(), R.id.button_ok);
        drawer(SAVE);
        Dialog dialog = latestDialog();
        EditText name = dialog.findViewById(R.id.saveSongInputFileTitle);
        View ok = dialog.findViewById(R.id.button_ok);
        assertFalse("a song without artist or title has no name yet", ok.isEnabled());
        name.setText("Taken");
        assertFalse(ok.isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.saveSongFileExists).getVisibility());
        name.setText("Free");
        assertTrue(ok.isEnabled());
        assertEquals(View.GONE, dialog.findViewById(R.id.saveSongFileExists).getVisibility());
        // The star is dropped from the name, which leaves Taken, a name already used; so OK stays
        // disabled and the warning shows.
        name.setText("Taken*");
        assertFalse("saved as Taken.drs", ok.isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.saveSongFileExists).getVisibility());
        // A name made only of characters that are dropped is as good as empty.
        name.setText(" / ");
        assertFalse(ok.isEnabled());
        // Typing a character that is not allowed shows a toast; the saved file then becomes "a
        // b.drs".
        name.setText("a/b*");
        assertEquals(main.getString(R.string.unauthorized_character), ShadowToast.getTextOfLatestToast());
        click(dialog, R.id.button_ok);
        assertEquals("the bad characters are dropped", "a b.drs", main.oSong.getFilePath());
        assertTrue(app("a b.drs").exists());
    }

    @Test
    public void aSongsMenuShowsInfoDuplicatesRenamesSharesAndDeletes() throws Exception {
        startApp();
        makeSong("One");
        drawer(MY_SONGS);
        ListView songs = list(LoadSongFragment.TAG);

        rowMenu(songs, 0, R.id.info);
        Dialog info = latestDialog();
        // The info dialog shows the app's files folder; tapping that path starts no activity.
        assertEquals(main.getFilesDir().getPath(), text(info, R.id.folderTextView));
        click(info, R.id.folderTextView);
        assertNull("the app's own folder is private", shadowOf(main).getNextStartedActivity());
        // The size is digits with an optional k before B, and the date is in year-month-day
        // hours:minutes:seconds form.
        assertTrue(text(info, R.id.weightTextView).matches("[\\d.,]+ k?B"));
        assertTrue(text(info, R.id.dateTextView).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        click(info, R.id.button_cancel);

        rowMenu(songs, 0, R.id.duplicate);
        Dialog duplicate = latestDialog();
        View ok = duplicate.findViewById(R.id.button_ok);
        // Duplicate starts from the song's own name, which is taken, so OK is hidden, and an empty
        // name keeps it hidden.
        assertEquals("the name taken at first hides OK", View.GONE, ok.getVisibility());
        ((EditText) duplicate.findViewById(R.id.duplicateSongInputFileTitle)).setText("");
        assertEquals(View.GONE, ok.getVisibility());
        ((EditText) duplicate.findViewById(R.id.duplicateSongInputFileTitle)).setText("Two");
        click(duplicate, R.id.button_ok);
        // The duplicate is a byte-for-byte copy of the source.
        assertArrayEquals(Files.readAllBytes(app("One.drs").toPath()), Files.readAllBytes(app("Two.drs").toPath()));
        // The list is looked up again after the change.
        songs = list(LoadSongFragment.TAG);
        assertEquals(2, songs.getCount());

        // Row 1 is Two; rename keeps OK disabled for its current name, for a taken name and for an
        // empty one.
        rowMenu(songs, 1, R.id.rename);
        Dialog rename = latestDialog();
        ok = rename.findViewById(R.id.button_ok);
        EditText name = rename.findViewById(R.id.renameSongInputFileTitle);
        assertFalse(ok.isEnabled());
        name.setText("One");
        assertFalse(ok.isEnabled());
        assertEquals(View.VISIBLE, rename.findViewById(R.id.fileExists).getVisibility());
        name.setText("Three");
        assertTrue(ok.isEnabled());
        name.setText("");
        assertFalse(ok.isEnabled());
        name.setText("Three");
        click(rename, R.id.button_ok);
        assertFalse(app("Two.drs").exists());
        assertTrue(app("Three.drs").exists());
        songs = list(LoadSongFragment.TAG);
        // After the rename, Three.drs sorts second, after One.drs.
        assertEquals("Three.drs", songs.getItemAtPosition(1));

        // Share sends a chooser that wraps a multiple send, whose first stream is the FileProvider
        // URI of the song.
        rowMenu(songs, 0, R.id.share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://net.raltenix.drumsequencer.provider/songs/One.drs"), streams.get(0));

        rowMenu(songs, 1, R.id.delete);
        // The negative answer keeps the file.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(app("Three.drs").exists());
        rowMenu(songs, 1, R.id.delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(app("Three.drs").exists());
        assertEquals(main.getString(R.string.message_song_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(1, songs.getCount());

        // The file is deleted from under the list; deleting the row then reports failure but still
        // removes the row.
        app("One.drs").delete();
        rowMenu(songs, 0, R.id.delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.message_song_not_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("the row goes all the same", 0, songs.getCount());
    }

    @Test
    public void aSongIsCopiedToTheSdCardAndReplacedThereAfterConfirming() throws Exception {
        // Storage access is granted before the app starts, so the copy needs no permission
        // request.
        grantStorage();
        startApp();
        makeSong("One");
        drawer(MY_SONGS);
        ListView songs = list(LoadSongFragment.TAG);
        rowMenu(songs, 0, R.id.copy_to_sd_card);
        assertArrayEquals(Files.readAllBytes(app("One.drs").toPath()), Files.readAllBytes(sd("One.drs").toPath()));
        // The toast names the full path of the file on the SD card.
        assertEquals(main.getString(R.string.file_save_in, sd("One.drs").getPath()), ShadowToast.getTextOfLatestToast());

        // The file on the SD card now differs from the app's copy, so copying again asks first;
        // Cancel leaves "old" in place.
        Files.write(sd("One.drs").toPath(), "old".getBytes());
        rowMenu(songs, 0, R.id.copy_to_sd_card);
        Dialog confirm = latestDialog();
        assertEquals(main.getString(R.string.confirm_replace_file_on_sd_card, "One.drs"), text(confirm, R.id.messageTextView));
        click(confirm, R.id.button_cancel);
        assertEquals("old", new String(Files.readAllBytes(sd("One.drs").toPath())));
        rowMenu(songs, 0, R.id.copy_to_sd_card);
        // Replace overwrites the SD card file with the app's bytes.
        click(latestDialog(), R.id.replaceButton);
        assertArrayEquals(Files.readAllBytes(app("One.drs").toPath()), Files.readAllBytes(sd("One.drs").toPath()));
    }

    @Test
    public void exportAllFollowsEachModeAndReportsEveryFile() throws Exception {
        startApp();
        makeSong("A");
        makeSong("B");
        drawer(MY_SONGS);
        LoadSongFragment songs = fragment(LoadSongFragment.TAG);
        songs.onOptionsItemSelected(new RoboMenuItem(R.id.action_export_all_sd_card));
        // Without the permission no dialog opens; instead the app requests it with code 3.
        assertNull("no dialog without the permission", fragment(LoadSongExportAllDialogFragment.TAG));
        assertEquals(3, shadowOf(main).getLastRequestedPermission().requestCode);
        grantStorage();
        // Delivers the granted result for the same code, as the system would.
        main.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        Files.write(sd("A.drs").toPath(), "newer".getBytes());
        // A.drs on the SD card is made 60 seconds newer than the app's copy.
        sd("A.drs").setLastModified(app("A.drs").lastModified() + 60000);
        assertEquals(Arrays.asList("A.drs not replaced (" + main.getString(R.string.external_file_newer) + ")",
                "B.drs created"), exportAll(songs, 2));
        assertEquals("newer", new String(Files.readAllBytes(sd("A.drs").toPath())));
        assertTrue(sd("B.drs").exists());
        // A second run in mode 2 leaves B.drs alone, because the copy just made has the same age
        // as the app's file.
        assertEquals("the same age once copied", Arrays.asList("A.drs not replaced (" + main.getString(R.string.external_file_newer) + ")",
                "B.drs not replaced"), exportAll(songs, 2));
        // Mode 1 replaces nothing, and mode 0 replaces both, even the newer A.drs.
        assertEquals(Arrays.asList("A.drs not replaced", "B.drs not replaced"), exportAll(songs, 1));
        assertEquals("newer", new String(Files.readAllBytes(sd("A.drs").toPath())));
        assertEquals(Arrays.asList("A.drs replaced", "B.drs replaced"), exportAll(songs, 0));
        assertArrayEquals(Files.readAllBytes(app("A.drs").toPath()), Files.readAllBytes(sd("A.drs").toPath()));

        // A copy that cannot be written says so, and leaves the song's age alone.
        assertTrue(sd("B.drs").delete() && sd("B.drs").mkdir());
        long age = app("B.drs").lastModified();
        List<String> lines = exportAll(songs, 0);
        assertEquals("A.drs replaced", lines.get(0));
        // The failure line starts with the SD card path, and the app's file keeps its modification
        // time.
        assertTrue(lines.get(1), lines.get(1).startsWith("B.drs not replaced (" + sd("B.drs").getPath()));
        assertEquals(age, app("B.drs").lastModified());
    }

    @Test
    public void songsOnTheSdCardAreCopiedInAndTheirMenuActsOnTheSdCardFile() throws Exception {
        startApp();
        makeSong("A");
        makeSong("B");
        drawer(MY_SONGS);
        ListView songs = list(LoadSongFragment.TAG);
        LoadSongFragment mySongs = fragment(LoadSongFragment.TAG);
        mySongs.onOptionsItemSelected(new RoboMenuItem(R.id.action_load_song_sd_card));
        assertNull("no list without the permission", fragment(LoadSongSDCardFragment.TAG));
        // Opening the SD card list without the permission requests it with code 4 and shows no
        // list.
        assertEquals(4, shadowOf(main).getLastRequestedPermission().requestCode);
        grantStorage();
        main.onRequestPermissionsResult(4, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Both songs are copied to the SD card, then B is deleted from the app, so only the SD
        // card has B.
        rowMenu(songs, 0, R.id.copy_to_sd_card);
        rowMenu(songs, 1, R.id.copy_to_sd_card);
        rowMenu(songs, 1, R.id.delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The app's A.drs is made 60 seconds older than the one on the SD card.
        app("A.drs").setLastModified(sd("A.drs").lastModified() - 60000);

        mySongs.onOptionsItemSelected(new RoboMenuItem(R.id.action_load_song_sd_card));
        ListView sdSongs = list(LoadSongSDCardFragment.TAG);
        assertEquals(Arrays.asList("A.drs", "B.drs"), Arrays.asList(sdSongs.getItemAtPosition(0), sdSongs.getItemAtPosition(1)));

        click(row(sdSongs, 1), R.id.mainLayout);
        Dialog copy = latestDialog();
        // B exists only on the SD card, so the dialog offers Copy and not Replace.
        assertEquals(View.GONE, copy.findViewById(R.id.replaceButton).getVisibility());
        click(copy, R.id.copyButton);
        assertEquals(View.VISIBLE, copy.findViewById(R.id.fileCopiedTextView).getVisibility());
        assertArrayEquals(Files.readAllBytes(sd("B.drs").toPath()), Files.readAllBytes(app("B.drs").toPath()));

        click(row(sdSongs, 0), R.id.mainLayout);
        copy = latestDialog();
        // A exists in both places, so Copy is hidden, both dates are shown and the older app
        // copy's date is drawn in the success colour.
        assertEquals(View.GONE, copy.findViewById(R.id.copyButton).getVisibility());
        assertEquals(View.VISIBLE, copy.findViewById(R.id.fileExistsTextView).getVisibility());
        assertFalse(text(copy, R.id.dateTextView).isEmpty());
        assertFalse(text(copy, R.id.dstDateTextView).isEmpty());
        assertEquals("the app's copy is older", ContextCompat.getColor(main, R.color.text_success),
                ((TextView) copy.findViewById(R.id.dstDateTextView)).getCurrentTextColor());
        click(copy, R.id.replaceButton);
        // After Replace, the app's file has the SD card file's length.
        assertEquals(sd("A.drs").length(), app("A.drs").length());

        rowMenu(sdSongs, 0, R.id.info);
        Dialog info = latestDialog();
        // Clears FileProvider's cache of roots before and after the tap, so this test's own
        // folders are used.
        forgetProviderRoots();
        click(info, R.id.folderTextView);
        forgetProviderRoots();
        Intent folder = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps an intent for the SD card folder as a content URI of the app's
        // provider.
        assertEquals(Uri.parse("content://net.raltenix.drumsequencer.provider/external/DrumSequencer"), folder.getData());
        click(info, R.id.button_cancel);

        rowMenu(sdSongs, 0, R.id.rename);
        Dialog rename = latestDialog();
        ((EditText) rename.findViewById(R.id.renameSongInputFileTitle)).setText("B");
        // Rename on the SD card checks names against the SD card files.
        assertFalse("B is taken on the SD card", rename.findViewById(R.id.button_ok).isEnabled());
        ((EditText) rename.findViewById(R.id.renameSongInputFileTitle)).setText("C");
        click(rename, R.id.button_ok);
        assertFalse(sd("A.drs").exists());
        assertTrue(sd("C.drs").exists());
        // Renaming the SD card file leaves the app's song of the same old name in place.
        assertTrue("the app's song stays", app("A.drs").exists());
        sdSongs = list(LoadSongSDCardFragment.TAG);
        assertEquals("C.drs", sdSongs.getItemAtPosition(1));

        rowMenu(sdSongs, 0, R.id.delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Deleting from the SD card list removes only the SD card file.
        assertFalse(sd("B.drs").exists());
        assertTrue("the app's song stays", app("B.drs").exists());
        assertEquals(main.getString(R.string.message_song_deleted), ShadowToast.getTextOfLatestToast());
        click(row(sdSongs, 0), R.id.mainLayout);
        // After the delete, the remaining row opens C.drs, not the deleted file.
        assertEquals("the row left opens its own file", "C.drs", text(latestDialog(), R.id.fileNameTextView));
    }

    @Test
    public void aMissingSdCardFolderOrABadSongFileIsReported() throws Exception {
        grantStorage();
        startApp();
        makeSong("One");
        // An empty name gives the SD card folder itself, which is deleted here.
        File folder = sd("");
        assertTrue(folder.delete());
        drawer(MY_SONGS);
        ListView songs = list(LoadSongFragment.TAG);
        rowMenu(songs, 0, R.id.copy_to_sd_card);
        // Copying to a missing folder shows a toast and does not create the folder.
        assertEquals("Cannot export song...\n" + folder.getPath() + " folder not exists on SD Card", ShadowToast.getTextOfLatestToast());
        assertFalse(folder.exists());

        LoadSongFragment mySongs = fragment(LoadSongFragment.TAG);
        mySongs.onOptionsItemSelected(new RoboMenuItem(R.id.action_load_song_sd_card));
        // The SD card list stays empty and reports the missing folder.
        assertEquals(0, list(LoadSongSDCardFragment.TAG).getCount());
        assertEquals("Folder " + folder.getPath() + " not found on SD Card", ShadowToast.getTextOfLatestToast());

        // The app's file is overwritten with bytes that are not a song; loading it keeps the
        // current song and stays in the sequencer.
        Files.write(app("One.drs").toPath(), "not a song".getBytes());
        String title = main.oSong.getTitle();
        drawer(MY_SONGS);
        click(row(list(LoadSongFragment.TAG), 0), R.id.mainLayout);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("the current song is kept", title, main.oSong.getTitle());
        assertNotNull(fragment("sequencer_fragment"));
    }

    /**
     * Taps the drawer entry at a fixed position instead of matching its title.
     */
    private void drawer(int position) {
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, position, position);
        idle();
    }

    /** A new song from the drawer, saved under that name through the drawer's save. */
    private void makeSong(String name) {
        // The new song keeps the defaults, and the drawer's Save opens Save As, since the song has
        // no file yet.
        drawer(NEW_SONG);
        click(latestDialog(), R.id.button_ok);
        drawer(SAVE);
        Dialog saveAs = latestDialog();
        ((EditText) saveAs.findViewById(R.id.saveSongInputFileTitle)).setText(name);
        click(saveAs, R.id.button_ok);
    }

    /**
     * Runs export all in one mode and returns the report lines, sorted so the checks do not depend
     * on the order in which files are processed.
     */
    private List<String> exportAll(LoadSongFragment songs, int mode) {
        songs.onOptionsItemSelected(new RoboMenuItem(R.id.action_export_all_sd_card));
        Dialog dialog = latestDialog();
        ((Spinner) dialog.findViewById(R.id.modeSpinner)).setSelection(mode);
        click(dialog, R.id.exportButton);
        LinearLayout report = dialog.findViewById(R.id.songResumeLayout);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < report.getChildCount(); i++) {
            lines.add(((TextView) report.getChildAt(i)).getText().toString());
        }
        // Every export is expected to end with the success text visible, even when some files were
        // not replaced.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.successTextView).getVisibility());
        click(dialog, R.id.closeButton);
        lines.sort(null);
        return lines;
    }

    private ListView list(String tag) {
        return fragment(tag).requireView().findViewById(R.id.list);
    }

    private View row(ListView list, int position) {
        // A ListView has no row views until it is measured and laid out, so it is sized at 800 by
        // 1200 first.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        // Child views are indexed from the first visible row, so the position is shifted by it.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Opens a row's menu with its button, then taps the item. */
    private void rowMenu(ListView list, int position, int itemId) {
        click(row(list, position), R.id.song_menu_button);
        // The popup's content is a ListView whose adapter holds MenuItems.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Taps the item whose id matches; when no item matches, nothing is tapped.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /**
     * FileProvider keeps the folders it found on its first use in a static cache, while each test
     * has folders of its own: a second test using it empties the cache around its use.
     */
    private static void forgetProviderRoots() throws Exception {
        // sCache is a private static field, so it is reached by reflection and cleared in place.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static void answer(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private File app(String name) {
        // The song file of that name in the app's private files folder.
        return new File(main.getFilesDir(), name);
    }

    private File sd(String name) {
        // The file in the SD card folder whose name comes from a string resource, under external
        // storage.
        return new File(Environment.getExternalStorageDirectory(), main.getString(R.string.sd_card_save_folder) + "/" + name);
    }
}
