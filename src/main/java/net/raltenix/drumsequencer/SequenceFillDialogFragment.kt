/*
 * A dialog for bulk-editing one sequence: the user sets a first step and a step interval, picks
 * which bars to affect, then taps a drum sample button to add that sample's beat on every matching
 * step, or remove it in erase mode. `onCreate` reads the sequence index that `newInstance` stored
 * in the arguments. `onCreateDialog` looks up the sequence, marks every bar as selected, resets
 * the inputs and builds the input, bar and sample areas. The plus/minus buttons and the bar
 * checkboxes change shared fields and then redraw the dot preview through `refreshBarsDots`, which
 * uses the same step rule as `fill`. After each fill, the fragment tagged "sequence_fragment" is
 * asked to redraw its bars.
 */
package net.raltenix.drumsequencer

import android.app.Dialog
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.res.ResourcesCompat

import com.google.firebase.crashlytics.FirebaseCrashlytics

import net.raltenix.drumsequencer.enumeration.EnumMidi
import net.raltenix.drumsequencer.project.Sequence

class SequenceFillDialogFragment : AppCompatDialogFragment() {
    private var sequenceIndex = 0
    private var sequence: Sequence? = null
    private var mainActivity: MainActivity? = null

    private var rootView: View? = null
    /**
     * Zero-based index of the first dot to fill in each bar; it is displayed as `mStepStart + 1`,
     * so 0 shows as 1.
     */
    private var mStepStart = 0
    /**
     * Interval between filled dots. It is used both as a `%` divisor and as a range `step`, and
     * the minus button keeps it at 1 or more.
     */
    private var mStep = 0
    /**
     * One flag per bar of the sequence, indexed by bar number; a true flag means the fill applies
     * to that bar.
     */
    private var mBarsToFill: ArrayList<Boolean>? = null
    private var mEraseMode = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            val args = arguments
            // `getInt` returns 0 when the key is absent, so a missing index selects the first
            // sequence.
            sequenceIndex = args?.getInt(ARG_SEQUENCE_INDEX) ?: -1
        }

        mainActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())

        builder.setIcon(R.drawable.icon_fill_424542)

        rootView = View.inflate(mainActivity, R.layout.dialog_fragment_sequence_fill, null)
        builder.setView(rootView)
        val dialog = builder.create()
        dialog.setTitle(R.string.fill)

        // The sequence is resolved only when the dialog is built. If it is null, the code only
        // reports to Crashlytics and carries on, and the `?: 0` fallbacks below then give no bars
        // and no dots.
        sequence = mainActivity?.oSong?.getSequence(sequenceIndex)
        if (sequence == null) {
            FirebaseCrashlytics.getInstance().setCustomKey("sequenceIndex", sequenceIndex)
            FirebaseCrashlytics.getInstance()
                .setCustomKey("mActivity.oSong.nbSequences", mainActivity?.oSong?.nbSequences ?: -1)
            FirebaseCrashlytics.getInstance()
                .log("SequenceFillDialogFragment::onCreateDialog sequence is null")
            FirebaseCrashlytics.getInstance()
                .recordException(RuntimeException("SequenceFillDialogFragment::onCreateDialog sequence is null"))
        }

        // All bars start selected, with one entry per measure, so indexes line up with
        // `getMeasure` and with the rows built in `refreshBarsDots`.
        mBarsToFill = ArrayList()
        for (bar in 0 until (sequence?.nbMeasures ?: 0)) {
            mBarsToFill?.add(true)
        }

        // Each new dialog starts at the first dot, fills every dot and is in add mode.
        mStepStart = 0
        mStep = 1
        mEraseMode = false

        // `initInputs` runs before `refreshTextViewsTexts`, and the bars are built from fields
        // that were just reset.
        initInputs()
        initBarsLayout()
        initSamplesLayout()

        refreshTextViewsTexts()

        return dialog
    }


    private fun initInputs() {
        val stepStartMinusButton = rootView?.findViewById<ImageButton>(R.id.stepStartMinusButton)
        stepStartMinusButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The start cannot go below the first dot.
                if (mStepStart > 0) {
                    mStepStart--
                }
                refreshTextViewsTexts()
                refreshBarsDots()
            }
        })
        val stepStartPlusButton = rootView?.findViewById<ImageButton>(R.id.stepStartPlusButton)
        stepStartPlusButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mStepStart++
                refreshTextViewsTexts()
                refreshBarsDots()
            }
        })
        val stepMinusButton = rootView?.findViewById<ImageButton>(R.id.stepMinusButton)
        stepMinusButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The interval stays at 1 or more, because 0 would break the modulo in
                // `refreshBarsDots` and the range step in `fill`.
                if (mStep > 1) {
                    mStep--
                }
                refreshTextViewsTexts()
                refreshBarsDots()
            }
        })
        val stepPlusButton = rootView?.findViewById<ImageButton>(R.id.stepPlusButton)
        stepPlusButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mStep++
                refreshTextViewsTexts()
                refreshBarsDots()
            }
        })
        val eraseModeCheckBox = rootView?.findViewById<CheckBox>(R.id.eraseModeCheckBox)
        eraseModeCheckBox?.isChecked = mEraseMode
        eraseModeCheckBox?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            // Only the flag is stored; the mode is read when a sample button is tapped.
            override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
                mEraseMode = isChecked
            }
        })
    }

    private fun refreshTextViewsTexts() {
        val stepStartTextView = rootView?.findViewById<TextView>(R.id.stepStartTextView)
        if (stepStartTextView != null) {
            // The start is shown one-based, and the interval is shown as is.
            stepStartTextView.text = String.format(getString(R.string.display_number), (mStepStart + 1))
        }
        val stepTextView = rootView?.findViewById<TextView>(R.id.stepTextView)
        if (stepTextView != null) {
            stepTextView.text = String.format(getString(R.string.display_number), (mStep))
        }
    }

    private fun initBarsLayout() {
        refreshBarsDots()
    }

    /**
     * Rebuilds the whole bar list on every call. `removeAllViews` comes first so that repeated
     * refreshes do not stack duplicate rows.
     */
    private fun refreshBarsDots() {
        val inflater = mainActivity?.layoutInflater
        val barsLayout = rootView?.findViewById<LinearLayout>(R.id.barsLayout)
        barsLayout?.removeAllViews()

        // A width of 0 with weight 1 shares the row width equally among the dots. Sizes and
        // margins here are in pixels.
        val trueLightParams = LinearLayout.LayoutParams(
            0, 48, 1.0f)
        trueLightParams.setMargins(1, 0, 1, 0)

        val trueDarkParams = LinearLayout.LayoutParams(
            0, 48, 1.0f)
        // The wider left margin (5 instead of 1) visually separates the dots that start a beat
        // group.
        trueDarkParams.setMargins(5, 0, 1, 0)

        if (sequence != null && barsLayout != null && inflater != null) {
            for (barIndex in 0 until sequence!!.nbMeasures) {
                val barLayout = inflater.inflate(R.layout.dialog_fragment_sequence_fill_bar, barsLayout, false)  as ViewGroup
                barsLayout.addView(barLayout)

                val enableCheckBox = barLayout.findViewById<CheckBox>(R.id.enableCheckBox)
                // The check state is set before the listener is attached, so setting it does not
                // trigger a redraw.
                if (mBarsToFill?.get(barIndex) == true) {
                    enableCheckBox.isChecked = true
                }
                enableCheckBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
                        // The listener records the choice and then rebuilds every row, including
                        // the one holding this checkbox, so that the dot preview follows the new
                        // selection.
                        mBarsToFill?.set(barIndex, isChecked)
                        refreshBarsDots()
                    }
                })

                val dotsLayout = barLayout.findViewById<ViewGroup>(R.id.dotsLayout)
                val measure = sequence?.getMeasure(barIndex)
                for (dotIndex in 0 until (measure?.nbDots ?: 0)) {
                    val btn = Button(activity)
                    // With a `tempoPrecision` of 4, dots 0, 4, 8 and so on get the dark spacing.
                    if (dotIndex % measure!!.tempoPrecision == 0) {
                        dotsLayout.addView(btn, trueDarkParams)
                    } else {
                        dotsLayout.addView(btn, trueLightParams)
                    }
                    // This uses the same dots that `fill` visits. The `>=` check is needed because
                    // a negative difference can still give a remainder of 0: with start 3 and step
                    // 3, dot 0 gives (0-3)%3 == 0, yet it lies before the start. With start 1 and
                    // step 3, dots 1, 4, 7 and so on are highlighted.
                    if (((dotIndex - mStepStart) % mStep == 0) && dotIndex >= mStepStart) {
                        if (mBarsToFill?.get(barIndex) == true) {
                            // The pressed state is used only as a highlight for dots that will be
                            // filled, and only in selected bars.
                            btn.isPressed = true
                        }
                    }
                }
            }
        }
    }

    private fun initSamplesLayout() {
        val inflater = mainActivity?.layoutInflater
        val samplesLayout = rootView?.findViewById<LinearLayout>(R.id.samplesLayout)
        samplesLayout?.removeAllViews()
        if (inflater != null && samplesLayout != null) {
            // Every `EnumMidi` value is tried, and a button is made only for those the song's
            // drumset has a sample for.
            val enumMidi = EnumMidi.values()
            for (i in 0 until enumMidi.size) {
                val sample =
                    mainActivity?.oSong?.Drumset?.getSampleByMidiNumber(EnumMidi.values()[i].midiNote)
                if (sample == null) continue
                val newButton = inflater.inflate(R.layout.dialog_fragment_sequence_fill_sample, samplesLayout, false) as Button
                newButton.text = sample.midiEnum.drumTitleShort
                // The icon is placed below the text.
                val icon = ResourcesCompat.getDrawable(this.resources, sample.midiEnum.buttonIconResourceId, null)
                newButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, icon)
                newButton.setPadding(1, 5, 1, 5)
                newButton.minWidth = 1
                // The sample's colour string is parsed with `Color.parseColor` and applied to the
                // button background.
                setButtonColor(newButton, Color.parseColor(sample.midiEnum.color))
                samplesLayout.addView(newButton)
                newButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Each listener captures its own `sample`, so a tap fills the drum of that
                        // button.
                        fill(sample.midiEnum)
                    }
                })
            }
        }
    }

    /**
     * For each selected bar, it visits dots `mStepStart`, `mStepStart + mStep` and so on, stopping
     * below `nbDots`; a start at or past `nbDots` gives an empty range for that bar. Example: with
     * 16 dots, start 2 and step 4, it visits dots 2, 6, 10 and 14.
     */
    private fun fill(e: EnumMidi) {
        for (barIndex in 0 until (sequence?.nbMeasures ?: 0)) {
            if (mBarsToFill?.get(barIndex) == true) {
                val measure = sequence?.getMeasure(barIndex)
                for (dotIndex in mStepStart until (measure?.nbDots ?: 0) step mStep) {
                    val dot = measure?.getBeatDot(dotIndex)
                    if (dot != null) {
                        if (mEraseMode) {
                            // `hasBeat` is checked first, so `switchBeat` is called only on dots
                            // that have the beat in erase mode, or lack it in add mode.
                            if (dot.hasBeat(e.midiNote)) {
                                dot.switchBeat(e.midiNote)
                            }
                        } else  {
                            if (!dot.hasBeat(e.midiNote)) {
                                dot.switchBeat(e.midiNote)
                            }
                        }
                    }
                }
            }
        }

        // The toast reports which drum was filled or unfilled, even when no dot was changed.
        if (!mEraseMode) {
            Toast.makeText(activity, e.drumTitle + " filled", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(activity, e.drumTitle + " un filled", Toast.LENGTH_SHORT).show()
        }

        // The sequence screen is found by its tag, and if it is not present no redraw happens.
        val sequenceFragment = mainActivity?.supportFragmentManager?.findFragmentByTag(
            "sequence_fragment"
        ) as SequenceFragment?
        if (sequenceFragment != null) {
            sequenceFragment.initBarsLayout()
        }
    }

    private fun setButtonColor(btn: Button, color: Int) {
        // BlendModeColorFilter needs API 29. Older devices use the PorterDuff call instead.
        // mutate() gives each button its own background state, as buttons inflated from one
        // layout share it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val background = btn.background.mutate()
            background.colorFilter = BlendModeColorFilter(color, BlendMode.MULTIPLY)
        } else {
            val background = btn.background.mutate()
            @Suppress("DEPRECATION")
            background.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        }
    }

    companion object {
        private const val ARG_SEQUENCE_INDEX = "SequenceIndex"

        @JvmStatic
        fun newInstance(sequenceIndex: Int): SequenceFillDialogFragment {
            val fragment = SequenceFillDialogFragment()
            val args = Bundle()
            // The index is passed in the arguments so that `onCreate` can read it back, including
            // when the system recreates the fragment.
            args.putInt(ARG_SEQUENCE_INDEX, sequenceIndex)
            fragment.arguments = args
            return fragment
        }
    }
}
