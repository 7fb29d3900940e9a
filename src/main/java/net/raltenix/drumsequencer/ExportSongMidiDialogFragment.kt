/*
 * Exports the current song's sequencer arrangement as MIDI files under the external storage save
 * folder. It writes either one combined file, with tempo, marker and drum tracks, or one file per
 * arrangement entry in a folder named after the export. onCreateDialog builds the views, prefills
 * the name from the song and wires the buttons, and every edit of the name rechecks whether the
 * target file exists so that either OK or Replace is offered. Both exports hide the inputs, mark a
 * progress dot per entry through refreshSequenceCpt, write through the MIDI library and then call
 * exportFinished. exportFinished stores filePath, which the share, open and copy handlers read.
 * Playback is stopped when the dialog is built and again on dismiss.
 */
package net.raltenix.drumsequencer

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.FileProvider

import com.google.android.gms.ads.AdRequest
import com.leff.midi.MidiFile
import com.leff.midi.MidiTrack
import com.leff.midi.event.ProgramChange
import com.leff.midi.event.meta.Marker
import com.leff.midi.event.meta.Tempo
import com.leff.midi.event.meta.Text
import com.leff.midi.event.meta.TimeSignature
import com.leff.midi.event.meta.TrackName

import java.io.File
import java.io.IOException

import net.raltenix.drumsequencer.enumeration.EnumSample
import net.raltenix.drumsequencer.project.BeatDot
import net.raltenix.drumsequencer.project.Measure
import net.raltenix.drumsequencer.project.Sequence
import net.raltenix.drumsequencer.project.SongSequencerSequence
import net.raltenix.drumsequencer.utils.StringUtils

/**
 * View fields are assigned in onCreateDialog and stay null before it; every use goes through safe
 * calls.
 */
class ExportSongMidiDialogFragment : AppCompatDialogFragment() {
    // the fragment locates the activity when it is created.
    private var mActivity: MainActivity? = null


    private var rootView: View? = null
    private var okButton: Button? = null
    private var replaceButton: Button? = null

    private var inputsScrollView: ScrollView? = null
    private var sequencesDotsLayout: LinearLayout? = null
    private var exportNameEditText: EditText? = null
    /**
     * Empty until exportFinished sets it. After a separate-sequences export it holds the folder
     * path rather than a .mid file.
     */
    private var filePath: String = ""
    /**
     * Only saveFile reads this. Position 1 turns on the tom remapping; every other position keeps
     * the numbers as they are.
     */
    private var mTomsNotesTypeSpinner: Spinner? = null
    private var sequenceInfoTextView: TextView? = null
    private var mSuccessTextView: TextView? = null
    private var mSuccessFilePathTextView: TextView? = null
    private var fileExistsTextView: TextView? = null
    private var cancelButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        this.mActivity?.stop(false)

        val builder = AlertDialog.Builder(this.requireContext(), R.style.AppTheme_AlertDialog)
        builder.setIcon(R.drawable.icon_file_audio_o_424542)

        // Inflate the dialog layout
        rootView = View.inflate(activity, R.layout.dialog_fragment_export_song_midi, null)

        builder.setView(rootView)

        val dialog = builder.create()
        dialog.setTitle(R.string.export_to_midi)

        inputsScrollView = rootView?.findViewById(R.id.inputsScrollView)
        sequencesDotsLayout = rootView?.findViewById(R.id.sequencesDotsLayout)

        // sequences information
        val nbSequences = this.mActivity?.oSong?.sequencer?.nbSequences ?: 0
        // Adds one button per arrangement entry, 20 px high. Each has width 0 and weight 1, so
        // they share the row equally. refreshSequenceCpt marks them pressed by the same index, so
        // the count must follow nbSequences.
        for (sequencerSequenceIndex in 0 until nbSequences) {
            val button = Button(this.activity)
            val params = LinearLayout.LayoutParams(
                0,
                20,
                1.0f
            )
            sequencesDotsLayout?.addView(button, params)
        }

        exportNameEditText = rootView?.findViewById(R.id.exportNameEditText)
        val exportName: String

