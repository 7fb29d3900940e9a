/*
 * Shows a dialog for editing one sequence of the current song, or for creating a new one when the
 * sequence id argument is negative. onCreate reads the id. onCreateDialog inflates the layout,
 * looks the sequence up through the activity's song and runs the init methods, each of which wires
 * one part of the layout. In edit mode every control writes straight into the Sequence object as
 * the user changes it, and closing the dialog only refreshes the sequencer screen. In add mode the
 * title, the chosen color (kept in the color view's tag) and the position spinner are read once,
 * when the add button is clicked, and passed to the song's addSequence.
 */
package net.raltenix.drumsequencer

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ArrayAdapterColor
import android.widget.ArrayAdapterColorData
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import net.raltenix.drumsequencer.project.Sequence

/**
 * The views each init method needs are kept as nullable fields, filled in onCreateDialog. The tap
 * fields keep the tap history across clicks for as long as the dialog lives.
 */
class SequenceSettingsDialogFragment : AppCompatDialogFragment() {
    /**
     * True when the id argument is negative; every init method uses it to choose between the add
     * flow and the edit flow.
     */
    private var newSequence: Boolean = false
    private var fragmentActivity: MainActivity? = null
    private var rootView: View? = null
    private var colorView: View? = null
    /**
     * Set in onCreateDialog before any init method runs; listeners read this field on each event
     * rather than a captured copy.
     */
    private var sequence: Sequence? = null
    private var titleEditText: EditText? = null
    /**
     * Time in milliseconds of the previous tap; 0 means no interval can be measured yet.
     */
    private var mTempoTapLastTime: Long = 0
    /**
     * Intervals in milliseconds between recent taps, oldest first.
     */
    private var mTempoTapTimes: MutableList<Int> = mutableListOf()
    /**
     * Kept as a field because the add button reads its selected index after initPositionSpinner
     * has returned.
     */
    private var mPositionSpinner: Spinner? = null
    /**
     * Row 0 is the inherit entry with value "0", and rows 1 to 8 hold values 1 to 8, so a row's
     * position and its value agree.
     */
    private var mSpinnerNbBeatsData: MutableList<DataNbBeats> = mutableListOf()
    /**
     * Row 0 is the inherit entry and rows 1 to 16 hold values 1 to 16, so position and value agree
     * here too.
     */
    private var spinnerPrecisionData: MutableList<PrecisionData> = mutableListOf()
    /**
     * A negative value selects add mode.
     */
    private var sequenceId: Int = 0

