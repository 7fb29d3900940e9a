/*
 * Shows a settings dialog for one bar of a sequence, where the user picks how many beats the bar
 * has or lets it inherit the sequence's count. newInstance packs the sequence id and bar index
 * into the arguments, and onCreate reads them back. onCreateDialog then finds the bar through the
 * activity's song and fills the spinner only when the bar is found. Each spinner pick writes
 * straight onto the bar and then asks the fragment tagged "sequence_fragment" to rebuild its bars,
 * so the change shows while the dialog stays open.
 */
package net.raltenix.drumsequencer

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import kotlin.jvm.JvmStatic
import net.raltenix.drumsequencer.project.Measure
import net.raltenix.drumsequencer.project.Sequence

class BarDialogFragment : AppCompatDialogFragment() {

    /**
     * Host activity, cast in onCreate; its song is where the sequence and the bar are looked up.
     */
    private var mActivity: MainActivity? = null
    private var sequenceId: Int = 0
    private var barIndex: Int = 0
    /**
     * Bar being edited; it stays null when the activity, song, sequence or index cannot be
     * resolved.
     */
    private var bar: Measure? = null
    private var spinnerNbBeats : Spinner? = null
    /**
     * Entries backing the spinner: position 0 means inherit, and positions 1 to 8 map to that many
     * beats.
     */
    private var spinnerNbBeatsData: MutableList<NumberOfBeatData> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sequenceId = arguments?.getInt(ARGS_SEQUENCE_ID) ?: 0
        // Falls back to -1 when the fragment has no arguments, and that value goes to getMeasure
        // unchanged.
        barIndex = arguments?.getInt(ARGS_BAR_INDEX) ?: -1
        mActivity = activity as MainActivity?
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), R.style.AppTheme_AlertDialog)
        builder.setIcon(R.drawable.icon_cog_424542)
        val v = View.inflate(activity, R.layout.dialog_fragment_bar, null)

        spinnerNbBeats = v.findViewById(com.raltenix.drumsequencer.R.id.spinnerNbBeats)

        builder.setView(v)
        val dialog = builder.create()
        dialog.setTitle(R.string.bar_settings)

        // Every step is a safe call, so a missing activity, song or sequence leaves bar null
        // instead of throwing.
        val oSong = mActivity?.oSong
        val oSequence = oSong?.getSequenceById(sequenceId)
        bar = oSequence?.getMeasure(barIndex)

        // Without a bar the spinner gets no adapter and no listener, so the dialog only offers
        // Close.
        if(bar != null) {
            initNumberOfBeatSpinner(oSequence)
        }
        val buttonClose = v.findViewById<Button>(R.id.button_close)
        buttonClose.setOnClickListener { dismiss() }
        return dialog
    }

    private fun initNumberOfBeatSpinner(sequence: Sequence?) {
        spinnerNbBeatsData = ArrayList()
        // Entry 0 has value "0" and shows the sequence's own count, e.g. "Inherit (4)"; a null
        // sequence makes the label read "Inherit (null)".
        spinnerNbBeatsData.add(NumberOfBeatData("0", "Inherit (${sequence?.nbBeats})"))
        spinnerNbBeatsData.add(NumberOfBeatData("1", "1"))
        spinnerNbBeatsData.add(NumberOfBeatData("2", "2"))
        spinnerNbBeatsData.add(NumberOfBeatData("3", "3"))
        spinnerNbBeatsData.add(NumberOfBeatData("4", "4"))
        spinnerNbBeatsData.add(NumberOfBeatData("5", "5"))
        spinnerNbBeatsData.add(NumberOfBeatData("6", "6"))
        spinnerNbBeatsData.add(NumberOfBeatData("7", "7"))
        spinnerNbBeatsData.add(NumberOfBeatData("8", "8"))

        val adapterNumberOfBeat = ArrayAdapter(requireContext(), R.layout.spinner_flat_item, spinnerNbBeatsData)
        spinnerNbBeats?.adapter = adapterNumberOfBeat

        // Defaults to position 0 (inherit) unless an explicit count matches an entry.
        var currentSelection = 0

        // An inheriting bar keeps selection 0 even though its nbBeats holds the sequence's count.
        // Otherwise the loop picks the entry whose value equals nbBeats, so nbBeats 6 selects
        // index 6, and a count outside 1 to 8 matches no numbered entry and shows as inherit.
        if(bar == null || !bar!!.InheritNbBeats()){
            for ((index, item: NumberOfBeatData) in spinnerNbBeatsData.withIndex()) {
                if(item.getValue().toInt() == bar?.nbBeats) {
                    currentSelection = index
                }
            }
        }

        spinnerNbBeats?.setSelection(currentSelection)
        spinnerNbBeats?.onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                    parentView: AdapterView<*>?,
                    selectedItemView: View?,
                    position: Int,
                    id: Long
            ) {
                // Position 0 puts the bar in inherit mode. Any other position clears inherit and
                // stores that entry's number, so position 3 sets nbBeats to 3.
                if(position == 0){
                    bar?.setInheritNbBeats(true)
                    // Inherit also stores the sequence's beat count on the bar, or 0 when the
                    // activity, song or sequence is unreachable.
                    bar?.nbBeats = mActivity?.oSong?.getSequenceById(sequenceId)?.nbBeats ?: 0
                } else {
                    bar?.setInheritNbBeats(false)
                    bar?.nbBeats = spinnerNbBeatsData[position].getValue().toInt()
                }

                // Finds the sequence screen by tag and rebuilds its bars so the new beat count is
                // drawn; if that fragment is absent, nothing is refreshed.
                val sequenceFragment: SequenceFragment? =
                    mActivity?.supportFragmentManager?.findFragmentByTag("sequence_fragment") as SequenceFragment?
                sequenceFragment?.initBarsLayout()
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }
    }

    /**
     * Spinner item that pairs a stored value with its label; toString returns the label because
     * ArrayAdapter shows each item's toString.
     */
    private class NumberOfBeatData (private val value: String, val spinnerText: String) {

        fun getValue(): String {
            return value
        }

        override fun toString(): String {
            return spinnerText
        }
    }

    companion object {

        private const val ARGS_SEQUENCE_ID = "sequenceId"
        private const val ARGS_BAR_INDEX = "barIndex"

        @JvmStatic
        fun newInstance(sequenceId: Int, barIndex: Int): BarDialogFragment {

            val fragment =
                BarDialogFragment()

            val args = Bundle()
            args.putInt(ARGS_SEQUENCE_ID, sequenceId)
            args.putInt(ARGS_BAR_INDEX, barIndex)

            fragment.arguments = args
            return fragment
        }
    }
}
