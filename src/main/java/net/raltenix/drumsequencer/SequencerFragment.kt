/*
 * Shows the song's sequencer as a scrollable list with one row per sequencer slot. From a row the
 * user can open, play, repeat, remove or copy a sequence, and the fragment can also pick a loop
 * range. onCreateView resets the activity's edit and loop-sequence state, reads the loop bounds
 * and the auto-scroll preference, wires the toolbar buttons and calls refreshUI, which rebuilds
 * every row. setCurrentPlayingSequenceIndex and highlightLoopButtons then paint rows by their
 * child position, which equals the slot index because refreshUI adds exactly one child per slot,
 * in order. While settingLoopStartEnd is true, a click on a row picks a loop bound instead of
 * opening the sequence, and both highlight methods return early.
 */
package net.raltenix.drumsequencer

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import net.raltenix.drumsequencer.utils.FragmentUtils

class SequencerFragment : Fragment() {

    /**
     * Root of the inflated layout; refreshUI returns without doing anything while this is still
     * null.
     */
    private var mRootView: ViewGroup? = null
    private var sequencesLayout: LinearLayout? = null
    private var scrollSequencesView: ScrollView? = null
    /**
     * Child position of the row currently marked as playing, or -1 for none, so
     * setCurrentPlayingSequenceIndex knows which row to restore.
     */
    private var currentPlayingSequenceIndex = 0
    /**
     * Loop start chosen during picking; -1 means the first row has not been clicked yet.
     */
    private var sequencerLoopStartTmp = 0
    private var sequencerLoopEndTmp = 0
    /**
     * True between pressing the loop button and picking the end row. It changes the row click
     * handlers, hides the per-row buttons and blocks highlight updates.
     */
    private var settingLoopStartEnd = false
    /**
     * In-memory copy of the auto-scroll preference, kept in sync by the auto-scroll button.
     */
    private var autoScroll = false
    /**
     * Host activity, set in onCreate. Most code here dereferences it with !!, so it must be a
     * MainActivity by then.
     */
    var mActivity: MainActivity? = null

