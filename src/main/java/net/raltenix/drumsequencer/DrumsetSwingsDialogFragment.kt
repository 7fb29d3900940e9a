/*
 * Shows a dialog with one row for each drumset instrument that has a loaded sample, and each row
 * holds a tinted instrument icon and a seekbar for that sample's swing. onCreate keeps the host
 * MainActivity, onCreateDialog inflates the root view and then builds the rows, and each row's
 * listeners write the swing straight into the matching sample of the activity's song before
 * redrawing that row. The MIDI note list and the children of instrumentsLayout are filled in the
 * same order, so one index addresses both. Seekbar progress 0–100 maps to swing 0–128 and back.
 */
package net.raltenix.drumsequencer

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import net.raltenix.drumsequencer.enumeration.EnumMidi

class DrumsetSwingsDialogFragment : AppCompatDialogFragment() {
    private var rootView: View? = null
    private var mActivity: MainActivity? = null
    /**
     * MIDI notes of the displayed rows, in row order; position i belongs to child i of
     * instrumentsLayout, and refreshInstrumentLayout relies on that pairing.
     */
    private val instrumentsMidiNotesToDisplay = ArrayList<Int>()

    private var instrumentsLayout: ViewGroup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the host is not a MainActivity; every sample lookup below goes
        // through this reference, so when it is null nothing is read or changed.
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(requireContext(), R.style.AppTheme_AlertDialog)
        builder.setIcon(R.drawable.icon_swing_424542)

        // rootView has to exist before initInstrumentsLayout runs, because that method looks up
        // instrumentsLayout inside it.
        rootView = View.inflate(mActivity, R.layout.dialog_fragment_drumset_swings, null)

        builder.setView(rootView)

        val dialog = builder.create()

        dialog.setTitle(R.string.swings)

        initInstrumentsLayout()

        return dialog
    }

    private fun initInstrumentsLayout() {

        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

        inflater?.let {
            // check if melodic samples are enabled in shared preferences:
            val sharedPreferences = mActivity?.getPreferences(Context.MODE_PRIVATE)
            // Missing preferences read as false, which limits the rows to the non-melodic range.
            val melodicSamplesEnabled = sharedPreferences?.getBoolean(getString(R.string.shared_preferences_melodic_samples_enabled), false) ?: false

            instrumentsLayout = rootView?.findViewById(R.id.instrumentsLayout)

            // The loop bound is exclusive: with melodic samples on, every EnumMidi entry is
            // checked, otherwise only the entries before _100.
            val midiNotesRowsLimit = if (melodicSamplesEnabled) {
                EnumMidi.values().size
            } else {
                EnumMidi.getEnumMidiPosition(EnumMidi._100)
            }

            var instrumentLayoutIndex = 0
            for (midiNoteRow in 0..midiNotesRowsLimit - 1) {

                val instrumentMidiNote = EnumMidi.values()[midiNoteRow].midiNote

                val sample = mActivity?.oSong?.Drumset?.getSampleByMidiNumber(instrumentMidiNote)

                // Entries that are not selectable in the drumset or have no sample are skipped
                // without taking an index, so row indices stay contiguous.
                if (EnumMidi.values()[midiNoteRow].SelectableInDrumset && sample != null) {

                    instrumentsMidiNotesToDisplay.add(instrumentMidiNote)

                    val instrumentsLayoutParams : ViewGroup.LayoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)

                    val instrumentLayout = inflater.inflate(R.layout.dialog_fragment_drumset_swings_sample_layout, instrumentsLayout, false) as LinearLayout
                    instrumentsLayout?.addView(instrumentLayout, instrumentsLayoutParams)

                    // sample icon
                    val sampleIcon : ImageView = instrumentLayout.findViewById<ImageView>(R.id.midiNoteColor)
                    sampleIcon?.setImageResource(EnumMidi.values()[midiNoteRow].buttonIconResourceId)
                    sampleIcon?.let { sampleIcon_nn ->
                        sampleIcon_nn.background.setColorFilter(Color.parseColor(EnumMidi.values()[midiNoteRow].color), PorterDuff.Mode.DARKEN)
                    }

                    // Copied into a val so each listener keeps its own row's index rather than the
                    // counter's later value.
                    val rowLayoutIndex = instrumentLayoutIndex

                    sampleIcon?.setOnClickListener(object : View.OnClickListener{
                        override fun onClick(view: View?) {
                            // Tapping the icon clears the swing to 0, and the refresh moves the
                            // seekbar back to the start.
                            mActivity?.oSong?.Drumset?.getSampleByMidiNumber(instrumentMidiNote)?.let { sample_nn ->
                                sample_nn.swing = 0
                            }
                            refreshInstrumentLayout(rowLayoutIndex)
                        }
                    })

                    // swing seekbar
                    val instrumentSwingSeekbar = instrumentLayout.findViewById<SeekBar>(R.id.swingSeekbar)
                    instrumentSwingSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
                        override fun onStartTrackingTouch(seekBar: SeekBar) {}
                        override fun onStopTrackingTouch(seekBar: SeekBar) {
                            // Progress is treated as a percentage of 128, so 50 gives 64; the cast
                            // truncates, so 33 gives 42.24 and then 42, which
                            // refreshInstrumentLayout shows again as 32.
                            val swing = ((seekBar.progress.toFloat()/100f) * 128).toInt()
                            mActivity?.oSong?.Drumset?.getSampleByMidiNumber(instrumentMidiNote)?.let {sample_nn ->
                                sample_nn.swing = swing
                            }
                            refreshInstrumentLayout(rowLayoutIndex)
                        }
                    })

                    instrumentLayoutIndex++
                }
            }

            // Once all rows exist, sets every seekbar from the swing already stored in its sample.
            refreshInstrumentsLayout()
        }
    }

    private fun refreshInstrumentsLayout() {
        for (instrumentLayoutIndex in 0..instrumentsMidiNotesToDisplay.size-1){
            refreshInstrumentLayout(instrumentLayoutIndex)
        }
    }

    private fun refreshInstrumentLayout(instrumentLayoutIndex : Int) {
        // Reverses the seekbar mapping (swing 64 gives 50, 128 gives 100); if the sample is
        // missing, the row is left unchanged.
        val instrumentMidiNote = instrumentsMidiNotesToDisplay[instrumentLayoutIndex]
        val sample = mActivity?.oSong?.Drumset?.getSampleByMidiNumber(instrumentMidiNote)

        sample?.let {
            // update swing seekbar
            val instrumentLayout = instrumentsLayout?.getChildAt(instrumentLayoutIndex) as ViewGroup?
            val instrumentSwingSeekbar = instrumentLayout?.findViewById<SeekBar>(R.id.swingSeekbar)
            instrumentSwingSeekbar?.progress = (((it.swing.toFloat()/128f) * 100f)).toInt()
        }
    }

    companion object {
        const val TAG = "drumset_swings_dialog_fragment"

        @JvmStatic
        fun newInstance() = DrumsetSwingsDialogFragment()
    }
}
