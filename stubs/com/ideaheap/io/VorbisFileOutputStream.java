// Stand-in for com.ideaheap.io's Vorbis encoder (a JNI wrapper of libvorbis): it hands the PCM to
// Debian's oggenc (package vorbis-tools), which must be on the PATH.
package com.ideaheap.io;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Encodes interleaved signed 16-bit PCM to an Ogg Vorbis file by piping it, little-endian, into
 * {@code oggenc -r ... -o path -}.
 */
public class VorbisFileOutputStream {

    private final Process oggenc;
    private final OutputStream pcm;

    /**
     * Starts oggenc writing to path. Throws IOException if oggenc cannot be started.
     */
    public VorbisFileOutputStream(String path, VorbisInfo info) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(
                "oggenc", "-Q", "-r",
                "--raw-bits=16",
                "--raw-chan=" + info.channels,
                "--raw-rate=" + info.sampleRate,
                "--raw-endianness", "0",
                "-q", String.valueOf(info.quality * 10f),
                "-o", path,
                "-");
        builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        oggenc = builder.start();
        pcm = oggenc.getOutputStream();
    }

    /**
     * Writes length samples (shorts, all channels interleaved, not frames) from buffer, starting
     * at offset.
     */
    public void write(short[] buffer, int offset, int length) throws IOException {
        byte[] bytes = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            short sample = buffer[offset + i];
            bytes[2 * i] = (byte) sample;
            bytes[2 * i + 1] = (byte) (sample >> 8);
        }
        pcm.write(bytes);
    }

    /**
     * Ends the input and waits for oggenc to finish the file. Throws IOException if it fails.
     */
    public void close() throws IOException {
        pcm.close();
        int exitCode;
        try {
            exitCode = oggenc.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted while waiting for oggenc");
        }
        if (exitCode != 0) {
            throw new IOException("oggenc exited with code " + exitCode);
        }
    }
}
