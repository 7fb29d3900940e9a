package net.raltenix.drumsequencer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Starts the app under Robolectric as a user finds it, and gives the tests a few short ways to
 * act on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public abstract class AppTestCase {

    protected MainActivity main;

    /** What the Player writes to its AudioTrack since hearFromNow(), in 16-bit frames. */
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    /** The writing threads of the plays before, which a stop may leave writing a last buffer. */
    private final Set<Thread> earlierWriters = new HashSet<>();
    private Thread writer;
    /** The bytes of one frame of what was heard: 2 a channel. */
    protected int heardFrameSize;
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audio, format) -> {
        synchronized (heard) {
            if (!earlierWriters.contains(Thread.currentThread())) {
                writer = Thread.currentThread();
                heardFrameSize = 2 * format.getChannelCount();
                heard.write(audio, 0, audio.length);
            }
        }
    };

    @Before
    public void listenToAudio() {
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    /** Stops the test's Player too, so that it writes nothing into the tests that follow. */
    @After
    public void stopAudio() {
        ShadowAudioTrack.removeAudioDataListener(listener);
        if (main != null && main.mPlayer != null) {
            main.mPlayer.stop();
        }
    }

    /** Forgets what was heard, and what the plays before still write, before the next play. */
    protected void hearFromNow() {
        synchronized (heard) {
            if (writer != null) {
                earlierWriters.add(writer);
            }
            writer = null;
            heard.reset();
        }
    }

    protected byte[] heard() {
        synchronized (heard) {
            return heard.toByteArray();
        }
    }

    protected boolean soundHeard() {
        for (byte b : heard()) {
            if (b != 0) {
                return true;
            }
        }
        return false;
    }

    /** The controller startApp ran MainActivity with, for a later pause and resume. */
    protected ActivityController<MainActivity> controller;

    /** The activity's own preferences, as MainActivity.getPreferences reads them. */
    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /**
     * Starts MainActivity as on a later start: the disclaimer accepted, the melodic samples
     * question answered, no rating prompt due.
     */
    protected MainActivity startApp() {
        prefs().edit()
                .putBoolean("shared_preferences_cookies_disclamer_accepted", true)
                .putBoolean("shared_preferences_enable_melodic_samples_dialog_prompted", true)
                .commit();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("ask-for-rating", false).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        return main;
    }

    protected static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for the Player's threads; false on timeout. */
    protected static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        idle();
        return condition.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T fragment(String tag) {
        idle();
        return (T) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the view with that id in the dialog's content. */
    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    protected void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** Taps the view four times 400 ms apart, on the wall clock that tap tempo reads. */
    protected static void tapAt150Bpm(View view) throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            Thread.sleep(i > 0 ? 400 : 0);
            view.performClick();
        }
        idle();
    }

    /** A tempo from taps 400 ms apart, allowing for a late wake-up. */
    protected static void assertTapped(int tempo) {
        assertTrue(tempo + " BPM", tempo >= 140 && tempo <= 150);
    }
}
