/*
 * Shows one sequence of the song as a grid of bars. Each bar holds a column of drum sample labels
 * and one column of toggle buttons per beat dot, and the user can add, duplicate and delete bars
 * or open related dialogs and screens. The fragment reads which sequence to edit from the host
 * MainActivity's currentSequenceEdit, resolves it to an index and a Sequence, and initBarsLayout
 * tears down and rebuilds every bar view from that Sequence. All dot buttons of all bars go into
 * one flat list in creation order, which both the click handlers and setCurrentPlayingDot address
 * by position, so every change to the bar count goes through a full rebuild that keeps that list
 * and the views in step.
 */
package net.raltenix.drumsequencer

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics

import net.raltenix.drumsequencer.enumeration.EnumMidi
import net.raltenix.drumsequencer.project.Sequence
import net.raltenix.drumsequencer.utils.FragmentUtils

class SequenceFragment : Fragment() {
    /**
     * Sequence being edited; initBarsLayout may replace it, and it falls back to the song's first
     * sequence when the edited id resolves to nothing.
     */
    internal var oSequence: Sequence? = null
    /**
     * Host activity, cast in onCreate; most methods dereference it with !! and so expect it to be
     * set before views are built.
     */
    internal var mActivity: MainActivity? = null
    private var rootView: ViewGroup? = null
    /**
     * Id of the edited sequence as read from currentSequenceEdit; onResume compares it with the
     * activity's value to detect a switch.
     */
    private var sequenceId: Int = 0
    /**
     * Position of that sequence in the song, passed to the import and fill dialogs and matched
     * against the index given to setCurrentPlayingDot.
     */
    private var sequenceIndex: Int = 0

    // Beats dot buttons handling
    private var samplesDotsButtons = ArrayList<Button>()
    // index of the next dot button being created
    private var samplesDotsButtonsCpt = 0
    /**
     * Flat-list position of the first button in the highlighted dot group; with 4 displayed
     * samples and dot 3 highlighted it holds 12.
     */
    private var currentBeatHighlightIndex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws ClassCastException if the host is not a MainActivity, while a null
        // activity leaves mActivity null.
        mActivity = activity as MainActivity?
        sequenceId = 0
        currentBeatHighlightIndex = 0
        // Without this call the framework does not call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()
        // The activity may have switched the edited sequence while this fragment was paused; its
        // id, index, sequence and bars are then read again.
        if (sequenceId != mActivity!!.currentSequenceEdit) initBarsLayout()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The sequence is resolved from the activity state on every view creation, so a recreated
        // view always follows the activity's current choice.
        sequenceId = mActivity!!.currentSequenceEdit
        sequenceIndex = mActivity!!.oSong.getSequenceIndex(sequenceId)
        oSequence = mActivity!!.oSong.getSequence(sequenceIndex)
        val playerLoopStart = mActivity!!.playerLoopStart
        // When playerLoopStart is -1, the activity is switched to looping this sequence alone:
        // loop mode on, this index made current, and loopSequenceNextSequenceIndex cleared to -1.
        if (playerLoopStart == -1) {
            mActivity!!.loopSequence = true
            mActivity!!.currentSequenceIndex = sequenceIndex
            mActivity!!.loopSequenceNextSequenceIndex = -1
        }
        // Report details when no sequence is found
        if (oSequence == null) {
            // Only diagnostics are recorded here and execution goes on; the subtitle step skips a
            // null sequence, and initBarsLayout falls back to sequence 0.
            FirebaseCrashlytics.getInstance().setCustomKey(
                "Object version number",
                mActivity?.oSong?.objectVersionNumber ?: -1
            )
            FirebaseCrashlytics.getInstance().setCustomKey("sequenceId", sequenceId)
            FirebaseCrashlytics.getInstance().setCustomKey("sequenceIndex", sequenceIndex)
            FirebaseCrashlytics.getInstance().setCustomKey(
                "mActivity.oSong.nbSequences",
                mActivity?.oSong?.nbSequences ?: -1
            )
            // Builds the sequence ids in song order, writing null for empty slots; for example,
            // three slots give "3, 5, null , ".
            val sb = StringBuilder()
            for (i in 0 until mActivity!!.oSong.nbSequences) {
                val oSeq = mActivity!!.oSong.getSequence(i)
                if (oSeq != null) {
                    sb.append(oSeq.id).append(", ")
                } else {
                    sb.append("null , ")
                }
            }
            FirebaseCrashlytics.getInstance().setCustomKey("sequencesIdsText", sb.toString())
            FirebaseCrashlytics.getInstance().log("Sequence fragment no sequence")
            // recordException sends a non-fatal report; nothing is thrown here.
            FirebaseCrashlytics.getInstance()
                .recordException(RuntimeException("Sequence fragment no sequence"))
        }

        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        rootView = inflater.inflate(R.layout.fragment_sequence, container, false) as ViewGroup

