/*
 * Shows a training view for the song held by the host activity: a row of note cells starting at
 * the song's tonic, coloured by whether each interval is in the song's scale, and a guitar neck
 * grid of GUITAR_STRINGS_COUNT strings by GUITAR_FRETS_COUNT frets. onCreateView inflates the
 * layout and builds both rows once. setCurrentPlayingDot is then called with each playing
 * position: it updates the sequence title and chord name, recolours every grid cell and refreshes
 * the chord degree highlights in the note row. Both updates find cells by child position, so the
 * build order fixes which note or string each child stands for.
 */
package net.raltenix.drumsequencer

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import net.raltenix.drumsequencer.enumeration.EnumInterval
import net.raltenix.drumsequencer.enumeration.EnumNote
import net.raltenix.drumsequencer.enumeration.EnumScale
import net.raltenix.drumsequencer.utils.FragmentUtils

class TrainingFragment : Fragment() {

    /**
     * Set by casting the host in onCreate, which throws if the host is not a MainActivity;
     * supplies oSong, the action bar and the drawer, and oSong is read fresh on each update.
     */
    private var mActivity: MainActivity? = null

    private var rootView: View? = null
    private var sequenceNameTextView: TextView? = null
    private var chordNameTextView: TextView? = null
    private var notesNotesLayout: LinearLayout? = null
    private var guitarLayout: LinearLayout? = null

    /**
     * Index i is the open-string MIDI note for grid row i, so it must hold at least
     * GUITAR_STRINGS_COUNT entries; setCurrentPlayingDot reads it by row index.
     */
    private var guitarTuning: ArrayList<Int> = ArrayList() // Midi notes of strings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mActivity = activity as MainActivity?

        // Guitar tuning
        guitarTuning = ArrayList()
        // Ordered from highest string to lowest, so the first grid row created shows the high E
        // string.
        guitarTuning.add(52) // E
        guitarTuning.add(47) // B
        guitarTuning.add(43) // G
        guitarTuning.add(38) // D
        guitarTuning.add(33) // A
        guitarTuning.add(28) // E

        // Without this flag onCreateOptionsMenu is not called and the sequencer menu never
        // appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val actionBar = mActivity?.supportActionBar
        actionBar?.setTitle(getString(R.string.app_name))
        actionBar?.subtitle = null

