/*
 * Builds a dialog with one panning seek bar per drumset sample and writes each change back to the
 * song's samples and the player's track mix. onCreateDialog adds one row for each EnumMidi entry
 * in range that is selectable and has a sample, and records the entry's note in
 * instrumentsMidiNotes in the same order. refreshUI then pairs row j with note j to set each bar.
 * Panning is kept on a 0–128 scale and the bars run 0–100, so values are converted in both
 * directions. The default button, a tap on a row icon and a finished drag each change panning and
 * then push the drumset to the player.
 */
package net.raltenix.drumsequencer

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import net.raltenix.drumsequencer.enumeration.EnumMidi
import net.raltenix.drumsequencer.project.PanningsSets

class DrumsetPanningDialogFragment : AppCompatDialogFragment() {
    private var mActivity: MainActivity? = null
    private var instrumentsLayout: ViewGroup? = null
    /**
     * Index j matches child j of instrumentsLayout, so a note must be added here exactly when its
     * row is added.
     */
    private val instrumentsMidiNotes: MutableList<Int> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), R.style.AppTheme_AlertDialog)
        builder.setIcon(R.drawable.icon_pan_424542)

        val inflater = mActivity?.layoutInflater
        val rootView = View.inflate(mActivity, R.layout.dialog_fragment_drumset_panning, null)
        builder.setView(rootView)

        val dialog: Dialog = builder.create()
        dialog.setTitle(R.string.panning)

        // settings

        val sharedPreferences = mActivity?.getPreferences(Context.MODE_PRIVATE)
        // Read from the activity's private preferences; it is false when the activity or the
        // preference is missing.
        val isMelodicSamplesEnabled = sharedPreferences?.getBoolean(
            getString(R.string.shared_preferences_melodic_samples_enabled), false
        ) ?: false

        // panning set button

        val defaultPanningButton = rootView.findViewById<Button>(R.id.defaultPanningSetButon)
        defaultPanningButton.setOnClickListener {
            // Applies panning set 0, then refreshUI re-reads each sample's panning into the bars
            // and the player mixes with it.
            mActivity?.song?.drumset?.setPanningSet(PanningsSets.getInstance()!!.getPanningSet(0))
            refreshUI()
            mActivity?.mPlayer?.setMixTracksPanning(mActivity?.song?.drumset)
        }

        // create layout of seekbars

        instrumentsLayout = rootView?.findViewById(R.id.instrumentsLayout)

        // With melodic samples off, only the entries at indices below the position returned for
        // _100 are considered; with it on, every EnumMidi value is considered.
        val samplesCount = if (isMelodicSamplesEnabled) {
            EnumMidi.values().size
        } else {
            EnumMidi.getEnumMidiPosition(EnumMidi._100)
        }

        for (j in 0 until samplesCount) {
            val instrumentMidiNote = EnumMidi.values()[j].midiNote

            val instrument = mActivity?.oSong?.Drumset?.getSampleByMidiNumber(instrumentMidiNote)
            if (!EnumMidi.values()[j].SelectableInDrumset || instrument == null) {
                // not selectable in the drumset or no sample for this note
                continue
            }

            instrumentsMidiNotes.add(instrumentMidiNote)

            val instrumentLayoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Inflated without attaching, then added with explicit MATCH_PARENT and WRAP_CONTENT
            // params so each row spans the full width.
            var instrumentLayout = inflater?.inflate(
                R.layout.dialog_fragment_drumset_panning_sample_layout,
                instrumentsLayout, false
            ) as LinearLayout?
            instrumentsLayout?.addView(instrumentLayout, instrumentLayoutParams)

            val midiNoteColor = instrumentLayout?.findViewById<ImageView>(R.id.midiNoteColor)
            midiNoteColor?.setImageResource(EnumMidi.values()[j].buttonIconResourceId)
            // Color.parseColor throws if the entry's color string is malformed.
            midiNoteColor?.background?.setColorFilter(
                Color.parseColor(EnumMidi.values()[j].color), PorterDuff.Mode.DARKEN
            )
            // 64 is the middle of the 0–128 scale and shows as progress 50 (64 / 128 × 100) once
            // refreshUI resets the bar.
            midiNoteColor?.setOnClickListener {
                mActivity?.oSong?.Drumset?.getSampleByMidiNumber(instrumentMidiNote)?.setPanning(64)
                refreshUI()
                mActivity?.mPlayer?.setMixTracksPanning(mActivity?.song?.drumset)
            }

            val bar = instrumentLayout?.findViewById<SeekBar>(R.id.panningSeekBar)
            bar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // Maps progress 0–100 to 0–128; for example, 75 gives 96.0, which is stored as
                    // 96, and 100 gives 128.
                    val value: Float = seekBar.progress / 100.0f * 128.0f
                    mActivity?.oSong?.Drumset?.getSampleByMidiNumber(instrumentMidiNote)
                        ?.setPanning(value.toInt())
                    mActivity?.mPlayer?.setMixTracksPanning(mActivity?.song?.drumset)
                }

                // Left empty, so moving the bar during a drag changes nothing until the touch is
                // released.
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }
            })
        }

        // Sets every bar from the current panning before the dialog is shown.
        refreshUI()

        return dialog
    }

    private fun refreshUI() {
        // Rows are counted from the layout, so instrumentsMidiNotes must hold at least as many
        // entries as the layout has children.
        val seekBarsCount = instrumentsLayout?.childCount ?: 0

        for (j in 0 until seekBarsCount) {
            val instrumentMidiNote = instrumentsMidiNotes[j]

            val instrument = mActivity?.oSong?.Drumset?.getSampleByMidiNumber(instrumentMidiNote)

            if (instrument != null) {
                val panningBar =
                    (instrumentsLayout?.getChildAt(j) as ViewGroup?)?.findViewById<SeekBar>(R.id.panningSeekBar)
                // The result is truncated; for example, panning 96 gives 75, and 127 gives 99.21,
                // shown as 99.
                panningBar?.progress = (instrument.panning.toFloat() / 128.0f * 100.0f).toInt()
            }
        }
    }

    companion object {
        /**
         * Takes no arguments because every row is built from the host activity's song.
         */
        @JvmStatic
        fun newInstance(): DrumsetPanningDialogFragment {
            return DrumsetPanningDialogFragment()
        }
    }
}
