/*
 * Drives MainActivity's catalog screens end to end against a CatalogServer that serves the
 * temporary songs folder, each song stored there as "<id>.drs". Each test first calls startApp,
 * because every helper reads main. saveSong writes the current song into the app's files dir and,
 * when given an id, also copies it into the server folder. search, publish and openRow then reach
 * the screens through the drawer, the menu and list rows, as a user would, and read rows back
 * through the adapters' views. The server starts before each test and stops after it.
 */
package net.raltenix.drumsequencer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import catalog.CatalogServer;
import net.raltenix.drumsequencer.project.Song;

/**
 * The catalog screens against the stand-in catalog server, started here on the port of the
 * main_catalog_address setting, over a fresh folder of songs.
 */
public class CatalogTest extends AppTestCase {

    @Rule
    public TemporaryFolder songs = new TemporaryFolder();

    private CatalogServer server;

    @Before
    public void startServer() throws IOException {
        String address = RuntimeEnvironment.getApplication().getString(R.string.main_catalog_address);
        // Everything after the first colon of the address setting must be the bare port number;
        // otherwise parseInt throws and every test fails in setup.
        server = new CatalogServer(songs.getRoot(), Integer.parseInt(address.substring(address.indexOf(':') + 1)));
        server.start();
    }

    @After
    public void stopServer() {
        // Null when a test has already stopped the server itself, as the server-gone test does.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void searchListsTheServersSongsAsArtistDashTitle() throws Exception {
        startApp();
        // Ids 1, 2 and 3 give the server files 1.drs to 3.drs; the expected row order below
        // follows these ids.
        saveSong("Ann", "Beat", "beat.drs", 1);
        saveSong("", "Solo", "solo.drs", 2);
        saveSong("Bob", "", "bob.drs", 3);

        // An empty artist shows the title alone, and an empty title shows the artist alone,
        // without the " - " separator.
        assertEquals(Arrays.asList("Ann - Beat", "Solo", "Bob"), search());
    }

    @Test
    public void aCatalogSongShowsItsDetailsAndPlayLoadsAndStartsIt() throws Exception {
        startApp();
        // Tempo and description are set before saving, so the server's copy carries them and the
        // details screen can show them.
        main.oSong.setTempo(100);
        main.oSong.setDescription("Four on the floor");
        Song saved = saveSong("Ann", "Beat", "beat.drs", 7);
        int duration = saved.getDuration();
        assertTrue(duration > 0);

        search();
        View details = openRow(0, "catalog_song_fragment");
        assertEquals("Ann", text(details, R.id.songArtistTextView));
        assertEquals("Beat", text(details, R.id.songTitleTextView));
        assertEquals("100 BPM", text(details, R.id.songTempoTextView));
        // The duration is shown as zero-padded minutes and seconds, so 75 seconds reads "01:15".
        assertEquals(String.format("%02d:%02d", duration / 60, duration % 60), text(details, R.id.songDurationTextView));
        assertEquals("Four on the floor", text(details, R.id.songDescriptionTextView));

        click(details, R.id.playButton);
        // Play loads a new Song from the server instead of reusing the instance saved here, and
        // starts the Player on it.
        assertNotSame(saved, main.oSong);
        assertEquals("Beat", main.oSong.getTitle());
        assertEquals(100, main.oSong.getTempo());
        assertEquals("test.drs", main.oSong.getFilePath());
        assertFalse(main.mPlayer.mStopped);
    }

    @Test
    public void publishSendsASavedSongThatTheServerThenLists() throws Exception {
        startApp();
        main.oSong.setDescription("Kick & snare, 4/4?");
        // Id 0 keeps the song out of the server folder, so the published file becomes the server's
        // first song, 1.drs.
        saveSong("Ann", "Beat", "beat.drs", 0);

        Dialog dialog = publish("beat.drs");
        assertFalse(dialog.isShowing());
        assertEquals(main.getString(R.string.main_catalog_published, "beat.drs"), ShadowToast.getTextOfLatestToast());
        // Comparing the bytes shows the file arrives unchanged, including the description's &, /
        // and ? characters.
        assertArrayEquals(Files.readAllBytes(new File(main.getFilesDir(), "beat.drs").toPath()),
                Files.readAllBytes(new File(songs.getRoot(), "1.drs").toPath()));

        // Leaves the publish screen so that search finds the catalog screen again.
        main.getSupportFragmentManager().popBackStack();
        assertEquals(Arrays.asList("Ann - Beat"), search());
    }

