/*
 * Lets the user pick which song sequence fills one slot of the sequencer. onCreate reads the slot
 * index from the arguments. onCreateDialog finds the slot's current sequence, then refreshUI
 * builds one tappable row per song sequence. Tapping a row writes that sequence's id into the
 * slot, redraws the fragment tagged "sequencer_fragment" and closes the dialog.
 */
package net.raltenix.drumsequencer

import android.app.Dialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import net.raltenix.drumsequencer.project.Sequence

class SequencerSelectSequenceDialogFragment : AppCompatDialogFragment() {
    private var mSequencerSequenceIndex: Int = 0

    private var mActivity: MainActivity? = null

    private var mRootView: View? = null
    private var mSequence: Sequence? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = arguments
        // With no arguments bundle the index falls back to -1; newInstance always puts this key.
        mSequencerSequenceIndex = arguments?.getInt(ARG_SEQUENCER_SEQUENCE_INDEX) ?: -1

        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), R.style.AppTheme_AlertDialog)
        mRootView = View.inflate(activity, R.layout.dialog_fragment_sequencer_select_sequence, null)
        builder.setView(mRootView)

        val sequencerSequence = mActivity?.song?.sequencer?.getSequence(mSequencerSequenceIndex)
        // If the slot cannot be resolved, the lookup falls back to id 0.
        mSequence = mActivity?.song?.getSequenceById(sequencerSequence?.sequenceId ?: 0)

        val dialog: AlertDialog = builder.create()
        dialog.setTitle(getString(R.string.sequence))

        // Rows are appended to mRootView before the dialog is shown. refreshUI never clears the
        // layout, so it must run only once per inflated view or rows would repeat.
        refreshUI()

        return dialog
    }

    private fun refreshUI() {
        val sequencesLayout: LinearLayout? = mRootView?.findViewById(R.id.sequences_layout)

        val nbSequences = mActivity?.oSong?.nbSequences ?: 0
        for (i in 0 until nbSequences) {
            val sequence = mActivity?.oSong?.getSequence(i)
            if (sequence != null) {
                val layoutFlatItem = mActivity?.layoutInflater?.inflate(R.layout.spinner_flat_item_sequence, sequencesLayout, false) as LinearLayout?

                if (sequence.id == (mSequence?.id ?: 0))
                    layoutFlatItem?.isPressed = true

                var title = sequence.getDisplayTitle(getResources().getString(R.string.no_name_numbered))
                if (title.isNullOrEmpty())
                    title = "no title #"+ sequence.id

                layoutFlatItem?.findViewById<TextView>(R.id.text1)?.text = title
                // PorterDuff SRC replaces the swatch drawable's colour entirely with the sequence
                // colour. Color.parseColor throws IllegalArgumentException on a string it cannot
                // parse.
                layoutFlatItem?.findViewById<View>(R.id.color)?.background?.setColorFilter(Color.parseColor(sequence.color), PorterDuff.Mode.SRC)

                sequencesLayout?.addView(layoutFlatItem)

                layoutFlatItem?.setOnClickListener(View.OnClickListener {
                    // The slot is changed on the model before the redraw, so the sequencer
                    // fragment reads the new id when it refreshes.
                    mActivity?.oSong?.sequencer?.setSequenceId(mSequencerSequenceIndex, sequence.id)

                    (mActivity?.supportFragmentManager?.findFragmentByTag("sequencer_fragment") as SequencerFragment?)?.refreshUI()

                    dismiss()
                })
            }

        }
    }

    companion object {
        private const val ARG_SEQUENCER_SEQUENCE_INDEX = "SequencerSequenceIndex"
        const val TAG = "sequencer_select_sequence_dialog_fragment"
        @JvmStatic
        fun newInstance(sequencerSequenceIndex: Int) =
            SequencerSelectSequenceDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SEQUENCER_SEQUENCE_INDEX, sequencerSequenceIndex)
                }
            }
    }
}
