/*
 * Lists the current song's sequences as rows, each with a trash button and an edit button. The
 * trash button asks for confirmation, deletes the sequence through the song and rebuilds every
 * row. The edit button opens that sequence's screen by its id. refreshUI rebuilds the rows and
 * then marks the playing sequence as pressed, using two button lists indexed by row position. The
 * host is cast to MainActivity in onCreate, before onCreateView first dereferences it.
 */
package net.raltenix.drumsequencer

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import net.raltenix.drumsequencer.project.Sequence
import net.raltenix.drumsequencer.utils.FragmentUtils

class SequencesFragment : Fragment() {

    /**
     * Set in onCreate. It is dereferenced with !! throughout, so the host must be a MainActivity.
     */
    private var mActivity: MainActivity? = null

    private var sequencesLayout: LinearLayout? = null

    /**
     * Holds one entry per row, in row order, matching sequencesEditButtons, so a sequence index
     * picks the same row in both lists.
     */
    private var sequencesDeleteButtons: ArrayList<ImageButton> = ArrayList()

    private var sequencesEditButtons: ArrayList<Button> = ArrayList()

    /**
     * Row currently shown as pressed; -1 means none.
     */
    private var currentPlayingSequenceIndex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mActivity = activity as MainActivity?
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_sequences, container, false) as ViewGroup

        val actionBar = mActivity!!.supportActionBar
        if (actionBar != null) {
            actionBar.title = mActivity!!.oSong.title
            actionBar.setSubtitle(R.string.sequences)
        }

        sequencesLayout = v.findViewById<View>(R.id.layoutSequences) as LinearLayout?
        currentPlayingSequenceIndex = -1

        refreshUI()

        return v
    }

    /**
     * Clears and recreates all rows from the song. It runs when the view is created and after each
     * delete attempt.
     */
    private fun refreshUI() {
        if (sequencesLayout != null)
            sequencesLayout!!.removeAllViews()

        if (mActivity == null)
            return
        if (mActivity!!.oSong == null) {
            Log.d("LYDE", "ActivitySequencer::refreshUI ((MainActivity)getActivity()).oSong is NULL")
        }

        // Fresh lists keep the indexes aligned with the rows built below.
        sequencesDeleteButtons = java.util.ArrayList()
        sequencesEditButtons = java.util.ArrayList()

        Log.d("LYDE", "ActivitySequencer:: refreshUI mActivity.oSong.getNbSequences" + mActivity!!.oSong.nbSequences)
        for (i in 0 until mActivity!!.oSong.nbSequences) {
            val oS: Sequence? = mActivity!!.oSong.getSequence(i)

            val lORow = LinearLayout(activity)
            sequencesLayout?.addView(lORow,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )

            //DELETE BTN
            val oDelBtn = ImageButton(activity)
            oDelBtn.setImageResource(R.drawable.icon_trash_white)
            sequencesDeleteButtons.add(oDelBtn)
            lORow.addView(oDelBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Captures i, the row position at build time. Because every delete rebuilds the rows,
            // the captured positions stay current.
            oDelBtn.setOnClickListener { confirmDeleteDialog(i) }

            //EDIT BTN
            val oEditBtn = Button(activity)
            sequencesEditButtons.add(oEditBtn)
            lORow.addView(oEditBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f))

            // A null sequence leaves its edit button blank and without a listener.
            if (oS !== null) {
                var sTitle: String? = oS.title
                if (sTitle == null || sTitle == "")
                    // For example, an empty title on a sequence with id 7 gives "no title #7".
                    sTitle = "no title #" + oS.id
                // The row number shown is i + 1, so the first row is numbered 1.
                oEditBtn.text = getString(R.string.integer_dot_space_string, i + 1, sTitle)
                // Opens the sequence by its id rather than its row position.
                oEditBtn.setOnClickListener { FragmentUtils.showSequenceFragment(mActivity, oS.id, -1) }
            }
        }

        // Runs only after both button lists are filled, since the highlight indexes into them.
        setCurrentPlayingSequenceIndex(mActivity!!.currentSequenceIndex)
    }

    private fun deleteSequence(idx: Int) {
        // The toast reports whether the delete succeeded. The rows are rebuilt in either case.
        val bRet: Boolean = mActivity!!.oSong.deleteSequence(idx)
        if (bRet)
            Toast.makeText(activity, R.string.message_sequence_deleted, Toast.LENGTH_SHORT).show()
        else
            Toast.makeText(activity, R.string.message_sequence_not_deleted, Toast.LENGTH_SHORT).show()

        //Restore current sequences
        if (mActivity!!.currentSequenceEdit == idx) {
            // If the deleted index was the one being edited, the edit id and the sequencer edit
            // index both fall back to 0.
            mActivity!!.setCurrentSequenceEditId(0)
            mActivity!!.setCurrentSequencerSequenceEditIndex(0)
        }

        refreshUI()
    }

    private fun setCurrentPlayingSequenceIndex(idx: Int) {
        // An out-of-range idx, such as -1 or a value past the last row, changes nothing and keeps
        // the previous highlight.
        if (idx >= 0 && idx < sequencesEditButtons.size && idx < sequencesDeleteButtons.size)
        {
            // Unpress old one
            if (activity != null) {
                // The old index is range-checked separately because rows may have shrunk since it
                // was set.
                if (currentPlayingSequenceIndex >= 0 && currentPlayingSequenceIndex < sequencesEditButtons.size && currentPlayingSequenceIndex < sequencesDeleteButtons.size) {
                    sequencesDeleteButtons[currentPlayingSequenceIndex].isPressed = false
                    sequencesEditButtons[currentPlayingSequenceIndex].isPressed = false
                }

                // Play new one
                currentPlayingSequenceIndex = idx
                sequencesDeleteButtons[currentPlayingSequenceIndex].isPressed = true
                sequencesEditButtons[currentPlayingSequenceIndex].isPressed = true
            }
        }
    }

    // Dialog for sequence deleting
    private fun confirmDeleteDialog(sequenceIndx: Int) {
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                // Only the positive answer deletes; the negative answer just closes the dialog.
                DialogInterface.BUTTON_POSITIVE -> deleteSequence(sequenceIndx)
                DialogInterface.BUTTON_NEGATIVE -> {}
            }
        }

        val builder = AlertDialog.Builder(activity)
        builder.setMessage(R.string.alert_confirm_delete_sequence)
            .setPositiveButton(R.string.yes, dialogClickListener)
            .setNegativeButton(R.string.no, dialogClickListener).show()
    }
}
