package net.raltenix.drumsequencer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

/** Play then stop from the player bar, through the Player and its AudioTrack. */
public class PlayerTest extends AppTestCase {

    private final AtomicInteger loudBytes = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audio, format) -> {
        for (byte b : audio) {
            if (b != 0) {
                loudBytes.incrementAndGet();
            }
        }
    };

    @After
    public void release() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    @Test
    public void playThenStopRunsThePlayerThroughItsAudioTrack() throws Exception {
        startApp();
        main.oSong.getSequence(0).getMeasure(0).getBeatDot(0).switchBeat(36);
        ShadowAudioTrack.addAudioDataListener(listener);

        main.findViewById(R.id.playerPlayButton).performClick();
        assertFalse(main.mPlayer.mStopped);
        assertTrue("the kick reaches the AudioTrack", waitFor(() -> loudBytes.get() > 0, 5000));
        assertTrue("the playing step moves", waitFor(() -> main.getPlayerDotIndex(true) > 0, 5000));

        main.findViewById(R.id.playerStopButton).performClick();
        assertTrue(main.mPlayer.mStopped);
    }
}
