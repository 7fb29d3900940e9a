/*
 * Shows a dialog with one row for each drumset instrument that has a loaded sample, and each row
 * holds a tinted icon and a seekbar for that sample's volume. A sample's volume is a min–max range
 * stored separately for left and right; the seekbar moves the range's midpoint while keeping its
 * width as far as it fits in 0–1, and it writes the same range to both sides. Rows are built in
 * onCreateDialog, and every change ends in refreshUI, which sets each seekbar to its sample's
 * midpoint. instrumentsMidiNotes and the children of instrumentsLayout are filled in the same
 * order, so one index addresses both.
 */
package net.raltenix.drumsequencer

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import net.raltenix.drumsequencer.enumeration.EnumMidi

class DrumsetVolumesDialogFragment : AppCompatDialogFragment() {
    private var mActivity: MainActivity? = null
    /**
     * MIDI notes of the rows, in row order; refreshUI indexes this list by child position, so it
     * must grow exactly when a row view is added.
     */
    private val instrumentsMidiNotes = ArrayList<Int>()

    private var instrumentsLayout: ViewGroup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(requireContext(), R.style.AppTheme_AlertDialog)
builder.setIcon(R.drawable.icon_signal_424542)

        val inflater = mActivity?.layoutInflater

        val rootView = View.inflate(mActivity, R.layout.dialog_fragment_drumset_volumes, null)

        builder.setView(rootView)

        val dialog = builder.create()

        dialog.setTitle(R.string.volumes)

        // check if melodic samples are enabled in shared preferences:
        val sharedPreferences = mActivity?.getPreferences(Context.MODE_PRIVATE)
        // Missing preferences read as false, which limits the rows to the non-melodic range.
        val melodicSamplesEnabled = sharedPreferences?.getBoolean(getString(R.string.shared_preferences_melodic_samples_enabled), false) ?: false

        instrumentsLayout = rootView?.findViewById(R.id.instrumentsLayout)

        // The loop bound is exclusive: with melodic samples on, every EnumMidi entry is checked,
        // otherwise only the entries before _100.
        val midiNotesRowsLimit = if (melodicSamplesEnabled) {
            EnumMidi.values().size
        } else {
            EnumMidi.getEnumMidiPosition(EnumMidi._100)
        }

