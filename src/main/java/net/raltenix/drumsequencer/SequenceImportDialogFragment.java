/*
 * Shows a dialog that copies beats from a source sequence of the activity's song into the target
 * sequence whose index arrives in the fragment arguments. The user picks the source in one spinner
 * and an erase mode in another, and toggles per-note buttons that RefreshMidiNotes builds. Those
 * buttons and Import share the MidiNotes list of selected notes. Pressing OK runs Import and then
 * asks the fragment tagged "sequence_fragment" to rebuild its bars. Create the fragment with
 * newInstance so that onCreate can read the index, and onCreate must run before onCreateDialog
 * because it sets the activity reference.
 */
package net.raltenix.drumsequencer;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ArrayAdapterColor;
import android.widget.ArrayAdapterColorData;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import net.raltenix.drumsequencer.enumeration.EnumMidi;
import net.raltenix.drumsequencer.project.BeatDot;
import net.raltenix.drumsequencer.project.Measure;
import net.raltenix.drumsequencer.project.Sample;
import net.raltenix.drumsequencer.project.Sequence;

public class SequenceImportDialogFragment extends AppCompatDialogFragment
{
    /**
     * Set in onCreate. Its oSong holds every sequence and the drumset read here, so onCreateDialog
     * depends on it being non-null.
     */
    private MainActivity mActivity;
    /**
     * Assigned when onCreateDialog inflates the layout. RefreshMidiNotes finds the note row
     * through it, so it must not run before inflation.
     */
    private View rootView;

    // the fragment initialization parameters
    private static final String ARG_SEQUENCE_INDEX = "SequenceIndex";
    /**
     * Song index of the sequence that receives the imported beats. It stays 0 when no arguments
     * were given.
     */
    private int SequenceIndex = 0;
    /**
     * Song index of the source sequence, taken from the selected spinner entry's value and not
     * from the spinner position.
     */
    private int SelectedSequenceIndex = 0;
    /**
     * Spinner position used directly as the mode. Import treats 1 as clearing the target, 2 as
     * removing the selected notes' melodic beats, and any other value as adding over the existing
     * beats.
     */
    private int SelectedMode = 0;

    /**
     * The notes to import. It is replaced by a new list on refresh and on long click, so listeners
     * must read the field and never hold a copy.
     */
    private ArrayList<Integer> MidiNotes = new ArrayList<>();
    /**
     * Every button added by RefreshMidiNotes. The long-click handler walks this list to reset
     * backgrounds.
     */
    private final ArrayList<Button> MidiNotesButtons = new ArrayList<>();

    /**
     * Stores the target index in the arguments bundle, where onCreate reads it back.
     */
    public static SequenceImportDialogFragment newInstance(int SequenceIndex)
    {
        SequenceImportDialogFragment fragment = new SequenceImportDialogFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_SEQUENCE_INDEX, SequenceIndex);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, SequenceIndex keeps its default of 0.
        if (getArguments() != null)
        {
            SequenceIndex = getArguments().getInt(ARG_SEQUENCE_INDEX);
        }

        setHasOptionsMenu(true);

        // Keep a reference to the activity
        mActivity = (MainActivity)getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The builder is tied to mActivity, which onCreate must already have set.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        // Set Icon
        builder.setIcon(R.drawable.icon_import_424542);

        // Inflate the layout
        rootView = View.inflate(getActivity(), R.layout.dialog_fragment_sequence_import, null);
        builder.setView(rootView);

        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();

        dialog.setTitle(R.string.import_verb);