        val actionBar = mActivity!!.supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setTitle(R.string.sequence)
            if (oSequence != null) {
                // The subtitle comes from getDisplayTitle, which is given the no_name_numbered
                // string as its argument.
                actionBar.subtitle = oSequence!!.getDisplayTitle(resources
                    .getString(R.string.no_name_numbered))
            }
        }
        // Listeners are bound before initBarsLayout runs, and both need rootView to be set, since
        // they look up views inside it.
        initInputsViews()
        // Bars initialisation
        initBarsLayout()
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.sequence, menu)
        // The chords and bass entries stay visible only when the melodic samples preference is
        // stored as true; a missing preference counts as false and hides both.
        if (!mActivity!!.getPreferences(Context.MODE_PRIVATE)
                .getBoolean(getString(R.string.shared_preferences_melodic_samples_enabled), false)
        ) {
            val itemSequenceChords = menu.findItem(R.id.action_sequence_chords)
            itemSequenceChords.isVisible = false

            val itemSequenceBass = menu.findItem(R.id.action_sequence_bass)
            itemSequenceBass.isVisible = false
        }
    }

    /**
     * React on action bar item click
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_sequence_settings -> {
                // Each branch opens another screen or dialog for the same sequence; settings,
                // chords, bass and volumes get the sequence id, while the import dialog gets the
                // index.
                FragmentUtils.showSequenceSettingsFragment(mActivity, sequenceId)
            }
            R.id.action_drumpads -> {
                FragmentUtils.showDrumPadsFragment(mActivity)
            }
            R.id.action_save -> {
                mActivity!!.saveSong(false)
            }
            R.id.action_import -> {
                val fm = mActivity!!.supportFragmentManager
                val importDialogFragment = SequenceImportDialogFragment.newInstance(sequenceIndex)
                importDialogFragment.show(fm, null)
            }
            R.id.action_sequence_chords -> {
                FragmentUtils.showSequenceChordsFragment(
                    mActivity,
                    sequenceId,
                    100
                )
            }
            R.id.action_sequence_bass -> {
                FragmentUtils.showSequenceInstrumentFragment(mActivity, sequenceId, 133)
            }
            R.id.action_sequence_volumes -> {
                FragmentUtils.showSequenceVolumesFragment(mActivity, sequenceId)
            }
        }

        // Every branch falls through to false, so the selection is never reported as consumed
        // here.
        return false
    }

    private fun initInputsViews() {

        // The add button appends a measure and rebuilds the grid through addMeasure.
        rootView!!.findViewById<ImageButton>(R.id.buttonAddMeasure).setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                addMeasure()
            }

        })

        // Opens the dialog that chooses which percussion rows are displayed for this sequence id.
        rootView!!.findViewById<ImageButton>(R.id.showSamplesButton).setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                val fm = mActivity!!.supportFragmentManager
                val selectDisplayedPercussionDialogFragment =
                    SelectDisplayedPercussionDialogFragment.newInstance(sequenceId)
                selectDisplayedPercussionDialogFragment.show(fm, null)
            }

        })

        rootView!!.findViewById<ImageButton>(R.id.showFillButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val fm = mActivity!!.supportFragmentManager
                val sequenceFillDialogFragment = SequenceFillDialogFragment.newInstance(sequenceIndex)
                // The fill dialog is not shown while the activity is finishing.
                if (!mActivity!!.isFinishing) {
                    sequenceFillDialogFragment.show(fm, null)
                }
            }

        })

    }

    /**
     * Adds a measure to the sequence
     */
    private fun addMeasure() {
        // A measure is added only while there are fewer than 16 measures; at 16, the user only
        // gets the not-added message.
        if (oSequence!!.nbMeasures < SEQUENCE_MAX_NUMBER_OF_MEASURE) {
            oSequence!!.addMeasure()
            // The whole grid is rebuilt rather than one bar appended, so the flat dot-button list
            // is regenerated in order.
            initBarsLayout()
            Toast.makeText(mActivity, R.string.message_measure_added, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(mActivity, R.string.message_measure_not_added, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Deletes a measure from the sequence
     */
    internal fun deleteMeasure(_barIndex: Int) {
        // Sequence.deleteMeasure reports whether a measure was removed; the grid is rebuilt in
        // either case before the matching message is shown.
        val measureDeleted = oSequence!!.deleteMeasure(_barIndex)
        initBarsLayout()
        if (measureDeleted) {
            Toast.makeText(mActivity, R.string.message_measure_deleted, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(mActivity, R.string.message_measure_not_deleted, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Add a new measure in the sequence. Copy current bar content into this measure.
     *
     * @param _barIndex Bar number to duplicate
     */
    internal fun duplicateBar(_barIndex: Int) {
        // The same 16-measure cap as in addMeasure is checked before the sequence is asked to
        // duplicate; a refusal from the cap or from the sequence shows bar_not_duplicated.
        if (oSequence!!.nbMeasures < SEQUENCE_MAX_NUMBER_OF_MEASURE) {
            val barDuplicated = oSequence!!.duplicateBar(_barIndex)
            initBarsLayout()
            if (barDuplicated) {
                Toast.makeText(mActivity, R.string.bar_duplicated, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(mActivity, R.string.bar_not_duplicated, Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(mActivity, R.string.bar_not_duplicated, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Init table layout of measures and beats of current sequence
     */
    fun initBarsLayout() {
        // test for null
        if (mActivity == null) {
            return
        }
        // Id, index and sequence are read again from the activity on each call, so a call after a
        // sequence switch rebuilds the newly selected sequence.
        sequenceId = mActivity!!.currentSequenceEdit
        sequenceIndex = mActivity!!.oSong.getSequenceIndex(sequenceId)
        oSequence = mActivity!!.oSong.getSequence(mActivity!!.oSong.getSequenceIndex(sequenceId))
        // If the id no longer maps to a sequence, the first sequence of the song is shown instead.
        if (oSequence == null) {
            oSequence = mActivity!!.oSong.getSequence(0)
        }
        // test for null
        if (oSequence == null) {
            Log.d("Volcano", "oSequence IS NULL")
        }
        // Display used drum samples, hide melodic ones
        for (i in 0 until EnumMidi.values().size) {
            val sampleNumber = EnumMidi.values()[i].midiNote
            // drum sample can be a melodic sample
            if (sampleNumber < 100) {
                val drumSample = mActivity!!.oSong.Drumset.getSampleByMidiNumber(sampleNumber)
                if (drumSample != null && oSequence!!.getMidiNoteUsageCount(drumSample.midiEnum.midiNote) > 0) {
                    if (!oSequence!!.displayedSample.contains(sampleNumber)) {
                        oSequence!!.displayedSample.add(sampleNumber)
                    }
                }
            } else {
                // Notes of 100 or more are always dropped from displayedSample, so they never get
                // a row of labels or dots.
                oSequence!!.displayedSample.remove(sampleNumber)
            }
        }
        // Bars layout
        val barsTable = rootView!!
            .findViewById<View>(R.id.measuresLinearLayout) as LinearLayout
        // Delete existing bar views
        barsTable.removeAllViews()

        // New bar buttons table initialisation
        samplesDotsButtons = ArrayList()
        // The list and its counter restart together, so button positions count from the first dot
        // of the first bar.
        samplesDotsButtonsCpt = 0

        // With no sequence, the grid and the dot list both stay empty, so highlighting finds
        // nothing to mark.
        if (oSequence != null) {
            // Bars are appended in index order, which fixes the order of buttons in the flat list.
            for (i in 0 until oSequence!!.nbMeasures) {
                // Bar init
                initBarLayout(i)
            }
        } else {
            Log.d("Volcano", "refreshMeasures :: oSequence IS NULL")
        }
    }

    /**
     * Init bar layout
     *
     * @param barIndex Bar index
     */
    private fun initBarLayout(barIndex: Int) {
        // test for null
        if (mActivity == null) {
            return
        }
        val inflater: LayoutInflater?
        inflater = mActivity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater != null) {
            // Bars layout
            val barsTable = rootView!!
                .findViewById<View>(R.id.measuresLinearLayout) as LinearLayout
            // Each bar is inflated from fragment_sequence_bar and appended to the end of the
            // measures layout.
            val barView = inflater.inflate(
                R.layout.fragment_sequence_bar,
                barsTable,
                false
            ) as LinearLayout
            barsTable.addView(barView)
            val barOptionsButton = barView.findViewById<View>(R.id.optionsButton) as Button
            // Bar options menu
            barOptionsButton.text = String.format(getString(R.string.display_number), barIndex + 1)
            barOptionsButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The popup is built on each click, and its actions use the barIndex captured
                    // when this bar was built; that index stays right because every change to the
                    // bar count rebuilds all bars.
                    val oSequenceBarPopupMenu = PopupMenu(mActivity!!, view)
                    val menuInflater = oSequenceBarPopupMenu.menuInflater
                    menuInflater.inflate(R.menu.sequence_bar_menu, oSequenceBarPopupMenu.menu)
                    oSequenceBarPopupMenu.setOnMenuItemClickListener(object :
                        PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            oSequenceBarPopupMenu.dismiss()
                            val itemId = item.itemId
                            when (itemId) {
                                R.id.bar_options -> FragmentUtils.showBarDialogFragment(
                                    mActivity, oSequence!!.id, barIndex
                                )
                                R.id.duplicate -> duplicateBar(barIndex)
                                R.id.delete -> deleteMeasure(barIndex)
                            }
                            return true
                        }
                    })
                    oSequenceBarPopupMenu.show()
                }

            })
            val barMainNotesLayout = barView
                .findViewById<View>(R.id.barNotesMainLayout) as LinearLayout
            val barSamplesLabelsLayout = barView
                .findViewById<View>(R.id.barSamplesLabelsLayout) as LinearLayout
            val barBeatsDotsLayout = barView
                .findViewById<View>(R.id.barBeatsDotsLayout) as LinearLayout
            // Measure
            val oMeasure = oSequence!!.getMeasure(barIndex)
            val measureNbDots: Int
            val measureTempoPrecision: Int
            if (oMeasure != null) {
                measureNbDots = oMeasure.nbDots
                measureTempoPrecision = oMeasure.tempoPrecision
            } else {
                measureNbDots = 0
                measureTempoPrecision = 0
            }
            // Sample labels layout
            initSamplesLabelsLayout(barSamplesLabelsLayout)

            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // A blank TextView with 2-pixel side margins goes at the start of the main notes
            // layout as a spacer.
            val margin = 2
            layoutParams.setMargins(margin, 0, margin, 0)
            barMainNotesLayout.addView(TextView(activity), layoutParams)
            // One beat column is built per dot, with dotIndex counted from 0 within this bar.
            for (i in 0 until measureNbDots) {
                // Beat dots
                initBeatDotLayout(
                    barBeatsDotsLayout,
                    barIndex,
                    i,
                    measureTempoPrecision,
                    measureNbDots
                )
            }
        }
    }

    /**
     * Creates samples labels for a layout that correspond to the sequence defined samples
     * @param barSamplesVolumesLayout Layout where samples labels will be added
     */
    private fun initSamplesLabelsLayout(barSamplesVolumesLayout: ViewGroup) {
        // test for null
        if (mActivity == null) {
            return
        }
        val inflater: LayoutInflater?
        inflater = mActivity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater != null) {
            // Walks EnumMidi in declaration order and keeps only displayed notes below 100, the
            // same filter and order the dot buttons use.
            for (i in 0 until EnumMidi.values().size) {
                val sampleNumber = EnumMidi.values()[i].midiNote
                if (oSequence!!.displayedSample != null) {
                    // Create button only if this sample is used
                    if (oSequence!!.displayedSample.contains(sampleNumber)) {
                        if (sampleNumber < 100) {
                            // Returns null if sample not available in drum set
                            val sample =
                                mActivity!!.oSong.Drumset.getSampleByMidiNumber(sampleNumber)
                            val sampleLabel = inflater.inflate(
                                R.layout.fragment_sequence_bar_sample_label,
                                barSamplesVolumesLayout,
                                false
                            ) as TextView
                            sampleLabel.text = EnumMidi.getEnumMidiByMidiNote(sampleNumber).drumTitleShortVertical
                            sampleLabel.setBackgroundResource(
                                EnumMidi.getEnumMidiByMidiNote(sampleNumber).buttonResourceId
                            )
                            // A label whose sample the drum set cannot supply gets red text; other
                            // labels get the primary text color.
                            val textColor = if (sample == null)
                                Color.RED
                            else
                                ContextCompat.getColor(mActivity!!, R.color.primary_text)
                            sampleLabel.setTextColor(textColor)
                            barSamplesVolumesLayout.addView(sampleLabel)
                        }
                    }
                }
            }
        }
    }

    /**
     * Create a beat dot for a bar
     *
     * @param barBeatsDotsLayout     Layout where to add this dot
     * @param barIndex               Bar index
     * @param dotIndex               Dot index
     * @param measureTempoPrecision  measure tempo precision. Used for separator
     * @param measureNbDots          measure number of dots. Used for not displaying last separator
     */
    private fun initBeatDotLayout(
        barBeatsDotsLayout: ViewGroup,
        barIndex: Int,
        dotIndex: Int,
        measureTempoPrecision: Int,
        measureNbDots: Int
    ) {
        val inflater: LayoutInflater?
        inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater != null) {
            // One layout for one beat. One button for each sample
            val beatLayout = inflater.inflate(
                R.layout.fragment_sequence_bar_beat_dots,
                barBeatsDotsLayout,
                false
            ) as LinearLayout
            barBeatsDotsLayout.addView(beatLayout)
            for (i in 0 until EnumMidi.values().size) {
                val sampleNumber = EnumMidi.values()[i].midiNote
                // Create button only if this sample is displayed
                if (oSequence!!.displayedSample.contains(sampleNumber) && sampleNumber < 100) {
                    val dotButton = inflater.inflate(
                        R.layout.fragment_sequence_bar_dot,
                        beatLayout,
                        false
                    ) as Button
                    beatLayout.addView(dotButton)
                    samplesDotsButtons.add(dotButton)
                    // The counter is copied because samplesDotsButtonsCpt keeps growing, and the
                    // listener needs this button's own position in the list.
                    val currButtonCpt = samplesDotsButtonsCpt
                    dotButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // Get pressed button info
                            val oBeatDot = oSequence!!.getMeasure(barIndex)?.getBeatDot(dotIndex)
                            if (oBeatDot != null) {
                                oBeatDot.switchBeat(sampleNumber)
                                if (!oBeatDot.hasBeat(sampleNumber)) {
                                    samplesDotsButtons[currButtonCpt]
                                        .setBackgroundResource(R.drawable.pad_default)
                                } else {
                                    setSampleDotButtonColor(
                                        samplesDotsButtons[currButtonCpt],
                                        sampleNumber
                                    )
                                }
                            }
                        }
                    })

                    // Update beat display
                    val oBeatDot = oSequence!!.getMeasure(barIndex)?.getBeatDot(dotIndex)
                    if (oBeatDot != null) {
                        // Has beat ?
                        if (oBeatDot.hasBeat(sampleNumber)) {
                            setSampleDotButtonColor(
                                samplesDotsButtons[samplesDotsButtonsCpt],
                                sampleNumber
                            )
                        } else {
                            // Empty dot
                            dotButton.setBackgroundResource(
                                R.drawable.pad_default
                            )
                        }
                    }
                    // Advanced only for buttons actually created, so it stays equal to
                    // samplesDotsButtons.size.
                    samplesDotsButtonsCpt++
                }
            }
            // Separator
            if (dotIndex % measureTempoPrecision == measureTempoPrecision - 1 && dotIndex != measureNbDots - 1) {
                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                val margin = 2
                layoutParams.setMargins(margin, 0, margin, 0)
                barBeatsDotsLayout.addView(TextView(activity), layoutParams)
            }
        }
    }

    /**
     * Set the color depending on sample type
     *
     * @param dotButton   Beat button to set color
     * @param sampleIndex Sample index
     */
    private fun setSampleDotButtonColor(dotButton: Button, sampleIndex: Int) {
        // The parameter holds a MIDI note, not a position, and the drawable comes from the
        // EnumMidi entry for that note.
        dotButton
            .setBackgroundResource(EnumMidi.getEnumMidiByMidiNote(sampleIndex).buttonResourceId)
    }

    /**
     * Highlights the currently playing dot
     */
    fun setCurrentPlayingDot(_sequenceIndex: Int, _sequenceDotIndex: Int) {
        // Nothing is done until a sequence has been loaded.
        if (oSequence != null) {
            // The number of buttons per dot is taken as the size of displayedSample.
            val samplesCount = oSequence!!.displayedSample.size

            // Remove old beat highlighting
            if (_sequenceIndex == sequenceIndex) {
                for (i in 0 until samplesCount) {
                    // Positions past the end of the list are skipped, so a dot index beyond the
                    // built grid marks nothing.
                    if (currentBeatHighlightIndex + i < samplesDotsButtons.size) {
                        samplesDotsButtons[currentBeatHighlightIndex + i].text = ""
                    }
                }

                // Calc new beat highlighting index
                currentBeatHighlightIndex = _sequenceDotIndex * samplesCount

                // Mark new beat
                for (i in 0 until samplesCount) {
                    if (currentBeatHighlightIndex + i < samplesDotsButtons.size) {
                        samplesDotsButtons[currentBeatHighlightIndex + i].text = "."
                    }
                }
            } else {
                for (i in 0 until samplesCount) {
                    if (currentBeatHighlightIndex + i < samplesDotsButtons.size) {
                        samplesDotsButtons[currentBeatHighlightIndex + i].text = ""
                    }
                }
            }
        }
    }

    companion object {
        const val TAG = "sequence_fragment"

        /**
         * The cap checked by addMeasure and duplicateBar before a measure is added.
         */
        private const val SEQUENCE_MAX_NUMBER_OF_MEASURE = 16
    }

}
