/*
 * Draws one sequence's dots as vertical bars whose heights show their volumes, one bar row per
 * measure, and lets the user set a dot's volume by dragging on its bar. onCreate reads the
 * sequence id, and onCreateView builds the rows and one flat list of dot views ordered by measure,
 * then by dot. The touch handler, the global layout listener and setCurrentPlayingDot all index
 * into that list. Dot heights can only be scaled after the first layout, so a one-shot layout
 * listener sizes them from the stored volumes. A side seek bar scrolls the rows, and playback
 * moves a highlight colour along the dots.
 */
package net.raltenix.drumsequencer

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import net.raltenix.drumsequencer.project.Sequence
import net.raltenix.drumsequencer.views.CustomSeekBar

class SequenceVolumesFragment : Fragment() {

    /**
     * Stays -1 if the fragment was created without arguments.
     */
    private var sequenceId = -1
    private var sequence: Sequence? = null
    private var mainActivity: MainActivity? = null

    private var rootView: ViewGroup? = null
    private var barsLayout: LinearLayout? = null
    private var layoutScrollView: ScrollView? = null
    /**
     * Height of a dot view at volume 100, taken after the first layout; until then it is 0, so
     * touches give dots zero height.
     */
    private var beatDotViewHeight: Int = 0
    /**
     * Flat index of the dot painted with the danger colour; setCurrentPlayingDot restores it
     * before moving on.
     */
    private var currentBeatDotHighlightIndex: Int = 0
    private val beatsDotViews: MutableList<View> = mutableListOf()
    /**
     * Runs parallel to beatsDotViews by index and records each dot's normal colour, so a highlight
     * can be undone.
     */
    private val beatsDotHasBeat: MutableList<Boolean> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            sequenceId = it.getInt(ARG_SEQUENCE_ID)
        }
        mainActivity = activity as MainActivity?
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_sequence_volumes, container, false) as ViewGroup

        layoutScrollView = rootView?.findViewById(R.id.layoutScrollView)
        // A touch on the scroll view lets its parent intercept again, undoing the block set by a
        // bar touch; returning false leaves scrolling to the scroll view.
        layoutScrollView?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                layoutScrollView?.parent?.requestDisallowInterceptTouchEvent(false)
                return false
            }
        })

        // Registered here and run after the first layout pass, once the dot views below have real
        // sizes.
        rootView?.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)

        // Falls back to -1 when there is no activity or song.
        val sequenceIndex = mainActivity?.oSong?.getSequenceIndex(sequenceId) ?: -1
        sequence = mainActivity?.oSong?.getSequence(sequenceIndex)
        val actionbar = mainActivity?.supportActionBar
        actionbar?.setTitle(R.string.sequence_volumes)
        actionbar?.subtitle = sequence?.displayTitle

        barsLayout = rootView?.findViewById<LinearLayout>(R.id.barsLayout)
        // A view rebuilt from the back stack starts its dot views afresh.
        beatsDotViews.clear()
        beatsDotHasBeat.clear()

        for (i in 0.until(sequence?.nbMeasures ?: 0)) {
            val measure = sequence?.getMeasure(i)

            val barLayout = inflater.inflate(R.layout.fragment_sequence_volumes_bar, barsLayout, false) as RelativeLayout?
            barsLayout?.addView(barLayout)
            // Flat index of this bar's first dot, taken before its dots are added; after two
            // measures of 16 dots it is 32.
            val barFirstDotView = beatsDotViews.size

            barLayout?.setOnTouchListener(object : View.OnTouchListener {

                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    // Keeps the parent from taking over the drag while a volume is being set.
                    view.parent.requestDisallowInterceptTouchEvent(true)
                    if (barLayout == null) {
                        return true
                    }
                    val barWidth = barLayout.width
                    val barHeight = barLayout.height
                    val touchX = event.x.toInt()
                    val touchY = event.y.toInt()

                    // Touches past the left or right edge are ignored, but a touch above or below
                    // the bar is clamped to 100 or 0.
                    if (touchX < 0 || touchX >= barWidth) {
                        return true
                    }

                    // horizontal position selects the dot, vertical position sets its volume (top = 100)
                    val dotIndex = (touchX.toFloat() / barWidth.toFloat() * (measure?.nbDots ?:0)).toInt()
                    // Example: width 320 with 16 dots and touchX 100 gives dot 5; height 200 and
                    // touchY 50 give 100 - 25 = 75.
                    var newVolume = 100 - (touchY.toFloat() / barHeight.toFloat() * 100f).toInt()
                    if (newVolume > 100) {
                        newVolume = 100
                    }
                    if (newVolume < 0) {
                        newVolume = 0
                    }

                    // Example: a full height of 180 at volume 75 gives 135 pixels.
                    val newVolumeDotHeight = (beatDotViewHeight / 100f * newVolume.toFloat()).toInt()
                    val dotViewIndex = barFirstDotView + dotIndex
                    if (dotViewIndex < beatsDotViews.size) {
                        beatsDotViews[dotViewIndex].layoutParams.height = newVolumeDotHeight
                        beatsDotViews[dotViewIndex].requestLayout()

                        // The model keeps volume as a fraction, so 75 is stored as 0.75.
                        measure?.getBeatDot(dotIndex)?.volume = newVolume.toFloat() * 0.01f
                    }

                    // Consuming the event keeps the move events of the drag coming to this bar.
                    return true
                }

            })

            val beatsLayout = barLayout?.findViewById<LinearLayout>(R.id.beats_layout)

            for (b in 0.until(measure?.nbBeats ?: 0)) {
                val beatLayout = inflater.inflate(R.layout.fragment_sequence_volumes_beat, beatsLayout, false) as LinearLayout
                // Beats share the row equally; the 1-pixel right margin on all but the last beat
                // draws a gap between beats.
                val beatLayoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                beatLayoutParams.setMargins(0, 0, 0, 0)
                if (b < (measure?.nbBeats ?: 0) - 1) {
                    beatLayoutParams.setMargins(0, 0, 1, 0)
                }
                beatsLayout?.addView(beatLayout, beatLayoutParams)
                // Integer division, e.g. 16 dots over 4 beats gives 4 per beat. If dots don't
                // divide evenly, the last beat also takes the remainder, so each dot has a view.
                val nbDotsPerBeat = (measure?.nbDots ?: 0) / (measure?.nbBeats ?: 1)
                // Example: 10 dots over 4 beats gives 2 per beat, and the last beat takes 10 - 3 *
                // 2 = 4.
                val nbBeatDots = if (b < (measure?.nbBeats ?: 0) - 1) nbDotsPerBeat else (measure?.nbDots ?: 0) - b * nbDotsPerBeat
                for (d in 0.until(nbBeatDots)) {
                    // Index of the dot within its measure.
                    val beatDot = measure?.getBeatDot(b * nbDotsPerBeat + d)
                    val volumeDotView = View(activity)
                    // A dot with at least one beat is drawn bright, any other dim; the flag keeps
                    // that choice for highlight restores.
                    if (beatDot != null && beatDot.nbBeats > 0) {
                        beatsDotHasBeat.add(true)
                        volumeDotView.setBackgroundResource(R.color.primary_text)
                    } else {
                        beatsDotHasBeat.add(false)
                        volumeDotView.setBackgroundResource(R.color.primary_text_disable)
                    }
                    val volumeDotViewParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    volumeDotViewParams.setMargins(1, 1, 1, 1)
                    volumeDotView.layoutParams = volumeDotViewParams
                    beatLayout.addView(volumeDotView)
                    // Added in measure-then-dot order, the order the touch handler, layout
                    // listener and highlight index all count in.
                    beatsDotViews.add(volumeDotView)
                }
            }
        }

        initScrollSeekbar()

        return rootView
    }

    /**
     * Removes itself on its first call, so dots are scaled from stored volumes only once per view.
     */
    private var globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener{
        override fun onGlobalLayout() {
            rootView?.viewTreeObserver?.let {
                // The older removal method is the only one below API 16.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rootView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                } else {
                    rootView?.viewTreeObserver?.removeGlobalOnLayoutListener(this)
                }
            }

            val sequenceIndex = mainActivity?.oSong?.getSequenceIndex(sequenceId) ?: -1
            var sequence = mainActivity?.oSong?.getSequence(sequenceIndex)
            if(sequence != null){
                // full dot height is only known after layout; scale each dot to its stored volume
                beatDotViewHeight = beatsDotViews[0].height
                // Walks measures and dots in the same order the views were built, so this counter
                // matches each dot's view.
                var dotViewIndex = 0
                for (i in 0.until(sequence.nbMeasures)) {
                    val measure = sequence.getMeasure(i)
                    for (d in 0.until(measure?.nbDots ?: 0)) {
                        val beatDot = measure?.getBeatDot(d)
                        // A missing dot counts as full volume; 0.6 becomes 60, and with a full
                        // height of 180 the view gets 108 pixels.
                        var beatDotVolume = ((beatDot?.volume ?: 1f) * 100).toInt()
                        beatsDotViews[dotViewIndex].layoutParams.height = (beatDotViewHeight / 100f * beatDotVolume).toInt()
                        beatsDotViews[dotViewIndex].requestLayout()
                        dotViewIndex++
                    }
                }
            }
        }

    }

    private fun initScrollSeekbar(){
        val scrollSeekbar = rootView?.findViewById<CustomSeekBar>(R.id.scrollSeekbar)
        // Starts the thumb at y 100, which maps to a scroll offset of 0, the top.
        scrollSeekbar?.setSelection(0, 100)
        scrollSeekbar?.setOnChangeListener(object : CustomSeekBar.OnChangeListener {
            override fun OnChange(v: CustomSeekBar, valueX: Int, valueY: Int) {
                // Distance the content can scroll; when the bars fit on screen there is nothing to
                // do.
                val scrollRange = (barsLayout?.height ?: 0) - (layoutScrollView?.height ?: 0)
                if(scrollRange <= 0){
                    return
                }
                // y 100 scrolls to the top and 0 to the bottom; with a range of 600, y 25 scrolls
                // to 450.
                layoutScrollView?.scrollTo(0, (scrollRange / 100f * (100 - valueY)).toInt())
            }

            // Scrolling follows the live changes, so the final value needs no handling.
            override fun OnChanged(v: CustomSeekBar, valueX: Int, valueY: Int) {}
        })
    }

    fun setCurrentPlayingDot(_sequenceId: Int, _measureIndex: Int, _dotIndex: Int) {
        // Before onCreateView has looked up the sequence, calls are ignored.
        if(sequence == null){
            return
        }

        if (_sequenceId == sequenceId) {
            val measure = sequence?.getMeasure(_measureIndex)
            // Restores the old highlight to its normal colour before painting the new one.
            if (currentBeatDotHighlightIndex < beatsDotViews.size) {
                if (beatsDotHasBeat[currentBeatDotHighlightIndex]) {
                    beatsDotViews[currentBeatDotHighlightIndex].setBackgroundResource(R.color.primary_text)
                } else {
                    beatsDotViews[currentBeatDotHighlightIndex].setBackgroundResource(R.color.primary_text_disable)
                }
            }
            if (measure != null) {
                // Uses the same flat index as the touch handler: the dots of the bars before, plus
                // the dot.
                currentBeatDotHighlightIndex = (0 until _measureIndex).sumOf { sequence?.getMeasure(it)?.nbDots ?: 0 } + _dotIndex
                // A dot index past the built views leaves no dot highlighted.
                if (currentBeatDotHighlightIndex < beatsDotViews.size) {
                    beatsDotViews[currentBeatDotHighlightIndex].setBackgroundResource(R.color.danger)
                }
            }
        } else {
            if (currentBeatDotHighlightIndex < beatsDotViews.size) {
                if (beatsDotHasBeat[currentBeatDotHighlightIndex]) {
                    beatsDotViews[currentBeatDotHighlightIndex].setBackgroundResource(R.color.primary_text)
                } else {
                    beatsDotViews[currentBeatDotHighlightIndex].setBackgroundResource(R.color.primary_text_disable)
                }
            }
        }
    }

    companion object {
        private const val ARG_SEQUENCE_ID = "sequenceId"

        /**
         * Passes the id through arguments, where onCreate reads it back, also after the fragment
         * is recreated.
         */
        @JvmStatic
        fun newInstance(sequenceId: Int) =
                SequenceVolumesFragment().apply {
                    arguments = Bundle().apply {
                        putInt(ARG_SEQUENCE_ID, sequenceId)
                    }
                }
    }
}
