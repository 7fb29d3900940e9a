/*
 * Edits how many times one sequencer slot repeats. onCreate reads the slot index from the
 * arguments. onCreateDialog resolves that slot and its sequence for the title, wires the minus,
 * plus and cancel buttons, then shows the count. Each accepted tap writes the new count straight
 * into the slot and calls refreshUI, which updates the label and redraws the fragment tagged
 * "sequencer_fragment". There is no separate confirm step.
 */
package net.raltenix.drumsequencer

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import net.raltenix.drumsequencer.project.SongSequencerSequence

class SequencerSequenceRepeatDialogFragment : AppCompatDialogFragment() {
    private var mSequencerSequenceIndex: Int = 0

    private var mActivity: MainActivity? = null

    private var mRepeatTextView: TextView? = null

    private var mSequencerSequence: SongSequencerSequence? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = arguments
        mSequencerSequenceIndex = arguments?.getInt(ARG_SEQUENCE_INDEX) ?: -1

        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // mActivity!! throws if no MainActivity was attached when onCreate ran.
        val builder = AlertDialog.Builder(mActivity!!, R.style.AppTheme_AlertDialog)
        builder.setIcon(R.drawable.icon_copy_424542)

        val view = View.inflate(activity, R.layout.dialog_fragment_sequencer_sequence_repeat, null)
        builder.setView(view)

        mSequencerSequence = mActivity?.song?.sequencer?.getSequence(mSequencerSequenceIndex)
        val sequence = mActivity?.song?.getSequenceById(mSequencerSequence?.sequenceId ?: 0)

        val dialog: Dialog = builder.create()
        dialog.setTitle(getString(R.string.repeat) + " - " + sequence?.getDisplayTitle(getString(R.string.no_name_numbered)))

        mRepeatTextView = view.findViewById(R.id.repeatTextView)

        // the repeat count stays between 1 and 16
        view.findViewById<ImageButton>(R.id.repeatMinusButton).setOnClickListener {
            // At 1 the result is 0 and the tap is ignored. A missing slot is treated as 1, so
            // minus then does nothing.
            val repeat = (mSequencerSequence?.repeat ?: 1) - 1
            if (repeat > 0) {
                mSequencerSequence?.repeat = repeat
                refreshUI()
            }
        }
        view.findViewById<ImageButton>(R.id.repeatPlusButton).setOnClickListener {
            val repeat = (mSequencerSequence?.repeat ?: 1) + 1
            // At 16 the result is 17 and is rejected; from 3 a tap stores 4.
            if (repeat <= 16) {
                mSequencerSequence?.repeat = repeat
                refreshUI()
            }
        }

        // Cancel only closes the dialog; counts already changed by the buttons stay in the slot.
        view.findViewById<Button>(R.id.button_cancel).setOnClickListener {
            dismiss()
        }

        refreshUI()

        return dialog
    }

    private fun refreshUI() {
        // Runs after every accepted change, so the label and the sequencer view stay in step with
        // the slot's repeat value.
        mRepeatTextView?.text = String.format(getString(R.string.display_number), mSequencerSequence?.repeat)

        (mActivity!!.supportFragmentManager.findFragmentByTag("sequencer_fragment") as SequencerFragment?)?.refreshUI()
    }

    companion object {
        private const val ARG_SEQUENCE_INDEX = "SequenceIndex"
        const val TAG = "sequencer_sequence_repeat_dialog_fragment"

        fun newInstance(sequencerSequenceIndex: Int) = SequencerSequenceRepeatDialogFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_SEQUENCE_INDEX, sequencerSequenceIndex)
            }
        }
    }
}
