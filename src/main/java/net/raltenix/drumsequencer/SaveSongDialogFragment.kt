/*
 * Builds the save dialog and writes the chosen name back to the song. The name field is prefilled
 * from the song's stored file path with ".drs" removed, or from its artist and title. A watcher
 * checks each edit against the "<name>.drs" files in the activity's filesDir. OK stores the
 * cleaned name with ".drs" on the song's filePath and then calls saveSong(false). The host
 * MainActivity is cached in onCreate, which the fragment lifecycle runs before onCreateDialog, and
 * onCreateDialog dereferences it with !!.
 */
package net.raltenix.drumsequencer

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import java.io.File

import net.raltenix.drumsequencer.utils.StringUtils

class SaveSongDialogFragment : AppCompatDialogFragment() {
    /**
     * Holds the host activity. The cast in onCreate throws if the host is not a MainActivity.
     */
    private var mActivity: MainActivity? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(
            mActivity!!
        )
        builder.setIcon(R.drawable.icon_save_424542)
        val view: View = View.inflate(activity, R.layout.dialog_save_song, null)
        builder.setView(view)
        val dialog: Dialog = builder.create()
        dialog.setTitle(R.string.save)
        val buttonOk = view.findViewById<Button>(R.id.button_ok)
        val saveSongFileExists = view.findViewById<TextView>(R.id.saveSongFileExists)
        val saveSongInputFileTitle = view.findViewById<EditText>(R.id.saveSongInputFileTitle)
        var saveFileName = mActivity?.oSong?.filePath

        // replace removes every ".drs" in the path, not only the suffix, so "beat.drs" becomes
        // "beat".
        if (saveFileName != null) saveFileName = saveFileName.replace(".drs", "")

        // Without a stored file path, suggest "artist - title" as the file name
        if (saveFileName == null || saveFileName.isEmpty()) {
            // For example, artist "Band" and title "Groove" give "Band - Groove". An empty artist
            // gives only "Groove". If both are empty the name stays empty, which disables OK
            // further down.
            saveFileName = StringUtils.removeAnnoyingCharacters(mActivity?.oSong?.artistName).trim()
            val saveFileTitle =
                StringUtils.removeAnnoyingCharacters(mActivity?.oSong?.title).trim()

            // The separator is added only when both parts are non-empty, so a lone artist or title
            // gets no dangling " - ".
            if (saveFileName.isNotEmpty() && saveFileTitle.isNotEmpty()) saveFileName += " - "
            if (saveFileTitle.isNotEmpty()) saveFileName += saveFileTitle
        }

        // The text is set before the watcher is attached, so the prefilled name raises no toast.
        saveSongInputFileTitle?.setText(saveFileName)
        saveSongInputFileTitle?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            // A name with disallowed characters also shows a toast. OK is disabled while the name
            // the OK handler saves, without those characters, is empty or "<name>.drs" already
            // exists in filesDir.
            override fun afterTextChanged(editable: Editable) {
                if (StringUtils.containsAnnoyingCharacters(editable.toString())) {
                    val errorMessage = getString(R.string.unauthorized_character)
                    // The toast only warns; it does not stop the text from being entered.
                    val toast: Toast = Toast.makeText(activity as Context,errorMessage,Toast.LENGTH_SHORT)
                    toast.show()
                }
                val song = StringUtils.removeAnnoyingCharacters(editable.toString())
                val file: File = File(mActivity!!.filesDir, "$song.drs")
                if (file.exists()) {
                    buttonOk.isEnabled = false
                    saveSongFileExists.visibility = View.VISIBLE
                } else {
                    buttonOk.isEnabled = song.isNotEmpty()
                    saveSongFileExists.visibility = View.GONE
                }
            }
        })

        view.findViewById<Button>(R.id.button_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
            }
        })

        buttonOk.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The name is cleaned the same way as in the watcher, so the saved name matches
                // the file the watcher checked.
                var song: String = saveSongInputFileTitle?.text.toString()
                song = StringUtils.removeAnnoyingCharacters(song)
                // filePath is overwritten before saveSong(false) runs, so that call sees the new
                // name.
                mActivity?.oSong?.filePath = "$song.drs"
                mActivity?.saveSong(false)
                dismiss()
            }
        })
        // setText ran before the watcher was attached, so the prefilled name is checked here. The
        // warning is hidden only when the file is absent; an empty name disables OK.
        val file: File = File(mActivity!!.filesDir, saveSongInputFileTitle?.text.toString() + ".drs")
        if (file.exists()) {
            buttonOk.isEnabled = false
        } else {
            // This check uses the raw field text, without the character removal the watcher
            // applies.
            buttonOk.isEnabled = saveSongInputFileTitle?.text.toString().isNotEmpty()
            saveSongFileExists.visibility = View.GONE
        }
        return dialog
    }

    companion object {
        const val TAG: String = "save_song_dialog_fragment"

        @JvmStatic
        fun newInstance(): SaveSongDialogFragment {
            val fragment: SaveSongDialogFragment = SaveSongDialogFragment()
            return fragment
        }
    }
}