        var name: String? = null
        val oArtistName = this.mActivity?.oSong?.artistName
        val oSongTitle = this.mActivity?.oSong?.title

        // If both values are non-empty, the name is artist and title joined through the
        // strings_dash_separator format. If only the artist is set, the name is the artist.
        // Otherwise it is the title, even when the title is empty. If both are null, name stays
        // null before it is cleaned.
        if (oArtistName != null &&  (this.mActivity?.oSong?.artistName?.length ?: 0) > 0 &&
            oSongTitle != null && (this.mActivity?.oSong?.title?.length ?: 0) > 0) {
            name = this.getString(
                R.string.strings_dash_separator,
                this.mActivity?.oSong?.artistName,
                this.mActivity?.oSong?.title
            )
        } else {
            if (oArtistName != null && (this.mActivity?.oSong?.artistName?.length ?: 0) > 0) {
                name = this.mActivity?.oSong?.artistName
            } else {
                if (oSongTitle != null) {
                    name = this.mActivity?.oSong?.title
                }
            }
        }

        name = StringUtils.removeAnnoyingCharacters(name)
        exportName = name.trim()


        exportNameEditText?.setText(exportName)

        // The typed text is never altered here; a disallowed character only raises a toast.
        // Stripping happens each time the name is read, and the existence check reruns on every
        // change.
        exportNameEditText?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (StringUtils.containsAnnoyingCharacters(s.toString())) {
                    Toast.makeText(
                        activity,
                        resources.getString(R.string.unauthorized_character),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                checkFileNameExists()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {}
        })

