/*
 * Decodes little-endian WAV fields and sample bytes, and folds interleaved PCM down to one
 * channel. mixChannels copies the header, then reads a frame sample by sample and hands pairs to
 * mixByteArray, which picks a 2-, 3- or 4-byte routine by sample width.
 */
package net.raltenix.drumsequencer.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class WavUtils {

    /**
     * Every Java platform supports US-ASCII, so the catch path is not expected to run.
     */
    public static String getHeaderString(byte[] chunk)
    {
        String text = null;
        try {
            text = new String(chunk, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Reads up to 4 bytes as an unsigned little-endian value; each mask drops a byte's sign
     * extension. Example: 44 AC 00 00 gives 0xAC44 = 44100.
     */
    public static int getHeaderInt(byte[] chunk)
    {
        int	data = 0;

        for (int i = 0; i < chunk.length; i++)
        {
            data |= (chunk[i] << i*8) & (0xff << i*8);
        }

        return data;
    }

    /**
     * Same byte order for a 16-bit sample; 00 80 gives 0x8000, which the compound assignment
     * narrows to -32768.
     */
    public static short getWavByteArrayShort(byte[] chunk)
    {
        short data = 0;

        for (int i = 0; i < chunk.length; i++)
        {
            data |= ((chunk[chunk.length-1-i] & 0xFF) << (8*(chunk.length-1-i)));
        }

        return data;
    }


    /**
     * For 4 bytes the top byte carries the sign; 3 bytes give 0 to 0xFFFFFF with no sign
     * extension.
     */
    public static int getWavByteArrayInt(byte[] chunk)
    {
        int data = 0;

        for (int i = 0; i < chunk.length; i++)
        {
            data |= ((chunk[chunk.length-1-i] & 0xFF) << (8*(chunk.length-1-i)));
        }

        return data;
    }

    /**
     * Output samples keep the input width, one per frame. A bitsPerSample other than 24 or 32 is
     * handled as 16.
     */
    public static ByteArrayOutputStream mixChannels(InputStream stream, int headerFileLength, int nbChannels, int bitsPerSample) {

        ByteArrayOutputStream resultStream = new ByteArrayOutputStream();

        int bufferNumberOfBytes = 2;
        if(bitsPerSample == 32){
            bufferNumberOfBytes = 4;
        }else if(bitsPerSample == 24){
            bufferNumberOfBytes = 3;
        }

        byte[] buffer = new byte[bufferNumberOfBytes];

        try {
            // Copy header
            byte[] header = new byte[headerFileLength];
            // The header is copied as read, so its channel and size fields still describe the
            // input.
            int bytesRead = stream.read(header);
            resultStream.write(header, 0, bytesRead);

            // A short read drops that sample with a log line instead of ending the loop.
            while ((bytesRead = stream.read(buffer)) > 0) {

                if(bytesRead == bufferNumberOfBytes) {

                    byte[] mixedByteArray = null;

                    for(int i = 1; i < nbChannels; i++ ){
                        // READ NEXT BYTES FOR EACH CHANNEL AND MIX
                        // NEXT CHANNEL
                        byte sample[] = new byte[bufferNumberOfBytes];

                        int bytesRead2 = stream.read(sample);

                        if(bytesRead2 == bufferNumberOfBytes) {
                            mixedByteArray = mixByteArray(buffer, sample, bytesRead);
                        }else{ // Incomplete sample for the next channel
                            // A cut-short sample for the next channel leaves the first channel's
                            // sample to be written alone.
                            mixedByteArray = buffer.clone();
                            Log.d("LYDE", "LYDE WavUtils::mixChannels error bytesRead2: " + bytesRead2 + " != bufferNumberOfBytes: " + bufferNumberOfBytes);
                        }
                    }

                    if(mixedByteArray != null){
                        resultStream.write(mixedByteArray, 0, bytesRead);
                    }

                }else{
                    Log.d("LYDE", "LYDE WavUtils::mixChannels error bytesRead: " + bytesRead + " != bufferNumberOfBytes: " + bufferNumberOfBytes);
                }
            }

        } catch (IOException e) {

            e.printStackTrace();
        }

        // After an IOException the bytes written so far are still returned.
        return resultStream;
    }


    /**
     * Returns null when byteCount is negative, exceeds either array, or is not 2, 3 or 4.
     */
    public static byte[] mixByteArray(byte byteArray1[], byte byteArray2[], int byteCount){

        if(byteCount < 0 || byteArray1.length < byteCount || byteArray2.length < byteCount){
            Log.d("LYDE", "LYDE WavUtils::mixByteArray invalid byteCount or byte array sizes (out of range)");
            return null;
        }

        if(byteCount == 2){

            return mixByteArraySize2(byteArray1, byteArray2, byteCount);

        }else if(byteCount == 3){

            return mixByteArraySize3(byteArray1, byteArray2, byteCount);

        }else if(byteCount == 4){

            return mixByteArraySize4(byteArray1, byteArray2, byteCount);

        }else{
            Log.d("LYDE", "LYDE WavUtils::mixByteArray size not valid: " + byteArray1.length);
        }

        return null;
    }


    /**
     * Halving each sample before adding keeps the result in range: 30000 and 30000 give 15000 +
     * 15000 = 30000, where a plain sum would pass 32767. With byteCount 2 the loop runs once.
     */
    private static byte[] mixByteArraySize2(byte byteArray1[], byte byteArray2[], int byteCount){

        byte[] result = new byte[byteCount];

        for(int j = 0; j < byteCount -1 ; j+=2){

            // GET SHORT VALUE
            short v1 = getWavByteArrayShort(byteArray1);
            short v2 = getWavByteArrayShort(byteArray2);

            // DO THE AVERAGE FOR NOW FOR EACH
            short v3 = (short)((v1/2) + (v2/2));

            // CONVERT TO BYTES
            byte[] resultArray = {
                    (byte)((v3 >> 0) & 0xff),
                    (byte)((v3 >> 8) & 0xff)};

            // SET INTO BUFFER
            result[j] = resultArray[0];
            result[j+1] = resultArray[1];
        }

        return result;
    }


    private static byte[] mixByteArraySize3(byte byteArray1[], byte byteArray2[], int byteCount){

        // With byteCount 3 the loop runs once and writes the three low bytes back in the order
        // they were read.
        byte[] result = new byte[byteCount];

        for(int j = 0; j < byteCount ; j+=3){

            // GET INT VALUE
            int v2 = getWavByteArrayInt(byteArray2);

            // 24 bits samples are taken from the second array only
            // CONVERT TO BYTES
            byte[] resultArray = {
                    (byte)((v2 >> 0) & 0xff),
                    (byte)((v2 >> 8) & 0xff),
                    (byte)((v2 >> 16) & 0xff),
                    };

            // SET INTO BUFFER
            result[j] = resultArray[0];
            result[j+1] = resultArray[1];
            result[j+2] = resultArray[2];
        }

        return result;
    }


    /**
     * Halves 32-bit samples like the 2-byte routine: 2000000000 twice gives 1000000000 +
     * 1000000000 without int overflow. Odd values lose their low bit, as integer division rounds
     * toward zero.
     */
    private static byte[] mixByteArraySize4(byte byteArray1[], byte byteArray2[], int byteCount){

        byte[] result = new byte[byteCount];

        for(int j = 0; j < byteCount ; j+=4){

            // GET INT VALUE
            int v1 = getWavByteArrayInt(byteArray1);
            int v2 = getWavByteArrayInt(byteArray2);

            // DO THE AVERAGE FOR NOW FOR EACH
            int v3 = (v1/2) + (v2/2);

            // CONVERT TO BYTES
            byte[] resultArray = {
                    (byte)((v3 >> 0) & 0xff),
                    (byte)((v3 >> 8) & 0xff),
                    (byte)((v3 >> 16) & 0xff),
                    (byte)((v3 >> 24) & 0xff),
            };

            // SET INTO BUFFER
            result[j] = resultArray[0];
            result[j+1] = resultArray[1];
            result[j+2] = resultArray[2];
            result[j+3] = resultArray[3];
        }

        return result;
    }

}