    /**
     * Enables the options menu so onCreateOptionsMenu is called, and casts the host to
     * MainActivity; a different host type would make the cast throw.
     */
    @SuppressLint("ApplySharedPref")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        mActivity = activity as MainActivity?
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.sequencer, menu)
    }

    /**
     * Returns false for every item, handled ones included, so the selection is reported as not
     * consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_song_settings -> {
                FragmentUtils.showSongFragment(mActivity)
                false
            }
            R.id.action_save -> {
                mActivity!!.saveSong(false)
                false
            }
            else -> {
                false
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Clears the edit index and the loop-on-one-sequence state before building the view, and
        // repositions the player on the current sequencer slot with -1 as its last argument.
        mActivity?.run {
            currentSequenceEditId = -1
            setCurrentSequencerSequenceEditIndex(-1)
            setPlayerSequencerSequenceIndex(currentSequencerSequenceCpt, false, false, -1)
            isLoopSequence = false
            setLoopSequenceNextSequenceIndex(-1)
        }

        // Inflate the layout for this fragment
        val inflatedView = inflater.inflate(R.layout.fragment_sequencer, container, false)
        mRootView = inflatedView as ViewGroup
        val actionBar = mActivity!!.supportActionBar
        actionBar?.setTitle(R.string.sequencer)
        val oSong = mActivity!!.oSong
        var title = oSong.title
        // A null or empty song title shows the no_title string as the subtitle instead of a blank
        // one.
        if (title.isNullOrEmpty()) {
            title = resources.getString(R.string.no_title)
        }
        if (actionBar != null) {
            actionBar.subtitle = title
            actionBar.setHomeButtonEnabled(true)
        }
        // Unlocks the drawer so it can be opened from this screen.
        mActivity!!.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        sequencesLayout = mRootView?.findViewById(R.id.layoutSequences)
        scrollSequencesView = mRootView?.findViewById(R.id.scrollSequencesView)
        // The rows are about to be rebuilt, so there is no earlier playing row whose background
        // needs restoring.
        currentPlayingSequenceIndex = -1
        sequencerLoopStartTmp = mActivity!!.playerLoopStart
        sequencerLoopEndTmp = mActivity!!.playerLoopEnd
        settingLoopStartEnd = false
        val autoScrollButton =
            mRootView!!.findViewById<ImageButton>(R.id.buttonAutoScroll)
        val sharedPref = mActivity!!.getPreferences(Context.MODE_PRIVATE)
        // A missing preference counts as enabled.
        autoScroll = sharedPref.getBoolean(getString(R.string.autoscroll), true)
        autoScrollButton.isSelected = autoScroll
        // Flips the flag, persists it with apply() (written in the background), and updates the
        // button state and message to match.
        autoScrollButton.setOnClickListener(View.OnClickListener {
            autoScroll = !autoScroll
            val editor = sharedPref.edit()
            editor.putBoolean(getString(R.string.autoscroll), autoScroll)
            editor.apply()
            if (autoScroll) {
                autoScrollButton.isSelected = true
                Toast.makeText(
                    activity, R.string.autoScrollEnabled,
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                autoScrollButton.isSelected = false
                Toast.makeText(
                    activity, R.string.autoScrollDisabled,
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
        val loopStartEndButton =
            mRootView!!.findViewById<ImageButton>(R.id.buttonLoopStartEnd)
        // A start bound of 0 or more means a loop range is active, so the button starts out
        // selected.
        if (mActivity!!.playerLoopStart >= 0) {
            loopStartEndButton.isSelected = true
        }
        // Works as a toggle. If picking is in progress or a loop exists, both bounds are cleared
        // to -1 and picking ends. Otherwise picking mode starts with no start chosen. Either way
        // refreshUI rebuilds the rows so their click handlers and button visibility match the new
        // mode.
        loopStartEndButton.setOnClickListener {
            if (settingLoopStartEnd || mActivity!!.playerLoopStart != -1) {
                settingLoopStartEnd = false
                mActivity!!.playerLoopStart = -1
                mActivity!!.playerLoopEnd = -1
                sequencerLoopStartTmp = -1
                sequencerLoopEndTmp = -1
                loopStartEndButton.isSelected = false
                refreshUI()
            } else {
                settingLoopStartEnd = true
                sequencerLoopStartTmp = -1
                loopStartEndButton.isSelected = true
                refreshUI()
                Toast.makeText(activity, R.string.message_choose_first_loop_sequence,
                    Toast.LENGTH_SHORT).show()
            }
        }
        val createSequenceButton = mRootView!!.findViewById<ImageButton>(R.id.buttonCreateSequence)
        createSequenceButton.setOnClickListener {
            // Passes -1 instead of the id of an existing sequence.
            FragmentUtils.showSequenceSettingsFragment(mActivity, -1)
        }
        refreshUI()
        return mRootView
    }

    /**
     * Rebuilds the whole list. It clears all rows, then, for each sequencer slot, inflates a row
     * and fills in the title, tempo, repeat count and color, attaching handlers that depend on
     * settingLoopStartEnd. Afterwards it reapplies the playing mark and then the loop highlight.
     * That order matters: highlightLoopButtons skips the playing row, so that row keeps its
     * playing background.
     */
    @SuppressLint("SetTextI18n")
    fun refreshUI() {
        if (mActivity == null || mRootView == null) {
            return
        }
        val inflater = mActivity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater == null) {
            return
        }

        // Buttons management
        val buttonStopLoopSequence =
            mRootView!!.findViewById<ImageButton>(R.id.buttonStopLoopSequence)
        // This listener is reattached on every refresh. Stopping the loop resets the dot index to
        // 0, then re-marks the current slot; because isLoopSequence is already false, that call
        // hides the loop icon and does not show it again.
        buttonStopLoopSequence.setOnClickListener { v ->
            if (mActivity!!.isLoopSequence) {
                mActivity!!.isLoopSequence = false
                mActivity!!.setPlayerDotIndex(0)
                setCurrentPlayingSequenceIndex(
                    mActivity!!.currentSequencerSequenceCpt,
                    "SequencerFragment::refreshUI buttonStopLoopSequence onClick"
                )
                Toast.makeText(
                    activity, "Loop on sequence stopped",
                    Toast.LENGTH_SHORT
                ).show()
                v.visibility = View.GONE
            }
        }
        if (!mActivity!!.isLoopSequence) {
            buttonStopLoopSequence.visibility = View.GONE
        } else {
            buttonStopLoopSequence.visibility = View.VISIBLE
            buttonStopLoopSequence.isSelected = true
        }
        // After this, child i of sequencesLayout is built for sequencer slot i, which the
        // highlight methods rely on.
        sequencesLayout?.removeAllViews()
        // Only writes a debug log; no other action is taken here.
        if (mActivity!!.oSong == null) {
            Log.d("LYDE", "ActivitySequencer::refreshUI mActivity.oSong is NULL")
        }
        val sequencerSequenceCount =
            mActivity!!.oSong.sequencer.nbSequences

        // Loop for each sequence
        for (sequencerSequenceIndex in 0 until sequencerSequenceCount) {

            val lparams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Resolves sequencer slot to sequence id, then to the song's sequence index, then to
            // the sequence. A null result still leaves an empty row in place, so positions stay
            // aligned with slots.
            val sequence = mActivity!!.oSong.getSequence(
                mActivity!!.oSong.getSequenceIndex(
                    mActivity!!.oSong.sequencer.getSequenceId(sequencerSequenceIndex)
                )
            )
            val view = inflater.inflate(
                R.layout.fragment_sequencer_sequence,
                sequencesLayout, false
            )
            val linearLayout = view as LinearLayout
            sequencesLayout?.addView(linearLayout, lparams)
            if (sequence != null) {
                val sequenceId: Int = sequence.id
                var textView = linearLayout.findViewById<TextView>(R.id.sequenceTitle)
                textView.text = sequence.getDisplayTitle(resources.getString(R.string.no_name_numbered))
                textView = linearLayout.findViewById(R.id.sequenceInfos)
                // Tempo text appears only when the sequence has its own tempo; otherwise the line
                // is hidden.
                if (!sequence.InheritTempo()) {
                    val s = String.format(getString(R.string.bpm_vith_value), sequence.tempo)
                    textView.text = s
                } else {
                    textView.visibility = View.GONE
                }
                if (!settingLoopStartEnd) {
                    linearLayout.setOnClickListener { FragmentUtils.showSequenceFragment(mActivity, sequenceId, sequencerSequenceIndex) }
                } else {
                    // First click stores the start slot and marks that row with the loop
                    // background. A later click on a slot at or after the start sets the end: the
                    // clicked slot, or the last slot if the start row is clicked again. For
                    // example, with 5 slots and start 1, clicking 3 gives loop 1..3 and clicking 1
                    // gives loop 1..4. The bounds go to the activity, picking ends and the list is
                    // rebuilt.
                    linearLayout.setOnClickListener {
                        if (sequencerLoopStartTmp == -1) {
                            sequencerLoopStartTmp = sequencerSequenceIndex
                            highlightLoopButtons(false)
                            linearLayout.setBackgroundResource(
                                R.drawable.list_item_st_loop_start_end
                            )
                            Toast.makeText(mActivity, R.string.message_choose_start_loop_sequence,
                                    Toast.LENGTH_SHORT).show()
                        } else if (sequencerSequenceIndex >= sequencerLoopStartTmp) {
                            sequencerLoopEndTmp = if (sequencerSequenceIndex > sequencerLoopStartTmp) {
                                sequencerSequenceIndex
                            } else {
                                (mActivity!!.oSong.sequencer.nbSequences) - 1
                            }
                            mActivity!!.playerLoopStart = sequencerLoopStartTmp
                            mActivity!!.playerLoopEnd = sequencerLoopEndTmp
                            sequencerLoopStartTmp = -1
                            sequencerLoopEndTmp = -1
                            highlightLoopButtons(true)
                            Toast.makeText(mActivity, R.string.message_choose_end_loop_sequence,
                                    Toast.LENGTH_SHORT).show()
                            settingLoopStartEnd = false
                            refreshUI()
                        } else {
                            sequencerLoopEndTmp = -1
                            Toast.makeText(activity,
                                R.string.message_choose_another_loop_sequence,
                                Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                // Repeat text
                var repeatCpt = 1
                val repeatTextView = linearLayout.findViewById<TextView>(R.id.repeatTextView)
                // Rows show the repeat label only for counts above 1; a missing slot keeps the
                // default of 1 and shows no label.
                val songSequencerSequence = mActivity!!.song.sequencer.getSequence(sequencerSequenceIndex)
                if (songSequencerSequence != null) {
                    repeatCpt = songSequencerSequence.repeat
                    if (repeatCpt > 1) {
                        repeatTextView.text = getString(R.string.x_integer, repeatCpt)
                    }
                }

                // Load icon
                val selectSequenceButton = linearLayout.findViewById<ImageButton>(R.id.selectSequenceButton)
                // While picking, the select button is hidden, so the only action on a row is
                // choosing a bound.
                if (settingLoopStartEnd) {
                    selectSequenceButton.visibility = View.GONE
                } else {
                    selectSequenceButton.setOnClickListener {
                        FragmentUtils.showSequencerSelectSequenceDialogFragment(
                            mActivity,
                            sequencerSequenceIndex
                        )
                    }
                }

                // Menu icon
                val buttonMenu = linearLayout.findViewById<ImageButton>(R.id.buttonMenu)
                if (settingLoopStartEnd) {
                    buttonMenu.visibility = View.GONE
                }
                // Each menu action uses the slot index and sequenceId captured when the row was
                // built. These stay correct only because any change to the slots is followed by
                // refreshUI, as removeSequence does.
                buttonMenu.setOnClickListener { v ->
                    val popup = PopupMenu(mActivity!!, v)
                    val inflater = popup.menuInflater
                    inflater.inflate(R.menu.sequencer_sequence_menu, popup.menu)
                    popup.setOnMenuItemClickListener { item ->
                        popup.dismiss()
                        when (item.itemId) {
                            R.id.remove -> removeSequence(sequencerSequenceIndex)
                            R.id.repeat -> {
                                val fm = mActivity!!.supportFragmentManager
                                SequencerSequenceRepeatDialogFragment.newInstance(sequencerSequenceIndex)
                                    .show(fm, "sequencer_sequence_repeat_dialog_fragment")
                            }
                            R.id.settings -> FragmentUtils.showSequenceSettingsFragment(
                                mActivity,
                                sequenceId
                            )
                            R.id.duplicate -> FragmentUtils.showDuplicateSequenceDialogFragment(
                                mActivity,
                                sequenceId,
                                sequencerSequenceIndex
                            )
                            R.id.copy_shared -> FragmentUtils.showCreateSequenceSharedCopyDialogFragment(
                                mActivity,
                                sequenceId,
                                sequencerSequenceIndex
                            )
                        }
                        true
                    }
                    popup.show()
                }

                // Color button management
                val colorButton = linearLayout.findViewById<ImageButton>(R.id.colorButton)
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // which would end the refresh midway.
                val color = Color.parseColor(sequence.color)
                colorButton.background.setColorFilter(color, PorterDuff.Mode.DARKEN)
                // Reads the slot's sequence and repeat count when clicked, not when the row was
                // built. If the player is fully stopped (stopped and not stopping), it starts
                // playback from this slot; otherwise it moves the running player to this slot with
                // its repeat count.
                colorButton.setOnClickListener {
                    val songSequence = mActivity!!.song.sequencer.getSequence(sequencerSequenceIndex)
                    val sequenceId = songSequence.sequenceId
                    val sequenceIndex = mActivity!!.song.getSequenceIndex(sequenceId)
                    val repeat = mActivity!!.song.sequencer.getSequence(sequencerSequenceIndex).repeat
                    if (mActivity!!.mPlayer.mStopped && !mActivity!!.mPlayer.mStopping) {
                        if (mActivity != null) {
                            mActivity!!.play(sequenceIndex, sequencerSequenceIndex, false)
                        }
                    } else {
                        if (mActivity != null) {
                            mActivity!!.setPlayerSequencerSequenceIndex(sequencerSequenceIndex, false, false, repeat)
                        }
                    }
                }
            }
        }
        // Restores the playing mark on the freshly built rows, then paints the loop range around
        // it.
        setCurrentPlayingSequenceIndex(
            mActivity!!.currentSequencerSequenceCpt,
            "SequencerFragment::refreshUI"
        )
        highlightLoopButtons(true)
    }

    /**
     * Reads the sequence id before deleting the slot, because the slot is gone afterwards. On
     * success it rebuilds the list. Then, if no remaining slot uses that sequence, it asks whether
     * to delete the sequence from the song as well. The negative button does nothing, and a failed
     * slot deletion shows a message only.
     */
    fun removeSequence(_sequencerIndex: Int) {
        val sequenceId =
            mActivity!!.oSong.sequencer.getSequenceId(_sequencerIndex)
        val deleted =
            mActivity!!.oSong.sequencer.deleteSequence(_sequencerIndex)
        if (deleted) {
            Toast.makeText(mActivity, R.string.message_sequence_removed,
                    Toast.LENGTH_SHORT).show()
            refreshUI()
            val nbreUse =
                mActivity!!.oSong.sequencer.getSequencesUsageCount(sequenceId)
            if (nbreUse == 0) {
                val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            // If the activity or song is gone this yields false; a missing index
                            // is passed on as -1.
                            val sequenceDeleted: Boolean = mActivity?.oSong?.run {
                                deleteSequence(
                                    mActivity?.oSong?.getSequenceIndex(sequenceId) ?: -1
                                )
                            } ?: false
                            val sequenceDeletedToast: Toast =
                                if (sequenceDeleted)
                                    Toast.makeText(activity, R.string.message_sequence_deleted, Toast.LENGTH_SHORT)
                                else
                                    Toast.makeText(activity, R.string.message_sequence_not_deleted, Toast.LENGTH_SHORT)
                            sequenceDeletedToast.show()
                        }
                    }
                }
                val builder: AlertDialog.Builder =
                    AlertDialog.Builder(mActivity!!)
                builder.setMessage(R.string.confirm_delete_unused_sequence)
                    .setPositiveButton(R.string.yes, dialogClickListener)
                    .setNegativeButton(R.string.no, dialogClickListener)
                    .show()
            }
        } else {
            Toast.makeText(mActivity, R.string.message_sequence_not_removed,
                    Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Moves the playing mark to the given row. It returns without changes for an index outside the
     * current rows and while picking loop bounds.
     */
    fun setCurrentPlayingSequenceIndex(sequencerSequenceIndex: Int, from: String) {

        if ((sequencerSequenceIndex < 0) || (sequencesLayout == null) || (sequencerSequenceIndex >= sequencesLayout!!.childCount))
            return
        var loopImageView : ImageView?
        if ( settingLoopStartEnd ) return
        // The previous playing row gets the loop background if it lies inside the loop range,
        // otherwise the plain one, and loses its loop icon. With no loop both bounds are -1, so no
        // row index of 0 or more can fall inside the range. With loop 2..4 and previous row 3, row
        // 3 goes back to the loop background.
        if ( (currentPlayingSequenceIndex >= 0) && sequencesLayout != null && currentPlayingSequenceIndex < sequencesLayout!!.childCount ) {
            if ( currentPlayingSequenceIndex >= mActivity!!.playerLoopStart && currentPlayingSequenceIndex <= mActivity!!.playerLoopEnd ) {
                sequencesLayout!!.getChildAt(currentPlayingSequenceIndex).setBackgroundResource(R.drawable.list_item_st_loop_start_end)
                sequencesLayout!!.getChildAt(currentPlayingSequenceIndex).setSelected(false);
            } else {
                sequencesLayout!!.getChildAt(currentPlayingSequenceIndex).setBackgroundResource(R.drawable.list_item);
                sequencesLayout!!.getChildAt(currentPlayingSequenceIndex).setSelected(false);
            }
            loopImageView = sequencesLayout!!.getChildAt(currentPlayingSequenceIndex).findViewById<View>(R.id.loopImageView) as ImageView?
            loopImageView?.visibility = View.GONE
        }
        currentPlayingSequenceIndex = sequencerSequenceIndex
        // The playing row always uses the plain background in the selected state, even inside the
        // loop range; highlightLoopButtons skips it for the same reason.
        sequencesLayout!!.getChildAt(currentPlayingSequenceIndex).setBackgroundResource(R.drawable.list_item)
        sequencesLayout!!.getChildAt(currentPlayingSequenceIndex).setSelected(true);
        if (mActivity != null && mActivity!!.isLoopSequence) {
            loopImageView = sequencesLayout!!.getChildAt(currentPlayingSequenceIndex).findViewById<View>(R.id.loopImageView) as ImageView?
            loopImageView?.visibility = View.VISIBLE
        }
        // The row's top is relative to sequencesLayout, the scroll content, so scrolling to it
        // brings the row to the top of the view.
        if (autoScroll && scrollSequencesView != null) {
            var top = 0
            if (sequencesLayout != null) top = sequencesLayout!!.getChildAt(
                currentPlayingSequenceIndex).top
            scrollSequencesView!!.smoothScrollTo(0, top)
        }
    }

    /**
     * With true, it paints rows in the loop range, except the playing row, with the loop
     * background and leaves other rows unchanged. With false, it resets every row to the default
     * card background. It does nothing while picking bounds.
     */
    private fun highlightLoopButtons(highlight: Boolean) {
        if ( settingLoopStartEnd )
            return
        for ( cpt in 0 until (sequencesLayout?.childCount ?: 0) ) {
            if ( highlight ) {
                // The playing row keeps the mark setCurrentPlayingSequenceIndex gave it.
                if ((cpt >= mActivity!!.playerLoopStart) && (cpt <= mActivity!!.playerLoopEnd) && (cpt != currentPlayingSequenceIndex)) {
                    sequencesLayout?.getChildAt(cpt)
                        ?.setBackgroundResource(R.drawable.list_item_st_loop_start_end)
                    sequencesLayout?.getChildAt(cpt)?.setSelected(false)
                }
            } else {
                sequencesLayout?.getChildAt(cpt)
                    ?.setBackgroundResource(R.drawable.cardview_default)
            }
        }
    }

    /**
     * TAG names this fragment; newInstance attaches an empty argument bundle.
     */
    companion object {
        const val TAG = "sequencer_fragment"

        @JvmStatic
        fun newInstance(): SequencerFragment =
            SequencerFragment().apply {
                arguments = Bundle().apply {
                }
            }
    }
}
