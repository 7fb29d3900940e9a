/*
 * Resamples raw little-endian PCM: the bytes are packed into short samples, stretched to the new
 * rate by PlayerLinearInterpolation, then written back as bytes.
 */
package net.raltenix.drumsequencer.player;

public class PlayerResampler {

    public byte[] reSample(byte[] audioIN, int bitsPerSample,int sampleRateInHz, int newSampleRate)
    {
        short[] input;
        short[] output;
        byte[] audioOUT;
        int i;
        int j;
        // The sample count is found by integer division, so trailing bytes that do not fill a
        // whole sample are dropped.
        int bytePerSample = bitsPerSample / 8;
        // First pack the little-endian sample bytes into a short array
        input = new short[audioIN.length / bytePerSample];
        int index = 0;
        for (i = 0; i < input.length; i++) {
            short temp = 0;
            for (j = 0; j < bytePerSample; j++) {
                // Byte j is shifted by 8*j, so bytes 0x34, 0x12 give 0x1234; the & 0xff stops a
                // negative byte from sign-extending into the upper bits.
                temp = (short) (temp | ((audioIN[index++] & 0xff) << 8*j));
            }
            input[i] = temp;
        }

        PlayerLinearInterpolation interpolation =new PlayerLinearInterpolation();
        output =interpolation.interpolate(sampleRateInHz,newSampleRate, input);
        // Now convert back to byte array.
        if (bytePerSample == 1) {
            audioOUT = new byte[output.length];
            for (i = 0; i < output.length; i++) {
                audioOUT[i] = (byte) output[i];
            }
        } else {
            // Any width other than one byte is written back as two bytes per sample, low byte
            // first.
            audioOUT = new byte[output.length * 2];
            for (i = 0; i < output.length; i++) {
                audioOUT[i * 2] = (byte) (output[i] & 0xff);
                audioOUT[i * 2 + 1] = (byte) ((output[i] >> 8) & 0xff);
            }
        }
        return audioOUT;
    }
}