        // Cancel button
        Button btnCancel = rootView.findViewById(R.id.button_cancel);
        // Dismisses without touching the song.
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Dismiss dialog
                dismiss();
            }
        });

        // Sequence selection spinner
        final Spinner sequenceSpinner = rootView.findViewById(R.id.sequence_spinner);
        // Each entry carries the song index as its string value, plus a title and a color.
        ArrayList<ArrayAdapterColorData> values = new ArrayList<>();

        // Null sequences get no entry, so positions can drift from indices. For example, if
        // sequence 1 is null, position 1 holds the value "2".
        for (int i = 0; i < mActivity.oSong.getNbSequences(); i++)
        {
            Sequence oSeq = mActivity.oSong.getSequence(i);
            if (oSeq != null)
            {
                // The "" + i text is parsed back into an int by the spinner listener.
                values.add(new ArrayAdapterColorData("" + i,
                        oSeq.getDisplayTitle(getResources().getString(R.string.no_name_numbered)),
                        oSeq.getColor(),
                        "")
                );
            }
        }

        sequenceSpinner.setAdapter(new ArrayAdapterColor(mActivity, R.layout.spinner_flat_item_sequence, values));
        sequenceSpinner.setSelection(0);
        sequenceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id)
            {
                Log.d("LYDE", "LYDE SequenceInstrumentFragment::sequenceSpinner i = " + i);
                // The entry's value is the sequence index, which differs from the spinner position
                // once a null sequence got no entry.
                SelectedSequenceIndex = Integer.parseInt(((ArrayAdapterColorData) adapterView.getItemAtPosition(i)).getValue());
                // Rebuilds the note buttons and the selection for the newly chosen source.
                RefreshMidiNotes();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        // Erase mode selection
        final Spinner eraseModeSpinner = rootView.findViewById(R.id.erase_mode_spinner);
        // The order of these entries must match the SelectedMode values that Import tests: 0 add,
        // 1 clear the sequence, 2 clear the selected percussions.
        List<String> categories = new ArrayList<>();
        categories.add(getResources().getString(R.string.add_and_replace));
        categories.add(getResources().getString(R.string.clean_sequence));
        categories.add(getResources().getString(R.string.clean_selected_percussions));

        eraseModeSpinner.setAdapter(new ArrayAdapter<>(mActivity, R.layout.spinner_flat_item, categories));
        eraseModeSpinner.setSelection(0);
        eraseModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id)
            {
                Log.d("LYDE", "LYDE SequenceInstrumentFragment::eraseModeSpinner i = " + i);
                SelectedMode = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        // Initialize MidiNotes
       RefreshMidiNotes();

        // OK button
        Button btnOK = rootView.findViewById(R.id.button_ok);
        // Runs the import but leaves the dialog open, so another import can follow.
        btnOK.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Import data
                Import();

                // Refresh all beat dots
                SequenceFragment oSequenceFragment = (SequenceFragment)mActivity.getSupportFragmentManager().findFragmentByTag("sequence_fragment");

                // When no fragment carries that tag, the song changes but nothing is redrawn.
                if (oSequenceFragment != null)
                {
                    oSequenceFragment.initBarsLayout();
                }
            }
        });

        return dialog;
    }

    /**
     * Clears the note row, then rebuilds MidiNotes from the source sequence's usage counts.
     * Drumset notes come first, in drumset order, and the remaining EnumMidi notes follow in enum
     * order. A button is created only for EnumMidi notes used at least once. For example, if the
     * drumset lists notes 38 then 36 and the source uses both, MidiNotes becomes [38, 36]. If the
     * source is null, the row stays empty and MidiNotes keeps its previous contents.
     */
    private void RefreshMidiNotes()
    {
        LinearLayout midi_notes_layout = rootView.findViewById(R.id.midi_notes_layout);
        midi_notes_layout.removeAllViews();

        // Update MIDI note selection buttons according to selected sequence
        Sequence oSourceSequence = mActivity.oSong.getSequence(SelectedSequenceIndex);
        if (oSourceSequence != null)
        {
            // Initially selected notes are the drumset notes the source sequence actually uses,
            // kept in drumset order, then the other notes it uses, as their buttons show.
            MidiNotes = new ArrayList<>();
            // Add used drum notes, with the proper order from the drumset
            for (int i = 0; i < mActivity.oSong.getDrumset().getSamplesCount(); i++)
            {
                // Samples with no sample object or no MIDI enum are skipped.
                Sample sample = mActivity.oSong.getDrumset().getSample(i);
                if (sample != null)
                {
                    EnumMidi midi = sample.midiEnum;
                    if (midi != null)
                    {
                        int midiNote = midi.midiNote;
                        // Only notes the source actually plays start out selected.
                        if (oSourceSequence.getMidiNoteUsageCount(midiNote) > 0)
                        {
                            MidiNotes.add(midiNote);
                        }
                    }
                }

            }
            // Add other MIDI drums, if relevant
            final EnumMidi[] EnumsMidis = EnumMidi.values();
            // Walks every EnumMidi value so that used notes missing from the drumset are still
            // offered.
            for (int i = 0; i < EnumsMidis.length; i++)
            {
                final Integer midiNote = EnumsMidis[i].midiNote;
                if (oSourceSequence.getMidiNoteUsageCount(midiNote) > 0)
                {
                    // Drumset notes were already added above, so this check keeps the list free of
                    // duplicates.
                    if (!MidiNotes.contains(midiNote))
                    {
                        MidiNotes.add(midiNote);
                    }
                    // Create MIDI note selection button by loading it from the MIDI enumeration
                    LinearLayout.LayoutParams layoutParam  = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                    final Button oButton = new Button(getActivity());
                    oButton.setSingleLine(true);
                    oButton.setText(EnumsMidis[i].drumTitleShort);

                    oButton.setTextColor(ContextCompat.getColor(mActivity, R.color.primary_text));
                    oButton.setPadding(1,5,1,5);

                    // The note's own background marks it as selected, and pad_default marks it as
                    // deselected.
                    oButton.setBackgroundResource(EnumsMidis[i].buttonResourceId);
                    oButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ContextCompat.getDrawable(mActivity, EnumsMidis[i].buttonIconResourceId));

                    // Captured so the listeners can restore this note's background.
                    final int iMidiEnum = i;
                    oButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Toggles membership and the background together, so the button's look
                            // follows the list.
                            if (MidiNotes.contains(midiNote))
                            {
                                // Disable
                                oButton.setBackgroundResource(R.drawable.pad_default);
                                // midiNote is an Integer, so remove(Object) runs and removes the
                                // value, not the element at that index.
                                MidiNotes.remove(midiNote);
                            }
                            else
                            {
                                // Enable
                                oButton.setBackgroundResource(EnumsMidis[iMidiEnum].buttonResourceId);
                                MidiNotes.add(midiNote);
                            }
                        }
                    });

                    // Long click listener to select only this note (= disable other notes)
                    oButton.setOnLongClickListener(new View.OnLongClickListener()
                    {
                        @Override
                        public boolean onLongClick(View view)
                        {
                            // Deselect all MIDI notes
                            for (int j = 0; j < MidiNotesButtons.size(); j++)
                            {
                                MidiNotesButtons.get(j).setBackgroundResource(R.drawable.pad_default);
                            }
                            // A fresh list, so the pressed note becomes the only selection.
                            MidiNotes = new ArrayList<>();

                            // Select only long pressed midi note
                            if (!MidiNotes.contains(midiNote))
                            {
                                MidiNotes.add(midiNote);
                            }

                            oButton.setBackgroundResource(EnumsMidis[iMidiEnum].buttonResourceId);

                            // Returning true consumes the long press, so the click toggle does not
                            // also fire.
                            return true;
                        }
                    });

                    midi_notes_layout.addView(oButton, layoutParam);

                    // Registered so that a later long press can reset this button.
                    MidiNotesButtons.add(oButton);
                }
            }
        }
    }

    /**
     * Import beats from sequence
     */
    private void Import()
    {
        // Either sequence may be null. Clearing needs only the target, and copying needs both.
        Sequence oSourceSequence = mActivity.oSong.getSequence(SelectedSequenceIndex);
        Sequence oSequence = mActivity.oSong.getSequence(SequenceIndex);

        // Clear the target sequence
        if (SelectedMode == 1)
        {
            if (oSequence != null)
            {
                oSequence.clear();
            }
        }

        // Remove all beats for selected percussions
        if (SelectedMode == 2)
        {
            if (oSequence != null)
            {
                // For all beats of the target sequence
                for (int i = 0; i < oSequence.getNbMeasures(); i++)
                {
                    Measure oMeasure = oSequence.getMeasure(i);
                    for (int d = 0; (d < oMeasure.getNbDots()); d++)
                    {
                        BeatDot oDot = oMeasure.getBeatDot(d);

                        // Remove the melodic beats of each selected MIDI note, at every rate
                        for (int b = 0; b < MidiNotes.size(); b++)
                        {
                            List<Integer> melodicRates = oDot.getMidiNoteRateSemitones(MidiNotes.get(b));
                            for (int r = 0; r < melodicRates.size(); r++)
                            {
                                // switchMelodicBeat is called only when the beat exists, so here
                                // it acts as a removal.
                                if (oDot.hasMelodicBeat(MidiNotes.get(b), melodicRates.get(r)) == true)
                                {
                                    oDot.switchMelodicBeat(MidiNotes.get(b), melodicRates.get(r));
                                }
                            }
                        }
                    }
                }
            }
        }

        // Remove existing beats of MIDI note 100 (chords) when it is selected
        if (MidiNotes.contains(100) && oSequence != null)
        {
            // For all beats of the target sequence
            for (int i = 0; i < oSequence.getNbMeasures(); i++)
            {
                Measure oMeasure = oSequence.getMeasure(i);
                for (int d = 0; d < oMeasure.getNbDots(); d++)
                {
                    BeatDot oDot = oMeasure.getBeatDot(d);
                    // Same removal as in mode 2, limited to note 100.
                    List<Integer> melodicRates = oDot.getMidiNoteRateSemitones(100);
                    for (int r = 0; r < melodicRates.size(); r++)
                    {
                        if (oDot.hasMelodicBeat(100, melodicRates.get(r)) == true)
                        {
                            oDot.switchMelodicBeat(100, melodicRates.get(r));
                        }
                    }
                }
            }
        }

        // Copies only when both sequences exist. The toast is shown only in that case, even though
        // clearing may already have happened.
        if ((oSourceSequence != null) && (oSequence != null))
        {
            // Replace existing beats
            // For each measure
            for (int i = 0; i < oSourceSequence.getNbMeasures(); i++)
            {
                // Measures past the target's count are skipped. For example, with 8 source
                // measures and 4 target measures, only measures 0 to 3 are copied.
                if (i < oSequence.getNbMeasures())
                {
                    Measure oSourceMeasure = oSourceSequence.getMeasure(i);
                    Measure oMeasure       = oSequence.getMeasure(i);

                    // For each dot
                    for (int d = 0; (d < oSourceMeasure.getNbDots()); d++)
                    {
                        // Likewise, dots past the target measure's dot count are dropped.
                        if (d < oMeasure.getNbDots())
                        {
                            BeatDot oSourceDot = oSourceMeasure.getBeatDot(d);
                            BeatDot oDot       = oMeasure.getBeatDot(d);

                            // Import chord data separately, if the Chord track is selected
                            if (MidiNotes.contains(100) == true)
                            {
                                // The duration is set first because the tonic and interval setters
                                // below read it back through getChordDurationInDots. Both setters
                                // scale by the target measure's dot count.
                                oDot.setChordDurationInDots(oSourceDot.getChordDurationInDots());
                                oDot.setChordNotesStepBarRatio(oMeasure.getNbDots());
                                oDot.setChordTonicMidiNote(oSourceDot.getChordTonicMidiNote(), oMeasure.getNbDots(), oDot.getChordDurationInDots());

                                // Copies the interval list into the int array that
                                // setChordIntervals takes.
                                int[] intervalElements = new int[oSourceDot.getChordIntervals().size()];
                                for (int ii = 0; ii < oSourceDot.getChordIntervals().size(); ii++)
                                {
                                    // The Integer entries are unboxed into the int array the
                                    // setter expects.
                                    intervalElements[ii] = oSourceDot.getChordIntervals().get(ii);
                                }

                                oDot.setChordIntervals(intervalElements, oMeasure.getNbDots(), oDot.getChordDurationInDots());

                                oDot.setChordProgression(oSourceDot.getChordProgression());
                            }

                            // For each beat, get note and add or remove the beat
                            for (int b = 0; b < oSourceDot.getNbBeats(); b++)
                            {
                                // Import drum hits or add copied melodic notes if their sources tracks are checked in the GUI
                                Integer melodicBeatMidiNote = oSourceDot.beats.get(b);

                                // This is a melodic beat of a selected row (MIDI note)
                                if (MidiNotes.contains(melodicBeatMidiNote))
                                {
                                    // Notes below 100: copy the beat and its rate
                                    if (melodicBeatMidiNote < 100)
                                    {
                                        // Notes below 100 are added only when absent, so
                                        // switchBeat never removes one. The source rate then
                                        // overwrites the target's rate. Target beats of notes the
                                        // source lacks are left in place.
                                        int melodicRate = oSourceDot.getMidiNoteRateSemitone(melodicBeatMidiNote);
                                        if (oSourceDot.hasBeat(melodicBeatMidiNote))
                                        {
                                            if (oDot.hasBeat(melodicBeatMidiNote) == false)
                                            {
                                                oDot.switchBeat(melodicBeatMidiNote);
                                            }
                                            oDot.setMidiNoteRateSemitone(melodicBeatMidiNote, melodicRate);
                                        }
                                    }
                                    // Chords are copied as is
                                    else
                                    {
                                        // Chord beats carry their rate in the parallel list at
                                        // index b, and the beat is matched by note and rate
                                        // together.
                                        int midiRateSemitone = oSourceDot.beatsRatesSemitones.get(b);

                                        if (oSourceDot.hasMelodicBeat(melodicBeatMidiNote, midiRateSemitone) == true)
                                        {
                                            // The check keeps switchMelodicBeat from toggling off
                                            // a chord beat that is already present.
                                            if (oDot.hasMelodicBeat(melodicBeatMidiNote, midiRateSemitone) == false)
                                            {
                                                oDot.switchMelodicBeat(melodicBeatMidiNote, midiRateSemitone);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Confirms the copy after every measure has been processed.
            Toast.makeText(
                    getActivity(),
                    getResources().getString(R.string.beats_imported),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }
}
