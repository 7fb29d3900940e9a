// Stand-in for com.leff.midi (android-midi-lib): one "MTrk" chunk, its events kept sorted by tick.
package com.leff.midi;

import com.leff.midi.event.ChannelEvent;
import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.NoteOn;
import com.leff.midi.event.SystemExclusiveEvent;
import com.leff.midi.event.meta.MetaEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MidiTrack {

    private final List<MidiEvent> events = new ArrayList<>();
    // Delta time of End-of-Track after the last event: 0 for a new track, as read for a read one.
    private long endOfTrackDelta;

    public MidiTrack() {
    }

    /** Parses the body of an "MTrk" chunk; events keep their file order. */
    MidiTrack(byte[] body) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        long tick = 0;
        int running = 0;
        while (in.available() > 0) {
            long delta = readVarInt(in);
            tick += delta;
            int status = readByte(in);
            int data1 = -1;
            if (status < 0x80) { // running status: this byte is the first data byte
                if (running == 0) {
                    continue; // data byte with no status before it: skipped
                }
                data1 = status;
                status = running;
            }
            if (status < 0xF0) {
                running = status;
                if (data1 < 0) {
                    data1 = readByte(in);
                }
                int data2 = (status & 0xE0) == 0xC0 ? 0 : readByte(in); // Cn and Dn have one data byte
                events.add(ChannelEvent.create(tick, status, data1, data2));
            } else if (status == 0xFF) {
                int type = readByte(in);
                byte[] data = readBytes(in, readVarInt(in));
                if (type == 0x2F) {
                    endOfTrackDelta = delta;
                    break;
                }
                events.add(MetaEvent.create(tick, type, data));
            } else if (status == 0xF0 || status == 0xF7) {
                events.add(new SystemExclusiveEvent(tick, status, readBytes(in, readVarInt(in))));
            }
            // any other status byte is skipped
        }
    }

    /** Events in non-decreasing tick order (read-only view). */
    public List<MidiEvent> getEvents() {
        return Collections.unmodifiableList(events);
    }

    /**
     * Inserts in tick order, stable: at one tick, program changes and controllers go before notes and
     * note-offs (NoteOn velocity 0, 0x8n) before note-ons; other events stay in insertion order. An event
     * equal to one already at that tick (same class and bytes) is dropped.
     */
    public void insertEvent(MidiEvent event) {
        long tick = event.getTick();
        byte[] bytes = event.getEventBytes();
        int rank = rank(bytes);
        int index = events.size();
        while (index > 0) {
            MidiEvent previous = events.get(index - 1);
            if (previous.getTick() < tick) {
                break;
            }
            if (previous.getTick() == tick) {
                int previousRank = rank(previous.getEventBytes());
                if (rank < 0 || previousRank < 0 || previousRank <= rank) {
                    break;
                }
            }
            index--;
        }
        for (int i = index - 1; i >= 0 && events.get(i).getTick() == tick; i--) {
            if (isSame(events.get(i), event, bytes)) {
                return;
            }
        }
        for (int i = index; i < events.size() && events.get(i).getTick() == tick; i++) {
            if (isSame(events.get(i), event, bytes)) {
                return;
            }
        }
        events.add(index, event);
    }

    /** A note-on, and a note-on with velocity 0 at tick + duration as its note-off. */
    public void insertNote(int channel, int pitch, int velocity, long tick, long duration) {
        insertEvent(new NoteOn(tick, channel, pitch, velocity));
        insertEvent(new NoteOn(tick + duration, channel, pitch, 0));
    }

    long getLengthInTicks() {
        return events.isEmpty() ? 0 : events.get(events.size() - 1).getTick();
    }

    /** The chunk body: events with running status, then End-of-Track. */
    byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long previousTick = 0;
        int running = 0;
        for (MidiEvent event : events) {
            writeVarInt(out, event.getTick() - previousTick);
            previousTick = event.getTick();
            byte[] bytes = event.getEventBytes();
            int status = bytes[0] & 0xFF;
            if (status < 0xF0 && status == running) {
                out.write(bytes, 1, bytes.length - 1);
            } else {
                out.write(bytes, 0, bytes.length);
            }
            running = status < 0xF0 ? status : 0;
        }
        writeVarInt(out, endOfTrackDelta);
        out.write(0xFF);
        out.write(0x2F);
        out.write(0);
        return out.toByteArray();
    }

    // Order at one tick: 0 program change or controller, 1 note-off, 2 note-on; -1 unranked (kept in place).
    private static int rank(byte[] bytes) {
        int type = bytes[0] & 0xF0;
        if (type == 0xB0 || type == 0xC0) {
            return 0;
        }
        if (type == 0x80 || (type == 0x90 && bytes[2] == 0)) {
            return 1;
        }
        return type == 0x90 ? 2 : -1;
    }

    private static boolean isSame(MidiEvent existing, MidiEvent event, byte[] bytes) {
        return existing.getClass() == event.getClass() && Arrays.equals(existing.getEventBytes(), bytes);
    }

    private static void writeVarInt(ByteArrayOutputStream out, long value) {
        int shift = 0;
        while (shift < 56 && (value >>> (shift + 7)) != 0) {
            shift += 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write((int) ((value >>> shift) & 0x7F) | 0x80);
        }
        out.write((int) (value & 0x7F));
    }

    private static int readByte(ByteArrayInputStream in) throws EOFException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("Truncated track");
        }
        return b;
    }

    private static long readVarInt(ByteArrayInputStream in) throws EOFException {
        long value = 0;
        int b;
        do {
            b = readByte(in);
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    private static byte[] readBytes(ByteArrayInputStream in, long length) throws EOFException {
        if (length < 0 || length > in.available()) {
            throw new EOFException("Truncated track");
        }
        byte[] data = new byte[(int) length];
        in.read(data, 0, data.length);
        return data;
    }
}
