// Stand-in for com.leff.midi (android-midi-lib): a Standard MIDI File, read from and written to disk.
package com.leff.midi;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MidiFile {

    private final int resolution;
    private final List<MidiTrack> tracks;

    public MidiFile(int resolution, List<MidiTrack> tracks) {
        this.resolution = resolution;
        this.tracks = tracks;
    }

    /** Reads an SMF. A missing file throws FileNotFoundException, a file without "MThd" an IOException. */
    public MidiFile(File file) throws FileNotFoundException, IOException {
        tracks = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            byte[] id = new byte[4];
            int length;
            try {
                in.readFully(id);
                length = in.readInt();
            } catch (EOFException e) {
                throw new IOException("Not a MIDI file: " + file);
            }
            if (!"MThd".equals(new String(id, StandardCharsets.US_ASCII)) || length < 6 || length > file.length()) {
                throw new IOException("Not a MIDI file: " + file);
            }
            // The header's format word is read and dropped, so getType() here always follows the
            // track count (1 with more than one track, else 0), unlike android-midi-lib, which
            // keeps the format read from the file; a file that declares format 1 with a single
            // track is reported as type 0 and written back as 0.
            in.readUnsignedShort(); // format: getType() follows the track count
            int trackCount = in.readUnsignedShort();
            resolution = in.readUnsignedShort();
            in.readFully(new byte[length - 6]);
            while (tracks.size() < trackCount) {
                int first = in.read();
                if (first < 0) {
                    break; // fewer tracks than announced
                }
                id[0] = (byte) first;
                in.readFully(id, 1, 3);
                length = in.readInt();
                if (length < 0 || length > file.length()) {
                    throw new IOException("Bad chunk length in " + file);
                }
                byte[] body = new byte[length];
                in.readFully(body);
                if ("MTrk".equals(new String(id, StandardCharsets.US_ASCII))) {
                    tracks.add(new MidiTrack(body));
                }
            }
        }
    }

    public int getTrackCount() {
        return tracks.size();
    }

    /** The largest tick of a track's last event; End-of-Track is not counted. */
    public long getLengthInTicks() {
        long length = 0;
        for (MidiTrack track : tracks) {
            length = Math.max(length, track.getLengthInTicks());
        }
        return length;
    }

    public int getResolution() {
        return resolution;
    }

    /** 1 with more than one track, else 0. */
    public int getType() {
        return tracks.size() > 1 ? 1 : 0;
    }

    public List<MidiTrack> getTracks() {
        return tracks;
    }

    /** Writing does not change the object, so writing it again gives the same bytes. */
    public void writeToFile(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(getType());
        out.writeShort(tracks.size());
        out.writeShort(resolution);
        for (MidiTrack track : tracks) {
            byte[] body = track.toBytes();
            out.writeBytes("MTrk");
            out.writeInt(body.length);
            out.write(body);
        }
        try (FileOutputStream fileOut = new FileOutputStream(file)) {
            bytes.writeTo(fileOut);
        }
    }
}
