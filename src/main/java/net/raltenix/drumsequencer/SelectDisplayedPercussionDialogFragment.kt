/*
 * Shows a grid of toggle buttons, one per drum sample in the song's drumset, for choosing which
 * MIDI notes a sequence displays. newInstance stores the sequence id in the arguments, and
 * onCreate reads it back. onCreateDialog then looks up that sequence in the host MainActivity's
 * song and calls initPercussionLayout to build the rows. Each button adds or removes its note in
 * the sequence's displayedSample list directly and restyles itself. Cancel asks the fragment
 * tagged "sequence_fragment" to rebuild its bars layout before dismissing, so the changes show
 * there.
 */
package net.raltenix.drumsequencer

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import net.raltenix.drumsequencer.enumeration.EnumMidi
import net.raltenix.drumsequencer.project.Sample
import net.raltenix.drumsequencer.project.Sequence

class SelectDisplayedPercussionDialogFragment : AppCompatDialogFragment() {
    private var rootView: View? = null
    /**
     * Falls back to 0 when the fragment has no arguments bundle.
     */
    private var sequenceId = 0
    private var sequence: Sequence? = null
    /**
     * Click listeners index into this list with the position captured when each button was made,
     * so list order must match creation order.
     */
    private var displayedSamplesButtons: MutableList<Button> = ArrayList()
    private var fragmentActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sequenceId = if (arguments != null) requireArguments().getInt(ARG_SEQUENCE_ID) else 0
        fragmentActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(
            requireContext(),
            R.style.AppTheme_AlertDialog
        )
        builder.setIcon(R.drawable.icon_drumset_424542)
        rootView = View.inflate(
            activity,
            R.layout.dialog_fragment_select_displayed_percussions,
            null
        )
        builder.setView(rootView)
        val dialog: Dialog = builder.create()
        dialog.setTitle(R.string.select_percussions)
        // If no sequence matches the id, initPercussionLayout adds no buttons and the dialog shows
        // only its static layout.
        sequence = fragmentActivity?.oSong?.getSequenceById(sequenceId)
        val cancelButton = rootView?.findViewById<View>(R.id.button_cancel) as Button?
        cancelButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val fragmentName = "sequence_fragment"
                // If no fragment carries this tag, the refresh is skipped and the dialog still
                // dismisses. A fragment of another type under this tag would make the cast throw.
                val fragment: Fragment? = fragmentActivity?.supportFragmentManager?.findFragmentByTag(
                    fragmentName
                )
                (fragment as SequenceFragment?)?.initBarsLayout()
                dismiss()
            }
        })
        // Must run after rootView is inflated and sequence is looked up, because it reads both.
        initPercussionLayout()
        return dialog
    }

    private fun initPercussionLayout() {
        // A fresh list restarts button positions at 0 to match the index counter below.
        displayedSamplesButtons = ArrayList()
        val percussionsRowsLayout =
            rootView?.findViewById<View>(R.id.samplesRowsLayout) as LinearLayout?
        percussionsRowsLayout?.removeAllViews()
        // Stays null until the first row-starting note is reached. Samples met before that get no
        // button because of the layoutRow check.
        var layoutRow: LinearLayout? = null
        val linearLayoutRow: LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        // A width of 0 with weight 1 makes the buttons in a row share its width equally.
        val weightedLayoutParam: LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1f
            )

        if (sequence != null) {
            var index: Int = 0
            // Walks EnumMidi in declaration order, so which buttons share a row depends on that
            // order together with the row-starting notes.
            for (j in EnumMidi.values().indices) {
                val midiNote: Int = EnumMidi.values()[j].midiNote
                // Notes at or above 100 and note 33 never get a button.
                if (midiNote < 100 && midiNote != 33) {
                    val sample: Sample? = fragmentActivity?.oSong?.Drumset?.getSampleByMidiNumber(midiNote)
                    // These notes start a new row of buttons
                    if (midiNote == 36 || midiNote == 54 || midiNote == 42 || midiNote == 43 || midiNote == 49 || midiNote == 60 || midiNote == 65 || midiNote == 69) {
                        layoutRow = LinearLayout(activity as Context)
                        layoutRow.orientation = LinearLayout.HORIZONTAL
                        percussionsRowsLayout?.addView(layoutRow, linearLayoutRow)
                        layoutRow.removeAllViews()
                    }
                    // Notes with no sample in the drumset get no button and do not advance index.
                    if (sample != null && layoutRow != null) {
                        val btTrigger: Button = Button(activity as Context)
                        displayedSamplesButtons.add(btTrigger)
                        btTrigger.text = sample.midiEnum.drumTitleShort
                        btTrigger.isSingleLine = true
                        btTrigger.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            null,
                            resources.getDrawable(sample.midiEnum.buttonIconResourceId)
                        )
                        btTrigger.setPadding(1, 5, 1, 5)
                        layoutRow.addView(btTrigger, weightedLayoutParam)
                        // Any note used at least once in the sequence is added to displayedSample
                        // each time the layout is built. For example, with a usage count of 3 the
                        // note is displayed even if the user had toggled it off earlier.
                        if (sequence?.getMidiNoteUsageCount(sample.midiEnum.midiNote) ?: 0 > 0) {
                            if (sequence?.displayedSample?.contains(midiNote) != true) {
                                sequence?.displayedSample?.add(midiNote)
                            }
                        }
                        // Copies the current position and sample so each listener addresses its
                        // own button after the loop variables move on.
                        val buttonIndex: Int = index
                        val finalSample: Sample = sample
                        btTrigger.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                // If the note is displayed, the click removes it and restores the
                                // default pad style. Otherwise it adds the note and applies the
                                // sample's own style.
                                if (sequence != null && sequence?.displayedSample != null && sequence?.displayedSample?.contains(midiNote) == true) {
                                    if (sequence != null) {
                                        // Passing a boxed Integer removes the note number as an
                                        // element rather than treating it as a list position.
                                        sequence?.displayedSample?.remove(Integer.valueOf(midiNote))
                                    }
                                    displayedSamplesButtons[buttonIndex].setBackgroundResource(R.drawable.pad_default)
                                    displayedSamplesButtons[buttonIndex].setTextColor(
                                        ContextCompat.getColor(requireContext(), R.color.button_text_color)
                                    )
                                } else {
                                    if (sequence != null) sequence?.displayedSample?.add(midiNote)
                                    displayedSamplesButtons[buttonIndex].setBackgroundResource(finalSample.midiEnum.buttonResourceId)
                                    displayedSamplesButtons[buttonIndex].setTextColor(
                                        ContextCompat.getColor(requireContext(), R.color.primary_text)
                                    )
                                    // Only adding a note shows the drum's full title; removing one
                                    // shows nothing.
                                    val toast: Toast = Toast.makeText(
                                        activity as Context,
                                        finalSample.midiEnum.drumTitle,
                                        Toast.LENGTH_SHORT
                                    )
                                    toast.show()
                                }
                            }
                        })
                        // The initial style follows displayedSample after the usage check above.
                        // Unselected buttons keep their default text color.
                        if (sequence?.displayedSample?.contains(midiNote) == true) {
                            displayedSamplesButtons[index].setBackgroundResource(sample.midiEnum.buttonResourceId)
                            btTrigger.setTextColor(ContextCompat.getColor(requireContext(), R.color.primary_text))
                        } else {
                            displayedSamplesButtons[index].setBackgroundResource(R.drawable.pad_default)
                        }
                        // Advances only when a button was created, keeping index aligned with
                        // displayedSamplesButtons.
                        index++
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The id goes into the arguments bundle so onCreate can read it again when the fragment is
         * recreated.
         */
        fun newInstance(pSequenceId: Int): SelectDisplayedPercussionDialogFragment {
            val fragment: SelectDisplayedPercussionDialogFragment =
                SelectDisplayedPercussionDialogFragment()
            val args: Bundle = Bundle()
            args.putInt(ARG_SEQUENCE_ID, pSequenceId)
            fragment.arguments = args
            return fragment
        }

        private const val ARG_SEQUENCE_ID = "SequenceId"
    }
}