        for (midiNoteRow in 0..midiNotesRowsLimit - 1) {

            val instrumentMidiNote = EnumMidi.values()[midiNoteRow].midiNote

            val sample = mActivity?.oSong?.Drumset?.getSampleByMidiNumber(instrumentMidiNote)

            // Entries that are not selectable in the drumset or have no sample add neither a note
            // nor a row, which keeps the list and the children aligned.
            if (EnumMidi.values()[midiNoteRow].SelectableInDrumset && sample != null) {

                instrumentsMidiNotes.add(instrumentMidiNote)

                val instrumentsLayoutParams : ViewGroup.LayoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)

                val instrumentLayout = inflater?.inflate(R.layout.dialog_fragment_drumset_volumes_sample_layout, instrumentsLayout, false) as LinearLayout?
                instrumentsLayout?.addView(instrumentLayout, instrumentsLayoutParams)

                // sample icon
                val sampleIcon : ImageView? = instrumentLayout?.findViewById<ImageView>(R.id.midiNoteColor)
                sampleIcon?.setImageResource(EnumMidi.values()[midiNoteRow].buttonIconResourceId)
                sampleIcon?.let { sampleIcon_nn ->
                    sampleIcon_nn.background?.setColorFilter(Color.parseColor(EnumMidi.values()[midiNoteRow].color), PorterDuff.Mode.DARKEN)
                }
                sampleIcon?.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        // Tapping the icon resets both sides to a zero-width range at 1.0, so the
                        // refresh puts the seekbar at 100.
                        mActivity?.oSong?.Drumset?.getSampleByMidiNumber(instrumentMidiNote)?.let { sample_nn ->
                            sample_nn.leftVolumeMin = 1.0f
                            sample_nn.leftVolumeMax = 1.0f
                            sample_nn.setRightVolumeMin(1.0f)
                            sample_nn.setRightVolumeMax(1.0f)
                        }
                        refreshUI()
                    }
                })

                // volume seekbar
                val instrumentVolumeSeekbar = instrumentLayout?.findViewById<SeekBar>(R.id.volumeSeekbar)
                instrumentVolumeSeekbar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
                    override fun onStartTrackingTouch(seekBar: SeekBar) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        // get seekbar progress position
                        val progress = seekBar.progress.toFloat()/100f

                        // get current sample volumes
                        var leftVolumeMin = 0f
                        var leftVolumeMax = 0f
                        mActivity?.oSong?.Drumset?.getSampleByMidiNumber(instrumentMidiNote)?.let {sample_nn ->
                            leftVolumeMin = sample_nn.leftVolumeMin
                            leftVolumeMax = sample_nn.leftVolumeMax
                        }

                        // get range dimension
                        var volumeRange = ((leftVolumeMax - leftVolumeMin)/2)

                        val leftMargin = progress - volumeRange
                        val rightMargin = progress + volumeRange

                        val leftLimit = 0f
                        val rightLimit = 1f

                        // Together with the next check, this makes volumeRange the smallest of the
                        // old half-width, progress and 1 − progress, so the new range stays inside
                        // 0–1 and centred on progress; for example, min 0.1 and max 1.0
                        // (half-width 0.45) at progress 0.7 cross the right edge, so the
                        // half-width becomes 0.3 and the range becomes 0.4–1.0.
                        if(leftMargin < leftLimit){
                            volumeRange = progress - leftLimit
                        }else if(rightMargin > rightLimit){
                            volumeRange = rightLimit - progress
                        }
                        // Still needed after the left clamp, for a range too wide for both edges:
                        // half-width 0.8 at progress 0.7 is first cut to 0.7 and then to 0.3 here.
                        if((rightLimit - progress) < volumeRange){
                            volumeRange = rightLimit - progress
                        }

                        leftVolumeMin = progress - volumeRange
                        leftVolumeMax = progress + volumeRange

                        // The right side receives the same values as the left, so both channels
                        // share one range.
                        mActivity?.oSong?.Drumset?.getSampleByMidiNumber(instrumentMidiNote)?.let {sample_nn ->
                            sample_nn.leftVolumeMin = leftVolumeMin
                            sample_nn.leftVolumeMax = leftVolumeMax
                            sample_nn.setRightVolumeMin(leftVolumeMin)
                            sample_nn.setRightVolumeMax(leftVolumeMax)
                        }
                        // Rereads every sample, so this row's seekbar settles on the stored
                        // midpoint.
                        refreshUI()
                    }
                })
            }
        }

        // Sets each seekbar from its sample's stored range once all rows are built.
        refreshUI()

        return dialog
    }

    private fun refreshUI() {
        // Loops over the row views and reads instrumentsMidiNotes at the same index, relying on
        // both having the same length and order.
        val instrumentsCount = instrumentsLayout?.childCount ?: 0
        for (instrumentIndex in 0..instrumentsCount - 1){
            val instrumentMidiNote = instrumentsMidiNotes[instrumentIndex]
            val sample = mActivity?.oSong?.Drumset?.getSampleByMidiNumber(instrumentMidiNote)

            sample?.let {
                // update volume seekbar
                val instrumentLayout = instrumentsLayout?.getChildAt(instrumentIndex) as ViewGroup
                val instrumentVolumeSeekbar : SeekBar = instrumentLayout.findViewById<SeekBar>(R.id.volumeSeekbar)

                // The seekbar shows the range's midpoint: min 0.4 and max 1.0 give 0.7, which is
                // scaled by 100 and truncated to an int.
                val volume = (it.leftVolumeMin + it.leftVolumeMax)/2

                instrumentVolumeSeekbar.progress = (volume * 100f).toInt()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = DrumsetVolumesDialogFragment()
    }
}
