/*
 * Shows a grid of drum pads that play the song's samples on touch and, while recording with the
 * player running, write the touched note into the beat dot the player is on. The grid, its per-pad
 * MIDI notes, the action-bar menu and the header buttons all read the same three flags: recording,
 * erase mode and edit mode. A header button or menu item flips a flag and then calls refreshMenu
 * so the toolbar matches it. createPadsLayouts rebuilds every pad view from the song's pad layout
 * when the view is created and again on each resume. The host activity pushes playback position
 * back in through setCurrentPlayingSequenceId and setCurrentPlayingDot.
 */
package net.raltenix.drumsequencer

import android.content.Context
import android.graphics.PorterDuff
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import java.io.File

import net.raltenix.drumsequencer.enumeration.EnumMidi
import net.raltenix.drumsequencer.project.Sequence
import net.raltenix.drumsequencer.utils.FragmentUtils

class DrumPadsFragment : Fragment() {
    private var rootView: ViewGroup? = null
    private var buttonSequence: Button? = null
    private var buttonMetronome: ImageButton? = null
    private var buttonRecord: ImageButton? = null
    private var mButtonEditPads: ImageButton? = null
    /**
     * One inflated pad view per grid cell, in the same row-major, top-row-first order as
     * mPadsMidiNotes, so index i in both lists is the same pad.
     */
    private val mPadsLayouts: MutableList<View> = ArrayList()
    /**
     * MIDI note of each pad's first note, -1 for a pad with no note; setCurrentPlayingDot matches
     * these against a beat dot's beats by index.
     */
    private var mPadsMidiNotes: MutableList<Int> = ArrayList()
    /**
     * Erase and edit mode decide what a pad touch does. Outside both, a touch plays the pad. In
     * erase mode, lifting a finger clears that note from the sequence. In edit mode, it opens the
     * pad settings dialog. Either mode hides most menu items.
     */
    private var mRecording = false
    private var mEraseMode = false
    private var mEditMode = false
    private var mActivity: MainActivity? = null
    /**
     * Stays null until onCreateOptionsMenu runs; refreshMenu does nothing before then.
     */
    private var mMenu: Menu? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        mRecording = false
        mEraseMode = false
        mEditMode = false
        // The cast throws if the host is not a MainActivity, and it yields null before attachment;
        // the many later !! uses assume it is set.
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {


        mActivity!!.supportActionBar?.setTitle(R.string.drumpads)

        // Read from the activity, not kept here, because the activity owns the metronome state and
        // onStop turns it off.
        val metronomeActive = mActivity?.metronomeActive ?: false
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_drumpads, container, false) as ViewGroup
        buttonRecord = rootView?.findViewById<ImageButton>(R.id.buttonRecord)
        // Swaps both the selected state and the icon, since the record image is changed explicitly
        // rather than through a selector.
        buttonRecord?.setOnClickListener {
            if (mRecording) {
                buttonRecord?.isSelected = false
                buttonRecord?.setImageResource(R.drawable.icon_record_white)
            } else {
                buttonRecord?.isSelected = true
                buttonRecord?.setImageResource(R.drawable.icon_record_on)
            }
            mRecording = !mRecording
            refreshMenu()
        }
        buttonMetronome = rootView?.findViewById<ImageButton>(R.id.buttonMetronome)
        buttonMetronome?.isSelected = metronomeActive
        // Toggles the activity's metronome flag and mirrors it in the button's selected state.
        buttonMetronome?.setOnClickListener {
            if (mActivity!!.metronomeActive) {
                mActivity?.metronomeActive = false
                buttonMetronome?.isSelected = false
            } else {
                mActivity?.metronomeActive = true
                buttonMetronome?.isSelected = true
            }
            refreshMenu()
        }
        val buttonClearSequence = rootView!!.findViewById<ImageButton>(R.id.buttonClearSequence)
        // A plain click only toggles erase mode and shows a toast when it turns on; the long-click
        // handler below is the one that empties the sequence.
        buttonClearSequence.setOnClickListener {
            mEraseMode = !mEraseMode
            if (mEraseMode) {
                buttonClearSequence.isSelected = true
                Toast.makeText(activity, resources.getString(R.string.message_erase_mode_activated), Toast.LENGTH_SHORT).show()
            } else {
                buttonClearSequence.isSelected = false
            }
            refreshMenu()
        }
        // Clears every note of the current sequence and leaves erase mode. Returning true consumes
        // the long press, so the click listener above does not run on release.
        buttonClearSequence.setOnLongClickListener {
            mEraseMode = false
            buttonClearSequence.isSelected = false
            refreshMenu()
            val sequence = mActivity!!.oSong.getSequence(mActivity!!.currentSequenceIndex)
            if (sequence != null) {
                sequence.clear()
                Toast.makeText(activity, R.string.sequence_midi_notes_cleared, Toast.LENGTH_SHORT).show()
            }
            true
        }
        mButtonEditPads = rootView?.findViewById<ImageButton>(R.id.buttonEditPads)
        // Edit mode is toggled here without touching erase mode, so both can be on at once from
        // the header buttons.
        mButtonEditPads?.setOnClickListener {
            mEditMode = !mEditMode
            mButtonEditPads?.isSelected = mEditMode
            if (mEditMode) {
                Toast.makeText(activity, resources.getString(R.string.message_edition_mode_activated), Toast.LENGTH_SHORT).show()
            }
            refreshMenu()
        }
        buttonSequence = rootView?.findViewById<Button>(R.id.buttonSequence)
        // Opens the sequence editor for the current sequence at the activity's current edit index;
        // nothing happens when no sequence exists at currentSequenceIndex.
        buttonSequence?.setOnClickListener {
            val sequence = mActivity!!.oSong.getSequence(mActivity!!.currentSequenceIndex)
            if (sequence != null) {
                FragmentUtils.showSequenceFragment(mActivity, sequence.id, mActivity!!.currentSequencerSequenceEditIndex)
            }
        }
        // Builds the grid before the view is returned, so refreshPadsLayoutsInfo can index into
        // mPadsLayouts.
        createPadsLayouts()
        return rootView
    }

    /**
     * The grid is rebuilt on every resume so pad notes and samples changed elsewhere, for example
     * in the pad settings dialog, show up, because each touch listener captures its sample when it
     * is built.
     */
    override fun onResume() {
        super.onResume()
        createPadsLayouts()
    }

    override fun onStop() {
        super.onStop()
        // The metronome is switched off whenever this screen stops being visible, and its button
        // with it.
        mActivity!!.metronomeActive = false
        buttonMetronome?.isSelected = false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.drumpads, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // Kept so refreshMenu can reach the items whenever a flag changes later.
        mMenu = menu
        refreshMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each branch updates the matching header button as well, so the menu and the buttons stay
        // in step whichever one the user taps.
        when (item.itemId) {
            R.id.action_drum_pads_record -> {
                mRecording = !mRecording
                buttonRecord?.isSelected = mRecording
                buttonRecord?.setImageResource(if (mRecording) R.drawable.icon_record_on else R.drawable.icon_record_white)
                refreshMenu()
            }
            R.id.action_drum_pads_metronome -> {
                // Toggles through the activity; the button then reads the result back, showing
                // unselected when the activity is gone.
                if (mActivity != null) mActivity!!.metronomeActive = !mActivity!!.metronomeActive
                buttonMetronome?.isSelected = mActivity?.metronomeActive ?: false
                refreshMenu()
            }
            // Turns edit mode on rather than toggling it; leaving edit mode goes through the close
            // items below.
            R.id.action_drum_pads_edit -> {
                mEditMode = true
                refreshMenu()
                refreshPadsLayoutsInfo()
            }
            R.id.action_drum_pads_erase -> {
                mEraseMode = !mEraseMode
                refreshMenu()
                refreshPadsLayoutsInfo()
            }
            // Both close items reset both modes, so closing either one also leaves the other.
            R.id.action_drum_pads_close_edit_mode -> {
                mEditMode = false
                mEraseMode = false
                refreshMenu()
                refreshPadsLayoutsInfo()
            }
            R.id.action_drum_pads_close_erase_mode -> {
                mEditMode = false
                mEraseMode = false
                refreshMenu()
                refreshPadsLayoutsInfo()
            }
            R.id.action_drum_pads_settings -> FragmentUtils.showDrumPadsSettingsDialogFragment(mActivity)
        }
        return false
    }

    private fun refreshMenu() {
        if (mMenu == null) return
        // While either mode is on, only the matching close item stays visible, and record,
        // metronome, erase, settings and edit are hidden.
        val editOrEraseMode = mEditMode || mEraseMode
        val menuItemCloseEditMode = mMenu!!.findItem(R.id.action_drum_pads_close_edit_mode)
        val menuItemCloseEraseMode = mMenu!!.findItem(R.id.action_drum_pads_close_erase_mode)
        val menuItemRecord = mMenu!!.findItem(R.id.action_drum_pads_record)
        val menuItemMetronome = mMenu!!.findItem(R.id.action_drum_pads_metronome)
        val menuItemErase = mMenu!!.findItem(R.id.action_drum_pads_erase)
        val menuItemSettings = mMenu!!.findItem(R.id.action_drum_pads_settings)
        val menuItemEdit = mMenu!!.findItem(R.id.action_drum_pads_edit)
        val primaryTextColorId = R.color.primary_text
        // Each findItem result is null-checked, so a menu resource without some of these ids is
        // tolerated.
        menuItemCloseEditMode?.isVisible = mEditMode
        menuItemCloseEraseMode?.isVisible = mEraseMode
        if (menuItemRecord != null) {
            menuItemRecord.isVisible = !editOrEraseMode
            val icon = menuItemRecord.icon
            // mutate() gives this item its own drawable state, so the tint does not spread to
            // other users of the same icon; record is tinted with the danger colour while
            // recording.
            icon?.mutate()?.setColorFilter(resources.getColor(if (mRecording) R.color.danger else primaryTextColorId), PorterDuff.Mode.SRC_ATOP)
        }
        if (menuItemMetronome != null) {
            menuItemMetronome.isVisible = !editOrEraseMode
            val icon = menuItemMetronome.icon
            icon?.mutate()?.setColorFilter(resources.getColor(if (mActivity!!.metronomeActive) R.color.accent else primaryTextColorId), PorterDuff.Mode.SRC_ATOP)
        }
        menuItemErase?.isVisible = !editOrEraseMode
        menuItemSettings?.isVisible = !editOrEraseMode
        menuItemEdit?.isVisible = !editOrEraseMode
    }

    /**
     * Empties the grid container and both parallel lists, then inflates SizeY rows of SizeX pads.
     * The next row is added only after a row is filled, so there is no trailing empty row; for
     * example 4 by 3 gives 4 rows of 3 pads, 12 entries in each list. It ends by setting the
     * sequence title and pad labels.
     */
    fun createPadsLayouts() {
        val verticalLayout = rootView!!.findViewById<LinearLayout>(R.id.verticalLayout)
        verticalLayout.removeAllViews()
        // A fresh list replaces the old one so the notes always match the newly built pads.
        mPadsMidiNotes = ArrayList<Int>()
        mPadsLayouts.clear()
        val layoutInflater = mActivity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (layoutInflater != null) {
            // The first row is added before the loop; later rows are added at the bottom of each
            // pass.
            var horizontalLayout = layoutInflater.inflate(R.layout.fragment_drumpads_row_layout, verticalLayout, false) as LinearLayout
            verticalLayout.addView(horizontalLayout)
            for (row in 0 until mActivity!!.oSong.DrumPads.SizeY) {
                for (col in 0 until mActivity!!.oSong.DrumPads.SizeX) {
                    val pad = layoutInflater.inflate(R.layout.fragment_drumpads_pad, horizontalLayout, false) as ViewGroup
                    horizontalLayout.addView(pad)
                    mPadsLayouts.add(pad)
                    // rows are laid out from the top, pad cells are counted from the bottom
                    val drumPad = mActivity!!.oSong.DrumPads.getPadByCellPosition(col, mActivity!!.oSong.DrumPads.SizeY - row - 1)
                    var midiNote: Int = 0
                    // A missing pad or a pad without a first note becomes -1, which still goes
                    // into the list to keep indexes aligned.
                    if (drumPad?.getNote(0) == null) {
                        midiNote = -1
                    } else {
                        midiNote = drumPad!!.getNote(0).midiNote
                    }
                    mPadsMidiNotes.add(midiNote)
                    // Looked up once here and captured by the listener below, so a pad with no
                    // sample stays silent until the grid is rebuilt.
                    val sample = mActivity!!.oSong.drumset.getSampleByMidiNumber(midiNote)
                    // Listener for this pad: a finger down plays or records the pad, and a finger
                    // up edits or erases it, depending on the mode flags read at touch time.
                    pad.setOnTouchListener(View.OnTouchListener setOnTouchListener@{ v, event ->
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            v.isPressed = true
                            // Playback and recording both need a sample; in erase or edit mode a
                            // touch only shows the pressed state.
                            if (!mEraseMode && !mEditMode && sample != null) {
                                var mp: MediaPlayer? = null
                                // An external file is used only if it still exists on disk;
                                // otherwise, or if creating the player fails, the bundled resource
                                // is tried when its id is positive.
                                if (sample.externalFilePath != null && File(sample.externalFilePath).exists()) {
                                    mp = MediaPlayer.create(activity, Uri.parse(sample.externalFilePath))
                                }
                                // A new MediaPlayer is created for each touch, so quick repeated
                                // hits overlap instead of cutting each other off.
                                if (mp == null && sample.resourceId > 0) {
                                    mp = MediaPlayer.create(activity, sample.resourceId)
                                }
                                if (mp != null) {
                                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC)
                                    // Each player stops and releases itself when its sound
                                    // finishes, so nothing here keeps a reference to it.
                                    mp.setOnCompletionListener { player ->
                                        player.stop()
                                        player?.release()
                                    }
                                    // PlaybackParams exists only from API 23; on older devices the
                                    // sample plays at its normal pitch.
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        val playbackParams = PlaybackParams()
                                        playbackParams.pitch = sample.minRateFactor.toFloat()
                                        mp.playbackParams = playbackParams
                                    }
                                    mp.start()
                                }
                                // Notes are recorded only while the player is running, at the
                                // sequence, bar and dot the activity reports as current; with the
                                // player stopped a touch only sounds.
                                if (mRecording && !mActivity!!.mPlayer.mStopped) {
                                    val sequenceIndex = mActivity!!.getCurrentSequenceIndex(true)
                                    val sequence = mActivity!!.oSong.getSequence(sequenceIndex)
                                    if (sequence != null) {
                                        val measure = sequence.getMeasure(mActivity!!.getPlayerBarIndex(true))
                                        if (measure != null) {
                                            val beatDot = measure.getBeatDot(mActivity!!.getPlayerDotIndex(true))
                                            if (beatDot != null) {
                                                // The hasBeat check stops a second hit on the same
                                                // dot from calling switchBeat again for a note that
                                                // is already there.
                                                if (!beatDot.hasBeat(midiNote)) {
                                                    beatDot.switchBeat(midiNote)
                                                }
                                            }
                                        } else {
                                            Log.d("Volcano", "DrumPadsDialogFragment sampleButton onTouch Measure is NULL mActivity.getPlayerBarIndex() = " + mActivity!!.getPlayerBarIndex(true))
                                        }
                                    } else {
                                        Log.d("Volcano", "DrumPadsDialogFragment sampleButton onTouch Measure is NULL mActivity.getPlayerDotIndex() = " + mActivity!!.getPlayerDotIndex(true))
                                    }
                                }
                            }
                            // Consuming ACTION_DOWN is what makes the view receive the matching
                            // ACTION_UP handled below.
                            return@setOnTouchListener true
                        }
                        if (event.action == MotionEvent.ACTION_UP) {
                            v.isPressed = false
                            // The dialog gets the same bottom-up cell coordinates used to look the
                            // pad up, not the on-screen row.
                            if (mEditMode) {
                                val fragmentManager = mActivity!!.supportFragmentManager
                                val dialogFragment = DrumPadsPadSettingsDialogFragment.newInstance(col, mActivity!!.oSong.DrumPads.SizeY - row - 1)
                                dialogFragment.show(fragmentManager, "drum_pads_pad_settings_dialog_fragment")
                            } else if (mEraseMode) {
                                // The toast names the pad's drum from EnumMidi, or "?" when no
                                // EnumMidi matches the note; the note is cleared from the current
                                // sequence only when that sequence exists.
                                val mm = EnumMidi.getEnumMidiByMidiNote(midiNote)
                                val padTitle = if (mm != null) mm.drumTitle else "?"
                                val format = resources.getString(R.string.midi_note_cleared)
                                val message = String.format(format, padTitle)
                                var sequence: Sequence? = null
                                if (mActivity!!.oSong != null) {
                                    sequence = mActivity!!.oSong.getSequence(mActivity!!.currentSequenceIndex)
                                    if (mActivity!!.oSong != null && sequence != null) {
                                        sequence.clearMidiNote(midiNote)
                                    }
                                }
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                            }
                        }
                        // Events other than ACTION_DOWN return false, including ACTION_UP after it
                        // has been handled.
                        false
                    }
                    )
                }
                // Adds the container for the next row only when another row follows.
                if (row < mActivity!!.oSong.DrumPads.SizeY - 1) {
                    horizontalLayout = layoutInflater.inflate(R.layout.fragment_drumpads_row_layout, verticalLayout, false) as LinearLayout
                    verticalLayout.addView(horizontalLayout)
                }
            }
            setSequenceNameByIndex(mActivity!!.currentSequenceIndex)
            refreshPadsLayoutsInfo()
        }
    }

    /**
     * Walks the grid in the same order createPadsLayouts used, so padIndex lines up with
     * mPadsLayouts; the grid must be built first or the indexing fails. It shows or hides the
     * erase and edit overlays and sets each pad's label.
     */
    private fun refreshPadsLayoutsInfo() {
        var padIndex = 0
        for (row in 0 until mActivity!!.oSong.DrumPads.SizeY) {
            for (col in 0 until mActivity!!.oSong.DrumPads.SizeX) {
                val pad = mActivity!!.oSong.DrumPads.getPadByCellPosition(col, mActivity!!.oSong.DrumPads.SizeY - row - 1)
                var midiNote = 0
                if (pad?.getNote(0) == null) midiNote = -1 else midiNote = pad!!.getNote(0).midiNote
                val sample = mActivity!!.oSong.drumset.getSampleByMidiNumber(midiNote)
                // Pad notes and samples are looked up again here, so labels follow the song's
                // current state even though touch listeners keep what they captured at build time.
                val padLayout = mPadsLayouts[padIndex]
                val eraseImageView = padLayout.findViewById<View>(R.id.eraseImageView)
                if (mEraseMode) {
                    eraseImageView.visibility = View.VISIBLE
                } else {
                    eraseImageView.visibility = View.GONE
                }
                val editImageView = padLayout.findViewById<View>(R.id.editImageView)
                if (mEditMode) {
                    editImageView.visibility = View.VISIBLE
                } else {
                    editImageView.visibility = View.GONE
                }
                val padTextView = padLayout.findViewById<TextView>(R.id.padTextView)
                val padTitle: String?
                if (sample != null) {
                    padTitle = sample.midiEnum.drumTitle
                } else {
                    padTextView.setTextColor(ContextCompat.getColor(mActivity!!, R.color.danger))
                    val mm = EnumMidi.getEnumMidiByMidiNote(midiNote)
                    padTitle = if (mm != null) mm.drumTitle else "."
                }
                padTextView.text = padTitle
                padIndex++
            }
        }
    }

    /**
     * Turns a sequence id into its index; a negative index, meaning the id was not found, leaves
     * the title unchanged.
     */
    private fun setSequenceName(sequenceId: Int) {
        val sequenceIndex = mActivity!!.oSong.getSequenceIndex(sequenceId)
        if (sequenceIndex >= 0) {
            setSequenceNameByIndex(sequenceIndex)
        }
    }

    /**
     * Shows the sequence title on the sequence button and as the action-bar subtitle.
     */
    private fun setSequenceNameByIndex(sequenceIndex: Int) {
        val sequence = mActivity!!.oSong.getSequence(sequenceIndex)
        if (sequence != null) {
            var currentSequenceTitle = sequence.title
            // A null or empty title is replaced by "no title #" and the sequence id, for example
            // "no title #3".
            if (currentSequenceTitle == null || currentSequenceTitle == "") {
                currentSequenceTitle = "no title #" + sequence.id
            }
            buttonSequence!!.text = currentSequenceTitle
            mActivity!!.supportActionBar?.setSubtitle(currentSequenceTitle)
        } else {
            Log.d("Volcano", "DrumPadsFragment::setSequenceNameByIndex sequence is null")
            Log.d("Volcano", "DrumPadsFragment::setSequenceNameByIndex sequence is null sequenceIndex = $sequenceIndex")
        }
    }

    /**
     * Called from outside with a sequence id, not an index; it is resolved through
     * setSequenceName.
     */
    fun setCurrentPlayingSequenceId(sequenceId: Int) {
        setSequenceName(sequenceId)
    }

    /**
     * Highlights every pad whose MIDI note is among the beats of the given dot. If the sequence,
     * measure or dot is missing, it returns early and leaves the previous highlight in place.
     */
    fun setCurrentPlayingDot(sequenceIndex: Int, measureIndex: Int, dotIndex: Int) {
        if (this.mActivity == null || this.mActivity!!.oSong == null) return
        val sequence = this.mActivity!!.oSong.getSequence(sequenceIndex)
        if (sequence == null) return
        val measure = sequence.getMeasure(measureIndex)
        if (measure == null) return
        val beatDot = measure.getBeatDot(dotIndex)
        if (beatDot == null) return
        // Pads and notes are paired by index; an empty pad's -1 is highlighted only if the dot's
        // beats contain -1.
        val padCount = mPadsLayouts.size
        for (i in 0 until padCount) {
            mPadsLayouts[i].isSelected = beatDot.beats.contains(mPadsMidiNotes[i])
        }
    }

    companion object {
        const val TAG = "drum_pads_fragment"
    }
}
