/*
 * Shows a MIDI file in a dialog, lets the user set where each song sequence starts and which
 * instrument and octave each channel feeds, then turns the file's note-on events into new song
 * sequences. onCreateDialog parses the file once: it reads track 0 for tempo, time signature and
 * name, then walks every track to gather channel usage, note ranges and sequence-start markers,
 * and draws notes and time signatures on a timeline scaled at one pixel per five ticks. The
 * sequence start ticks come from markers in the file itself or from a ".midex" file saved next to
 * earlier work. Tapping a start marker selects a sequence, and tapping a note or time signature
 * moves that start and saves the ".midex" file again. The OK button runs importMidi, which builds
 * one song sequence per start and places each note into a measure dot. Channels and SequencesTicks
 * are the state shared by the parse, the listeners and the import.
 */
package net.raltenix.drumsequencer;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.leff.midi.MidiFile;
import com.leff.midi.MidiTrack;
import com.leff.midi.event.ChannelAftertouch;
import com.leff.midi.event.ChannelEvent;
import com.leff.midi.event.Controller;
import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.NoteAftertouch;
import com.leff.midi.event.NoteOn;
import com.leff.midi.event.ProgramChange;
import com.leff.midi.event.SystemExclusiveEvent;
import com.leff.midi.event.meta.CopyrightNotice;
import com.leff.midi.event.meta.KeySignature;
import com.leff.midi.event.meta.Lyrics;
import com.leff.midi.event.meta.SequencerSpecificEvent;
import com.leff.midi.event.meta.SmpteOffset;
import com.leff.midi.event.meta.Tempo;
import com.leff.midi.event.meta.Text;
import com.leff.midi.event.meta.TimeSignature;
import com.leff.midi.event.meta.TrackName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.raltenix.drumsequencer.enumeration.EnumMidi;
import net.raltenix.drumsequencer.enumeration.EnumNote;
import net.raltenix.drumsequencer.project.BeatDot;
import net.raltenix.drumsequencer.project.Measure;
import net.raltenix.drumsequencer.project.Sequence;
import net.raltenix.drumsequencer.utils.FragmentUtils;

/**
 * The host must be a MainActivity: onCreate casts the activity, and importMidi edits its oSong and
 * then shows the sequencer screen through it.
 */
public class ImportMidiDialogFragment extends AppCompatDialogFragment {

    /**
     * Argument key under which newInstance stores the path and onCreate reads it back, so the path
     * survives the fragment being recreated.
     */
    private static final String FILE_PATH = "FilePath";

    private String mFilePath;
    /**
     * Parsed in onCreateDialog and read again by AutoSetSequences; importMidi parses the file a
     * second time into a local instead of using this.
     */
    private MidiFile mMidiFile = null;
    /**
     * Both hold the file's ticks per quarter note. With a resolution of 480, a four-quarter bar is
     * 1920 ticks.
     */
    private float mMidiFileResolution = 0, QuarterNoteInTicks;
    /**
     * Set when any track holds a controller of type 9 or 20, which this code treats as a
     * sequence-start marker. When it is set, the marker count replaces the computed sequence
     * count, the automatic layout controls are hidden, and LoadSequencesTicks reads starts from
     * the source file itself.
     */
    private boolean MidiFileHasSequenceEvent = false;
    /**
     * Counts marker events over all tracks together, so a marker repeated in two tracks is counted
     * twice.
     */
    private int MidiFileSequenceCpt = 0;

    /**
     * mSequencesCount sizes SequencesTicks; mDefaultSequencesLengthInTicks is the spacing of the
     * default starts and, divided by a bar, the number of bar labels drawn per sequence.
     */
    private int mSequencesCount, mBarsCountTotal, mDefaultSequencesLengthInTicks;
    /**
     * mFileLengthInTicks closes the last sequence and limits which starts are drawn or saved.
     * FirstNoteOnTick is only logged. LastEventTick is the end point for AutoSetSequences.
     */
    private long mFileLengthInTicks, FirstNoteOnTick, LastEventTick;
    // 4/4 until the file gives its own, as MIDI has it.
    private int MidiFileTimeSignatureNumerator = 4, MidiFileTimeSignatureRealDenominator = 4;
    /**
     * Stays 0 until the first Tempo event in track 0; importMidi uses 120 when it is still 0.
     */
    private float SongBpm = 0;
    /**
     * Taken from the last TrackName in track 0 and used as the prefix of every imported sequence
     * name.
     */
    private String trackName;
    /**
     * Index into SequencesTicks chosen by tapping a start marker; -1 means none, and the note and
     * time-signature listeners then do nothing.
     */
    private int SelectedSequence = -1;
    /**
     * Both lists are rebuilt for each channel row, and the spinner listeners read these fields at
     * selection time, which works because every row builds lists with the same contents.
     */
    private List<SpinnerInstrumentData> mSpinnerInstrumentsData = new ArrayList<>();
    private List<SpinnerInstrumentData> mSpinnerOctavesData = new ArrayList<>();
    /**
     * Sixteen entries, one per MIDI channel, indexed directly by the channel number of NoteOn and
     * ProgramChange events.
     */
    private MyChannel Channels[];

    /**
     * Bars per sequence when the file gives no markers; with four quarters per bar it also turns a
     * quarter-note count into a bar count.
     */
    private static final int MAX_BAR_PER_SEQUENCE = 4;

    /**
     * Start tick of each sequence. importMidi takes entry i as the start of sequence i and entry
     * i+1, or the file length for the last entry, as its end.
     */
    private long [] SequencesTicks;

    private View mRootView;
    private MainActivity mActivity;

    /**
     * Running log of everything parsed and imported; it is appended to for the whole life of the
     * dialog and never cleared.
     */
    private TextView mMidiEventsTextView;