    companion object {
        const val TAG = "sequence_settings_dialog_fragment"
        private const val ARG_SEQUENCE_ID = "sequenceId"

        /**
         * Stores the id in the fragment arguments, which the framework keeps when it recreates the
         * fragment. Pass a negative id to open the dialog in add mode.
         */
        @JvmStatic
        fun newInstance(sequenceId: Int) =
            SequenceSettingsDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SEQUENCE_ID, sequenceId)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null arguments bundle gives -1 and so add mode. A bundle without the key gives
        // getInt's default of 0, which counts as an existing id.
        sequenceId = arguments?.getInt(ARG_SEQUENCE_ID) ?: -1
        newSequence = (sequenceId < 0)
        // The as cast throws if the host is some other activity; a null activity leaves the field
        // null.
        fragmentActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), R.style.AppTheme_AlertDialog)
        rootView = View.inflate(activity, R.layout.dialog_fragment_sequence_settings, null) as ViewGroup
        builder.setView(rootView)
        val dialog = builder.create()
        if (newSequence)
            dialog.setTitle(getString(R.string.new_sequence))
        else
            dialog.setTitle(R.string.sequence_settings)
        // The id is turned into an index in the song, then into the Sequence. This must run before
        // the init calls below, which all read the sequence field.
        sequence = fragmentActivity?.oSong?.getSequence(fragmentActivity?.oSong?.getSequenceIndex(sequenceId) ?: -1)
        initLabelEditTextView()
        initColorsLayout()
        //InitBpmLayout
        initBpmLayout()
        //InitNumberOfBeatsLayout
        initBeatSettingsLayout()
        initNumberOfBeatSpinner()
        initTempoPrecisionSpinner()
        initPositionSpinner()
        //Hides add new sequence buttons
        rootView?.findViewById<ViewGroup>(R.id.newSequenceButtonsLayout)?.let {
            // In edit mode this row is hidden, since every change is already applied as it is
            // made.
            if (!newSequence) {
                it.visibility = View.GONE
            }
        }
        rootView?.findViewById<Button>(R.id.closeButton)?.setOnClickListener {
            dismiss()
        }
        // Reads the title text, the color string from the color view's tag and the selected row
        // index of the position spinner, and hands them to the song. Row 0 is the Start entry and
        // row n is the nth existing sequence.
        rootView?.findViewById<Button>(R.id.addSequenceButton)?.setOnClickListener {
            //Add the new sequence
            fragmentActivity?.let { mainActivity ->
                mainActivity.oSong?.let { song ->
                    song.addSequence(
                        titleEditText?.text.toString(),
                        colorView?.tag as String,
                        mPositionSpinner?.selectedItemPosition ?: 0
                    )
                }
                Toast.makeText(activity, R.string.message_sequence_added, Toast.LENGTH_SHORT)
                    .show()
            }
            //Update Sequencer UI
            (fragmentActivity?.supportFragmentManager?.findFragmentByTag("sequencer_fragment") as SequencerFragment?)?.refreshUI()
            // dismiss also leads to onDismiss, which refreshes the sequencer screen again.
            dismiss()
        }
        return dialog
    }

    /**
     * In edit mode this fills the title field and writes every edit back to the sequence. In add
     * mode the field starts empty and is only read by the add button.
     */
    private fun initLabelEditTextView() {
        titleEditText = rootView?.findViewById(R.id.sequenceSettingsTitleEditText)
        if (!newSequence) {
            sequence?.let { seq1 ->
                titleEditText?.setText(seq1.getTitle())
                titleEditText?.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {
                        // Reads the field rather than the Editable passed in; both hold the same
                        // text at this point.
                        val str = titleEditText?.text?.toString()
                        sequence?.setTitle(str)
                    }

                    override fun beforeTextChanged(
                        s: CharSequence,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                    }
                })
            }
        }
    }

    /**
     * Builds one button per string in the sequences_colors array and adds it to the colors row,
     * while the color view shows the current choice. In edit mode a click sets the sequence's
     * color at once; in add mode it only stores the string in the color view's tag for the add
     * button.
     */
    private fun initColorsLayout() {
        // When the activity, and so the inflater, is null, no color buttons are built.
        val inflater = fragmentActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        //Get colors from resources
        if (inflater != null) {
            val colors = resources.getStringArray(R.array.sequences_colors)
            //View that show the color choosed
            colorView = rootView?.findViewById(R.id.sequenceSettingsColorView)
            val colorsLayout = (rootView?.findViewById(R.id.sequenceSettingsColorsLayout) as LinearLayout?)
            val seq = this.sequence
            if (!newSequence && seq != null) {
                //Show the color of the sequence in the View that show the color choosed
                colorView?.setBackgroundColor(Color.parseColor(seq.getColor()))
            } else {
                //Update the View that show the color choosed and the tag containing the color
                colorView?.setBackgroundColor(Color.parseColor(colors[4]))
                // Add mode starts on the fifth entry of the array, so the array needs at least
                // five colors. The tag is what the add button casts to String.
                colorView?.tag = colors[4]
            }
            val nbColors = colors.size
            // Buttons are added in array order, so the row shows the colors in the order the
            // resource lists them.
            for (i in 0 until nbColors) {
                //Generate the button for this color
                val button = (inflater.inflate(
                    R.layout.sequence_color_button,
                    colorsLayout,
                    false
                ) as Button)
                // Inflating with attachToRoot false returns the button itself, which is then added
                // here by hand.
                colorsLayout?.addView(button)
                val color = colors[i]
                button.setBackgroundColor(Color.parseColor(color))
                //Set the text as empty
                button.text = ""
                // The button has no text, so the color string serves as its accessibility
                // description.
                button.contentDescription = color
                // Each listener captures its own i, so it applies the color of its own button.
                button.setOnClickListener { v ->
                    //Give the color of the button to the saved sequence
                    //If this is a new sequence not saved, it's color is kept in the tag of the view that
                    // show the current color and will save all parameters like title, color and position
                    // with all sequence parameters when the user will click on 'Add Sequence' button
                    if (!newSequence) {
                        sequence?.let { seq ->
                            seq.setColor(colors[i])
                        }
                    } else {
                        colorView?.tag = colors[i]
                    }
                    colorView?.setBackgroundColor(Color.parseColor(colors[i]))
                }
            }
        }
    }

    /**
     * In edit mode this wires the inherit check box, the tempo field, the minus and plus buttons
     * and the tap button, all writing to the sequence at once. In add mode the inherit row and the
     * tempo row are both hidden.
     */
    private fun initBpmLayout() {
        val inheritTempo: LinearLayout? = rootView?.findViewById(R.id.inheritTempoLayout)
        val etTempo = (rootView?.findViewById(R.id.input_tempo) as EditText?)
        val TempoLayout = rootView?.findViewById(R.id.tempo_layout) as LinearLayout?
        val tempoTap = rootView?.findViewById(R.id.button_tempo_tap) as Button?
        if (!newSequence && this.sequence != null) {
            val checkBoxInheritTempo =
                rootView?.findViewById(R.id.inherit_tempo_checkbox) as CheckBox?

            checkBoxInheritTempo?.let { checkBox ->
                checkBox.isChecked = this.sequence?.InheritTempo() ?: false

                // Checking hides the tempo row. Unchecking shows it again and refreshes the field
                // from the sequence's stored tempo.
                checkBox.setOnCheckedChangeListener { _: CompoundButton?, b: Boolean ->
                    val seq = this.sequence
                    if (seq != null) {
                        seq.setInheritTempo(b)
                    }
                    if (b) {
                        TempoLayout?.visibility = View.GONE
                    } else {
                        TempoLayout?.visibility = View.VISIBLE
                        // By the time this runs, the text watcher below is attached, so setText
                        // also passes the shown text back through it.
                        etTempo?.setText(
                            String.format(
                                getString(R.string.display_number),
                                this.sequence?.getTempo()
                            )
                        )
                    }
                }
            }
            // The starting visibility of the tempo row follows the stored inherit flag.
            if (this.sequence?.InheritTempo() ?: false) {
                TempoLayout?.visibility = View.GONE
            }

            // Clears the tap history each time the layout is built.
            mTempoTapTimes = mutableListOf()
            mTempoTapLastTime = 0
            etTempo?.setText(
                String.format(
                    getString(R.string.display_number),
                    this.sequence?.getTempo()
                )
            )
            etTempo?.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                // The parsed value goes to setTempo as it is; this method applies no range check
                // of its own.
                override fun afterTextChanged(s: Editable) {
                    var tempo = 0
                    try {
                        // Empty or non-numeric text leaves the sequence's tempo as it was.
                        tempo = Integer.parseInt(s.toString())
                    } catch (w: NumberFormatException) {
                        return
                    }
                    this@SequenceSettingsDialogFragment.sequence?.setTempo(
                        tempo
                    )
                }
            })
            (rootView?.findViewById(R.id.button_tempo_minus) as ImageButton?)?.apply {
                // A click steps the tempo down by one, so 120 becomes 119. The field is then
                // rewritten from the sequence, so it shows whatever setTempo stored.
                setOnClickListener {
                    val seq = sequence
                    if (seq != null) {
                        seq.setTempo(
                            (sequence?.getTempo() ?: 60) - 1
                        )
                    }
                    etTempo?.setText(
                        String.format(
                            getString(R.string.display_number),
                            sequence?.getTempo()
                        )
                    )
                }
                // A long click steps by ten, so 120 becomes 110. Returning true consumes the
                // press, so the click handler does not also run.
                setOnLongClickListener { _ ->
                    val seq = sequence
                    if (seq != null) {
                        seq.setTempo(
                            (sequence?.getTempo() ?: 60) - 10
                        )
                    }
                    etTempo?.setText(
                        String.format(
                            getString(R.string.display_number),
                            sequence?.getTempo()
                        )
                    )
                    true
                }
            }
            (rootView?.findViewById(R.id.button_tempo_plus) as ImageButton?)?.apply {
                // Mirrors the minus button: a click turns 120 into 121 and a long click turns it
                // into 130.
                setOnClickListener {
                    val seq = sequence
                    if (seq != null) {
                        seq.setTempo(
                            (sequence?.getTempo() ?: 60) + 1
                        )
                    }
                    etTempo?.setText(
                        String.format(
                            getString(R.string.display_number),
                            sequence?.getTempo()
                        )
                    )
                }
                setOnLongClickListener { _ ->
                    val seq = sequence
                    if (seq != null) {
                        seq.setTempo(
                            (sequence?.getTempo() ?: 60) + 10
                        )
                    }
                    etTempo?.setText(
                        String.format(
                            getString(R.string.display_number),
                            sequence?.getTempo()
                        )
                    )
                    true
                }
            }
            // Keeps a sliding window of the last four intervals between taps. Each interval is
            // measured from the previous tap; the first tap, or one after a pause longer than two
            // beats of the slowest tempo, only starts the count.
            tempoTap?.setOnClickListener {
                if (mTempoTapTimes.size == 4) mTempoTapTimes.removeAt(0)
                // The pause limit uses integer division; if bpm_min were 30, it would be 2 * 60000
                // / 30 = 4000 ms. A gap within the limit is stored as one interval, and a longer
                // gap empties the list, even right after the oldest entry was dropped.
                if (mTempoTapLastTime != 0L && System.currentTimeMillis() - mTempoTapLastTime <= 2 * 60000 / resources.getInteger(R.integer.bpm_min)) mTempoTapTimes.add((System.currentTimeMillis() - mTempoTapLastTime).toInt())
                else mTempoTapTimes.clear()
                // The tempo is set only once three intervals (four taps) are held. For example,
                // taps 500 ms apart average 500, and 60000 / 500 gives 120 bpm. Math.max keeps the
                // divisor at least 1.
                if (mTempoTapTimes.size >= 3) {
                    // The average is truncated integer division. For example, intervals 500, 510
                    // and 505 sum to 1515 and average 505, and 60000 / 505 gives 118 bpm.
                    var average = 0
                    for (tapTime in mTempoTapTimes) {
                        average += tapTime
                    }
                    average /= mTempoTapTimes.size
                    //bpm : beat / min
                    this.sequence?.setTempo(
                        60000 / Math.max(
                            average,
                            1
                        )
                    )
                    etTempo?.setText(
                        String.format(
                            getString(R.string.display_number),
                            this.sequence?.getTempo()
                        )
                    )
                }
                // Recorded on every tap, including taps that only start or restart the count.
                mTempoTapLastTime = System.currentTimeMillis()
            }
        } else {
            // Add mode: a new sequence gets no tempo settings in this dialog.
            inheritTempo?.visibility = View.GONE
            TempoLayout?.visibility = View.GONE
        }
    }

    /**
     * Beat settings are shown only when editing an existing sequence.
     */
    private fun initBeatSettingsLayout() {
        val beatSettingslayout = rootView?.findViewById(R.id.beatsSettingslayout) as LinearLayout?
        if (newSequence) beatSettingslayout?.visibility = View.GONE
    }

    /**
     * The rows are Inherit, whose label shows the song's current count, then 1 to 8 beats. In edit
     * mode the sequence's row is selected, and each later choice writes the beats and the inherit
     * flag to the sequence and asks the open sequence screen to rebuild its bars.
     */
    private fun initNumberOfBeatSpinner() {
        //init data
        mSpinnerNbBeatsData = mutableListOf()
        mSpinnerNbBeatsData.add(
            DataNbBeats(
                "0", "Inherit (" + fragmentActivity?.oSong?.getNbBeats() + ")"
            )
        )
        mSpinnerNbBeatsData.add(DataNbBeats("1", "1"))
        mSpinnerNbBeatsData.add(DataNbBeats("2", "2"))
        mSpinnerNbBeatsData.add(DataNbBeats("3", "3"))
        mSpinnerNbBeatsData.add(DataNbBeats("4", "4"))
        mSpinnerNbBeatsData.add(DataNbBeats("5", "5"))
        mSpinnerNbBeatsData.add(DataNbBeats("6", "6"))
        mSpinnerNbBeatsData.add(DataNbBeats("7", "7"))
        mSpinnerNbBeatsData.add(DataNbBeats("8", "8"))
        //init adapter
        val adapter: ArrayAdapter<DataNbBeats> = ArrayAdapter(
            requireContext(),
            R.layout.spinner_flat_item,
            mSpinnerNbBeatsData
        )
        val spinnerNbBeats = rootView?.findViewById(com.raltenix.drumsequencer.R.id.spinnerNbBeats) as Spinner?
        spinnerNbBeats?.adapter = adapter
        if (!newSequence) {
            sequence?.let { seq ->
                // lookup for the right index by value
                var index = 0
                // When no row matches, index stays 0, so a beat count outside 1 to 8 shows as
                // Inherit.
                if (seq.inheritNbBeats()) {
                    index = 0
                } else {
                    val max = mSpinnerNbBeatsData.size
                    for (i in 0 until max) {
                        val value = mSpinnerNbBeatsData[i].value.toInt()
                        if (value == seq.getNbBeats()) {
                            index = i
                        }
                    }
                }

                // select the right item
                spinnerNbBeats?.setSelection(index)
                spinnerNbBeats?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?, view: View?,
                        position: Int, id: Long
                    ) {
                        // Row 0 copies the song's current beat count into the sequence and flags
                        // it as inherited, or stores 0 when no song is reachable. Other rows store
                        // their own value, so row 3 sets 3 beats.
                        if (position == 0) {
                            sequence?.setInheritNbBeats(true)
                            sequence?.setNbBeats(fragmentActivity?.oSong?.NbBeats ?: 0)
                        } else {
                            sequence?.setInheritNbBeats(false)
                            sequence?.setNbBeats(mSpinnerNbBeatsData[position].value.toInt())
                        }
                        (fragmentActivity?.supportFragmentManager?.findFragmentByTag(
                            "sequence_fragment"
                        ) as SequenceFragment?)?.initBarsLayout()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            }
        }
    }

    /**
     * Follows the same scheme as the beats spinner, with rows Inherit and 1 to 16, and also
     * rebuilds the bars of the sequence screen after each choice.
     */
    private fun initTempoPrecisionSpinner() {
        //init data
        spinnerPrecisionData = mutableListOf()
        spinnerPrecisionData.add(
            PrecisionData(
                "0", "Inherit (" + fragmentActivity?.oSong?.getTempoPrecision() + ")"
            )
        )
        // Each row's value and label are its position as text.
        for (i in 1..16) {
            spinnerPrecisionData.add(PrecisionData(i.toString(), i.toString()))
        }
        //init adapter
        val adapter: ArrayAdapter<PrecisionData> = ArrayAdapter(
            requireContext(),
            R.layout.spinner_flat_item,
            spinnerPrecisionData
        )
        val spinnerTempoPrecision = rootView?.findViewById(com.raltenix.drumsequencer.R.id.spinnerTempoPrecision) as Spinner?
        spinnerTempoPrecision?.adapter = adapter

        if (!newSequence) {
            sequence?.let { seq ->
                // lookup for the right index by value
                var index = 0
                // When no row matches, index stays 0, so a precision outside 1 to 16 shows as
                // Inherit.
                if (seq.hasInheritTempoPrecision()) {
                    index = 0
                } else {
                    val max = spinnerPrecisionData.size
                    for (i in 0 until max) {
                        val value = spinnerPrecisionData[i].value.toInt()
                        if (value == seq.getTempoPrecision()) {
                            index = i
                        }
                    }
                }

                // select the right item
                spinnerTempoPrecision?.setSelection(index)
                spinnerTempoPrecision?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?, view: View?,
                        position: Int, id: Long
                    ) {
                        // Unlike the beats listener, this one decides inherit from the row's
                        // value; row 0 is the only row whose value is 0.
                        val data = spinnerPrecisionData[position]
                        val precision = data.value.toInt()
                        if (precision == 0) {
                            sequence?.setInheritTempoPrecision(true)
                            // Inherit copies the song's current precision into the sequence, or 0
                            // when no song is reachable.
                            sequence?.setTempoPrecision(fragmentActivity?.oSong?.getTempoPrecision() ?: 0)
                        } else {
                            sequence?.setInheritTempoPrecision(false)
                            sequence?.setTempoPrecision(data.value.toInt())
                        }
                        (fragmentActivity?.supportFragmentManager?.findFragmentByTag(
                            "sequence_fragment"
                        ) as SequenceFragment?)?.initBarsLayout()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            }
        }
    }

    /**
     * Lists Start followed by the song's sequences in sequencer order, each with its title and
     * color. The selected row index is what the add button passes as the position. The row is
     * hidden in edit mode, though the spinner is still filled.
     */
    private fun initPositionSpinner() {
        val positionLayout = rootView?.findViewById(R.id.positionLayout) as LinearLayout?

        if (!newSequence && positionLayout != null)
            positionLayout.visibility = View.GONE

        val positionItems: ArrayList<ArrayAdapterColorData> = ArrayList()
        // Row 0 stands for the start of the list and is drawn in a fixed grey.
        positionItems.add(ArrayAdapterColorData("0", "Start", "#888888", ""))

        val nbSequences = fragmentActivity?.oSong?.getSequencer()?.getNbSequences() ?: 0
        for (i in 0 until nbSequences) {
            // The sequencer yields ids in its order, and each id is resolved to its Sequence for
            // title and color; label i + 1 matches the row index.
            val id: Int = fragmentActivity?.oSong?.getSequencer()?.getSequenceId(i) ?: -1
            val s: Sequence? = fragmentActivity?.oSong?.getSequenceById(id)
            positionItems.add(
                ArrayAdapterColorData(
                    "" + (i + 1),
                    fragmentActivity?.oSong?.getSequenceById(id)?.getDisplayTitle(resources.getString(R.string.no_name_numbered)),
                    s?.getColor(),
                    ""
                )
            )
        }

        val adapter: ArrayAdapterColor = ArrayAdapterColor(
            activity,
            R.layout.spinner_flat_item_sequence,
            positionItems
        )

        mPositionSpinner = rootView?.findViewById(R.id.positionSpinner)
        // After the adapter is set, the default is the last row, the one for the last existing
        // sequence. With three sequences the rows are Start, 1, 2 and 3, and row 3 is selected;
        // with none, row 0, Start, is selected.
        mPositionSpinner?.adapter = adapter

        // set default position
        mPositionSpinner?.setSelection(
            fragmentActivity?.oSong?.getSequencer()?.getNbSequences() ?: 0
        )
    }

    /**
     * Runs however the dialog closes (close button, add button or back), so edits applied live
     * show on the sequencer screen.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (fragmentActivity?.supportFragmentManager?.findFragmentByTag("sequencer_fragment") as SequencerFragment?)?.refreshUI()
    }

    /**
     * ArrayAdapter displays each item's toString, so the spinner shows spinnerText while value
     * carries the number as a string for toInt.
     */
    private inner class DataNbBeats constructor(val value: String, val spinnerText: String) {
        override fun toString(): String = spinnerText
    }

    /**
     * The same pairing of value and label, used by the precision spinner.
     */
    private inner class PrecisionData constructor(val value: String, val spinnerText: String) {
        override fun toString(): String = spinnerText
    }
}
