/*
 * Finds scales that match the chords written in one sequence. It collects the distinct pitch
 * classes of every chord note on every beat dot, then lists the results of
 * EnumScale.getTunedScalesIn and EnumScale.getTunedScalesContaining as label-only buttons in two
 * layouts. The sequence id comes from the fragment arguments, is read in onCreate, and is resolved
 * against mActivity.oSong when the dialog is built. Cancel asks the fragment tagged
 * "sequence_fragment", if there is one, to rebuild its bars layout, then closes.
 */
package net.raltenix.drumsequencer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.ArrayList;
import java.util.List;

import net.raltenix.drumsequencer.enumeration.EnumNote;
import net.raltenix.drumsequencer.enumeration.EnumScale;
import net.raltenix.drumsequencer.project.BeatDot;
import net.raltenix.drumsequencer.project.Measure;
import net.raltenix.drumsequencer.project.Sequence;
import net.raltenix.drumsequencer.utils.TunedScale;

public class SequenceChordsDetectScaleDialogFragment extends AppCompatDialogFragment {
	private static final String SEQUENCE_ID = "SequenceId";
    private MainActivity mActivity;
	private int mSequenceId;

	/**
	 * The id is stored in the arguments Bundle, which Android keeps when it recreates the
	 * fragment.
	 */
	public static SequenceChordsDetectScaleDialogFragment newInstance(int mSequenceIdSent) {
		SequenceChordsDetectScaleDialogFragment f = new SequenceChordsDetectScaleDialogFragment();
		Bundle args = new Bundle();
		args.putInt(SEQUENCE_ID, mSequenceIdSent);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, mSequenceId keeps its default of 0.
		if (getArguments() != null) {
			mSequenceId = getArguments().getInt(SEQUENCE_ID);
		}
		mActivity = (MainActivity) getActivity();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder =
                new AlertDialog.Builder(mActivity)
                        .setIcon(R.drawable.icon_drumset_424542);
        @SuppressLint("InflateParams") View CustomView = View.inflate(getActivity(), R.layout.dialog_fragment_sequence_chords_detect_scale, null);
		builder.setView(CustomView);
		final Dialog dialog = builder.create();
        dialog.setTitle(R.string.scale);

        LinearLayout scalesInLayout = (LinearLayout) CustomView.findViewById(R.id.scalesInLayout);
        LinearLayout scalesContainingLayout = (LinearLayout) CustomView.findViewById(R.id.scalesContainingLayout);

        // get all used chord notes
        final int nbNotes = EnumNote.values().length;

        Sequence currentSequence = mActivity.oSong.getSequenceById(mSequenceId);
        List<Integer> detectedUniqueChordNotes = new ArrayList<>();
        Measure currentSequenceMeasure;
        BeatDot beatDot;
        for (int i = 0; i < currentSequence.getNbMeasures(); i++) {
            currentSequenceMeasure = currentSequence.getMeasure(i);

            for (int j = 0; j < currentSequenceMeasure.getNbDots(); j++) {
                beatDot = currentSequenceMeasure.getBeatDot(j);
                // A negative tonic marks a dot without a chord, so it is skipped.
                if (beatDot.getChordTonicMidiNote() >= 0) {
                    if (beatDot.getChordIntervals().size() > 0) {
                        for (int c = 0; c < beatDot.getChordIntervals().size(); c++) {
                            // Reduces each chord note to a pitch class. Adding nbNotes * 10 keeps
                            // the sum non-negative for intervals down to -10 * nbNotes. With
                            // twelve notes, tonic 60 and interval 4 give (60 + 4 + 120) % 12 = 4,
                            // and tonic 2 with interval -5 gives 117 % 12 = 9.
                            int newNote = (beatDot.getChordTonicMidiNote() + beatDot.getChordIntervals().get(c) + (nbNotes * 10)) % nbNotes;
                            // The list holds each pitch class once, in order of first appearance.
                            if (!detectedUniqueChordNotes.contains(newNote)) {
                                detectedUniqueChordNotes.add(newNote);
                            }
                        }
                    }
                }
            }
        }
        // The array is empty when the sequence has no chords.
        int[] notes = new int[detectedUniqueChordNotes.size()];
        for (int i = 0; i < detectedUniqueChordNotes.size(); i++) {
            notes[i] = detectedUniqueChordNotes.get(i);
        }
        List<TunedScale> tunedScalesIn = EnumScale.getTunedScalesIn(notes);
        for (int i = 0; i < tunedScalesIn.size(); i++) {
            Button newScaleButton = new Button(getActivity());
            // Each label is the root note's name, taken from MidiNote modulo the number of notes,
            // followed by the scale title. The buttons have no click listener and only display
            // results.
            newScaleButton.setText(
                    getString(R.string.strings_space_separator,
                            EnumNote.values()[tunedScalesIn.get(i).MidiNote % EnumNote.values().length].title,
                            tunedScalesIn.get(i).Scale.title));
            // A null transformation turns off the button's default all-caps text, so note and
            // scale titles keep their case.
            newScaleButton.setTransformationMethod(null);
            scalesInLayout.addView(newScaleButton);
        }

        List<TunedScale> tunedScalesContaining = EnumScale.getTunedScalesContaining(notes);
        for (int i = 0; i < tunedScalesContaining.size(); i++) {
            // Scales with at least as many intervals as there are notes are left out of this list.
            if (tunedScalesContaining.get(i).Scale.intervals.length < EnumNote.values().length) {
                Button newScaleButton = new Button(getActivity());
                newScaleButton.setText(
                        getString(R.string.strings_space_separator,
                                EnumNote.values()[tunedScalesContaining.get(i).MidiNote % EnumNote.values().length].title,
                                tunedScalesContaining.get(i).Scale.title));
                newScaleButton.setTransformationMethod(null);
                scalesContainingLayout.addView(newScaleButton);
            }
        }

		Button cancelButton = (Button) CustomView.findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
                        final SequenceFragment sequenceFragment = (SequenceFragment) mActivity.getSupportFragmentManager().findFragmentByTag("sequence_fragment");
                        if (sequenceFragment != null) {
                            // Rebuilding the bars layout refreshes the sequence screen, and only
                            // happens when that fragment is present.
                            sequenceFragment.initBarsLayout();
                        }

                        dismiss();
					}
				}
		);
		return dialog;
	}
}