    /**
     * The only argument is the path; all parsing happens later, in onCreateDialog.
     */
    public static ImportMidiDialogFragment newInstance(final String filePath) {
        ImportMidiDialogFragment fragment = new ImportMidiDialogFragment();
        Bundle args = new Bundle();
        args.putString(FILE_PATH, filePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read before the dialog is built, because onCreateDialog opens this path straight
            // away.
            mFilePath = getArguments().getString(FILE_PATH);
        }

        // Stored once and used by every later step, including the listeners that run after the
        // dialog is shown.
        mActivity = (MainActivity) getActivity();
    }

    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AppTheme_AlertDialog);
        builder.setIcon(R.drawable.icon_cog_424542);
        // The layout is inflated before the dialog is created so the views below can be filled and
        // wired before it is shown.
        mRootView = View.inflate(getActivity(), R.layout.dialog_fragment_import_midi, null);
        builder.setView(mRootView);
        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();
        dialog.setTitle(R.string.pad_options);

        final File oFile = new File(mFilePath);


        // Reset so that a failed parse leaves no earlier result behind.
        mMidiFile = null;
        try {
            mMidiFile = new MidiFile(oFile);
        } catch (IOException e) {
            e.printStackTrace();
            // A file that cannot be read as MIDI closes the dialog, with the reason.
            Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            // The dialog is dismissed right away, but a Dialog must still be returned.
            dismiss();
            return dialog;
        }

        ((TextView) mRootView.findViewById(R.id.filePathTextView)).setText(oFile.getName());

        mMidiEventsTextView = mRootView.findViewById(R.id.midiEventsTextView);
        mMidiEventsTextView.append("------- Midi File --------\n\n");
        mMidiEventsTextView.append("TrackCount   : " + mMidiFile.getTrackCount() + "\n");
        mMidiEventsTextView.append("LengthInTicks: " + mMidiFile.getLengthInTicks() + "\n");
        // Kept in a field because importMidi and the layout code need the length after this method
        // returns.
        mFileLengthInTicks = mMidiFile.getLengthInTicks();
        mMidiFileResolution = mMidiFile.getResolution();
        mMidiEventsTextView.append("Resolution   : " + mMidiFile.getResolution() + " ppq (Pulses Per Quarter Note=Ticks Per Quarter Note)\r\n" );
        mMidiEventsTextView.append("Type         : " + mMidiFile.getType() + "\n");
        // Bar lengths here and later are four quarter notes whatever the file's time signature is.
        QuarterNoteInTicks = mMidiFile.getResolution();
        mMidiEventsTextView.append("#quarternotes: " + ((float) mMidiFile.getLengthInTicks() / mMidiFile.getResolution()) + "\r\n\r\n");

        mBarsCountTotal = (int)Math.ceil(((float) mMidiFile.getLengthInTicks() / mMidiFile.getResolution()) / MAX_BAR_PER_SEQUENCE);
        ((TextView) mRootView.findViewById(R.id.barsCountTextView)).setText("mBarsCountTotal: " + mBarsCountTotal);
        mSequencesCount = (int)Math.ceil((float)mBarsCountTotal/MAX_BAR_PER_SEQUENCE);
        // Four quarters per bar times four bars: at 480 ticks per quarter this is 7680 ticks, so
        // default starts fall at 0, 7680, 15360 and so on.
        mDefaultSequencesLengthInTicks = (int)(4*QuarterNoteInTicks*MAX_BAR_PER_SEQUENCE);
        ((TextView) mRootView.findViewById(R.id.sequencesCountTextView)).setText("mSequencesCount: " + mSequencesCount);

        /* Track 0 is the tempo map */
        mMidiEventsTextView.append("------- Tempo Track --------" + "\r\n\r\n" );
        // Only track 0 is scanned here for tempo, time signature and name; notes and program
        // changes are gathered in the loop over all tracks below.
        MidiTrack tempoTrack = mMidiFile.getTracks().get(0);
        Iterator<MidiEvent> it = tempoTrack.getEvents().iterator();
        trackName = "";

        TextView songBpmTextView = ((TextView) mRootView.findViewById(R.id.bpmTextView));
        songBpmTextView.setText("BPM: Unknown");
        TextView timeSignatureTextView = ((TextView) mRootView.findViewById(R.id.timeSignatureTextView));
        // This first pass only logs events and fills the header fields; it changes no channel
        // state.
        while(it.hasNext())
        {
            MidiEvent event = it.next();

            String description;

            if (event instanceof CopyrightNotice) {
                CopyrightNotice copyrightNotice = (CopyrightNotice) event;
                description = "CopyrightNotice: tick=" + event.getTick() +
                        ", notice=" + copyrightNotice.getNotice();
                mMidiEventsTextView.append(description + "\r\n");
            }
            else if (event instanceof TimeSignature) {
                TimeSignature timeSignature = (TimeSignature) event;
                // Each TimeSignature overwrites these, so the last one in track 0 gives the
                // numerator and denominator that importMidi and saveMidiExtendedInfo use.
                MidiFileTimeSignatureRealDenominator = timeSignature.getRealDenominator();
                MidiFileTimeSignatureNumerator = timeSignature.getNumerator();
                description =
                        "TimeSignature  : tick=" + event.getTick() +
                                ", denominator=" + timeSignature.getDenominatorValue() +
                                ", numerator=" + timeSignature.getNumerator();
                mMidiEventsTextView.append(description + "\r\n");

                description =
                        "                 division=" + timeSignature.getDivision() +
                                ", meter=" + timeSignature.getMeter();
                mMidiEventsTextView.append(description + "\r\n");

                description =
                        "                 real denominator=" + timeSignature.getRealDenominator();
                mMidiEventsTextView.append(description + "\r\n");

                // The same values as above, written as a readable meter for the log; the label
                // under the header shows only numerator and denominator.
                description = "TimeSignature  : " + timeSignature.getNumerator() + "/" + timeSignature.getRealDenominator() +
                        ", " + timeSignature.getMeter() + " clocks per click, " +
                        timeSignature.getDivision() + " 32nd per quarter";
                mMidiEventsTextView.append(description + "\r\n");
                timeSignatureTextView.setText("Time signature " + timeSignature.getNumerator() + "/" + timeSignature.getRealDenominator());
            }
            else if (event instanceof TrackName) {
                TrackName e = (TrackName) event;
                description = "TrackName      : tick=" + event.getTick() + ", trackName=" + e.getTrackName();
                mMidiEventsTextView.append(description + "\r\n");
                // A later TrackName overwrites an earlier one, so the last one in track 0 names
                // the imported sequences.
                trackName = e.getTrackName();
            }
            else if (event instanceof com.leff.midi.event.meta.Text) {
                com.leff.midi.event.meta.Text e = (com.leff.midi.event.meta.Text) event;
                description = "Text           :tick=" + event.getTick() + ", text=" + e.getText();
                mMidiEventsTextView.append(description + "\n");
            }
            else if (event instanceof Tempo) {
                Tempo e = (Tempo) event;
                description = "Tempo          : tick=" + event.getTick() + ", bpm=" + e.getBpm() + ", mpqn=" + e.getMpqn();
                mMidiEventsTextView.append(description + "\n");
                // Only the first tempo counts; later tempo changes are logged but do not change
                // the song tempo.
                if(SongBpm == 0) {
                    SongBpm = e.getBpm();
                    songBpmTextView.setText("BPM " + (int) SongBpm);
                }
            }
            else if (event instanceof Lyrics) {
                Lyrics e = (Lyrics) event;
                description = "Lyrics         : tick=" + event.getTick() + ", lyric=" + e.getLyric();
                mMidiEventsTextView.append(description + "\n");
            }
            else if (event instanceof KeySignature) {
                KeySignature e = (KeySignature) event;
                description = "KeySignature   : tick=" + event.getTick() + ", key=" + e.getKey() + ", scale=" + e.getScale();
                mMidiEventsTextView.append(description + "\n");
            }
            else if (event instanceof SmpteOffset) {
                SmpteOffset e = (SmpteOffset) event;
                description = "SmpteOffset    : tick=" + event.getTick() + ", frameRate=" + e.getFrameRate()
                        + ", frames=" + e.getFrames() + ", subFrames=" + e.getSubFrames();
                mMidiEventsTextView.append(description + "\n");

                description = "SmpteOffset    : tick=" + event.getTick() + ", hour=" + e.getHours()
                        + ", minutes=" + e.getMinutes() + ", seconds=" + e.getSeconds();
                mMidiEventsTextView.append(description + "\n");
            }
            else if (event instanceof SequencerSpecificEvent) {
                SequencerSpecificEvent e = (SequencerSpecificEvent) event;
                description = "SequencerSpecificEvent: tick=" + event.getTick() + ", toString=" + e.toString();
                mMidiEventsTextView.append(description + "\n");
            }

            // This test sits outside the chain above, so any event that is not a Controller also
            // gets its class logged, including the meta events already described.
            if (event instanceof Controller) {

                Controller controller = (Controller) event;
                description = "Controller tick=" + event.getTick() + ", channel=" + controller.getChannel() + " type=" + controller.getControllerType() + " value=" + controller.getValue();
                mMidiEventsTextView.append(description + "\n");

                // Types 9 and 20 get an extra line in the log; they are only counted as sequence
                // markers in the pass over all tracks.
                if(controller.getControllerType() == 9 || controller.getControllerType() ==20) {
                    description = "Controller tick=" + event.getTick() + ", channel=" + controller.getChannel() + " type=Sequence value="+controller.getValue();
                    mMidiEventsTextView.append(description + "\n");
                }

            } else {
                mMidiEventsTextView.append("event.getClass=" + event.getClass() + "\r\n");
            }

        }

        // Every channel starts unused with no instrument (-1), apart from channel 9, the
        // percussion channel in General MIDI, which starts on program 0 and instrument code 0, the
        // drum mapping.
        Channels = new MyChannel[16];
        for(int i =0; i< Channels.length; i++) {
            int defaultInstrument = -1;
            int program = -1;
            if(i == 9) {
                defaultInstrument = 0;
                program = 0;
            }
            Channels[i] = new MyChannel(i, false, program, defaultInstrument);
        }

        final RelativeLayout rlNotes = mRootView.findViewById(R.id.notesLayout);
        final RelativeLayout rlTimeSignatures = mRootView.findViewById(R.id.timeSignaturesLayout);

        FirstNoteOnTick = -1;
        LastEventTick = 0;
        // Second pass, over every track in file order. Channel state is updated as events are met,
        // so a ProgramChange only changes how notes read after it are drawn.
        for (int i = 0; i < mMidiFile.getTrackCount(); i++)
        {
            mMidiEventsTextView.append("\r\n------- Track " + i +" --------\n\n");
            final MidiTrack track = mMidiFile.getTracks().get(i);
            final Iterator<MidiEvent> it2 = track.getEvents().iterator();

            while(it2.hasNext())
            {
                MidiEvent event = it2.next();

                String description;

                if (event instanceof Controller) {

                    Controller controller = (Controller) event;

                    // Each marker sets the flag and adds one to the count, whatever channel or
                    // value it carries.
                    if(controller.getControllerType() == 9 || controller.getControllerType() ==20) {
                        description = "Controller tick=" + event.getTick() + ", channel=" + controller.getChannel() + " type=Sequence value="+controller.getValue() + ", MidiFileSequenceCpt=" + MidiFileSequenceCpt + "\n";
                        mMidiEventsTextView.append(description);
                        MidiFileHasSequenceEvent = true;

                        MidiFileSequenceCpt++;
                    }
                }

                if (event instanceof NoteOn) {
                    NoteOn noteOn = (NoteOn) event;

                    // Keeps the smallest note-on tick over all tracks, since tracks are read one
                    // after another and not in tick order.
                    if (event.getTick() < FirstNoteOnTick || FirstNoteOnTick < 0) {
                        FirstNoteOnTick = event.getTick();

                        mMidiEventsTextView.append("firstNoteOnTick " + (FirstNoteOnTick) + ", note=" + noteOn.getNoteValue() + "\n");
                    }

                    // A channel becomes used on its first note-on; only used channels get a row in
                    // the channel list.
                    if(Channels[noteOn.getChannel()].Used == false) {
                        mMidiEventsTextView.append("Channel  " + (noteOn.getChannel()) + " now used" + "\n");
                        Channels[noteOn.getChannel()].setUsed(true);
                    }
                    // Usage counts every note-on on the channel, including ones with velocity 0,
                    // and is shown in the channel row.
                    Channels[noteOn.getChannel()].addUsage();

                    // LowerNote and HigherNote start at -1, so the first note sets both, and after
                    // that they widen the range. refreshChannelsLayout compares this range with
                    // the instrument's.
                    if(Channels[noteOn.getChannel()].LowerNote == -1 || noteOn.getNoteValue() < Channels[noteOn.getChannel()].LowerNote)
                        Channels[noteOn.getChannel()].setLowerNote(noteOn.getNoteValue());
                    if(Channels[noteOn.getChannel()].HigherNote == -1 || noteOn.getNoteValue() > Channels[noteOn.getChannel()].HigherNote)
                        Channels[noteOn.getChannel()].setHigherNote(noteOn.getNoteValue());

                    // For codes 100 and 133 the EnumMidi entry of the instrument itself sets the
                    // colour and row; for drum code 0 the lookup is redone below from the note.
                    int instrumentMidiCode = Channels[noteOn.getChannel()].InstrumentMidiNote;
                    EnumMidi instrumentEnumMidi = EnumMidi.getEnumMidiByMidiNote(instrumentMidiCode);

                    int noteValue = noteOn.getNoteValue();
                    // Drum notes that have no entry of their own are folded onto a nearby entry
                    // before the lookup, the same table importMidi uses when it writes drum notes.
                    if(instrumentMidiCode == 0) {
                        if(noteValue == 35) //BD
                            noteValue = 36;
                        else if(noteValue == 40) //SD
                            noteValue = 38;
                        else if(noteValue == 41) //SD
                            noteValue = 43;
                        else if(noteValue == 44) // HH
                            noteValue = 42;
                        else if(noteValue == 45)// TT
                            noteValue = 47;
                        else if(noteValue == 48) // MT
                            noteValue = 50;
                        else if(noteValue == 52 || noteValue == 53 || noteValue == 55) // FT
                            noteValue = 51;
                        else if(noteValue == 57 || noteValue == 59) // CY
                            noteValue = 49;

                        instrumentEnumMidi = EnumMidi.getEnumMidiByMidiNote(noteValue);
                    }

                    // Notes with no matching entry are not drawn; a channel whose instrument is -1
                    // has no entry and is skipped without a log line.
                    if(instrumentEnumMidi != null) {
                        TextView noteOnTv = new TextView(getActivity());
                        noteOnTv.setTextSize(12);
                        noteOnTv.setBackgroundColor(Color.parseColor(instrumentEnumMidi.color));

                        // One 25-pixel row per drum note from note 35, after a 50-pixel gap. For
                        // example, note 36 is drawn 75 pixels down and note 38 at 125.
                        int beginMarginTop = (instrumentEnumMidi.midiNote - 35) * 25 + 50;
                        // Instrument codes 100 and 133 use the two top rows, above the drum rows.
                        if (instrumentMidiCode == 100) beginMarginTop = 0;
                        else if (instrumentMidiCode == 133) beginMarginTop = 25;

                        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT
                        );
                        // The horizontal position is the tick divided by five, so tick 960 is 192
                        // pixels from the left; every timeline row uses the same scale so that
                        // markers line up.
                        rlp.setMargins((int) (noteOn.getTick() / 5), beginMarginTop, 0, 0);
                        noteOnTv.setText("" + noteOn.getNoteValue());
                        rlNotes.addView(noteOnTv, rlp);

                        // Captured as a final copy so the listener keeps this note's tick after
                        // the loop moves on.
                        final long fTick = noteOn.getTick();
                        noteOnTv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Nothing to move until a sequence has been selected
                                if (SelectedSequence < 0) return;
                                final CheckBox transposeCheckBox = mRootView.findViewById(R.id.transposeCheckBox);
                                // Moves the selected start to this note's tick and, when the box
                                // is checked, shifts every later start by the same amount.
                                SetSequenceTick(SelectedSequence, fTick, transposeCheckBox.isChecked());
                                SequencesTicks[SelectedSequence] = fTick;

                                // The new starts are saved to the ".midex" files straight away and
                                // the sequence row is redrawn from SequencesTicks.
                                saveMidiExtendedInfo();
                                refreshSequencesLayout();
                            }
                        });
                    } else {
                        // Only channels that have an instrument code (0 or more) are logged, since
                        // -1 means the channel is left out on purpose.
                        if(instrumentMidiCode >= 0)
                            mMidiEventsTextView.append("ERROR instrumentMidiNote " + instrumentMidiCode + "  not found. NoteValue = " + noteValue + "\n");
                    }
                }

                if (event instanceof ProgramChange) {
                    ProgramChange progChangeEvent = (ProgramChange) event;
                    // Channel 9 always maps to drum code 0, and programs 33 to 40 map to code 133,
                    // listed as "Bass" in the instrument spinner; every other program leaves the
                    // channel without an instrument.
                    int instrumentMidiNote=-1;
                    if(progChangeEvent.getChannel() == 9)
                        instrumentMidiNote = 0;
                    else if(progChangeEvent.getProgramNumber()>=33 && progChangeEvent.getProgramNumber()<=40)
                        instrumentMidiNote = 133;

                    description = "ProgramChange      : tick=" + event.getTick() +
                            ", channel=" + progChangeEvent.getChannel() +
                            ", number=" + progChangeEvent.getProgramNumber() +
                            ", instrumentMidiNote=" + instrumentMidiNote;
                    mMidiEventsTextView.append(description + "\r\n");
                    // This replaces the channel's instrument, including one the user picked
                    // earlier, but the spinners are built after this pass, so at this point only
                    // the file has set it.
                    Channels[progChangeEvent.getChannel()].setProgram(progChangeEvent.getProgramNumber());
                    Channels[progChangeEvent.getChannel()].setInstrumentMidiNote(instrumentMidiNote);
                }

                // Every time signature in every track gets a marker on the timeline, while only
                // those in track 0 set the values used for import.
                if (event instanceof TimeSignature) {
                    TimeSignature timeSignature = (TimeSignature) event;
                    description = "TimeSignature  : tick=" + event.getTick() +
                            ", " + timeSignature.getNumerator() + "/" + timeSignature.getRealDenominator();
                    mMidiEventsTextView.append(description + "\n");

                    final TextView timeSignatureTv = new TextView(getActivity());
                    timeSignatureTv.setBackgroundColor(Color.LTGRAY);
                    timeSignatureTv.setTextSize(12);
                    timeSignatureTv.setText(event.getTick() + "-" + timeSignature.getNumerator() + "/" + timeSignature.getRealDenominator());

                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                    );
                    // Drawn at tick divided by five, on the same scale as the note row.
                    rlp.setMargins((int) (event.getTick() / 5), 0, 0, 0);
                    rlTimeSignatures.addView(timeSignatureTv, rlp);

                    final long fTick = event.getTick();
                    timeSignatureTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Nothing to move until a sequence has been selected
                            if (SelectedSequence < 0) return;
                            final CheckBox transposeCheckBox = mRootView.findViewById(R.id.transposeCheckBox);
                            // Same as a note tap, but without the extra write to SequencesTicks
                            // that the note listener makes after SetSequenceTick.
                            SetSequenceTick(SelectedSequence, fTick, transposeCheckBox.isChecked());

                            saveMidiExtendedInfo();
                            refreshSequencesLayout();
                        }
                    });
                }

                // Overwritten on every event, so after the loop it holds the tick of the final
                // event in the final track.
                LastEventTick = event.getTick();
            }
        }

        mMidiEventsTextView.append("firstNoteOnTick "+FirstNoteOnTick+"\n");

        if (MidiFileHasSequenceEvent) {
            // Markers in the file decide the sequence count, replacing the count worked out from
            // the file length.
            mSequencesCount = MidiFileSequenceCpt;
        }
        mMidiEventsTextView.append("mSequencesCount "+mSequencesCount+"\n");

        // LoadSequencesTicks must run after the count is final because it sizes SequencesTicks
        // from it, and refreshSequencesLayout draws from that array.
        LoadSequencesTicks();
        refreshSequencesLayout();

        View autoSetSequencesLayout = mRootView.findViewById(R.id.autoSetSequencesLayout);
        // Automatic layout is offered only when the file has no sequence markers of its own.
        if(MidiFileHasSequenceEvent)
            autoSetSequencesLayout.setVisibility(View.GONE);

        Spinner barPerSequenceSpinner = mRootView.findViewById(R.id.barPerSequenceSpinner);
        List<String> barList = new ArrayList<>();
        // Twelve entries, "1" to "12"; AutoSetSequences reads the selected position plus one as
        // the number of bars per sequence.
        for (int i = 0; i < 12; i++) {
            barList.add("" + (i+1));
        }
        ArrayAdapter<String> barPerSequenceSpinnerAdapter = new ArrayAdapter<>(mActivity, R.layout.spinner_flat_item, barList);
        barPerSequenceSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        barPerSequenceSpinner.setAdapter(barPerSequenceSpinnerAdapter);

        Button autoSetSequencesButton = mRootView.findViewById(R.id.autoSetSequencesButton);
        autoSetSequencesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AutoSetSequences();
            }
        });

        Button ticksMainLayoutButton = mRootView.findViewById(R.id.ticksMainLayoutButton);
        ticksMainLayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final View ticksMainLayout = mRootView.findViewById(R.id.ticksMainLayout);
                // Toggles the tick timeline panel between shown and gone.
                ticksMainLayout.setVisibility(ticksMainLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        final LinearLayout channelsLayout = mRootView.findViewById(R.id.channelsLayout);

        for(int cpt =0; cpt < Channels.length; cpt++)
        {

            final int channelCpt = cpt;
            // A row is inflated for every channel but added only when the channel is used, so
            // child n of channelsLayout is the n-th used channel. refreshChannelsLayout depends on
            // that order.
            final View channelView = View.inflate(getActivity(), R.layout.dialog_fragment_import_midi_channel, null);

            if(Channels[cpt].Used) {

                String channelName="-";

                if(channelCpt == 9)
                    channelName = "Drum";
                else {

                    // For channels other than 9 the name comes from the EnumMidi entry at program
                    // + 100 when one exists, otherwise the program number is shown; program 0
                    // always shows "0".
                    EnumMidi instrumentEnumMidi  = EnumMidi.getEnumMidiByMidiNote(Channels[channelCpt].Program+100);
                    channelName = "" + Channels[channelCpt].Program;
                    if(instrumentEnumMidi != null)
                        channelName = "" + instrumentEnumMidi.drumTitle;
                    if(Channels[channelCpt].Program == 0)
                        channelName = "0";
                }

                ((TextView) channelView.findViewById(R.id.channelNameTextView)).setText(channelCpt + " - " + channelName);

                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT

                );

                ((TextView) channelView.findViewById(R.id.usageTextView)).setText("" + Channels[channelCpt].Usage);

                // Value strings are instrument codes: -1 none, 0 drum, 100 and 133 as labelled.
                // They are parsed back to int when an item is chosen.
                mSpinnerInstrumentsData = new ArrayList<>();
                mSpinnerInstrumentsData.add(new SpinnerInstrumentData("-1", "-"));
                mSpinnerInstrumentsData.add(new SpinnerInstrumentData("0", "Drum"));
                mSpinnerInstrumentsData.add(new SpinnerInstrumentData("100", "Chords"));
                mSpinnerInstrumentsData.add(new SpinnerInstrumentData("133", "Bass"));

                final ArrayAdapter<SpinnerInstrumentData> instrumentsArrayAdapter = new ArrayAdapter<>(mActivity, R.layout.spinner_flat_item, mSpinnerInstrumentsData);
                final Spinner channelSampleSpinner = channelView.findViewById(R.id.channelSampleSpinner);
                channelSampleSpinner.setAdapter(instrumentsArrayAdapter);
                channelSampleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Sets the instrument used for drawing the range and for importing this
                        // channel's notes, then redraws the range labels.
                        Channels[channelCpt].InstrumentMidiNote = Integer.parseInt(mSpinnerInstrumentsData.get(position).getValue());
                        refreshChannelsLayout();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // Selects the entry whose code matches the channel's current instrument. Every
                // code the code can assign (-1, 0, 100, 133) is in the list, and position 0 is the
                // fallback.
                int channelSampleSpinnerSelection = 0;
                for (int i = 0; i < mSpinnerInstrumentsData.size(); i++) {
                     if(Integer.parseInt(mSpinnerInstrumentsData.get(i).getValue()) == Channels[channelCpt].InstrumentMidiNote)
                         channelSampleSpinnerSelection = i;
                }

                channelSampleSpinner.setSelection(channelSampleSpinnerSelection);

                // Positions 0 to 5 stand for octave shifts 2 down to -3, so position 2 means no
                // shift.
                mSpinnerOctavesData = new ArrayList<>();
                mSpinnerOctavesData.add(new SpinnerInstrumentData("2", "2"));
                mSpinnerOctavesData.add(new SpinnerInstrumentData("1", "1"));
                mSpinnerOctavesData.add(new SpinnerInstrumentData("0", "0"));
                mSpinnerOctavesData.add(new SpinnerInstrumentData("-1", "-1"));
                mSpinnerOctavesData.add(new SpinnerInstrumentData("-2", "-2"));
                mSpinnerOctavesData.add(new SpinnerInstrumentData("-3", "-3"));
                final ArrayAdapter<SpinnerInstrumentData> octavesArrayAdapter = new ArrayAdapter<>(mActivity, R.layout.spinner_flat_item, mSpinnerOctavesData);
                final Spinner channelOctaveSpinner = channelView.findViewById(R.id.channelOctaveSpinner);
                channelOctaveSpinner.setAdapter(octavesArrayAdapter);
                channelOctaveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Stores the shift that refreshChannelsLayout and importMidi multiply by
                        // the number of EnumNote values.
                        Channels[channelCpt].setOctave(Integer.parseInt(mSpinnerOctavesData.get(position).getValue()));
                        refreshChannelsLayout();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                int selectedOctave=0;
                int selectedOctaveSpinnerIndex=2;
                // An automatic downward shift is worked out only when the channel has an
                // instrument with an EnumMidi entry; otherwise the spinner stays on 0.
                EnumMidi instrumentEnumMidi = EnumMidi.getEnumMidiByMidiNote(Channels[channelCpt].InstrumentMidiNote);
                if(instrumentEnumMidi != null) {

                    Log.d("Volcano", "Volcano channelOctaveSpinner Channels["+channelCpt+"].HigherNote = " + Channels[channelCpt].HigherNote + ", instrumentEnumMidi.OctaveEnd = " + instrumentEnumMidi.OctaveEnd);

                    if(Channels[channelCpt].HigherNote > instrumentEnumMidi.OctaveEnd) {
                        // With N the number of EnumNote values, the shift is minus the whole
                        // octaves, rounded up, by which the highest note goes past OctaveEnd * N.
                        // For example, a highest note of OctaveEnd * N + 2N + 1 gives -ceil((2N +
                        // 1) / N) = -3.
                        selectedOctave = -(int) Math.ceil((float) (Channels[channelCpt].HigherNote - ((float)instrumentEnumMidi.OctaveEnd*EnumNote.values().length)) / (float)EnumNote.values().length);
                        Channels[channelCpt].Octave = selectedOctave;
                    }

                    Log.d("Volcano", "Volcano channelOctaveSpinner selectedOctave = " + selectedOctave + ", selectedOctave = " + selectedOctave);

                    // If the computed shift has no entry, such as -4, the index stays 2 and the
                    // spinner shows 0 while Octave keeps the computed value, until the spinner
                    // listener writes its own value back.
                    for (int i = 0; i < mSpinnerOctavesData.size(); i++) {
                        if (Integer.parseInt(mSpinnerOctavesData.get(i).getValue()) == selectedOctave)
                            selectedOctaveSpinnerIndex = i;
                    }
                }
                channelOctaveSpinner.setSelection(selectedOctaveSpinnerIndex);

                // Drum notes are written by note number and ignore Octave, so the spinner is
                // hidden on channel 9.
                if(channelCpt == 9) {
                    channelOctaveSpinner.setEnabled(false);
                    channelOctaveSpinner.setVisibility(View.INVISIBLE);
                }

                channelsLayout.addView(channelView, layoutParam);
            }
        }

        // Run once after all rows exist, to fill the range labels before any spinner changes.
        refreshChannelsLayout();

        Button buttonOk = mRootView.findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The import runs before dismiss, while mRootView and its checkboxes are still
                // readable, and the sequencer screen is shown afterwards.
                importMidi();
                dismiss();
                FragmentUtils.showSequencerFragment(mActivity);
            }
        });

        return dialog;
    }

    /**
     * Builds one song sequence per entry in SequencesTicks, sized in whole bars, then reads every
     * track again and switches on the beat dot nearest to each note-on. Events are placed by their
     * tick relative to their sequence's start, and the user's channel instrument and octave
     * choices decide where melodic notes go.
     */
    private void importMidi() {

        mMidiEventsTextView.append("\r\n------- Notes Track --------\r\n\r\n");

        // firstSongSequenceIndex is the song index of the first sequence added here; the later
        // ones are taken to follow it one after another.
        int currentBarIndex, currentSequenceIndex, currentSongSequenceIndex, firstSongSequenceIndex = -1;

        CheckBox clearSongCheckBox = mRootView.findViewById(R.id.clearSongCheckBox);
        if(clearSongCheckBox.isChecked()) {
            int localCpt = 0;
            // Both loops delete from the end and stop after 1000 tries, so a delete that does not
            // shrink the count cannot loop forever.
            while (mActivity.oSong.getSequencer().getNbSequences() > 0 && localCpt < 1000) {
                mActivity.oSong.getSequencer().deleteSequence(mActivity.oSong.getSequencer().getNbSequences() - 1, true);
                localCpt++;
            }
            localCpt = 0;
            while (mActivity.oSong.getNbSequences() > 0 && localCpt < 1000) {
                mActivity.oSong.deleteSequence(mActivity.oSong.getNbSequences() - 1);
                localCpt++;
            }
            // A file without a tempo plays at 120 BPM, as MIDI has it.
            mActivity.oSong.setTempo(SongBpm > 0 ? (int) SongBpm : 120);
            mActivity.oSong.setFilePath(null);
            String fileName = new File(mFilePath).getName();
            // Removes the last ".mid" when it does not start the name, so "beat.mid" becomes the
            // title "beat", while a name with no ".mid" is kept whole.
            if(fileName.indexOf(".mid") > 0)
                fileName = fileName.substring(0, fileName.lastIndexOf(".mid"));
            mActivity.oSong.setTitle(fileName);
        }

        for(int i=0; i<mSequencesCount; i++)
        {
            long sequenceEndTick;
            // Each sequence ends where the next one starts; the last one ends at the file length.
            if(i==mSequencesCount-1)
                sequenceEndTick = mFileLengthInTicks;
            else
                sequenceEndTick = SequencesTicks[i + 1];
            // Bars are rounded up. For example, a span of 9000 ticks at 480 ticks per quarter is
            // 4.6875 bars of 1920 ticks, so 5 bars.
            double sequenceBarsCount = Math.ceil((sequenceEndTick - SequencesTicks[i]) / (QuarterNoteInTicks*4));

            // Named from the track name, the 1-based index and the bar count, which prints as a
            // double, for example "Song 2 5.0b".
            currentSequenceIndex = mActivity.oSong.addSequence(this.trackName + " " + (i + 1) + " " + sequenceBarsCount + "b", EnumMidi._36.color);
            final Sequence oSequence = mActivity.oSong.getSequence(currentSequenceIndex);
            if(oSequence != null) {
                oSequence.setInheritNbBeats(false);
                // The sequence uses the file's real denominator as beats per measure and twice the
                // numerator as tempo precision, so 3/4 gives 4 beats and precision 6. These two
                // values set the dot spacing used below.
                oSequence.setNbBeats(MidiFileTimeSignatureRealDenominator);

                oSequence.setInheritTempoPrecision(false);
                oSequence.setTempoPrecision(MidiFileTimeSignatureNumerator*2);

                int localCpt = 0;
                // A new sequence may come with measures; up to ten are removed so that only the
                // bars added below remain.
                while (oSequence.getNbMeasures() > 0 && localCpt < 10) {
                    // First we delete the existing measures
                    oSequence.deleteMeasure(true);
                    localCpt++;
                }

                // Adds one measure per bar of the span, each with the same beat count as the
                // sequence.
                for(int i2=0; i2< sequenceBarsCount; i2++)
                {
                    final int newMeasureId = oSequence.addMeasure();
                    final Measure barVo = oSequence.getMeasure(newMeasureId);
                    barVo.setNbBeats(MidiFileTimeSignatureRealDenominator);
                    oSequence.setTempoPrecision(MidiFileTimeSignatureNumerator*2);
                }
            }

            // Set only once, so it keeps the index of the first sequence added by this call.
            if(firstSongSequenceIndex < 0) {
                firstSongSequenceIndex = currentSequenceIndex;
                currentSongSequenceIndex = firstSongSequenceIndex;
            }
        }

        MidiFile midiFile = null;
        File oFile = new File(mFilePath);
        try {
            midiFile = new MidiFile(oFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Sequence oSequence = null;
        // One bar is four quarters here as well, so at 480 ticks per quarter a bar is 1920 ticks.
        final int barDurationInTicks = (int)(midiFile.getResolution()*4);
            for (int i = 0; i < midiFile.getTrackCount(); i++) {
                mMidiEventsTextView.append("\r\n------- Track " +i+"--------\r\n\r\n");
                currentBarIndex = 0;
                int currentDotIndex = 0;
                int handleSequenceCpt = 0;
                final MidiTrack track = midiFile.getTracks().get(i);
                final Iterator<MidiEvent> it = track.getEvents().iterator();

                long lastTick = -1;

                // Start tick of the sequence after the current one; 9999999 stands for "no further
                // start".
                long nextSequenceTick = SequencesTicks.length > 1 ? SequencesTicks[1] : 9999999;
                while (it.hasNext()) {
                    MidiEvent event = it.next();
                    String description;

                    // Position is worked out again only when the tick grows; events that share a
                    // tick reuse the same bar and dot.
                    if (event.getTick() > lastTick) {
                        lastTick = event.getTick();

                        // Passing the next start moves to the next sequence and makes the start
                        // after it the new target, so each new tick advances by at most one
                        // sequence.
                        if(lastTick >= nextSequenceTick) {
                            handleSequenceCpt++;
                            if(handleSequenceCpt < SequencesTicks.length -1) nextSequenceTick = SequencesTicks[handleSequenceCpt + 1];
                            else nextSequenceTick = 9999999;
                        }

                        currentSongSequenceIndex = firstSongSequenceIndex + handleSequenceCpt;
                        // Keeps the index inside the song when more starts are crossed than
                        // sequences were added.
                        if(currentSongSequenceIndex >= mActivity.oSong.getNbSequences()) {
                            Log.d("Volcano", "Volcano ERROR !!!!! currentSongSequenceIndex = " + currentSongSequenceIndex + " is > mSequencesCount: " + mSequencesCount);
                            currentSongSequenceIndex = mActivity.oSong.getNbSequences()-1;
                        }
                        oSequence = mActivity.oSong.getSequence(currentSongSequenceIndex);
                        // Ticks per dot. With 480 ticks per quarter, a bar of 1920 ticks, 4 beats
                        // and precision 8, this is 1920 / 4 / 8 = 60.
                        final int currentBeatTickPrecision = (int)(barDurationInTicks/oSequence.getNbBeats())/oSequence.getTempoPrecision();

                        // Counts bars from the current sequence's start. For example, an offset of
                        // 4000 gives bar 2.
                        currentBarIndex = (int) (lastTick - SequencesTicks[handleSequenceCpt]) / barDurationInTicks;

                        // Integer division floors to a dot. For example, with the sequence
                        // starting at 0 and the tick at 4000, 4000 % 1920 = 160 and 160 / 60 = 2,
                        // so dot 2.
                        final float beatInThisBar = ((int) (lastTick - SequencesTicks[handleSequenceCpt]) % barDurationInTicks) / currentBeatTickPrecision;

                        final Measure beatBarVo = oSequence.getMeasure(currentBarIndex);
                        currentDotIndex =(int)beatInThisBar;
                        // Rounds to the nearer dot using the absolute tick. In the same example
                        // 4000 % 60 = 40, which is more than half of 60, so the note goes to dot
                        // 3; a dot that passes the measure's last one wraps to dot 0 of the next
                        // bar.
                        if((int) lastTick % currentBeatTickPrecision > currentBeatTickPrecision/2) {
                            currentDotIndex++; // Next beat
                            if(beatBarVo != null && currentDotIndex >= beatBarVo.getNbDots()) { // but if next beat is in next bar
                                currentBarIndex++;
                                currentDotIndex = 0;
                            }
                        }
                    }

                    // The branches in this chain only log, except NoteOn, which writes beats into
                    // the sequence.
                    if (event instanceof ChannelAftertouch) {
                        ChannelAftertouch aftertouch = (ChannelAftertouch) event;
                        description = "ChannelAfterTouch" +
                                " tick: " + aftertouch.getTick() +
                                ", amount: " + aftertouch.getAmount();
                        mMidiEventsTextView.append(description + "\n");

                    } else if (event instanceof Controller) {
                        Controller controller = (Controller) event;

                        String controllerType = "" + controller.getControllerType();
                        if (controller.getControllerType() == 1) controllerType = "Modulation Wheel";
                        else if (controller.getControllerType() == 7) controllerType = "Main Volume";
                        else if (controller.getControllerType() == 10) controllerType = "Pan";
                        else if (controller.getControllerType() == 91) controllerType = "Effects 1 Depth (previously External Effects Depth)";

                        description = "Controller tick=" + event.getTick() + ", channel=" + controller.getChannel() + " type=" + controllerType + " value=" + controller.getValue();
                        mMidiEventsTextView.append(description + "\n");

                    } else if (event instanceof NoteAftertouch) {
                        NoteAftertouch aftertouch = (NoteAftertouch) event;
                        description = "NoteAfterTouch" +
                                " tick: " + aftertouch.getTick() +
                                ", amount: " + aftertouch.getAmount() +
                                ", noteValue: " + aftertouch.getNoteValue();
                        mMidiEventsTextView.append(description + "\n");

                    } else if (event instanceof NoteOn) {
                        NoteOn noteOn = (NoteOn) event;

                        // A note-on with velocity 0 ends a note in MIDI, so it writes no beat.
                        if(noteOn.getVelocity() > 0) {
                            if (oSequence == null || oSequence.getMeasure(currentBarIndex) == null) {
                                Log.d("Volcano", "Volcano ERROR !!!!! bar having currentBarIndex="+currentBarIndex + "id null");
                            } else {
                                int midiNote = noteOn.getNoteValue();

                                // Drum notes that already have an EnumMidi entry are kept; others
                                // are folded with the same table used for drawing, and any left
                                // over are logged and passed on unchanged.
                                if(noteOn.getChannel()==9) {
                                    if (EnumMidi.getEnumMidiByMidiNote(midiNote) == null) {
                                        if (midiNote == 35) //BD
                                            midiNote = 36;
                                        else if (midiNote == 40) //SD
                                            midiNote = 38;
                                        else if (midiNote == 41) //SD
                                            midiNote = 43;
                                        else if (midiNote == 44) // HH
                                            midiNote = 42;
                                        else if (midiNote == 45)// TT
                                            midiNote = 47;
                                        else if (midiNote == 48) // MT
                                            midiNote = 50;
                                        else if (midiNote == 52 || midiNote == 53 || midiNote == 55) // FT
                                            midiNote = 51;
                                        else if (midiNote == 57 || midiNote == 59) // CY
                                            midiNote = 49;
                                        else {
                                            mMidiEventsTextView.append("ERROR!!!! midiNote =" + midiNote + " not exists, channel=" + noteOn.getChannel()+ "\n");
                                            Log.d("Volcano", "Volcano ERROR!!!! midiNote =" + midiNote + " not exists" + "\n");
                                        }
                                    }
                                }

                                final BeatDot beatDot = oSequence.getMeasure(currentBarIndex).getBeatDot(currentDotIndex);
                                if(beatDot != null) {
                                    // Checking hasBeat first keeps a second hit on the same dot
                                    // from calling switchBeat again.
                                    if(noteOn.getChannel()==9) {
                                        if (!beatDot.hasBeat(midiNote))
                                            beatDot.switchBeat(midiNote);
                                    } else {
                                        final int instrumentMidiCode = Channels[noteOn.getChannel()].InstrumentMidiNote;
                                        // Melodic notes are shifted by the channel's octave choice
                                        // times N, the number of EnumNote values, then made
                                        // relative to note 36. For example, with no shift, note 60
                                        // becomes 24.
                                        int octaveShift = Channels[noteOn.getChannel()].Octave*EnumNote.values().length;
                                        midiNote = (noteOn.getNoteValue()+ octaveShift) - 36;

                                        // Channels set to "-" (code -1) are skipped, and as with
                                        // drums an already set melodic beat is not switched again.
                                        if (instrumentMidiCode >= 0 && !beatDot.hasMelodicBeat(instrumentMidiCode, midiNote)) {
                                            beatDot.switchMelodicBeat(instrumentMidiCode, midiNote);
                                        }
                                    }
                                } else {
                                    Log.d("Volcano", "Volcano ERROR !!!!! dot having currentDotIndex=" + currentDotIndex + "id null");
                                }
                            }
                        }

                    } else if (event instanceof ProgramChange) {
                        ProgramChange progChangeEvent = (ProgramChange) event;
                        description = "ProgramChange      : tick=" + event.getTick() +
                                ", channel=" + progChangeEvent.getChannel() +
                                ", number=" + progChangeEvent.getProgramNumber();
                        mMidiEventsTextView.append(description + "\r\n");

                    } else if (event instanceof SystemExclusiveEvent) {
                        SystemExclusiveEvent exclusiveEvent = (SystemExclusiveEvent) event;
                        description ="SystemExclusiveEvent" +
                                " tick: " + exclusiveEvent.getTick();
                        mMidiEventsTextView.append(description);

                    } else if (event instanceof TrackName) {
                        TrackName e = (TrackName) event;
                        description = "TrackName      : tick=" + event.getTick() +
                                ", trackName=" + e.getTrackName();
                        mMidiEventsTextView.append(description + "\r\n");

                    } else if (event instanceof ChannelEvent) {
                        // Catches channel events not matched above and only logs their class.
                        ChannelEvent e = (ChannelEvent) event;
                        description = "ChannelEvent class=" + e.getClass();
                        mMidiEventsTextView.append(description);

                    } else if (event instanceof com.leff.midi.event.meta.Text) {
                        com.leff.midi.event.meta.Text e = (com.leff.midi.event.meta.Text) event;
                        description = "Text="+e.toString()
                                ;
                        mMidiEventsTextView.append(description + "\n");

                    }else {
                        description = "MidiEvent class=" + event.getClass();
                        mMidiEventsTextView.append(description + "\n");
                    }
                }
            }
        // Clear song keeps one old sequence, which Song.deleteSequence never removes while it is
        // the last one. Once the imported sequences are in, it goes.
        if (clearSongCheckBox.isChecked()) {
            mActivity.oSong.deleteSequence(0);
        }
    }

    /**
     * Writes the current sequence starts to a two-track MIDI file: track 0 has the time signature
     * and tempo, track 1 has one controller of type 9 on channel 0 per start, carrying the 0-based
     * index. The same file is written to the app's save folder and to Pictures, and
     * LoadSequencesTicks reads the Pictures copy.
     */
    private void saveMidiExtendedInfo() {

        MidiTrack metaDataTrack = new MidiTrack();
        MidiTrack track2 = new MidiTrack();

        TimeSignature ts = new TimeSignature();
        ts.setTimeSignature(MidiFileTimeSignatureNumerator, MidiFileTimeSignatureRealDenominator, 24, 8);

        Tempo tempo = new Tempo();
        tempo.setBpm(SongBpm);

        metaDataTrack.insertEvent(ts);
        metaDataTrack.insertEvent(tempo);

        // Starts at or past the file's end are not saved, so reloading them falls back to the
        // default spacing for those entries.
        for (int i =0; i<SequencesTicks.length; i++)
        {
            if(SequencesTicks[i] < mFileLengthInTicks)
                track2.insertEvent(new Controller(SequencesTicks[i], 0, 9, i));
        }

        ArrayList<MidiTrack> tracks = new ArrayList<MidiTrack>();
        tracks.add(metaDataTrack);
        tracks.add(track2);

        // Ticks are copied as they are from SequencesTicks.
        MidiFile outputMidi = new MidiFile(480, tracks);
        String path = Environment.getExternalStorageDirectory().toString();

        final File oSaveFolder = new File(path + "/" + getResources().getString(R.string.sd_card_save_folder));

        // Same ".mid" stripping as the song title, so "beat.mid" is saved as "beat.midex".
        String fileName = new File(mFilePath).getName();
        if (fileName.indexOf(".mid") > 0) {
            fileName = fileName.substring(0, fileName.lastIndexOf(".mid"));
        }
        final File oFile = new File(oSaveFolder, File.separator + fileName+".midex");

        Log.d("Volcano", "Volcano saveMidiExtendedInfo output="+oFile.getPath());
        try {
            outputMidi  .writeToFile(oFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 2-Save File in Pictures folder
        File mediaStorageDir = new File(path + "/"+"Pictures");

        // A failure writing this copy is only logged; the first copy may still have been written.
        final File oFile2 = new File(mediaStorageDir, File.separator + fileName+".midex");

        Log.d("Volcano", "Volcano saveMidiExtendedInfo output2="+oFile2.getPath());
        try {
            outputMidi.writeToFile(oFile2);
        } catch (IOException e) {
            Log.d("Volcano", "Volcano ERROR saveMidiExtendedInfo output2="+oFile2.getPath());
            e.printStackTrace();
        }
    }

    /**
     * Fills SequencesTicks with default starts spaced by mDefaultSequencesLengthInTicks, then
     * replaces them with the ticks of marker controllers read from either the source file or the
     * Pictures ".midex" file.
     */
    private void LoadSequencesTicks()
    {

        mMidiEventsTextView.append("\r\n------- LoadSequencesTicks --------\n\n");
        mMidiEventsTextView.append("mSequencesCount: " + mSequencesCount + "\n");

        SequencesTicks = new long[mSequencesCount];
        for(int i=0; i<SequencesTicks.length; i++) { // Put default value
            // With 7680 ticks per default sequence and three sequences, the defaults are 0, 7680
            // and 15360.
            SequencesTicks[i] = mDefaultSequencesLengthInTicks*i;
        }

        File oFile = new File(mFilePath);
        MidiFile extMidiFile = null;
        String path = Environment.getExternalStorageDirectory().toString();
        File mediaStorageDir = oFile.getParentFile();
        String fileName = oFile.getName();

        // A file with its own markers is read again from its own path; otherwise the ".midex" file
        // with the same base name in Pictures is read.
        if(!MidiFileHasSequenceEvent) {
            mediaStorageDir = new File(path + "/" + "Pictures");
            if (fileName.indexOf(".mid") > 0) {
                fileName = fileName.substring(0, fileName.lastIndexOf(".mid"));
            }
            fileName = fileName + ".midex";
        }

        final File oFile2 = new File(mediaStorageDir, File.separator + fileName);

        // A missing or unreadable file only leaves extMidiFile null, and the defaults from above
        // stay in place.
        try {
            extMidiFile = new MidiFile(oFile2);
        } catch (IOException e) {
            e.printStackTrace();
        }

        mMidiEventsTextView.append("ERROR extMidiFile is null MidiFileHasSequenceEvent="+MidiFileHasSequenceEvent+", fileName="+fileName+ "\n");
        if(extMidiFile == null)
            Log.d("Volcano", "Volcano ERROR extMidiFile is null "+" MidiFileHasSequenceEvent="+MidiFileHasSequenceEvent+", fileName="+fileName);

        if (extMidiFile !=null) {
            // Markers are assigned in the order they are found, track by track; the controller
            // value is not used.
            int sequenceCpt =0;
            for (int i = 0; i < extMidiFile.getTrackCount(); i++) {
                mMidiEventsTextView.append("\r\n------- LoadSequencesTicks " + "Track " + i + " --------\n\n");
                final MidiTrack track = extMidiFile.getTracks().get(i);
                final Iterator<MidiEvent> it2 = track.getEvents().iterator();
                while (it2.hasNext()) {
                    MidiEvent event = it2.next();

                    if (event instanceof Controller) {
                        Controller controller = (Controller) event;
                        if(controller.getControllerType() == 9 || controller.getControllerType() ==20) {
                            final String description = "LoadSequencesTicks Controller tick=" + event.getTick() + ", channel=" + controller.getChannel() + " type=Sequence value="+controller.getValue() + "\n";
                            mMidiEventsTextView.append(description);

                            // Markers beyond the array's length are logged and skipped, so the
                            // count set in onCreateDialog limits how many starts can load.
                            if(sequenceCpt < SequencesTicks.length) {
                                SequencesTicks[sequenceCpt] = event.getTick();
                            } else {
                                Log.d("Volcano","Volcano  ERRORS LoadSequencesTicks controller.getValue()="+controller.getValue()+ " >= SequencesTicks.length =" + SequencesTicks.length);
                            }

                            sequenceCpt++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Places sequence starts on time signatures and fills gaps longer than the chosen sequence
     * length with evenly spaced extra starts. The source file is copied to the Pictures ".midex"
     * file, marker controllers are added to the copy's track 0 and written back, and
     * SequencesTicks is updated for each index it can hold.
     */
    private void AutoSetSequences()
    {
        mMidiEventsTextView.append("\r\n------- Auto set Sequences --------\n\n");
        final Spinner barPerSequenceSpinner = mRootView.findViewById(R.id.barPerSequenceSpinner);
        // Shadows the class constant: bars per sequence comes from the spinner here, position 0
        // meaning 1 bar.
        final int MAX_BAR_PER_SEQUENCE = barPerSequenceSpinner.getSelectedItemPosition()+1;

        String path = Environment.getExternalStorageDirectory().toString();

        File oFile = new File(mFilePath);
        String fileName = oFile.getName();
        if(fileName.indexOf(".mid") > 0)
            fileName = fileName.substring(0, fileName.lastIndexOf(".mid"));

        File mediaStorageDir = new File(path + "/"+"Pictures");

        final File oFile2 = new File(mediaStorageDir, File.separator + fileName+".midex");
        try {
            InputStream in = new FileInputStream(oFile);
            OutputStream out = new FileOutputStream(oFile2);

            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1024-byte chunks until read returns no more bytes; the copy is then parsed
            // so that markers can be added to the file's own tracks.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();

            out.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        MidiFile extMidiFile = null;
        try {
            extMidiFile = new MidiFile(oFile2);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // With 480 ticks per quarter and 2 bars chosen, each sequence spans 480 * 4 * 2 = 3840
        // ticks.
        final int sequenceDurationInTicks = (int)(mMidiFile.getResolution()*4*MAX_BAR_PER_SEQUENCE);

        if (extMidiFile !=null) {

            MidiTrack outPutTrack = extMidiFile.getTracks().get(0);

            // previousTick is the last start placed and carries over from one track to the next;
            // sequenceCpt counts all starts placed so far.
            long previousTick = -1;
            int previousStepSequencesCount;
            long currentTick;
            int sequenceCpt =0;
            for (int i = 0; i < mMidiFile.getTrackCount(); i++) {
                boolean tsFounded=false;
                final MidiTrack track = mMidiFile.getTracks().get(i);
                final Iterator<MidiEvent> it = track.getEvents().iterator();
                while (it.hasNext()) {
                    MidiEvent event = it.next();

                    if (event instanceof TimeSignature) {
                        TimeSignature timeSignature = (TimeSignature) event;
                        String description = "TimeSignature  : tick=" + event.getTick() +
                                ", denominator=" + timeSignature.getDenominatorValue() +
                                ", numerator=" + timeSignature.getNumerator();
                        mMidiEventsTextView.append(description + "\r\n");

                        description =
                                "                 division=" + timeSignature.getDivision() +
                                        ", meter=" + timeSignature.getMeter();
                        mMidiEventsTextView.append(description + "\r\n");

                        description =
                                "                 real denominator=" + timeSignature.getRealDenominator();
                        mMidiEventsTextView.append(description + "\r\n");

                        Log.d("Volcano", "Volcano TimeSignature  : tick=" + event.getTick() +
                                ", denominator=" + timeSignature.getDenominatorValue() +
                                ", numerator=" + timeSignature.getNumerator() +"\r\n");
                        Log.d("Volcano","Volcano                  division=" + timeSignature.getDivision() +
                                ", meter=" + timeSignature.getMeter() +"\r\n");
                        Log.d("Volcano","Volcano                  real denominator=" + timeSignature.getRealDenominator() + "\r\n");

                        // The first time signature gets no filling, since there is no earlier
                        // start. For example, with starts at 0 and 10000 and 3840 ticks per
                        // sequence, ceil(10000 / 3840) = 3, so extra starts go at 3840 and 7680
                        // before 10000.
                        if(sequenceCpt >0){
                            previousStepSequencesCount = (int)Math.ceil(((float)event.getTick()-previousTick)/sequenceDurationInTicks);
                            Log.d("Volcano","Volcano previousStepSequencesCount="+previousStepSequencesCount);

                            for(int stepCpt = 1; stepCpt< previousStepSequencesCount; stepCpt++)
                            {
                                currentTick = (sequenceDurationInTicks*stepCpt)+previousTick;

                                // Marker values are 1-based sequence numbers here, unlike the
                                // 0-based ones written by saveMidiExtendedInfo; LoadSequencesTicks
                                // ignores the value either way.
                                outPutTrack.insertEvent(new Controller(currentTick, 0, 9, sequenceCpt + 1));
                                if(sequenceCpt < SequencesTicks.length) {
                                    SequencesTicks[sequenceCpt] =  currentTick;
                                }
                                sequenceCpt++;
                            }
                        }

                        // Indexes past the array are skipped for SequencesTicks, but their markers
                        // are still written to the file.
                        if(sequenceCpt < SequencesTicks.length) {
                            SequencesTicks[sequenceCpt] =  event.getTick();
                        }

                        sequenceCpt++;
                        outPutTrack.insertEvent(new Controller(event.getTick(), 0, 9, sequenceCpt));

                        previousTick = event.getTick();
                        tsFounded = true;
                    }
                }
                // After a track's last time signature, starts are filled up to LastEventTick. For
                // example, from 10000 to 20000 at 3840 ticks, ceil(10000 / 3840) = 3 gives starts
                // at 13840 and 17680.
                if(tsFounded) {
                    previousStepSequencesCount = (int) Math.ceil(((float) LastEventTick - previousTick) / sequenceDurationInTicks);
                    Log.d("Volcano", "Volcano previousStepSequencesCountEnd=" + previousStepSequencesCount);

                    for (int stepCpt = 1; stepCpt < previousStepSequencesCount; stepCpt++) {
                        currentTick = (sequenceDurationInTicks * stepCpt) + previousTick;
                        outPutTrack.insertEvent(new Controller(currentTick, 0, 9, sequenceCpt + 1));

                        if(sequenceCpt < SequencesTicks.length) {
                            SequencesTicks[sequenceCpt] = currentTick;
                        } else {
                            Log.d("Volcano","Volcano  ERRORS AutoSetSequences sequenceCpt="+sequenceCpt+ " >= SequencesTicks="+SequencesTicks.length);
                        }

                        sequenceCpt++;
                    }
                }
            }

            Log.d("Volcano", "Volcano AutoSetSequences output="+oFile2.getPath());
            try {
                // A failed write is only logged; SequencesTicks has already been changed in memory
                // either way.
                extMidiFile.writeToFile(oFile2);
            } catch (IOException e) {
                Log.d("Volcano", "Volcano ERROR AutoSetSequences output="+oFile2.getPath());
                e.printStackTrace();
            }
        }

        // Redraws the sequence row from the updated starts.
        refreshSequencesLayout();
    }

    /**
     * Sets one start and, when asked, moves every later start by the same delta. For example,
     * moving sequence 1 from 7680 to 7200 gives a delta of -480, so a start at 15360 becomes
     * 14880.
     */
    private void SetSequenceTick(int fSequenceIndex, long newTickValue, boolean transposeNextSequences)
    {
        long deltaTicks = newTickValue - SequencesTicks[fSequenceIndex];
        SequencesTicks[fSequenceIndex] =  newTickValue;

        if(transposeNextSequences) {
            for (int i = fSequenceIndex + 1; i < SequencesTicks.length; i++) {
                SequencesTicks[i] += deltaTicks;
            }
        }
    }

    /**
     * Rebuilds the sequence-start row and the bar-number row from SequencesTicks, on the
     * one-pixel-per-five-ticks scale used by the note and time-signature rows.
     */
    private void refreshSequencesLayout()
    {
        RelativeLayout rlSequences = mRootView.findViewById(R.id.sequencesLayout);
        RelativeLayout rlBars = mRootView.findViewById(R.id.barsLayout);

        final int barDurationInTicks = (int)(mMidiFileResolution*4);

        // Both rows are cleared first, because this runs again after every start change.
        rlSequences.removeAllViews();
        rlBars.removeAllViews();

        for(int sequenceCpt =0; sequenceCpt < SequencesTicks.length; sequenceCpt++) {

            // Starts past the file's end are neither drawn nor selectable.
            if(SequencesTicks[sequenceCpt] <= mFileLengthInTicks) {

                TextView sequenceTv = new TextView(getActivity());
                sequenceTv.setPadding(5, 5, 5, 5);
                sequenceTv.setMinWidth(0);
                sequenceTv.setBackgroundColor(Color.LTGRAY);

                final int fSequenceCpt = sequenceCpt;
                sequenceTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only records the choice; the next tap on a note or time signature moves
                        // this start.
                        SelectedSequence = fSequenceCpt;
                    }
                });

                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                rlp.setMargins((int) (SequencesTicks[sequenceCpt] / 5), 0, 0, 0);
                // The label shows the 1-based sequence number and its start tick.
                sequenceTv.setText(getString(R.string.integers_dash_separator, (sequenceCpt + 1), SequencesTicks[sequenceCpt]));

                rlSequences.addView(sequenceTv, rlp);

                // At most mDefaultSequencesLengthInTicks / barDurationInTicks labels, four with
                // the class constant; bars that reach the next start are skipped. For example,
                // with starts at 0 and 3840 and bars of 1920, sequence 1 shows only bars 1 and 2.
                for (int barCpt = 0; barCpt < mDefaultSequencesLengthInTicks / barDurationInTicks; barCpt++) {
                    if (sequenceCpt < SequencesTicks.length - 1 &&
                            SequencesTicks[sequenceCpt] + (barCpt * barDurationInTicks) >= SequencesTicks[sequenceCpt + 1])
                        continue;

                    TextView barNumberTv = new TextView(getActivity());
                    barNumberTv.setBackgroundColor(Color.LTGRAY);
                    barNumberTv.setMinWidth(0);
                    barNumberTv.setPadding(0, 0, 0, 0);
                    barNumberTv.setText(String.format(getString(R.string.display_number), barCpt + 1));
                    RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                    );
                    // Each bar label is placed at its start plus whole bars, divided by five like
                    // the other markers.
                    rlp1.setMargins((int) (((float) SequencesTicks[sequenceCpt] + barCpt * barDurationInTicks) / 5.0F), 0, 0, 0);
                    rlBars.addView(barNumberTv, rlp1);
                }
            }
        }
    }

    /**
     * Updates each used channel's row with its note range after the octave shift, and with the
     * chosen instrument's range where the instrument has an EnumMidi entry. A bound that falls
     * outside the instrument's range turns red.
     */
    private void refreshChannelsLayout()
    {

        Log.d("Volcano", "Volcano refreshChannelsLayout Channels.length="+Channels.length);
        TextView lowerNoteTv, higherNoteTv, chordsLowerNoteTv, chordsHigherNoteTv;

        final LinearLayout channelsLayout = mRootView.findViewById(R.id.channelsLayout);
        int channelLayoutCpt=0;
        for(int channelCpt=0; channelCpt<Channels.length; channelCpt++) {

            Log.d("Volcano", "Volcano refreshChannelsLayout channelIndex=" + channelCpt + ", Channels["+channelCpt+"].InstrumentMidiNote=" + Channels[channelCpt].InstrumentMidiNote);
            // Rows exist only for used channels, so channelLayoutCpt moves forward only on used
            // channels to keep each row matched to its channel.
            if(channelLayoutCpt<channelsLayout.getChildCount() && Channels[channelCpt].Used) {

                ViewGroup channelView = (ViewGroup) channelsLayout.getChildAt(channelLayoutCpt);
                final EnumMidi instrumentEnumMidi = EnumMidi.getEnumMidiByMidiNote(Channels[channelCpt].InstrumentMidiNote);

                ViewGroup octavesInfosLayout = channelView.findViewById(R.id.octavesInfosLayout);
                lowerNoteTv = channelView.findViewById(R.id.lowerNoteTextView);
                higherNoteTv = channelView.findViewById(R.id.higherNoteTextView);
                chordsLowerNoteTv = channelView.findViewById(R.id.instrumentLowerNoteTextView);
                chordsHigherNoteTv = channelView.findViewById(R.id.instrumentHigherNoteTextView);

                // The shift is Octave times N, the number of EnumNote values, added to both ends
                // of the range found while parsing.
                final int lowerNote = Channels[channelCpt].LowerNote + (Channels[channelCpt].Octave*EnumNote.values().length);
                final int higherNote = Channels[channelCpt].HigherNote + (Channels[channelCpt].Octave*EnumNote.values().length);
                lowerNoteTv.setText(String.format(getString(R.string.display_number), lowerNote));
                higherNoteTv.setText(String.format(getString(R.string.display_number), higherNote));
                lowerNoteTv.setTextColor(Color.BLACK);
                higherNoteTv.setTextColor(Color.BLACK);
                if(instrumentEnumMidi != null) {

                    octavesInfosLayout.setVisibility(View.VISIBLE);
                    // The instrument's range runs from OctaveStart * N to OctaveEnd * N; a lowest
                    // note below it or a highest note above it is shown in red.
                    final int channelLowerNote = instrumentEnumMidi.OctaveStart * EnumNote.values().length;
                    final int channelHigherNote = instrumentEnumMidi.OctaveEnd * EnumNote.values().length;
                    chordsLowerNoteTv.setText(String.format(getString(R.string.display_number), channelLowerNote));
                    chordsHigherNoteTv.setText(String.format(getString(R.string.display_number), channelHigherNote));

                    if (channelLowerNote > lowerNote) lowerNoteTv.setTextColor(Color.RED);
                    if (channelHigherNote < higherNote) higherNoteTv.setTextColor(Color.RED);

                } else {
                    // Without an instrument entry the range box is hidden and its labels are
                    // emptied, so nothing from an earlier choice stays on screen.
                    octavesInfosLayout.setVisibility(View.INVISIBLE);
                    chordsLowerNoteTv.setText("");
                    chordsHigherNoteTv.setText("");
                }

                channelLayoutCpt++;
            }
        }
    }

    /**
     * Per-channel state shared by the parse, the channel rows and importMidi.
     */
    private class MyChannel {
        final int ChannelNumber;
        boolean Used;
        /**
         * Number of note-on events seen on the channel, shown in its row.
         */
        int Usage;
        int Program;
        /**
         * Instrument code: -1 none, 0 drum, 100 and 133 for the spinner's "Chords" and "Bass";
         * importMidi writes melodic notes under this code.
         */
        int InstrumentMidiNote;
        /**
         * Both -1 until the channel's first note-on sets them.
         */
        int LowerNote;
        int HigherNote;
        /**
         * Octave shift chosen in the row, from 2 to -3 through the spinner, or lower when set
         * automatically.
         */
        int Octave;

        MyChannel(int channelNumber, boolean used, int program, int instrumentMidiNote) {
            this.ChannelNumber = channelNumber;
            this.Used = used;
            this.Usage = 0;
            this.Program = program;
            this.InstrumentMidiNote = instrumentMidiNote;
            this.LowerNote = -1;
            this.HigherNote = -1;
            this.Octave=0;
        }

        void setUsed(boolean used) {
            this.Used = used;
        }

        void addUsage() {
            this.Usage++;
        }

        void setProgram(int program) {
            this.Program = program;
        }

        void setInstrumentMidiNote(int instrumentMidiNote) {
            this.InstrumentMidiNote=instrumentMidiNote;
        }

        void setLowerNote(int lowerNote) {
            this.LowerNote=lowerNote;
        }

        void setHigherNote(int higherNote) {
            this.HigherNote=higherNote;
        }

        public void setOctave(int octave) {
            this.Octave = octave;
        }


    }

    /**
     * Spinner entry that pairs a shown label with a value string that callers parse as an int.
     */
    private class SpinnerInstrumentData
    {
        final  String       spinnerText;
        final  String       value;
        SpinnerInstrumentData(String value, String spinnerText) {
            this.value			= value;
            this.spinnerText	= spinnerText;
        }

        public String getValue() {
            return this.value;
        }
        /**
         * ArrayAdapter shows each item through toString, so this returns the label and not the
         * value.
         */
        @Override
        public String toString() {
            return this.spinnerText;
        }
    }

}
