/*
 * Builds a rename dialog over a custom layout. onCreate splits the path argument into a folder and
 * a bare file name, and both fields are shared by the callbacks in onCreateDialog. On each edit, a
 * text watcher checks that folder again to switch the OK button and the "exists" notice. OK
 * renames the file in place and then refreshes whichever song list fragments are attached.
 */
package net.raltenix.drumsequencer

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import java.io.File

/**
 * Renames a song file in the app's files directory, or in its own folder when given a full path
 * (a song on the SD card); the new name may not match an existing .drs file there.
 */
class RenameSongDialogFragment : AppCompatDialogFragment() {

    companion object {
        private const val FILE_NAME = "fileName"

        @JvmStatic
        fun newInstance(_fileName: String?): RenameSongDialogFragment {
            val f = RenameSongDialogFragment()
            val args = Bundle()
            args.putString(
                FILE_NAME,
                _fileName
            )
            f.arguments = args
            return f
        }
    }

    /**
     * Holds the full path argument only until onCreate reduces it to its last path segment.
     */
    private var fileName: String? = null
    private var folder: File? = null
    private var mActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        fileName = bundle?.getString(FILE_NAME)
        mActivity = activity as MainActivity?
        folder = fileName?.let { File(it).parentFile } ?: mActivity!!.filesDir
        fileName = fileName?.let { File(it).name }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        val v: View = View.inflate(activity, R.layout.dialog_fragment_rename_song, null)
        alertDialogBuilder.setView(v)
        val dialog = alertDialogBuilder.create()
        dialog.setTitle(R.string.file_rename)

        val buttonCancel = v.findViewById<Button>(R.id.button_cancel)
        buttonCancel.setOnClickListener { dismiss() }

        val buttonOk =
            v.findViewById<Button>(R.id.button_ok)
        val fileExists =
            v.findViewById<TextView>(R.id.fileExists)
        val input = v.findViewById<EditText>(R.id.renameSongInputFileTitle)
        // The field shows the name without its extension: "beat.drs" shows as "beat". replace
        // removes every occurrence, so "a.drs.drs" also shows as "a".
        input.setText(if (fileName != null) fileName!!.replace(".drs", "") else null)

        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            // Runs on every edit: OK is enabled only while the typed name is not empty and no file
            // with it exists.
            override fun afterTextChanged(editable: Editable) {
                // The original file lies in the same folder, so typing back the unchanged name
                // also counts as existing and disables OK.
                if (File(
                        folder,
                        editable.toString() + ".drs"
                    ).exists()
                ) {
                    buttonOk!!.isEnabled = false
                    fileExists!!.visibility = View.VISIBLE
                } else {
                    buttonOk!!.isEnabled = editable.isNotEmpty()
                    fileExists!!.visibility = View.GONE
                }
            }
        })
        buttonOk!!.setOnClickListener {
            val origin =
                File(folder, fileName!!)
            val renamed =
                File(folder, input.text.toString() + ".drs")
            // renameTo reports failure by returning false rather than throwing. Here the failure
            // is only logged, and the lists are refreshed and the dialog closed either way.
            if (!origin.renameTo(renamed)) {
                Log.d(
                    "Volcano",
                    "Volcano renameTo $renamed failed"
                )
            }
            // Each song list is refreshed only if a fragment with its tag is currently attached.
            val loadSongFragment = mActivity!!.supportFragmentManager.findFragmentByTag("load_song_fragment") as LoadSongFragment?
            loadSongFragment?.refreshUI()
            (mActivity!!.supportFragmentManager.findFragmentByTag("load_song_sd_card_fragment") as LoadSongSDCardFragment?)?.refreshUI()
            dismiss()
        }
        // Sets the state before any edit. The prefilled text is the file's own name, so this
        // normally disables OK. The notice is only ever hidden here, so otherwise it keeps the
        // visibility the layout gives it.
        if (File(
                folder,
                input.text.toString() + ".drs"
            ).exists()
        ) {
            buttonOk.isEnabled = false
        } else {
            fileExists.visibility = View.GONE
        }
        return dialog
    }
}
