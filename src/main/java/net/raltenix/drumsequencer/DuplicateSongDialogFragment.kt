/*
 * Shows a dialog that copies a song file in the app's private files directory to a new name the
 * user types. newInstance stores the source file name, with its .drs extension, in the arguments,
 * and onCreate reads it and caches the hosting MainActivity. onCreateDialog prefills the name
 * field with that name minus the extension, then keeps the OK button and the file-exists notice in
 * step with whether the typed name is free. OK copies the bytes with duplicateFile, asks the song
 * list fragment to redraw, and closes.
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
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class DuplicateSongDialogFragment : AppCompatDialogFragment() {
    /**
     * Source file name including the .drs extension, as passed to newInstance.
     */
    private var mFileName: String? = null

    private var mActivity: MainActivity? = null

    companion object {

        private const val FILE_NAME = "fileName"

        @JvmStatic
        fun newInstance(_fileName: String?): DuplicateSongDialogFragment {
            val fragment = DuplicateSongDialogFragment()
            val args = Bundle()
            args.putString(FILE_NAME, _fileName)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        mFileName = args?.getString(FILE_NAME)
        // get Activity
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        alertDialogBuilder.setIcon(R.drawable.icon_copy_424542)

        val dialogView = View.inflate(this.mActivity, R.layout.dialog_fragment_duplicate_song, null)
        alertDialogBuilder.setView(dialogView)

        // Create the AlertDialog object and return it
        val dialogDuplicateSong = alertDialogBuilder.create()
        dialogDuplicateSong.setTitle(R.string.duplicate)

        // Buttons
        val buttonCancel = dialogView.findViewById<Button>(R.id.button_cancel)
        buttonCancel.setOnClickListener { dismiss() }

        val buttonOk = dialogView.findViewById<Button>(R.id.button_ok)

        val duplicateSongFileExists = dialogView.findViewById<TextView>(R.id.duplicateSongFileExists)

        val duplicateSongInputFileTitle = dialogView.findViewById(R.id.duplicateSongInputFileTitle) as EditText
        // replace drops every occurrence of .drs, not only a trailing one: beat.drs becomes beat.
        duplicateSongInputFileTitle.setText(mFileName!!.replace(".drs", ""))
        // The listener is added after setText, so the prefill above does not trigger it; the
        // starting visibility is set separately near the end of onCreateDialog.
        duplicateSongInputFileTitle.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // OK is hidden while the typed name matches an existing file, so a copy never
            // overwrites one, and while the name is empty.
            override fun afterTextChanged(s: Editable) {
                val oNewFile = File(mActivity!!.filesDir, s.toString() + ".drs")
                if (oNewFile.exists()) {
                    buttonOk.visibility = View.GONE
                    duplicateSongFileExists.visibility = View.VISIBLE
                } else {
                    buttonOk.visibility = if (s.isNotEmpty()) View.VISIBLE else View.GONE
                    duplicateSongFileExists.visibility = View.GONE
                }
            }
        })

        buttonOk.setOnClickListener {
            val oSrcFile = File(mActivity!!.filesDir, mFileName)
            // The typed name gets .drs appended, so entering beat2 writes beat2.drs in the same
            // directory as the source.
            val oDstFile = File(mActivity!!.filesDir, duplicateSongInputFileTitle.text.toString() + ".drs")

            try {
                duplicateFile(oSrcFile, oDstFile)
            } catch (e: IOException) {
                Log.d("Volcano", "Volcano renameTo " + oDstFile + " failed")
                e.printStackTrace()
                // No partial copy is left, and the user is told.
                oDstFile.delete()
                Toast.makeText(mActivity, "error, file not saved", Toast.LENGTH_LONG).show()
            }

            // Refresh UI
            val loadSongFragment = mActivity!!.supportFragmentManager
                    .findFragmentByTag("load_song_fragment") as LoadSongFragment?
            loadSongFragment?.refreshUI()

            // Reached after both the success and the failure path, so the song list is refreshed
            // and the dialog closes either way.
            dismiss()
        }

        // Sets the starting visibility for the prefilled name: it is the source name without its
        // extension, so its file normally exists and OK starts hidden until the name is changed.
        val currentInputFile = File(mActivity!!.filesDir, duplicateSongInputFileTitle.text.toString() + ".drs")
        if (currentInputFile.exists()) {
            buttonOk.visibility = View.GONE
        } else {
            duplicateSongFileExists.visibility = View.GONE
        }

        return dialogDuplicateSong
    }

    /**
     * Copies src to dst byte for byte, creating or truncating dst; an IOException from opening,
     * reading or writing propagates to the OK handler, which then deletes dst.
     */
    @Throws(IOException::class)
    private fun duplicateFile(src: File?, dst: File?) {
        // use closes both streams when the block ends, including when read or write throws, before
        // the caller's catch runs.
        FileInputStream(src).use { `in` ->
            FileOutputStream(dst).use { out ->
                // Transfer bytes from in to out
                val buf = ByteArray(1024)
                var len: Int
                (`in`.read(buf).also { len = it })
                // read returns -1 at end of file, which ends the loop; a 2500-byte file is written
                // as 1024, 1024 and 452 bytes.
                while (len > 0) {
                    out.write(buf, 0, len)
                    (`in`.read(buf).also { len = it })
                }
            }
        }
    }
}
