/*
 * Shows a dialog that copies one sequence of the current song under a new title, color and
 * position. newInstance packs the source sequence id and its sequencer index into the arguments,
 * and onCreate reads them back and caches the hosting MainActivity. onCreateDialog uses the
 * activity's song to prefill the title and color and to list the sequencer's order in a spinner.
 * The chosen values live only in the views: the title field, the color preview whose tag holds the
 * color string, and the spinner. OK hands those three values to the song's duplicateSequence, asks
 * the sequencer fragment to redraw, shows a toast and closes.
 */
package net.raltenix.drumsequencer

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapterColor
import android.widget.ArrayAdapterColorData
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

class DuplicateSequenceDialogFragment : AppCompatDialogFragment() {

    private var sequenceIdSrc: Int = 0
    /**
     * Index of the source sequence in the sequencer's order; the spinner's default selection is
     * this plus one, because spinner item 0 is the Start entry.
     */
    private var sequencerSequenceIndexSrc: Int = 0

    private var mActivity: MainActivity? = null

    companion object {
        const val TAG = "duplicate_sequence_dialog_fragment"

        private const val SEQUENCE_ID_SRC = "sequenceIdSrc"
        private const val SEQUENCER_SEQUENCE_INDEX_SRC = "sequencerSequenceIndexSrc"

        /**
         * Values travel in the arguments Bundle rather than the constructor, so the fragment
         * manager can recreate the fragment with the same values.
         */
        @JvmStatic
        fun newInstance(sequenceIdSrc: Int, sequencerSequenceIndexSrc: Int): DuplicateSequenceDialogFragment {
            val fragment = DuplicateSequenceDialogFragment()
            val args = Bundle()
            args.putInt(SEQUENCE_ID_SRC, sequenceIdSrc)
            args.putInt(SEQUENCER_SEQUENCE_INDEX_SRC, sequencerSequenceIndexSrc)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        sequenceIdSrc = args?.getInt(SEQUENCE_ID_SRC) ?: 0
        // getInt yields 0 for a missing key, so -1 appears only when there are no arguments at
        // all; the default selection is then -1 + 1 = 0, the Start entry.
        sequencerSequenceIndexSrc = args?.getInt(SEQUENCER_SEQUENCE_INDEX_SRC) ?: -1
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // set the custom dialog components - text, image and button
        val alertDialogBuilder = AlertDialog.Builder(requireContext(), R.style.AppTheme_AlertDialog)
        alertDialogBuilder.setIcon(R.drawable.icon_copy_424542)

        val inflater = mActivity?.layoutInflater
        val dialogView = View.inflate(activity, R.layout.dialog_fragment_duplicate_sequence, null)
        alertDialogBuilder.setView(dialogView)

        // The builder gets no buttons of its own; Cancel and OK live in the inflated layout and
        // close the dialog by calling dismiss on the fragment.
        val dialogDuplicateSequence = alertDialogBuilder.create()
        dialogDuplicateSequence.setTitle(R.string.duplicate)

        val oSequence = mActivity?.oSong?.getSequenceById(sequenceIdSrc)
        val inputSequenceTitle = dialogView.findViewById(R.id.input_sequence_title) as EditText
        inputSequenceTitle.setText(oSequence?.title)
        // Puts the cursor after the prefilled title, so typing appends to it.
        inputSequenceTitle.setSelection(inputSequenceTitle.text.length)

        // Colors
        val colorsValues = resources.getStringArray(R.array.sequences_colors)

        // Colors : previews Layout
        val duplicateSequenceColorView = dialogView.findViewById<View>(R.id.duplicateSequenceColorView)
        val color = Color.parseColor(oSequence?.color)
        duplicateSequenceColorView.setBackgroundColor(color)
        // The preview's tag holds the color string that OK reads back; it starts as the source
        // sequence's color and each color button overwrites it.
        duplicateSequenceColorView.tag = oSequence?.color

        // Colors : select colors Layout
        val duplicateSequenceColorsLayout = dialogView.findViewById<LinearLayout>(R.id.duplicateSequenceColorsLayout)
        for (i in colorsValues.indices) {
            // One button per entry of the sequences_colors array, inflated without attaching and
            // then added to the row; each click listener captures its own i, so it applies that
            // entry's color to the preview.
            val oColorButton = inflater?.inflate(R.layout.sequence_color_button, duplicateSequenceColorsLayout, false) as Button?
            oColorButton?.setBackgroundColor(Color.parseColor(colorsValues[i]))
            duplicateSequenceColorsLayout.addView(oColorButton)
            oColorButton?.setOnClickListener(View.OnClickListener {
                duplicateSequenceColorView.setBackgroundColor(Color.parseColor(colorsValues[i]))
                duplicateSequenceColorView.tag = colorsValues[i]
            })
        }

        // Sequence Position Spinner
        val itemsSequencePosition = ArrayList<ArrayAdapterColorData>()
        // first position for Start
        itemsSequencePosition.add(ArrayAdapterColorData("0", "Start", "#888888", ""))
        // show sequences positions
        val nbSequences = mActivity?.oSong?.sequencer?.nbSequences ?: 0
        // Spinner item k, for k of 1 or more, stands for the sequence at sequencer index k-1,
        // shown with its display title and color; three sequences give the items Start, 1, 2 and
        // 3.
        for (i in 0 until nbSequences) {
            val id = mActivity?.oSong?.sequencer?.getSequenceId(i)
            val oSequenceTmp = mActivity?.oSong?.getSequenceById(id ?: 0)
            itemsSequencePosition.add(ArrayAdapterColorData((i+1).toString(), mActivity?.oSong?.getSequenceById(id ?: 0)?.displayTitle, oSequenceTmp?.color, ""))
        }
        val arrayAdapterPosition = ArrayAdapterColor(activity, R.layout.spinner_flat_item_sequence, itemsSequencePosition)
        val positionSpinner = dialogView.findViewById<Spinner>(R.id.positionSpinner)
        // Item indices follow the list order above, so the default selection of
        // sequencerSequenceIndexSrc + 1 lands on the source sequence's own entry: index 2 maps to
        // item 3.
        positionSpinner?.adapter = arrayAdapterPosition

        // default selection
        positionSpinner?.setSelection(sequencerSequenceIndexSrc+1)

        // Buttons
        val duplicateSequenceCancel = dialogView.findViewById<Button>(R.id.button_cancel)
        duplicateSequenceCancel?.setOnClickListener {
            dismiss()
        }

        val duplicateSequenceOk = dialogView.findViewById<Button>(R.id.button_ok)
        // The copy is made only when the activity and its song exist; the title is taken as typed,
        // and the position is the spinner index, where 0 is the Start entry.
        duplicateSequenceOk?.setOnClickListener {
            mActivity?.oSong?.let { oSong ->
                // get informations from input fields
                val sequenceTitle = inputSequenceTitle.text.toString()
                // Reads back the color string stored on the preview by the initial setup or by the
                // last color button tapped.
                val sequenceColor = duplicateSequenceColorView.tag as String
                val position = positionSpinner?.selectedItemPosition ?: 0

                // duplicate Sequence
                oSong.duplicateSequence(sequenceIdSrc, sequenceTitle, sequenceColor, position)
            }

            // refresh UI
            if (mActivity != null && mActivity?.supportFragmentManager != null) {
                // The sequencer view is found by its fragment tag; if no fragment has that tag,
                // nothing is redrawn.
                val sequencerFragment = mActivity?.supportFragmentManager?.findFragmentByTag("sequencer_fragment") as SequencerFragment?
                sequencerFragment?.refreshUI()
            }

            // message
            Toast.makeText(activity, R.string.message_sequence_duplicated, Toast.LENGTH_SHORT).show()

            // close dialog
            dismiss()
        }

        return dialogDuplicateSequence
    }

}