        // Unlocked here so the navigation drawer can be opened from this screen.
        mActivity?.mDrawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)

        rootView = inflater.inflate(R.layout.fragment_training, container, false)

        sequenceNameTextView = rootView?.findViewById(R.id.sequenceNameTextView)
        chordNameTextView = rootView?.findViewById(R.id.chordNameTextView)
        notesNotesLayout = rootView?.findViewById(R.id.notesNotesLayout)
        guitarLayout = rootView?.findViewById(R.id.guitarLayout)

        // Must run after the lookups above, because both builders add children to notesNotesLayout
        // and guitarLayout; a null container means the views are silently not added.
        createNotesLayout()
        createGuitarLayout()

        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.sequencer, menu)
    }

    override fun onOptionsItemSelected(item:MenuItem):Boolean {

        val id = item.itemId
        // Every item falls through to return false, so even handled items are reported as not
        // consumed.
        when(id) {

            R.id.action_song_settings -> FragmentUtils.showSongFragment(mActivity)
            // The non-null assertion throws if the fragment is no longer attached to its activity.
            R.id.action_save -> mActivity!!.saveSong(false)
        }

        return false
    }

    // Create a lyout with Generics Notes.
    // Dynamic creation because depending of Scale Sequence is diffrents....
    private fun createNotesLayout() {

        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater == null) return

        // Falls back to 0 when there is no activity or song, so the row then starts from the first
        // EnumNote.
        val tonicNote = mActivity?.oSong?.tonicMidiNote ?: 0

        // Tonic Note index should be inside [0, EnumNote.values().size]
        val tonicNoteIndex = tonicNote % (EnumNote.values().size)

        val intervals = mActivity?.oSong?.intervals

        // Print scale or Chord name
        val scaleNameTextView = rootView?.findViewById<TextView>(R.id.scaleNameTextView)
        // A negative result means the intervals match no EnumScale entry; the scale label then
        // keeps its layout text.
        val scaleIndex = EnumScale.getScaleIndexByIntervals(intervals)
        if (scaleIndex >= 0) {

            val scaleName = getString(R.string.strings_space_separator, EnumNote.values()[tonicNoteIndex].title, EnumScale.values()[scaleIndex].title)
            scaleNameTextView?.text = scaleName

            if (EnumScale.values()[scaleIndex].isChord) {
                // Chord scales wrap the composed "note scale" text in the chord template,
                // formatting it into the resource string.
                var chordName = getString(R.string.chord_with_chord_name)
                chordName = String.format(chordName, scaleNameTextView?.text)
                scaleNameTextView?.text = chordName
            }
        }

        // The loop index is the interval in semitones above the tonic, and EnumInterval is indexed
        // by it, so EnumInterval needs at least as many values as EnumNote.
        for (index in EnumNote.values().indices) {

            val noteLayout = inflater.inflate(R.layout.fragment_training_note, notesNotesLayout, false) as RelativeLayout

            // Get the note to add comparing to tonic index
            val noteIndex = ((mActivity?.oSong?.tonicMidiNote ?: 0) + index) % (EnumNote.values().size)

            // Cell index plus tonic, wrapped by the note count, so cell 0 is always the tonic and
            // later cells wrap past the last note name; with twelve notes and tonic 62, cell 11
            // shows note index 1.
            val note = EnumNote.values()[noteIndex]

            val interval = EnumInterval.values()[index]

            val degreeRomanNumberTextView: TextView = noteLayout.findViewById(R.id.degreeTextView)
            degreeRomanNumberTextView.text = interval.DegreeRomanNumber

            val noteNameTextView: TextView = noteLayout.findViewById(R.id.noteNameTextView)
            noteNameTextView.text = note.title

            val colorView: RelativeLayout = noteLayout.findViewById(R.id.colorView)

            // In-scale intervals get their interval colours; otherwise only the text colours
            // change and colorView keeps the background from its layout.
            if (EnumInterval.intArrayContains(intervals, index)) {
                colorView.setBackgroundColor(Color.parseColor(interval.Color))
                noteNameTextView.setTextColor(Color.parseColor(interval.TextColor))
                degreeRomanNumberTextView.setTextColor(Color.BLACK)
            } else {
                // We are here if note is not in sequence...
                noteNameTextView.setBackgroundColor(Color.TRANSPARENT) // no back ground
                noteNameTextView.setTextColor(Color.BLACK)
                degreeRomanNumberTextView.setTextColor(Color.LTGRAY)
            }

            // Zero width with weight 1 gives every note cell an equal share of the row.
            val layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)

            notesNotesLayout?.addView(noteLayout, layoutParams)
        }
    }

    /**
     * Marks, in the note row, the degree labels that are tones of the current chord. Cell i holds
     * note tonic+i, so its distance from the chord root is (i + tonic - root) wrapped by the note
     * count. Adding ten times the count keeps the left side non-negative, since Kotlin's % keeps
     * the dividend's sign: with twelve notes, tonic 60, root 67 and cell 7, (7+60-67+120)%12 = 0,
     * the chord root. An empty list leaves the previous highlights untouched.
     */
    private fun refreshNotesLayout(beatChordMidiNote: Int, chordIntervals:List<Int>) {

        val oSong = mActivity?.oSong
        val intervalsCount = EnumNote.values().size

        if (chordIntervals.isNotEmpty()) {

            for (intervalIndex in 0 until intervalsCount) {

                // Requires createNotesLayout to have added one child per note; the cast throws
                // otherwise.
                val noteLayout = notesNotesLayout?.getChildAt(intervalIndex) as RelativeLayout

                val intervalNumberFromBeatChordMidiNote = (intervalIndex  + (oSong?.tonicMidiNote?: 0) - beatChordMidiNote + (10 * intervalsCount)) % intervalsCount

                Log.d("Volcano", "Volcano refreshNotesLayout intervalIndex=$intervalIndex, intervalNumberFromBeatChordMidiNote=$intervalNumberFromBeatChordMidiNote")
                val degreeTextView = noteLayout.findViewById<TextView>(R.id.degreeTextView)
                if (chordIntervals.contains(intervalNumberFromBeatChordMidiNote)) {
                    // The chord root gets grey and the other chord tones light grey.
                    degreeTextView.setBackgroundColor(if (intervalNumberFromBeatChordMidiNote == 0) Color.GRAY else Color.LTGRAY)
                } else {
                    degreeTextView.setBackgroundColor(Color.TRANSPARENT)
                }
            }
        }
    }

    // Create a lyout with Generics frets on guitar.
    // Static creation. layout will not be modified
    private fun createGuitarLayout() {

        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater == null) return

        // Long counters to match the Long constants they are compared with.
        var line = 0L
        while (line < GUITAR_STRINGS_COUNT) {

            // One horizontal row per string, added in order so a row's child index equals its
            // guitarTuning index.
            val lineLinearLayout = LinearLayout(activity as Context)
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            guitarLayout?.addView(lineLinearLayout, layoutParams)

            var column = 0L
            while (column < GUITAR_FRETS_COUNT) {
                // The parent is passed only to resolve layout params; the cell is attached to the
                // row below.
                val layout = inflater.inflate(R.layout.fragment_training_guitar_cell, guitarLayout, false) as RelativeLayout

                val layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f).apply {
                    setMargins(1, 1, 1, 1)
                }
                lineLinearLayout.addView(layout, layoutParams)

                column++
            }

            line++
        }
    }

    /**
     * Shows the playing position: _sequenceIndex selects the song sequence,
     * _sequencerSequenceIndex is its zero-based place in the sequencer (shown one-based),
     * _barIndex the measure and _dotBarIndex the beat. Does nothing when there is no song or
     * sequence.
     */
    fun setCurrentPlayingDot(_sequenceIndex:Int, _sequencerSequenceIndex:Int, _barIndex:Int, _dotBarIndex:Int) {

        val oSong = mActivity?.oSong
        val sequence = oSong?.getSequence(_sequenceIndex)
        if (oSong != null && sequence != null) {
            // Display Sequence
            sequenceNameTextView?.let {
                // Builds the title, then "title position", then that text joined to the sequence
                // total through the slash separator resource.
                var currentSequenceNumberStr = getString(R.string.integer_to_string, _sequencerSequenceIndex + 1)
                val nbSequencesStr = getString(R.string.integer_to_string, oSong.sequencer.nbSequences)
                val sequenceDisplayTitle = sequence.displayTitle
                currentSequenceNumberStr = getString(R.string.strings_space_separator, sequenceDisplayTitle, currentSequenceNumberStr)
                sequenceNameTextView?.text = getString(R.string.strings_slash_separator, currentSequenceNumberStr, nbSequencesStr)
            }

            // Display chord Name
            val measure = sequence.getMeasure(_barIndex)
            if (measure!=null) {
                val beat = measure.getBeatDot(_dotBarIndex)
                val intervalsCount = EnumNote.values().size

                // Get chord
                if (beat.chordTonicMidiNote>=0) {
                    // A negative chord root means the beat has no chord, and the chord name keeps
                    // its previous text.
                    val chordTonicNote = EnumNote.values()[(beat.chordTonicMidiNote) % intervalsCount].title

                    if (beat.chordIntervals.size > 0) {
                        val scaleIndex = EnumScale.getScaleIndexByIntervals(beat.chordIntervals)
                        // Root name plus "?" is the fallback when the intervals match no
                        // EnumScale.
                        var chordName = chordTonicNote + "?"
                        if (scaleIndex >= 0) {
                            chordName = String.format(EnumScale.values()[scaleIndex].templateString, chordTonicNote)
                        }
                        chordNameTextView?.text = chordName
                    } else {
                        var chordName = getString(R.string.chord_with_unknow_intervals)
                        chordName = String.format(chordName, chordTonicNote)
                        chordNameTextView?.text = chordName
                    }
                }

                // Highlight current chord on guitar neck
                if (beat.chordTonicMidiNote >= 0 && beat.chordIntervals.size > 0) {

                    // Membership tests below use the normalised interval list, the same list sent
                    // to refreshNotesLayout.
                    val beatChordIntervalsNormalized = beat.chordIntervalsNormalized

                    var string = 0L // For each guitar string:
                    while (string < GUITAR_STRINGS_COUNT) {

                        val guitarStringTuningNote = guitarTuning[string.toInt()]

                        // Skips strings whose row was never built, for example when
                        // createGuitarLayout returned early.
                        if ((guitarLayout?.childCount ?: 0)  > string) {
                            val guitarLine = guitarLayout?.getChildAt(string.toInt()) as LinearLayout

                            var column = 0L // For each frets:
                            while (column < GUITAR_FRETS_COUNT) {

                                if (guitarLine.childCount > column) {
                                    val guitarCell = guitarLine.getChildAt(column.toInt()) as RelativeLayout
                                    val colorView = guitarCell.findViewById<RelativeLayout>(R.id.colorView)
                                    val noteNameTextView = guitarCell.findViewById<TextView>(R.id.noteNameTextView)

                                    // Column is the fret number, with 0 as the open string. For
                                    // example, string 0 tuned to 52 at fret 3 gives 55; with tonic
                                    // 48 and twelve notes, (55-48+120)%12 = 7 selects the scale
                                    // colour.
                                    val currentNoteAtFret = guitarStringTuningNote + column
                                    val currentNoteIndex = (currentNoteAtFret % intervalsCount).toInt()
                                    val noteAtFret = EnumNote.values()[currentNoteIndex]

                                    // INTERVAL
                                    val intervalNumberFromTonicNote = (currentNoteAtFret.toInt() - (oSong.tonicMidiNote) + (10 * intervalsCount)) % intervalsCount
                                    // TODO Check that the Tonic note of the song is the same one as the first chord
                                    val intervalNumberFromCurrentChordMidiNote = (currentNoteAtFret.toInt() - beat.chordTonicMidiNote + (10 * intervalsCount)) % intervalsCount

                                    // Color Interval
                                    colorView.setBackgroundColor(Color.parseColor(EnumInterval.values()[intervalNumberFromTonicNote].Color))
                                    // Notes outside the song's scale keep their interval colour,
                                    // but the background drawable's alpha is dropped to 32 of 255,
                                    // so they are faint.
                                    if (!EnumInterval.intArrayContains(oSong.intervals, intervalNumberFromTonicNote)) {
                                        // The Note at this FRET is not part of the current scale.
                                        // We trasnparent the color that other wall not be disturbed by playing a not in this song
                                        val background = colorView.background
                                        background.alpha = 32
                                    }

                                    noteNameTextView.text = noteAtFret.title

                                    // Chord interval name
                                    if (beatChordIntervalsNormalized.contains<Int>(intervalNumberFromCurrentChordMidiNote)) {
                                        // Chord tones are coloured by their interval from the
                                        // chord root; other cells get transparent text, so only
                                        // chord tones show note names.
                                        noteNameTextView.setBackgroundColor(Color.parseColor(EnumInterval.values()[intervalNumberFromCurrentChordMidiNote].Color))
                                        noteNameTextView.setTextColor(Color.WHITE)
                                    } else {
                                        noteNameTextView.setBackgroundColor(Color.TRANSPARENT)
                                        noteNameTextView.setTextColor(Color.TRANSPARENT)
                                    }
                                    // Chord tonic in bold
                                    if (intervalNumberFromCurrentChordMidiNote == 0) {
                                        // Bold marks the chord root; every other cell is reset to
                                        // normal weight so an earlier root does not stay bold.
                                        noteNameTextView.setTypeface(noteNameTextView.typeface, Typeface.BOLD)
                                    } else {
                                        noteNameTextView.setTypeface(null, Typeface.NORMAL)
                                    }

                                }
                                column++
                            } // End For each frets
                        }

                        string++
                    } // End For each guitar string
                } else {
                    // Reached whenever the beat has no chord root or an empty interval list, not
                    // only for a missing bar; the grid then keeps the previous beat's colouring.
                    Log.d("Volcano", "Volcano TrainingFragment setCurrentPlayingDot ERROR !!!!!! bar having index _barIndex=" + _barIndex + " is null in sequence having " + sequence.nbMeasures + " bras")
                }

                // Refresh the Notes line
                val chordTonicMidiNote = beat.chordTonicMidiNote
                val beatChordIntervals = beat.chordIntervalsNormalized
                // Runs on every beat; with an empty interval list refreshNotesLayout changes
                // nothing.
                refreshNotesLayout(chordTonicMidiNote, beatChordIntervals)
            }
        }
    }


    companion object {
        const val TAG = "training_fragment"
        /**
         * Sizes the grid built in createGuitarLayout and walked in setCurrentPlayingDot; the
         * string count must not exceed the size of guitarTuning.
         */
        private const val GUITAR_STRINGS_COUNT = 6L
        private const val GUITAR_FRETS_COUNT = 12L
    }
}