        filePath = ""
        sequenceInfoTextView = rootView?.findViewById(R.id.sequenceInfoTextView)
        mSuccessTextView = rootView?.findViewById(R.id.successTextView)
        mSuccessFilePathTextView = rootView?.findViewById(R.id.successFilePathTextView)
        // Tapping the shown path copies filePath to the clipboard. The toast is shown even when no
        // clipboard service is returned.
        mSuccessFilePathTextView?.setOnClickListener(View.OnClickListener {
            val clipboard = mActivity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            val clip = ClipData.newPlainText("exported file", filePath)
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip)
            }
            Toast.makeText(mActivity, "path copied to clipboard" , Toast.LENGTH_LONG).show()
        })

        mTomsNotesTypeSpinner = rootView?.findViewById(R.id.tomsNotesTypeSpinner)
        // Entries come from an array resource, so their order decides which position saveFile
        // treats as index 1.
        val spinnerArray = resources.getStringArray(R.array.midi_export_drum_notes_type)

        val spinnerArrayAdapter: ArrayAdapter<String> = ArrayAdapter<String>(
            this.requireContext(),
            android.R.layout.simple_spinner_item,
            spinnerArray
        )
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mTomsNotesTypeSpinner?.adapter = spinnerArrayAdapter

        val shareFileButton = rootView?.findViewById<Button>(R.id.shareFileButton)
        // Sends the exported file as a one-element EXTRA_STREAM list. FileProvider builds the
        // content URI under the authority packageName + ".provider". It throws if the file lies
        // outside the paths configured for that provider.
        shareFileButton?.setOnClickListener ( View.OnClickListener {
            val file = File(filePath)

            val intent = Intent()
            intent.action = Intent.ACTION_SEND_MULTIPLE

            intent.type = "text/html"

            intent.putExtra(
                Intent.EXTRA_SUBJECT,
                getString(R.string.share_file_subject, file.name)
            )
            intent.putExtra(
                Intent.EXTRA_TEXT,
                fromHtml(getString(R.string.share_file_body)))
            val uri = FileProvider.getUriForFile(
                requireContext(),
                requireContext().packageName + ".provider",
                file
            )

            val uris: ArrayList<Uri> = ArrayList<Uri>()
            uris.add(uri)
            intent.putParcelableArrayListExtra(
                Intent.EXTRA_STREAM,
                uris
            )
            startActivity(Intent.createChooser(intent, getString(R.string.share)))
        })

        val openFileButton = rootView?.findViewById<Button>(R.id.openFileButton)
        // Opens the file as audio/midi. The read-grant flag lets the chosen app read the content
        // URI.
        openFileButton?.setOnClickListener ( View.OnClickListener {
            val file = File(filePath)
            val uri = FileProvider.getUriForFile(
                requireContext(),
                requireContext().packageName + ".provider",
                file
            )

            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "audio/midi")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            val intentChooser = Intent.createChooser(intent, "Choose an application to open with:")
            startActivity(intentChooser)
        })

        val openFileFolderButton = rootView?.findViewById<Button>(R.id.openFileFolderButton)
        // Builds the URI for the parent directory of filePath and asks for an app that handles the
        // "resource/folder" type.
        openFileFolderButton?.setOnClickListener ( View.OnClickListener {
            val file = File(filePath)

            val intent = Intent(Intent.ACTION_VIEW)
            val uri = FileProvider.getUriForFile(
                requireContext(),
                requireContext().packageName + ".provider",
                file.parentFile
            )
            intent.setDataAndType(uri, "resource/folder")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val intentChooser = Intent.createChooser(intent, getString(R.string.choose_app_to_open_folder))
            startActivity(intentChooser)
        })

        fileExistsTextView = rootView?.findViewById(R.id.fileExistsTextView)

        cancelButton = rootView?.findViewById(R.id.cancelButton)
        cancelButton?.setOnClickListener (View.OnClickListener { dismiss() })

        okButton = rootView?.findViewById(R.id.okButton)
        // OK and Replace run the same export. checkFileNameExists only decides which of them is
        // usable, and writing to an existing path replaces that file.
        okButton?.setOnClickListener(View.OnClickListener {
            saveFile()
        })
        replaceButton = rootView?.findViewById(R.id.replaceButton)
        replaceButton?.setOnClickListener(View.OnClickListener {
            saveFile()
        })

        val exportSeparateSequencesButton = rootView?.findViewById<Button>(R.id.exportSeparateSequencesButton)
        exportSeparateSequencesButton?.setOnClickListener(View.OnClickListener { exportSeparateSequences() })

        // Sets the button state for the prefilled name before the dialog appears.
        checkFileNameExists()

        return dialog
    }

    /**
     * Stops playback, turns off WAV export mode and then polls mStopping every 50 ms. It gives up
     * after 3000 ms, that is 60 sleeps, and sleeps on whichever thread delivers onDismiss before
     * super.onDismiss runs.
     */
    override fun onDismiss(dialog: DialogInterface) {
        this.mActivity?.stop(false)
        this.mActivity?.mPlayer?.setExportWavMode(false);
        var sleepCpt = 0
        while (
            this.mActivity != null
            && this.mActivity?.mPlayer != null
            && this.mActivity?.mPlayer!!.mStopping
            && sleepCpt < 3000
        ) {
            // Wait until the player has completely stopped
            Log.d("Volcano", "Volcano Player::okButton::OnClickListener wait while player mStopping sleepCpt = " + sleepCpt)

            val sleepValue: Long = 50
            // The counter holds milliseconds slept, not loop passes.
            sleepCpt += sleepValue.toInt()
            try {
                Thread.sleep(sleepValue)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        super.onDismiss(dialog)
    }

    /**
     * Cleans and trims the name the same way saveFile does, so the checked path is the one
     * saveFile will write: storage root, then sd_card_save_folder, then name plus ".mid". If the
     * file exists, OK stays visible but disabled, and Replace and the warning appear. Otherwise OK
     * is shown and enabled, and both are hidden.
     */
    private fun checkFileNameExists() {
        var exportName: String = exportNameEditText?.text.toString()
        exportName = StringUtils.removeAnnoyingCharacters(exportName)
        exportName = exportName.trim()

        val sd = File(
            Environment.getExternalStorageDirectory().toString()
                    + "/" + this.resources.getString(R.string.sd_card_save_folder)
        )
        val f = File(sd, File.separator + exportName + ".mid")
        if (f.exists()) {
            okButton?.isEnabled = false
            replaceButton?.visibility = View.VISIBLE
            fileExistsTextView?.visibility = View.VISIBLE
        } else {
            okButton?.visibility = View.VISIBLE
            okButton?.isEnabled = true
            replaceButton?.visibility = View.GONE
            fileExistsTextView?.visibility = View.GONE
        }
    }

    /**
     * index looks up the song sequence for its title, and sequencerSequenceIndex is the position
     * in the arrangement, shown 1-based. For example, position 2 of 5 shows "3/5 <title>" in the
     * exporting format.
     */
    private fun refreshSequenceCpt(index: Int, sequencerSequenceIndex: Int) {
        val oExportedSequence = this.mActivity?.oSong?.getSequence(index)
        val nbSequences = this.mActivity?.oSong?.sequencer?.nbSequences ?: 0
        val sequenceTitle = oExportedSequence?.displayTitle ?: ""
        sequenceInfoTextView?.text = String.format(
            this.resources.getString(R.string.exporting),
            "${sequencerSequenceIndex + 1}/${nbSequences} $sequenceTitle"
        )

        // The range check skips positions that have no dot button.
        if (sequencerSequenceIndex in 0 until (sequencesDotsLayout?.childCount ?: 0)) {
            for (i in 0..sequencerSequenceIndex) {
                sequencesDotsLayout?.getChildAt(sequencerSequenceIndex)?.isPressed = true
            }
        }
    }

    /**
     * Brings Cancel back as the way to close the dialog. It stores the path used by the share,
     * open and copy handlers and swaps the progress dots for the success views.
     */
    private fun exportFinished(filePath: String) {
        cancelButton?.visibility = View.VISIBLE

        this.filePath = filePath
        mSuccessTextView?.visibility = View.VISIBLE
        mSuccessFilePathTextView?.text = filePath
        mSuccessFilePathTextView?.visibility = View.VISIBLE
        val intentsLinksLayout = rootView?.findViewById<LinearLayout>(R.id.intentsLinksLayout)
        intentsLinksLayout?.visibility = View.VISIBLE
        sequencesDotsLayout?.visibility = View.GONE
    }

    private fun saveFile() {

        // Hides the inputs and action buttons for the rest of the dialog. Only Cancel returns, on
        // success or on a write error.
        cancelButton?.visibility = View.GONE
        okButton?.visibility = View.GONE
        replaceButton?.visibility = View.GONE
        inputsScrollView?.visibility = View.GONE
        sequencesDotsLayout?.visibility = View.VISIBLE


        // Drumset midi number of the mSingle sample; melodic beats use numbers from it upwards
        val mGSingle = 100

        // Falls back to 0, meaning no tom remapping, when the spinner is missing.
        val midiNotesTypeIndex: Int = mTomsNotesTypeSpinner?.selectedItemPosition ?: 0

        // Start of MIDI generation
        val oSong = this.mActivity?.oSong


        // Three tracks are built. The tempo track holds time signatures and tempo, the markers
        // track holds one marker per arrangement entry, and the notes track holds every note and
        // program change.
        val tempoTrack = MidiTrack()
        var trackName = TrackName(0, 0, this.getString(R.string.tempo))
        tempoTrack.insertEvent(trackName)

        val markersTrack = MidiTrack()
        trackName = TrackName(0, 0, this.getString(R.string.markers))
        markersTrack.insertEvent(trackName)

        val notesTrack = MidiTrack()
        trackName = TrackName(0, 0, this.getString(R.string.drums))
        notesTrack.insertEvent(trackName)

        var midiSignature = TimeSignature()
        // The song-level signature defaults to 4/4 when there is no song. tempoPrecision is passed
        // as the denominator.
        val nbBeats: Int = oSong?.nbBeats ?: 4
        val tempoPrecision: Int = oSong?.tempoPrecision ?: 4
        val metronome = 24 // clocks per metronome tick
        val mdemisemiquavers = 8 // specifies the number of 32nd notes per quarter note.
        midiSignature.setTimeSignature(
            nbBeats,
            tempoPrecision,
            metronome,
            mdemisemiquavers
        )

        val midiTempo = Tempo()
        // Without a song, the tempo is 120 bpm.
        midiTempo.bpm = (oSong?.tempo ?: 120).toFloat()

        tempoTrack.insertEvent(midiSignature) // Must Be the First Event on a Track
        tempoTrack.insertEvent(midiTempo)

        val sequencer = oSong?.sequencer

        // Midi note of the sample selected for mSingle
        var singleSampleMidiNote = -1

        // singleSampleMidiNote stays -1 unless the drumset holds a sample at mGSingle.
        val sampleSingle = oSong?.drumset?.getSampleByMidiNumber(mGSingle)
        if (sampleSingle != null) {
            val enumSampleSingle =
                EnumSample.getEnumSampleByResourceName(sampleSingle.resourceName)
            singleSampleMidiNote = enumSampleSingle.MidiNote
        }

        val nbSequences = sequencer?.nbSequences ?: 0
        // Running position in ticks across the whole arrangement, at the 480 ticks per quarter set
        // as the file resolution below.
        var positionTick: Long = 0

        for (sequencerIndex in 0 until nbSequences) {
            val sequencerSequence: SongSequencerSequence? = sequencer?.getSequence(sequencerIndex)
            val sequenceId: Int = sequencer?.getSequenceId(sequencerIndex) ?: 0
            val sequenceIndex: Int = oSong?.getSequenceIndex(sequenceId) ?: -1
            val sequence: Sequence? = oSong?.getSequenceById(sequenceId)

            // Each entry adds a signature at its start tick, with the numerator from the sequence
            // and the denominator fixed at 4. The first entry's signature lands at tick 0 next to
            // the song-level one.
            midiSignature = TimeSignature(
                positionTick,
                0,
                sequence?.nbBeats ?: 4,
                4,
                metronome,
                mdemisemiquavers
            )
            tempoTrack.insertEvent(midiSignature)

            // The marker uses the sequence's display title. The fallback text numbers it
            // sequenceIndex + 1, which is 0 when the id is not found.
            val marker = Marker(
                positionTick,
                0,
                sequence?.getDisplayTitle(getString(R.string.sequence_with_number, sequenceIndex + 1))
            )
            markersTrack.insertEvent(marker)

            // A repeat of 0 writes no notes and no ticks, so that entry's marker shares its tick
            // with the next entry.
            val repeat = sequencerSequence?.repeat ?: 1
            for (i in 0 until repeat) {
                val nbMeasures: Int = sequence?.nbMeasures ?: 0
                for (measureIndex in 0 until nbMeasures) {
                    val measure: Measure? = sequence?.getMeasure(measureIndex)

                    val measureTempoPrecision: Int = measure?.tempoPrecision ?: 4
                    // One dot lasts 480 divided by the measure's precision, using integer
                    // division. Precision 4 gives 120 ticks, 2 gives 240 and 3 gives 160.
                    val midiNoteSpecificDuration = 480 / measureTempoPrecision

                    val nbDots: Int = measure?.nbDots ?: 0
                    for (dotIndex in 0 until nbDots) {
                        val dot: BeatDot? = measure?.getBeatDot(dotIndex)
                        val nbMelodicBeats:Int = dot?.nbBeats ?: 0

                        // Volume is scaled to MIDI velocity and truncated. For example, 0.5 × 127
                        // = 63.5 becomes 63, and a missing dot gives 127.
                        var velocity = (dot?.volume ?: 1.0f)
                        velocity *= 127
                        val velocityInt = velocity.toInt()

                        for (melodicBeatIndex in 0 until nbMelodicBeats) {
                            var dotMidiNumber = dot?.getBeatMidiNumber(melodicBeatIndex) ?: 0

                            // Shifts the three listed numbers down by two (43→41, 47→45, 50→48).
                            // All other numbers pass through unchanged.
                            if (midiNotesTypeIndex == 1) { // GM Midi toms notes
                                if (dotMidiNumber == 43) {
                                    dotMidiNumber = 41
                                } else if (dotMidiNumber == 47) {
                                    dotMidiNumber = 45
                                } else if (dotMidiNumber == 50) {
                                    dotMidiNumber = 48
                                }
                            }

                            // The rate or the pitch
                            val melodicBeatSemitones: Int = dot?.beatsRatesSemitones?.get(melodicBeatIndex) ?: 0

                            // Numbers from mGSingle upwards are melodic. Each gets its own
                            // channel, a program change at tick 0 and a pitch offset from 48.
                            if (dotMidiNumber >= mGSingle) {
                                // Melodic beats are written around the Midi "c2" note (48)
                                val specificMelodicMidiNumber = melodicBeatSemitones + 48
                                // Channel 0 gets program singleSampleMidiNote - 100. For example,
                                // a sample whose MidiNote is 105 gives program 5.
                                if (dotMidiNumber == mGSingle) {
                                    // mSingle goes to channel 0, its program is the position of the selected sample
                                    dotMidiNumber = 0
                                    val midiFixedUsedSingle = ProgramChange(
                                        0,
                                        dotMidiNumber,
                                        singleSampleMidiNote - mGSingle
                                    )
                                    notesTrack.insertEvent(midiFixedUsedSingle)
                                } else {
                                    // Channel and program are both the offset from 100. For
                                    // example, 102 becomes channel 2, program 2.
                                    dotMidiNumber -= mGSingle
                                    val programChange = ProgramChange(0, dotMidiNumber, dotMidiNumber)
                                    notesTrack.insertEvent(programChange)
                                }
                                // Melodic notes always use velocity 127 and ignore the dot volume.
                                // Each lasts 100 ticks.
                                notesTrack.insertNote(
                                    dotMidiNumber,
                                    specificMelodicMidiNumber,
                                    127,
                                    positionTick,
                                    100
                                )
                            } else {
                                // Drum beats go to channel 9, the zero-based General MIDI
                                // percussion channel. They keep their number as pitch, with
                                // velocity from the dot volume and 100 ticks of length.
                                notesTrack.insertNote(
                                    9,
                                    dotMidiNumber,
                                    velocityInt,
                                    positionTick,
                                    100
                                )
                            }
                        }
                        // Time moves forward once per dot, after all its beats, so the beats of
                        // one dot sound together. A dot with no beats still takes up its length.
                        positionTick += midiNoteSpecificDuration
                    }
                }
            }

            // The refresh runs after each entry's notes are generated.
            this.refreshSequenceCpt(sequenceIndex, sequencerIndex)
        }


        //Add the tracks to the file
        val tracks = ArrayList<MidiTrack>()
        tracks.add(tempoTrack)
        tracks.add(markersTrack)
        tracks.add(notesTrack)
        // 480 ticks per quarter note is the value the 480 in the dot-length formula relies on.
        val resolution = 480
        val midiFile = MidiFile(resolution, tracks)

        val sd = File(
            Environment.getExternalStorageDirectory().toString()
                    + "/" + this.resources.getString(R.string.sd_card_save_folder)
        )
        // The name is read again at save time, so edits made after the dialog opened are used.
        var exportName = (exportNameEditText?.text.toString())
        exportName = StringUtils.removeAnnoyingCharacters(exportName)
        exportName = exportName.trim()

        val output = File(sd, File.separator + exportName + ".mid")
        // On a write error, the inputs stay hidden and only Cancel comes back. The success views
        // are not shown.
        try {
            midiFile.writeToFile(output)
        } catch (e: IOException) {
            e.printStackTrace()
            // Not shown as exported; Cancel closes the dialog.
            Toast.makeText(mActivity, "error, file not saved", Toast.LENGTH_LONG).show()
            cancelButton?.visibility = View.VISIBLE
            return
        }
        this.exportFinished(output.path)

        // Load an interstitial ad unless the app comes from a promo install
        val mActivity = this.mActivity
        // A null activity also leaves mInterstitial null, so an ad request is made only with an
        // activity that is not a promo install. The ad is only loaded here, not shown.
        if (mActivity == null || !mActivity.isPromoInstall()) {
            val mInterstitial = mActivity?.mInterstitial
            if (mInterstitial != null) {
                val adRequest = AdRequest.Builder().build()
                mInterstitial.loadAd(adRequest)
            }
        }
    }

    /**
     * Writes one file per arrangement entry into a folder named after the export name. Each file
     * holds only a tempo track and a notes track, starts at tick 0, ignores repeats and the tom
     * setting, and gets no markers.
     */
    private fun exportSeparateSequences() {

        cancelButton?.visibility = View.GONE
        okButton?.visibility = View.GONE
        replaceButton?.visibility = View.GONE
        inputsScrollView?.visibility = View.GONE
        sequencesDotsLayout?.visibility = View.VISIBLE

        var c2midiNumber = -1

        // Same key as mGSingle in saveFile. Numbers at or above it are melodic.
        val c2DrumKey = 100

        // Start of MIDI generation
        val oSong = this.mActivity?.oSong

        val sequencer = oSong?.sequencer

        val sampleSingle = oSong?.drumset?.getSampleByMidiNumber(c2DrumKey)

        if (sampleSingle != null) {
            val enumSampleSingle = EnumSample.getEnumSampleByResourceName(sampleSingle.resourceName)
            c2midiNumber = enumSampleSingle.MidiNote
        }

        val nbSequences = sequencer?.nbSequences ?: 0

        val sd = File(
            Environment.getExternalStorageDirectory().toString()
                    + "/" + this.resources.getString(R.string.sd_card_save_folder)
        )

        // The folder name is stripped and trimmed as the file name in saveFile.
        val projectName = StringUtils.removeAnnoyingCharacters(exportNameEditText?.text.toString())
        // The folder path is built from the cleaned export name and created with any missing
        // parents.
        val fProjectFilePath = File(sd.path + "/" + projectName)
        if (!fProjectFilePath.exists()) {
            fProjectFilePath.mkdirs()
        }
        val filePathFolderProject = fProjectFilePath.path
        // Collects failures so that every entry is still attempted before any error is reported.
        var writeFailed = false
        for (sequencerIndex in 0 until nbSequences) {

            val tempoTrack = MidiTrack()
            val notesTrack = MidiTrack()
            val midiTempo = Tempo()
            midiTempo.bpm = (oSong?.tempo ?: 120).toFloat()

            val nbBeats: Int = oSong?.nbBeats ?: 4
            val tempoPrecision: Int = oSong?.tempoPrecision ?: 0
            val metronome = 24 // clocks per metronome tick
            val mdemisemiquavers = 8 // 32nd notes per quater note.
            val midiSignature = TimeSignature()
            // Each file repeats the song-level signature and tempo at its start.
            midiSignature.setTimeSignature(nbBeats, tempoPrecision, metronome, mdemisemiquavers)
            tempoTrack.insertEvent(midiSignature) // Must Be the First Event on a Track
            tempoTrack.insertEvent(midiTempo)

            // Events for the MIDI track

            val sequenceId = sequencer?.getSequenceId(sequencerIndex) ?: 0
            val sequenceIndex = oSong?.getSequenceIndex(sequenceId) ?: -1
            val sequence: Sequence? = oSong?.getSequenceById(sequenceId)

            val nbMeasures = sequence?.nbMeasures ?: 0
            // Restarts at 0 for each file.
            var nbTicks = 0
            for (measureIndex in 0 until nbMeasures) {
                val measure: Measure? = sequence?.getMeasure(measureIndex)

                // 1920 ticks (four quarters at 480) are split by the song's beat count and then by
                // the measure's precision. For example, 4 beats at precision 4 gives 120 ticks,
                // and 3 beats at precision 4 gives 160.
                val midiTickDuration = 1920 / (oSong?.nbBeats ?: 0) / (measure?.tempoPrecision ?: 4)

                val nbDots = measure?.nbDots ?: 0
                for (dotIndex in 0 until nbDots) {
                    val dot: BeatDot? = measure?.getBeatDot(dotIndex)

                    val nbMelodicBeats = dot?.nbBeats ?: 0
                    for (melodicBeatIndex in 0 until nbMelodicBeats) {
                        val dotMidiNumber = dot?.getBeatMidiNumber(melodicBeatIndex) ?: 0
                        val offsetInstrument = dot?.beatsRatesSemitones?.get(melodicBeatIndex) ?: 0

                        if (dotMidiNumber >= c2DrumKey) {

                            var drumKeyNote: Int
                            // Key 100 takes the drumset sample's MidiNote. Higher keys keep their
                            // own number.
                            if (dotMidiNumber == c2DrumKey) {
                                drumKeyNote = c2midiNumber
                            } else {
                                drumKeyNote = dotMidiNumber
                            }
                            val specificMidiNote = offsetInstrument + 48
                            // Key 100 maps to channel 0, and other keys to their offset from 100.
                            // For example, key 103 gives channel 3 and program 3. Key 100 gets
                            // program c2midiNumber - 100.
                            val c2Channel: Int =
                                if (dotMidiNumber == c2DrumKey) 0 else (dotMidiNumber - c2DrumKey)
                            val programChange =
                                ProgramChange(0, c2Channel, drumKeyNote - c2DrumKey)
                            notesTrack.insertEvent(programChange)
                            // Melodic notes use fixed velocity 100 and a fixed length of 600
                            // ticks.
                            notesTrack.insertNote(
                                c2Channel,
                                specificMidiNote,
                                100,
                                nbTicks.toLong(),
                                600
                            )
                        } else {
                            // Drum beats go on channel 9 with velocity 100 and last one dot. The
                            // dot volume is not used in this export.
                            notesTrack.insertNote(
                                9,
                                dotMidiNumber,
                                100,
                                nbTicks.toLong(),
                                midiTickDuration.toLong()
                            )
                        }
                    }
                    // Advances once per dot, after all beats of that dot.
                    nbTicks += midiTickDuration
                }
            }
            // Places an "End" text at 1920 ticks per measure, whatever the dot count. For example,
            // 2 measures put it at tick 3840.
            val textEvent = Text(
                (nbMeasures * 1920).toLong(),
                0,
                "End"
            )
            notesTrack.insertEvent(textEvent)
            this.refreshSequenceCpt(sequenceIndex, sequencerIndex)

            //Add the tracks to the file
            val tracks = ArrayList<MidiTrack>()
            tracks.add(tempoTrack)
            tracks.add(notesTrack)
            val resolution = 480
            val midiFile = MidiFile(resolution, tracks)

            // Files are named after the sequence's display title, stripped as the folder name,
            // inside the project folder.
            val pathName = filePathFolderProject + File.separator + StringUtils.removeAnnoyingCharacters(sequence?.displayTitle) + ".mid"
            Log.d("Volcano", "Volcano ExportSeparateSequences sequenceFileName=" + pathName)



            val f = File(pathName)
            try {
                midiFile.writeToFile(f)
            } catch (e: IOException) {
                e.printStackTrace()
                writeFailed = true
            }
        }
        // If any file failed, the error toast appears and the success screen is skipped, even if
        // other files were written.
        if (writeFailed) {
            Toast.makeText(mActivity, "error, file not saved", Toast.LENGTH_LONG).show()
            cancelButton?.visibility = View.VISIBLE
            return
        }

        // The folder path becomes filePath for the share, open and copy handlers.
        this.exportFinished(filePathFolderProject)
    }

    companion object {

        /**
         * From Android N it passes FROM_HTML_MODE_LEGACY. Earlier versions use the single-argument
         * form.
         */
        private fun fromHtml(source: String): Spanned {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
            } else {
                Html.fromHtml(source)
            }
        }

        const val TAG: String = "export_song_midi_dialog_fragment"
        /**
         * Takes no arguments; every value the dialog uses is read from the host activity's song.
         */
        fun newInstance(): ExportSongMidiDialogFragment {
            return ExportSongMidiDialogFragment()
        }
    }
}
