/*
 * Robolectric tests that build the app's activities, assign MainActivity to the inherited main
 * field and drive it through the base-class helpers. NATIVE graphics mode lets views draw real
 * pixels, which the screenshot depends on.
 */
package net.raltenix.drumsequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, its first screens and the drawer. splashLeadsToMainActivity is also the README's
 * start command: it writes a picture of the first screen to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestCase {

    @Test
    public void splashLeadsToMainActivity() throws Exception {
        // setup() runs the splash through its start lifecycle, during which it must start
        // MainActivity and finish itself.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building MainActivity from the splash's own intent starts it exactly as the splash
        // launched it.
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        assertTrue(main.getSupportActionBar().isShowing());

        View decor = main.getWindow().getDecorView();
        // The decor view is laid out by now, so its width and height size the bitmap to the full
        // screen.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The screen.png system property overrides the output path, which otherwise is
        // target/screen.png relative to the working directory.
        try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("screen.png", "target/screen.png")))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void firstStartShowsTheDisclaimerThenTheSequencerWithANewSong() {
        // Preferences start empty, so this is a first start: the disclaimer fragment and the
        // melodic-samples dialog both appear.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CookiesDisclaimerFragment disclaimer = fragment("cookies_disclaimer_fragment");
        assertNotNull(disclaimer);
        assertTrue(latestDialog() instanceof EnableMelodicSamplesDialogFragment);

        // Accepting the disclaimer replaces it with the sequencer and records acceptance under the
        // preference key as it is spelled.
        click(disclaimer.requireView(), R.id.buttonOk);
        assertNotNull(fragment("sequencer_fragment"));
        assertTrue(prefs().getBoolean("shared_preferences_cookies_disclamer_accepted", false));
        assertEquals(1, main.oSong.getSequencer().getNbSequences());
        assertEquals(getInteger(R.integer.bpm_default), main.oSong.getTempo());
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() {
        grantStorage();
        startApp();
        assertNotNull(fragment("sequencer_fragment"));
        // Tags follow the drawer positions: entry i must open the fragment tagged tags[i].
        String[] tags = {"sequencer_fragment", "new_song_dialog_fragment", "load_song_fragment",
                "save_song_dialog_fragment", "drumset_fragment", "export_song_dialog_fragment", "live_fragment",
                "training_fragment", "sequences_fragment", "catalog_fragment", "purchase_dialog_fragment",
                "preferences_fragment", "help_about_fragment"};
        ListView drawer = main.findViewById(R.id.drawer_list);
        for (int i = 0; i < tags.length; i++) {
            // Returning to the sequencer first makes every click start from the same screen.
            net.raltenix.drumsequencer.utils.FragmentUtils.showSequencerFragment(main);
            drawer.performItemClick(null, i, i);
            assertNotNull(tags[i], fragment(tags[i]));
        }
        // The position just past the last tag is the quit entry, whose dialog carries the
        // do-not-prompt checkbox.
        drawer.performItemClick(null, tags.length, tags.length);
        Dialog quit = latestDialog();
        assertTrue(quit.isShowing());
        assertNotNull(quit.findViewById(R.id.doNotPromptMeAgainCheckBox));
    }

    /**
     * Resources are read through main, so a test calls this only after main is set.
     */
    private int getInteger(int id) {
        return main.getResources().getInteger(id);
    }
}
