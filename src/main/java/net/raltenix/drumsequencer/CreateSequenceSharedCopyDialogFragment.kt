/*
 * Dialog that inserts one or more shared copies of an existing sequence into the song's sequencer
 * at a chosen position. The user sets a count from 1 to 100 with minus and plus buttons. A spinner
 * lists Start followed by every sequence already placed in the sequencer. On OK the source
 * sequence id is added that many times at the chosen spinner position, the fragment tagged
 * "sequencer_fragment" is refreshed, and a toast confirms the addition.
 */
package net.raltenix.drumsequencer

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapterColor
import android.widget.ArrayAdapterColorData
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import kotlin.jvm.JvmStatic

class CreateSequenceSharedCopyDialogFragment : AppCompatDialogFragment() {

    private var mActivity: MainActivity? = null
    private var sequenceIdSrc : Int = 0
    private var sequencerSequenceIndexSrc : Int = 0
    /**
     * Number of copies to add, held between 1 and 100 by the buttons; it is not saved in the
     * arguments, so every new instance starts at 1.
     */
    private var amount = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sequenceIdSrc = arguments?.getInt(SEQUENCE_ID_SRC) ?: 0
        // Falls back to -1 when there are no arguments, which makes the initial spinner selection
        // 0 (Start).
        sequencerSequenceIndexSrc = arguments?.getInt(SEQUENCER_SEQUENCE_INDEX_SRC) ?: -1
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder =
            AlertDialog.Builder(requireContext(), R.style.AppTheme_AlertDialog)
        builder.setIcon(R.drawable.icon_copy_424542)
        val v =
            View.inflate(activity, R.layout.dialog_fragment_create_sequence_shared_copy, null)
        builder.setView(v)
        val dialog = builder.create()
        dialog.setTitle(R.string.shared_copy)

        val amountTextView = v.findViewById<TextView>(R.id.amountTextView)
        amountTextView.text = String.format(getString(R.string.display_number), amount)

        val amountMinusButton = v.findViewById<ImageButton>(R.id.amountMinusButton)
        amountMinusButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Stops at 1, and the label is refreshed whether or not the count changed.
                if (amount > 1) {
                    amount--
                }
                amountTextView.text = String.format(getString(R.string.display_number), amount)
            }
        })

        val amountPlusButton = v.findViewById<ImageButton>(R.id.amountPlusButton)
        amountPlusButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Upper bound of 100 copies per confirmation.
                if (amount < 100) {
                    amount++
                }
                amountTextView.text = String.format(getString(R.string.display_number), amount)
            }
        })

        val adapterData = ArrayList<ArrayAdapterColorData>()
        // Entry 0 stands for the start of the sequencer, with value "0" and an empty last field.
        adapterData.add(ArrayAdapterColorData("0", "Start", "#888888", ""))
        val nbSequence = mActivity?.oSong?.sequencer?.nbSequences ?: 0
        //add 1 because the zero index is the beginning of the sequencer
        for (i in 0 until nbSequence  ) {
            val sequenceId = mActivity?.oSong?.sequencer?.getSequenceId(i) ?: 0
            val oSequence = mActivity?.oSong?.getSequenceById(sequenceId)
            // Entry i+1 stands for the sequence at sequencer index i, labelled with its display
            // title and colour; with 3 sequences the spinner holds 4 entries, valued "0" to "3".
            adapterData.add(ArrayAdapterColorData("" + (i + 1), mActivity?.oSong?.getSequenceById(sequenceId)?.getDisplayTitle(), oSequence?.getColor(), ""))
        }

        val adapter: ArrayAdapterColor = ArrayAdapterColor(
            activity,
            R.layout.spinner_flat_item_sequence,
            adapterData
        )

        //add 1 because the zero index is the beginning of the sequencer
        val positionSpinner = v.findViewById<Spinner>(R.id.positionSpinner)
        positionSpinner.adapter = adapter
        // Selects the entry that shows the source sequence itself, so source index 2 selects
        // spinner position 3.
        positionSpinner.setSelection(sequencerSequenceIndexSrc + 1)

        val buttonCancel = v.findViewById<Button>(R.id.button_cancel)
        buttonCancel.setOnClickListener { dismiss() }
        val buttonOk = v.findViewById<Button>(R.id.button_ok)
        buttonOk.setOnClickListener(View.OnClickListener {
            // Each of the amount calls passes the spinner position rather than a sequencer index,
            // e.g. 0 for Start, and all of them use the same position.
            for (i in 0 until amount) {
                mActivity?.oSong?.sequencer?.addSequence(sequenceIdSrc, positionSpinner.selectedItemPosition)
            }
            // Refreshes the sequencer screen found by tag so that the new entries appear; if that
            // fragment is absent, it is skipped.
            val sequencerFragment =
                mActivity?.supportFragmentManager?.findFragmentByTag("sequencer_fragment") as SequencerFragment?
            sequencerFragment?.refreshUI()
            Toast.makeText(
                activity,
                R.string.message_sequence_shared_copy_added,
                Toast.LENGTH_SHORT
            ).show()
            dismiss()
        })

        return dialog
    }

    companion object {

        private const val SEQUENCE_ID_SRC = "sequenceIdSrc"
        private const val SEQUENCER_SEQUENCE_INDEX_SRC = "sequencerSequenceIndexSrc"

        @JvmStatic
        fun newInstance(
                         sequenceIdSrc: Int,
                         sequencerSequenceIndexSrc: Int
        ): CreateSequenceSharedCopyDialogFragment {

            val fragment =
                CreateSequenceSharedCopyDialogFragment()

            val args = Bundle()
            args.putInt(SEQUENCE_ID_SRC, sequenceIdSrc)
            args.putInt(SEQUENCER_SEQUENCE_INDEX_SRC, sequencerSequenceIndexSrc)

            fragment.arguments = args
            return fragment
        }
    }
}
