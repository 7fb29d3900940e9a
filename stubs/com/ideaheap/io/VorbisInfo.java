// Stand-in for com.ideaheap.io's Vorbis encoder (a JNI wrapper of libvorbis): together with
// VorbisFileOutputStream it hands the PCM to Debian's oggenc (package vorbis-tools).
package com.ideaheap.io;

/**
 * Format of the PCM given to {@link VorbisFileOutputStream}: interleaved signed 16-bit samples.
 */
public class VorbisInfo {

    /** Number of interleaved channels. */
    public int channels;

    /** Samples per second per channel. */
    public int sampleRate;

    /** Vorbis quality from -0.1 to 1.0 (libvorbis scale); oggenc gets ten times this value. */
    public float quality;

    public VorbisInfo() {
    }
}
