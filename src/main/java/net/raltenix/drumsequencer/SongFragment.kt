package net.raltenix.drumsequencer

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import net.raltenix.drumsequencer.enumeration.EnumInterval
import net.raltenix.drumsequencer.enumeration.EnumNote
import net.raltenix.drumsequencer.enumeration.EnumScale
import net.raltenix.drumsequencer.project.Song

class SongFragment : Fragment() {

    private var mActivity: MainActivity? = null
    private var rootView: ViewGroup? = null

    private var mConfigBpmMin: Int = 0
    private var mConfigBpmMax: Int = 0

    private var mTempoTextSet: Boolean = false
    private var mTextWatched: Boolean = false
    private var mTempoTapTimes: MutableList<Int> = mutableListOf()
    private var mTempoTapLastTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the host activity is not a MainActivity.
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_song, container, false) as ViewGroup

        mActivity?.supportActionBar?.setTitle(R.string.song_settings)
        mActivity?.supportActionBar?.subtitle = mActivity?.oSong?.displayTitle

        mConfigBpmMin = resources.getInteger(R.integer.bpm_min)
        mConfigBpmMax = resources.getInteger(R.integer.bpm_max)

        // A new view starts with an empty tap window, the text flag cleared and no text watchers.
        mTempoTextSet = false
        mTextWatched = false
        mTempoTapTimes = mutableListOf()
        mTempoTapLastTime = 0

        return rootView
    }

    override fun onResume() {
        // Inputs are rebuilt on every resume, so values changed elsewhere while the fragment was
        // paused show up here.
        initInputs()
        super.onResume()
    }

    // Initiate the inputs of the song
    private fun initInputs() {
        // Init options based on what is enabled in the app settings
        val settings = mActivity?.getPreferences(Context.MODE_PRIVATE)
        // When the setting has never been stored, melodic samples count as disabled, and the scale
        // layout below is hidden.
        val isMelodicSamplesEnabled = settings?.getBoolean(getString(R.string.shared_preferences_melodic_samples_enabled), false) ?: false

        // Artist name of the song
        initArtistLayout()
        // Title of the song
        initSongTitleLayout()
        // Description of the song
        initDescriptionLayout()
        // Tempo of the song
        initBpmLayout()
        // Number of beats in the song
        initNumberOfBeatLayout()
        // Tempo precision of the song
        initPrecisionLayout()

        // Intervals pad
        initIntervalsPads()
        // The edit texts keep the watchers added on the first pass; later passes only set texts.
        mTextWatched = true

        // If melodic samples are not enabled in settings, hide the scale selection layout
        if (!isMelodicSamplesEnabled) {
            val scaleLayout = requireView().findViewById<LinearLayout>(R.id.scaleLayout)
            scaleLayout?.visibility = View.GONE
        }

        // Set instrument tonal
        val instrumentTonalTitles = ArrayList<String>()
        for (i in EnumNote.values().indices) {
            instrumentTonalTitles.add(EnumNote.values()[i].title)
        }
        // Bind the list of notes to the adapter
        val instrumentTonalAdapter = ArrayAdapter(mActivity!!, R.layout.spinner_flat_item, instrumentTonalTitles)

        requireView().findViewById<Spinner>(R.id.instrumentTonalSpinner)?.adapter = instrumentTonalAdapter

        // Reduces the stored MIDI note to a semitone index from 0 to 11, for example 62 % 12 = 2.
        // This only lines up with the spinner when EnumNote lists its notes in that order.
        requireView().findViewById<Spinner>(R.id.instrumentTonalSpinner)?.setSelection(mActivity!!.oSong.tonicMidiNote % NB_NOTES)
        requireView().findViewById<Spinner>(R.id.instrumentTonalSpinner)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // Keeps the tonic's octave and sets its note to the spinner index, from 0 to 11.
                mActivity?.oSong?.let { it.tonicMidiNote = it.tonicMidiNote - it.tonicMidiNote % NB_NOTES + i }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) { /* Nothing */
            }
        }

        // Set instrument scale
        val instrumentScaleTitles = ArrayList<String>()
        // Exactly one entry is added per EnumScale value, in order, so a spinner position maps
        // straight back to EnumScale.values()[i].
        for (i in EnumScale.values().indices) {
            if (EnumScale.values()[i].isChord) {
                instrumentScaleTitles.add("Chord: " + EnumScale.values()[i].title)
            } else {
                instrumentScaleTitles.add(EnumScale.values()[i].title)
            }
        }
        // Bind the list of scales to the adapter
        val instrumentScaleAdapter = ArrayAdapter(mActivity!!, R.layout.spinner_flat_item, instrumentScaleTitles)

        requireView().findViewById<Spinner>(R.id.instrumentScaleSpinner)?.adapter = instrumentScaleAdapter

        requireView().findViewById<Spinner>(R.id.instrumentScaleSpinner)?.setSelection(EnumScale.getScaleIndexByIntervals(mActivity!!.oSong.intervals))
        requireView().findViewById<Spinner>(R.id.instrumentScaleSpinner)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                mActivity?.oSong?.intervals = EnumScale.values()[i].intervals
                // The pads show which semitones belong to the scale, so they are rebuilt whenever
                // the intervals change.
                refreshIntervalsPads()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) { /* Nothing */
            }
        }
    }

    // Init the artist layout
    private fun initArtistLayout() {
        // Init the artist name edit text
        requireView().findViewById<EditText>(R.id.artistEditText)?.setText(mActivity?.oSong?.artistName)
        // Add the listener for text changed
        requireView().findViewById<EditText>(R.id.artistEditText)?.takeIf { !mTextWatched }?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) { /* Nothing */
            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) { /* Nothing */
            }

            override fun afterTextChanged(editable: Editable) {
                val value = requireView().findViewById<EditText>(R.id.artistEditText)?.text.toString()
                mActivity?.oSong?.artistName = value
            }
        })
    }

    // Init the song title layout
    private fun initSongTitleLayout() {
        // Init the title edit text
        requireView().findViewById<EditText>(R.id.titleEditText)?.setText(mActivity?.oSong?.title)
        // Add the listener for text changed
        requireView().findViewById<EditText>(R.id.titleEditText)?.takeIf { !mTextWatched }?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) { /* Nothing */
            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) { /* Nothing */
            }

            override fun afterTextChanged(editable: Editable) {
                val value = requireView().findViewById<EditText>(R.id.titleEditText)?.text.toString()
                mActivity?.oSong?.title = value
                // The subtitle is derived from the title, so it is refreshed on every edit.
                mActivity?.supportActionBar?.subtitle = mActivity?.oSong?.displayTitle
            }
        })
    }

    // Init the song description layout
    private fun initDescriptionLayout() {
        // Init the description edit text
        requireView().findViewById<EditText>(R.id.descriptionEditText)?.setText(mActivity?.oSong?.description)
        // Add the listener for text changed
        requireView().findViewById<EditText>(R.id.descriptionEditText)?.takeIf { !mTextWatched }?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) { /* Nothing */
            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) { /* Nothing */
            }

            override fun afterTextChanged(editable: Editable) {
                val value = requireView().findViewById<EditText>(R.id.descriptionEditText)?.text.toString()
                mActivity?.oSong?.description = value
            }
        })
    }

    // Init the BPM layout
    private fun initBpmLayout() {
        // Tap tempo button
        requireView().findViewById<Button>(R.id.tempoTapButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The list is a sliding window of at most four intervals: the oldest is dropped
                // before a new one is added.
                if (mTempoTapTimes.size == 4) {
                    mTempoTapTimes.removeAt(0)
                }
                // The first tap after the view is created, or after a pause longer than two beats
                // of the slowest tempo, only starts the count.
                if (mTempoTapLastTime != 0L && System.currentTimeMillis() - mTempoTapLastTime <= 2 * 60000 / mConfigBpmMin) {
                    mTempoTapTimes.add((System.currentTimeMillis() - mTempoTapLastTime).toInt())
                } else {
                    mTempoTapTimes.clear()
                }

                // A tempo is only computed once three intervals (four taps) are held, so the first
                // few taps change nothing.
                if (mTempoTapTimes.size >= 3) {
                    var total = 0
                    for (i in mTempoTapTimes) {
                        total += i
                    }
                    // Average of the tap intervals held in milliseconds, turned into beats per
                    // minute. For four intervals of 500 ms each, the total is 2000 and the average
                    // is 500, so 60000 / 500 = 120 BPM. An average of 0 is replaced by 1 to avoid
                    // dividing by zero, giving 60000, which the clamp below pulls down to the
                    // maximum.
                    var bpm = 60000 / ((total / mTempoTapTimes.size).let { if (it == 0) 1 else it })
                    // Clamps to the configured range read in onCreateView. A value equal to the
                    // minimum is simply kept.
                    if (bpm <= mConfigBpmMin) {
                        bpm = mConfigBpmMin
                    } else if (bpm > mConfigBpmMax) {
                        bpm = mConfigBpmMax
                    }
                    mActivity?.oSong?.tempo = bpm
                    // Re-running every init writes the new tempo into the BPM field and refreshes
                    // the spinners.
                    initInputs()
                }

                // Stamped after the computation, so the next tap measures the gap from this tap.
                mTempoTapLastTime = System.currentTimeMillis()
            }
        })

        // Decrement bpm button
        requireView().findViewById<ImageButton>(R.id.bpmMinusImageButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // When there is no song, the step starts from 60 BPM.
                var bpm = mActivity?.oSong?.tempo ?: 60
                bpm--
                if (bpm <= mConfigBpmMin) {
                    bpm = mConfigBpmMin
                } else if (bpm > mConfigBpmMax) {
                    bpm = mConfigBpmMax
                }
                mActivity?.oSong?.tempo = bpm
                initInputs()
            }
        })

        // Long click on decrement bpm button
        requireView().findViewById<ImageButton>(R.id.bpmMinusImageButton)?.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                var bpm = mActivity?.oSong?.tempo ?: 60
                bpm -= 10
                if (bpm <= mConfigBpmMin) {
                    bpm = mConfigBpmMin
                } else if (bpm > mConfigBpmMax) {
                    bpm = mConfigBpmMax
                }
                mActivity?.oSong?.tempo = bpm
                initInputs()
                // Returning true consumes the long press, so the single-step click does not also
                // fire.
                return true
            }
        })

        // Increment bpm button
        requireView().findViewById<ImageButton>(R.id.bpmPlusImageButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                var bpm = mActivity?.oSong?.tempo ?: 60
                bpm++
                if (bpm <= mConfigBpmMin) {
                    bpm = mConfigBpmMin
                } else if (bpm > mConfigBpmMax) {
                    bpm = mConfigBpmMax
                }
                mActivity?.oSong?.tempo = bpm
                initInputs()
            }
        })

        // Long click on increment bpm button
        requireView().findViewById<ImageButton>(R.id.bpmPlusImageButton)?.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                var bpm = mActivity?.oSong?.tempo ?: 60
                bpm += 10
                if (bpm <= mConfigBpmMin) {
                    bpm = mConfigBpmMin
                } else if (bpm > mConfigBpmMax) {
                    bpm = mConfigBpmMax
                }
                mActivity?.oSong?.tempo = bpm
                initInputs()
                return true
            }
        })

        // Tempo value
        requireView().findViewById<EditText>(R.id.bpmEditText)?.setText(String.format(getString(R.string.display_number), mActivity?.oSong?.tempo))
        mTempoTextSet = true
        // Add the listener for text changed
        requireView().findViewById<EditText>(R.id.bpmEditText)?.setText(String.format(getString(R.string.display_number), mActivity?.oSong?.tempo))
        requireView().findViewById<EditText>(R.id.bpmEditText)?.takeIf { !mTextWatched }?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) { /* Nothing */
            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) { /* Nothing */
            }

            override fun afterTextChanged(editable: Editable) {
                try {
                    // The tempo is only written back once this flag is true. The flag is reset to
                    // false each time the view is created.
                    if (mTempoTextSet) {
                        // Text that is not a whole number, including an empty field while the user
                        // is editing, throws NumberFormatException. In that case the song tempo
                        // keeps its previous value. A number is clamped as on the buttons.
                        mActivity?.oSong?.tempo = editable.toString().toInt().coerceIn(mConfigBpmMin, mConfigBpmMax)
                    }
                } catch (e: NumberFormatException) {
                    Log.d("Volcano", "Volcano SongFragment :: EditTextTempo :: NumberFormatException")
                }
            }
        })
    }

    // Init the number of beat layout
    private fun initNumberOfBeatLayout() {
        // Create the array of data for the spinner
        val spinnerNbBeatsData = ArrayList<NumberOfBeatsData>()
        spinnerNbBeatsData.add(NumberOfBeatsData("1", "1"))
        spinnerNbBeatsData.add(NumberOfBeatsData("2", "2"))
        spinnerNbBeatsData.add(NumberOfBeatsData("3", "3"))
        spinnerNbBeatsData.add(NumberOfBeatsData("4", "4"))
        spinnerNbBeatsData.add(NumberOfBeatsData("5", "5"))
        spinnerNbBeatsData.add(NumberOfBeatsData("6", "6"))
        spinnerNbBeatsData.add(NumberOfBeatsData("7", "7"))
        spinnerNbBeatsData.add(NumberOfBeatsData("8", "8"))
        // Bind the list of beat counts to the adapter
        val nbBeatsSpinnerAdapter = ArrayAdapter(mActivity!!, R.layout.spinner_flat_item, spinnerNbBeatsData)
        // Spinner number of beats
        requireView().findViewById<Spinner>(R.id.spinnerNbBeats)?.adapter = nbBeatsSpinnerAdapter
        // Spinner number of beats select listener
        requireView().findViewById<Spinner>(R.id.spinnerNbBeats)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                mActivity?.oSong?.nbBeats = spinnerNbBeatsData[position].value.toInt()
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) { /* Nothing */
            }
        }
        // Set the select value for spinners
        var spinnerNbBeatsDataSelectedPosition = 0
        // The last matching entry wins. If the song's beat count is outside 1 to 8, the selection
        // stays at position 0, which is 1 beat.
        for (i in spinnerNbBeatsData.indices) {
            val value = spinnerNbBeatsData[i].value.toInt()
            val song = mActivity?.oSong
            song?.let {
                if (value == it.nbBeats) {
                    spinnerNbBeatsDataSelectedPosition = i
                }
            }
        }
        requireView().findViewById<Spinner>(R.id.spinnerNbBeats)?.setSelection(spinnerNbBeatsDataSelectedPosition)
    }

    // Init the song precision layout
    private fun initPrecisionLayout() {
        // Create the array of data for the spinner
        val spinnerPrecisionData = ArrayList<PrecisionData>()
        for (i in 1..16) {
            spinnerPrecisionData.add(PrecisionData(i.toString(), i.toString()))
        }
        // Bind the list of precisions to the adapter
        val precisionSpinnerAdapter = ArrayAdapter(mActivity!!, R.layout.spinner_flat_item, spinnerPrecisionData)
        // Spinner tempo precision
        requireView().findViewById<Spinner>(R.id.spinnerTempoPrecision)?.adapter = precisionSpinnerAdapter
        // Spinner tempo precision select listener
        requireView().findViewById<Spinner>(R.id.spinnerTempoPrecision)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                mActivity?.oSong?.tempoPrecision = spinnerPrecisionData[position].value.toInt()
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) { /* Nothing */
            }
        }
        // Set the select value for spinners
        var spinnerPrecisionDataSelectedPosition = 0
        // If the song's precision is outside 1 to 16, the selection stays at position 0, which is
        // precision 1.
        for (i in spinnerPrecisionData.indices) {
            val value = spinnerPrecisionData[i].value.toInt()
            val song = mActivity?.oSong
            song?.let {
                if (value == it.tempoPrecision) {
                    spinnerPrecisionDataSelectedPosition = i
                }
            }
        }
        requireView().findViewById<Spinner>(R.id.spinnerTempoPrecision)?.setSelection(spinnerPrecisionDataSelectedPosition)
    }

    // Init the intervals pad
    private fun initIntervalsPads() {
        refreshIntervalsPads()
    }

    // Refresh the intervals pad
    private fun refreshIntervalsPads() {
        // Clears the old pads first, because this runs on every scale change and every initInputs.
        // Without it, each refresh would append another twelve pads.
        requireView().findViewById<LinearLayout>(R.id.scalePadsLayout)?.removeAllViews()
        val allIntervals = EnumInterval.values()
        // Twelve pads, one per semitone. Pad i is highlighted when the song's intervals contain i,
        // and it takes its label from EnumInterval entry i, so EnumInterval needs at least twelve
        // values.
        for (i in 0 until NB_NOTES) {
            val scalePad = TextView(activity as Context)
            scalePad.setBackgroundResource(R.drawable.pad_default)
            scalePad.gravity = Gravity.CENTER
            // Zero width with weight 1 shares the row equally among the twelve pads. The height of
            // 40 is in raw pixels.
            val param = LinearLayout.LayoutParams(0, 40, 1.0f)

            scalePad.text = allIntervals[i].ShortTitle
            if (mActivity!!.oSong.intervals.intArrayContains(i)) {
                scalePad.isSelected = true
                scalePad.setTextColor(ContextCompat.getColor(mActivity!!, android.R.color.white))
            }
            requireView().findViewById<LinearLayout>(R.id.scalePadsLayout)?.addView(scalePad, param)
        }
    }

    // Check if an int array contains an integer
    private fun IntArray.intArrayContains(checkValue: Int): Boolean {
        for (i in this) {
            if (i == checkValue) {
                return true
            }
        }
        return false
    }

    // Class for the number of beats data in the spinner
    private inner class NumberOfBeatsData(val value: String, val spinnerText: String) {
        // This is the text that will be displayed in the list.
        override fun toString(): String {
            return spinnerText
        }
    }

    // Class for the precision data in the spinner
    private inner class PrecisionData(val value: String, val spinnerText: String) {
        // This is the text that will be displayed in the list.
        override fun toString(): String {
            return spinnerText
        }
    }

    companion object {

        const val TAG = "song_fragment"

        /**
         * Number of semitones in an octave. It is used both to reduce the tonic note and as the
         * pad count.
         */
        private const val NB_NOTES = 12
    }
}
