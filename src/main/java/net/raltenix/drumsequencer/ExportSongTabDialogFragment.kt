package net.raltenix.drumsequencer

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException

import net.raltenix.drumsequencer.enumeration.EnumMidi
import net.raltenix.drumsequencer.project.Song
import net.raltenix.drumsequencer.utils.StringUtils

/**
 * Exports the song as a plain-text drum tablature: for each sequencer slot in order, repeats
 * unrolled, the sequence title, then a line per drum used with one character per step (x for a
 * hit, - for none) and | between bars.
 */
class ExportSongTabDialogFragment : AppCompatDialogFragment() {
    private var mActivity: MainActivity? = null

    private var rootView: View? = null
    private var okButton: Button? = null
    private var replaceButton: Button? = null
    private var cancelButton: Button? = null
    private var inputsScrollView: ScrollView? = null
    private var exportNameEditText: EditText? = null
    private var fileExistsTextView: TextView? = null
    private var filePath: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(this.requireContext(), R.style.AppTheme_AlertDialog)
        builder.setIcon(R.drawable.icon_file_audio_o_424542)
        rootView = View.inflate(activity, R.layout.dialog_fragment_export_song_tab, null)
        builder.setView(rootView)
        val dialog = builder.create()
        dialog.setTitle(R.string.files_export_tab)

        inputsScrollView = rootView?.findViewById(R.id.inputsScrollView)
        exportNameEditText = rootView?.findViewById(R.id.exportNameEditText)

        // "artist - title", else the artist, else the title, as the other exports name the file.
        val artistName = this.mActivity?.oSong?.artistName ?: ""
        val songTitle = this.mActivity?.oSong?.title ?: ""
        val name = if (artistName.isNotEmpty() && songTitle.isNotEmpty()) {
            getString(R.string.strings_dash_separator, artistName, songTitle)
        } else if (artistName.isNotEmpty()) artistName else songTitle
        exportNameEditText?.setText(StringUtils.removeAnnoyingCharacters(name).trim())

        exportNameEditText?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (StringUtils.containsAnnoyingCharacters(s.toString())) {
                    Toast.makeText(activity, resources.getString(R.string.unauthorized_character), Toast.LENGTH_SHORT).show()
                }
                checkFileNameExists()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {}
        })

        rootView?.findViewById<TextView>(R.id.successFilePathTextView)?.setOnClickListener {
            val clipboard = mActivity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            clipboard?.setPrimaryClip(ClipData.newPlainText("exported file", filePath))
            Toast.makeText(mActivity, "path copied to clipboard", Toast.LENGTH_LONG).show()
        }

        rootView?.findViewById<Button>(R.id.shareFileButton)?.setOnClickListener {
            val file = File(filePath)
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_file_subject, file.name))
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".provider", file))
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(intent, getString(R.string.share)))
        }

        rootView?.findViewById<Button>(R.id.openFileButton)?.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".provider", File(filePath)), "text/plain")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(intent, "Choose an application to open with:"))
        }

        rootView?.findViewById<Button>(R.id.openFileFolderButton)?.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".provider", File(filePath).parentFile!!), "resource/folder")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(intent, getString(R.string.choose_app_to_open_folder)))
        }

        fileExistsTextView = rootView?.findViewById(R.id.fileExistsTextView)
        cancelButton = rootView?.findViewById(R.id.cancelButton)
        cancelButton?.setOnClickListener { dismiss() }
        okButton = rootView?.findViewById(R.id.okButton)
        okButton?.setOnClickListener { saveFile() }
        // Replace runs the same save; it shows only when the file already exists.
        replaceButton = rootView?.findViewById(R.id.replaceButton)
        replaceButton?.setOnClickListener { saveFile() }

        checkFileNameExists()

        return dialog
    }

    private fun getOutputFile(): File {
        val exportName = StringUtils.removeAnnoyingCharacters(exportNameEditText?.text.toString()).trim()
        val sd = File(Environment.getExternalStorageDirectory().toString() + "/" + resources.getString(R.string.sd_card_save_folder))
        return File(sd, File.separator + exportName + ".txt")
    }

    private fun checkFileNameExists() {
        val exists = getOutputFile().exists()
        okButton?.isEnabled = !exists
        replaceButton?.visibility = if (exists) View.VISIBLE else View.GONE
        fileExistsTextView?.visibility = if (exists) View.VISIBLE else View.GONE
    }

    private fun saveFile() {
        val output = getOutputFile()
        try {
            output.writeText(tablature(mActivity!!.oSong))
        } catch (e: IOException) {
            e.printStackTrace()
            // Not shown as exported.
            Toast.makeText(mActivity, "error, file not saved", Toast.LENGTH_LONG).show()
            return
        }
        okButton?.visibility = View.GONE
        replaceButton?.visibility = View.GONE
        inputsScrollView?.visibility = View.GONE
        filePath = output.path
        rootView?.findViewById<TextView>(R.id.successTextView)?.visibility = View.VISIBLE
        val successFilePathTextView = rootView?.findViewById<TextView>(R.id.successFilePathTextView)
        successFilePathTextView?.text = filePath
        successFilePathTextView?.visibility = View.VISIBLE
        rootView?.findViewById<LinearLayout>(R.id.intentsLinksLayout)?.visibility = View.VISIBLE
    }

    private fun tablature(song: Song): String {
        val tab = StringBuilder()
        val sequencer = song.sequencer
        for (sequencerIndex in 0 until sequencer.nbSequences) {
            val sequenceId = sequencer.getSequenceId(sequencerIndex)
            val sequence = song.getSequenceById(sequenceId) ?: continue
            val title = sequence.getDisplayTitle(getString(R.string.sequence_with_number, song.getSequenceIndex(sequenceId) + 1))
            val drums = EnumMidi.values().filter { it.midiNote < 100 && sequence.getMidiNoteUsageCount(it.midiNote) > 0 }
            for (i in 0 until sequencer.getSequence(sequencerIndex).repeat) {
                tab.append(title).append('\n')
                for (drum in drums) {
                    tab.append(drum.drumTitleShort.padEnd(3)).append(" |")
                    for (measureIndex in 0 until sequence.nbMeasures) {
                        val measure = sequence.getMeasure(measureIndex)
                        for (dotIndex in 0 until measure.nbDots) {
                            tab.append(if (measure.getBeatDot(dotIndex)?.hasBeat(drum.midiNote) == true) 'x' else '-')
                        }
                        tab.append('|')
                    }
                    tab.append('\n')
                }
                tab.append('\n')
            }
        }
        return tab.toString()
    }

    companion object {
        const val TAG: String = "export_song_tab_dialog_fragment"

        @JvmStatic
        fun newInstance(): ExportSongTabDialogFragment {
            return ExportSongTabDialogFragment()
        }
    }
}