    @Test
    public void myCatalogSongsListsWhatWasPublishedHere() throws Exception {
        startApp();
        // Id 1 puts this song on the server without publishing it from this app, so the user's
        // list must leave it out.
        saveSong("Ann", "Not mine", "other.drs", 1);
        saveSong("Ann", "Beat", "beat.drs", 0);
        publish("beat.drs");

        main.getSupportFragmentManager().popBackStack();
        idle();
        shadowOf(main).clickMenuItem(R.id.action_user_songs);
        CatalogUserSongsFragment mine = fragment("catalog_user_songs_fragment");
        ListView list = mine.requireView().findViewById(R.id.list);
        assertEquals(Arrays.asList("Beat"), rows(list));

        row(list, 0).performClick();
        assertEquals("Beat", text(fragment("catalog_song_fragment").requireView(), R.id.songTitleTextView));
        // Back from the details returns to the user's song list, which must be resumed again.
        main.onBackPressed();
        assertTrue(fragment("catalog_user_songs_fragment").isResumed());
    }

    @Test
    public void withoutNetworkTheCatalogSaysSo() {
        startApp();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the catalog is asserted to refuse to open and to show a toast
        // instead.
        shadowOf(cm).setActiveNetworkInfo(null);

        openCatalog();
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertNull(fragment("catalog_fragment"));
    }

    @Test
    public void withTheServerGoneSearchIsEmptyPlayKeepsTheSongAndPublishFails() throws Exception {
        startApp();
        saveSong("Ann", "Beat", "beat.drs", 1);
        search();
        View details = openRow(0, "catalog_song_fragment");
        server.stop();
        // Nulled so that stopServer does not stop the server a second time.
        server = null;

        Song current = main.oSong;
        click(details, R.id.playButton);
        // A failed download keeps the current song object and leaves the Player stopped.
        assertSame(current, main.oSong);
        assertTrue(main.mPlayer.mStopped);

        main.getSupportFragmentManager().popBackStack();
        assertEquals(new ArrayList<String>(), search());

        Dialog dialog = publish("beat.drs");
        assertFalse(dialog.isShowing());
        assertEquals(main.getString(R.string.main_catalog_not_published, "beat.drs"), ShadowToast.getTextOfLatestToast());
    }

    /** Saves the current song with these fields in the files dir; a catalog id above 0 also puts it on the server. */
    private Song saveSong(String artist, String title, String fileName, int catalogId) throws IOException {
        main.oSong.setArtistName(artist);
        main.oSong.setTitle(title);
        main.oSong.setFilePath(fileName);
        // The save must succeed before the file can be copied to the server.
        assertTrue(main.oSong.save(main));
        if (catalogId > 0) {
            // Files.copy throws when the target already exists, so catalog ids must differ within
            // one test.
            Files.copy(new File(main.getFilesDir(), fileName).toPath(), new File(songs.getRoot(), catalogId + ".drs").toPath());
        }
        return main.oSong;
    }

    private void openCatalog() {
        ListView drawer = main.findViewById(R.id.drawer_list);
        // Finds the drawer entry by its visible text rather than by position, and clicks every
        // entry that matches.
        for (int i = 0; i < drawer.getCount(); i++) {
            if (main.getString(R.string.catalog).equals(drawer.getItemAtPosition(i))) {
                drawer.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /** Opens the catalog if it is not showing, taps search and gives the rows. */
    private List<String> search() {
        // fragment runs the main looper first, so a catalog screen that is still opening is
        // already found here.
        if (fragment("catalog_fragment") == null) {
            openCatalog();
        }
        CatalogFragment catalog = fragment("catalog_fragment");
        click(catalog.requireView(), R.id.searchButton);
        return rows(catalog.requireView().findViewById(R.id.list));
    }

    /** Catalog → publish a song → the file's row → OK; gives the dialog. */
    private Dialog publish(String fileName) {
        openCatalog();
        shadowOf(main).clickMenuItem(R.id.action_publish);
        CatalogPublishFragment publish = fragment("catalog_publish_fragment");
        ListView list = publish.requireView().findViewById(R.id.list);
        // The row is found by the file name it shows in the publish list.
        row(list, rows(list).indexOf(fileName)).performClick();
        Dialog dialog = latestDialog();
        click(dialog, R.id.okButton);
        return dialog;
    }

    private View openRow(int position, String tag) {
        CatalogFragment catalog = fragment("catalog_fragment");
        row(catalog.requireView().findViewById(R.id.list), position).performClick();
        return fragment(tag).requireView();
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of using an on-screen child; taps go to
        // its mainLayout, which the screens react to.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.mainLayout);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Reading every adapter item, not the laid-out children, lists all rows even when they
            // do not fit on screen.
            rows.add(text(adapter.getView(i, null, list), R.id.name));
        }
        return rows;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
