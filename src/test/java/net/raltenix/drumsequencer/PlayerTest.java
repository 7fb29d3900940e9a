package net.raltenix.drumsequencer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play then stop from the player bar, through the Player and its AudioTrack. */
public class PlayerTest extends AppTestCase {

    @Test
    public void playThenStopRunsThePlayerThroughItsAudioTrack() throws Exception {
        startApp();
        main.oSong.getSequence(0).getMeasure(0).getBeatDot(0).switchBeat(36);

        main.findViewById(R.id.playerPlayButton).performClick();
        assertFalse(main.mPlayer.mStopped);
        assertTrue("the kick reaches the AudioTrack", waitFor(this::soundHeard, 5000));
        assertTrue("the playing step moves", waitFor(() -> main.getPlayerDotIndex(true) > 0, 5000));

        main.findViewById(R.id.playerStopButton).performClick();
        assertTrue(main.mPlayer.mStopped);
    }
}
