/*
 * Drives the Player from the player bar's play and stop buttons and checks what it hands its
 * AudioTrack: that a hit reaches it and the step moves, and that every drum of the kit on one step
 * clips at the 16-bit maximum instead of wrapping around. The audio is read back with heard() and
 * heardFrameSize.
 */
package net.raltenix.drumsequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.raltenix.drumsequencer.project.BeatDot;
import net.raltenix.drumsequencer.project.Instrument;

import org.junit.Test;

/** Play then stop from the player bar, through the Player and its AudioTrack. */
public class PlayerTest extends AppTestCase {

    @Test
    public void playThenStopRunsThePlayerThroughItsAudioTrack() throws Exception {
        startApp();
        main.oSong.getSequence(0).getMeasure(0).getBeatDot(0).switchBeat(36);

        main.findViewById(R.id.playerPlayButton).performClick();
        // mStopped is read straight from the Player: false while playing, true after stop.
        assertFalse(main.mPlayer.mStopped);
        assertTrue("the kick reaches the AudioTrack", waitFor(this::soundHeard, 5000));
        assertTrue("the playing step moves", waitFor(() -> main.getPlayerDotIndex(true) > 0, 5000));

        main.findViewById(R.id.playerStopButton).performClick();
        assertTrue(main.mPlayer.mStopped);
    }

    @Test
    public void theWholeKitOnOneStepClipsInsteadOfWrappingAround() throws Exception {
        startApp();
        Instrument kit = main.oSong.getDrumset();
        BeatDot first = main.oSong.getSequence(0).getMeasure(0).getBeatDot(0);
        // Every sample of the drumset is switched on at dot 0, so their sum far exceeds one 16-bit
        // sample.
        for (int i = 0; i < kit.getSamplesCount(); i++) {
            first.switchBeat(kit.getSample(i).midiEnum.midiNote);
        }
        hearFromNow();
        main.findViewById(R.id.playerPlayButton).performClick();
        // Over half a second: 44100 frames times the frame size in bytes, halved.
        assertTrue(waitFor(() -> heard().length > 44100 * heardFrameSize / 2, 5000));
        main.findViewById(R.id.playerStopButton).performClick();

        byte[] pcm = heard();
        int peak = 0;
        int jump = 0;
        // Each 16-bit little-endian sample is compared with the same channel one frame earlier,
        // heardFrameSize bytes back.
        for (int i = heardFrameSize; i + 1 < pcm.length; i += 2) {
            int sample = (short) ((pcm[i] & 255) | (pcm[i + 1] << 8));
            int before = (short) ((pcm[i - heardFrameSize] & 255) | (pcm[i - heardFrameSize + 1] << 8));
            peak = Math.max(peak, sample);
            jump = Math.max(jump, Math.abs(sample - before));
        }
        assertEquals("clipped at full scale", Short.MAX_VALUE, peak);
        // A wrapped sum would swing from near 32767 to near -32768, a jump near 65535, failing
        // this bound.
        assertTrue("no jump from one end to the other: " + jump, jump < 32768);
    }
}
