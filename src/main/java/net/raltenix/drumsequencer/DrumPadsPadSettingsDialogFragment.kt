/*
 * Dialog that lets the user choose the MIDI drum note for one pad, identified by its grid cell
 * coordinates. newInstance stores the coordinates in the arguments Bundle, onCreate reads them
 * back and keeps the host activity, and onCreateDialog builds the dialog, fills a spinner with
 * drum titles and preselects the pad's current note. Choosing an item writes the note to the
 * song's drum pads and asks the drum pads fragment, found by tag, to rebuild its pad layouts.
 */
package net.raltenix.drumsequencer

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import net.raltenix.drumsequencer.enumeration.EnumMidi

class DrumPadsPadSettingsDialogFragment : AppCompatDialogFragment() {

    /**
     * Host activity, cast in onCreate; when it is null every ?. chain below does nothing.
     */
    private var mActivity: MainActivity? = null
    private var padCellX: Int = 0
    private var padCellY: Int = 0
    /**
     * Filled in onCreateDialog and read later by the selection listener to turn the chosen index
     * back into a MIDI note.
     */
    private var enumsMidi: Array<EnumMidi> = arrayOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments, as when the fragment is not built through newInstance, both
        // coordinates keep their default 0.
        arguments?.let {
            padCellX = it.getInt(ARG_PAD_CELL_X)
            padCellY = it.getInt(ARG_PAD_CELL_Y)
        }

        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(requireContext(), R.style.AppTheme_AlertDialog)
        builder.setIcon(R.drawable.icon_cog_424542)

        // Inflate the dialog layout
        val view = View.inflate(activity, R.layout.dialog_fragment_drumpads_pad_settings, null)

        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)

        // Create the AlertDialog object and return it

        val dialog = builder.create()
        dialog.setTitle(R.string.pad_options)

        val padNoteSpinner = view.findViewById<Spinner>(R.id.midi_note_spinner)

        val midiNotesSpinnerList = ArrayList<String>()

        enumsMidi = EnumMidi.values()
        for (midi in enumsMidi)
        {
            // Only notes below 100 get a title in the spinner; for example, a note of 36 is listed
            // and a note of 100 is not.
            if(midi.midiNote<100)
                midiNotesSpinnerList.add(midi.drumTitle)
        }

        // Create an ArrayAdapter using the string list and a flat spinner item layout
        val adapter = ArrayAdapter(requireContext(), R.layout.spinner_flat_item, midiNotesSpinnerList)

        // Apply the adapter to the spinner
        padNoteSpinner.adapter = adapter

        // Null when the activity, song, drum pads or cell lookup yields null; the spinner then
        // starts at position 0.
        val pad = mActivity?.oSong?.DrumPads?.getPadByCellPosition(padCellX, padCellY)

        var padNotePosition = 0
        if(pad != null)
            // Preselection follows only the pad's first note, at index 0.
            padNotePosition = EnumMidi.getEnumMidiPositionByMidiNote(pad.getNote(0).midiNote)

        padNoteSpinner.setSelection(padNotePosition)
        padNoteSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // The spinner index i is used directly as an index into the full enumsMidi array.
                mActivity?.oSong?.DrumPads?.setPadMidiNoteByCellPosition(padCellX, padCellY, enumsMidi[i].midiNote)

                // If no fragment carries this tag, the note is still stored but no pads are
                // redrawn.
                val drumPadsView: DrumPadsFragment? =
                    mActivity?.supportFragmentManager?.findFragmentByTag("drum_pads_fragment") as DrumPadsFragment?

                drumPadsView?.createPadsLayouts()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }
        }

        return dialog
    }

    companion object {
        const val TAG = "drum_pads_pad_settings_dialog_fragment"
        private const val ARG_PAD_CELL_X = "PadCellX"
        private const val ARG_PAD_CELL_Y = "PadCellY"

        @JvmStatic
        fun newInstance(padCellX: Int, padCellY: Int) =
            DrumPadsPadSettingsDialogFragment().apply {
                // The coordinates travel in the arguments Bundle, so they come back with the
                // fragment when it is recreated.
                arguments = Bundle().apply {
                    putInt(ARG_PAD_CELL_X, padCellX)
                    putInt(ARG_PAD_CELL_Y, padCellY)
                }
            }
    }
}
