/*
 * Shows a dialog for one instrument's MIDI note, with how many times the song uses it, a button
 * that deletes all of that instrument's notes, and a close button. newInstance puts the note into
 * the arguments, onCreate reads it back and keeps the host activity, and onCreateDialog builds the
 * AlertDialog and wires the buttons. Any change goes through refreshUI, which rewrites the usage
 * text and also refreshes the drumset fragment so both views show the same count.
 */
package net.raltenix.drumsequencer

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import net.raltenix.drumsequencer.enumeration.EnumMidi

class DrumsetInstrumentAdvancedDialogFragment : AppCompatDialogFragment() {
    private var mActivity: MainActivity? = null
    /**
     * Read from the arguments in onCreate; it is -1 when the fragment has no arguments bundle.
     */
    private var mInstrumentMidiNote = 0
    /**
     * Kept so refreshUI can reach the usage text view; it stays null until onCreateDialog inflates
     * the layout.
     */
    private var rootView: View? = null

    private fun refreshUI() {
        // Falls back to 0 when the activity or song is missing, so the text still shows a number.
        val usage = mActivity?.oSong?.getMidiNoteUsageCount(mInstrumentMidiNote) ?: 0
        val instrumentUsageTextView = rootView?.findViewById<TextView>(R.id.instrumentUsageTextView)
        instrumentUsageTextView?.text =
            String.format(getString(R.string.use_with_number), usage)
        // Found by tag so the drumset screen also shows the notes that were deleted; a missing
        // fragment skips that refresh.
        val drumsetFragment =
            mActivity?.supportFragmentManager?.findFragmentByTag("drumset_fragment") as DrumsetFragment?
        drumsetFragment?.refreshUI()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mInstrumentMidiNote = arguments?.getInt(ARG_INSTRUMENT_MIDI_NOTE) ?: -1

        setHasOptionsMenu(true)

        // The !! in onCreateDialog and in the clear handler requires the host to be a MainActivity
        // that is still attached.
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val enumMidi = EnumMidi.getEnumMidiByMidiNote(mInstrumentMidiNote)

        val builder = AlertDialog.Builder(mActivity!!, R.style.AppTheme_AlertDialog)

        // The icon and title are set only when the note matches an EnumMidi entry.
        if (enumMidi != null) {
            builder.setIcon(enumMidi.buttonIconResourceId)
        }
        rootView = View.inflate(activity, R.layout.dialog_fragment_drumset_instrument_advanced, null)
        builder.setView(rootView)

        val dialog: Dialog = builder.create()

        if (enumMidi != null) {
            dialog.setTitle(enumMidi.drumTitle)
        }

        // buttons

        val clearAllNotesButton = rootView?.findViewById<Button>(R.id.clearNotesButton)
        clearAllNotesButton?.setOnClickListener {
            mActivity!!.oSong.deleteAllInstrumentNotes(mInstrumentMidiNote)
            // Runs after the deletion so the count and the drumset fragment read the song's new
            // state.
            refreshUI()
        }

        // rootView is already inflated here, so the count is filled in before the dialog first
        // shows.
        refreshUI()

        val okButton = rootView?.findViewById<Button>(R.id.closeButton)
        okButton?.setOnClickListener { _: View? -> dismiss() }
        return dialog
    }

    companion object {
        const val TAG = "drumset_instrument_advanced_dialog_fragment"
        private const val ARG_INSTRUMENT_MIDI_NOTE = "InstrumentMidiNote"

        /**
         * The note is stored in the arguments bundle rather than a field, so the framework keeps
         * it when it re-creates the fragment.
         */
        @JvmStatic
        fun newInstance(instrumentMidiNote: Int): DrumsetInstrumentAdvancedDialogFragment {
            val fragment = DrumsetInstrumentAdvancedDialogFragment()
            val args = Bundle()
            args.putInt(ARG_INSTRUMENT_MIDI_NOTE, instrumentMidiNote)
            fragment.arguments = args
            return fragment
        }
    }
}
