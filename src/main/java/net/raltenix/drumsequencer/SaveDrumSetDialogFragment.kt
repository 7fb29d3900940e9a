/*
 * Lets the user name the current song's drumset and save it as a .drsds file in the app's files
 * directory. The field is filled before the text watcher is attached, so the watcher never sees
 * the initial text and a separate check at the end sets the starting state. After that, each edit
 * is checked for disallowed characters and for an existing file, which switches between OK and
 * Replace. Both buttons write the chosen name into the drumset's fileName and then call the
 * activity's saveDrumset.
 */
package net.raltenix.drumsequencer

import android.app.Dialog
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

class SaveDrumSetDialogFragment : AppCompatDialogFragment() {

    /**
     * Set by a cast in onCreate; if the host is not a MainActivity, the cast throws a
     * ClassCastException there.
     */
    private var mActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        alertDialogBuilder.setIcon(R.drawable.icon_save_424542)
        val v: View = View.inflate(activity, R.layout.dialog_save_drumset, null)
        alertDialogBuilder.setView(v)
        val dialog = alertDialogBuilder.create()
        dialog.setTitle(R.string.save_drumset)
        val buttonOk = v.findViewById<Button>(R.id.button_ok)
        val buttonReplace = v.findViewById<Button>(R.id.button_replace)
        val saveDrumsetFileExists = v.findViewById<TextView>(R.id.saveDrumsetFileExists)
        val inputFileTitle = v.findViewById<EditText>(R.id.saveDrumsetInputFileTitle)
        // The field is blank when there is no song, drumset or file name; otherwise ".drsds" is
        // removed for editing.
        inputFileTitle.setText(
            mActivity?.oSong?.drumset?.fileName?.replace(".drsds", "") ?: ""
        )
        inputFileTitle.addTextChangedListener(object : TextWatcher {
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

            override fun afterTextChanged(editable: Editable) {
                // While the text has disallowed characters a toast is shown and OK is disabled;
                // Replace keeps its last state, and strips them.
                if (StringUtils.containsAnnoyingCharacters(editable.toString())) {
                    buttonOk.isEnabled = false
                    val toast = Toast.makeText(
                        activity,
                        getString(R.string.unauthorized_character),
                        Toast.LENGTH_SHORT
                    )
                    toast.show()
                } else {
                    // Only filesDir is searched, and the extension is added first: typing "kit"
                    // looks for "kit.drsds".
                    val fileExists = File(
                        mActivity!!.filesDir,
                        editable.toString() + ".drsds"
                    ).exists()
                    if (fileExists) {
                        buttonOk.isEnabled = false
                        saveDrumsetFileExists.visibility = View.VISIBLE
                        buttonReplace.visibility = View.VISIBLE
                    } else {
                        buttonOk.isEnabled = true
                        saveDrumsetFileExists.visibility = View.GONE
                        buttonReplace.visibility = View.GONE
                    }
                    // Checked after the exists branch, so an empty name disables OK even where
                    // that branch had just enabled it.
                    if (editable.toString().isEmpty()) {
                        buttonOk.isEnabled = false
                    }
                }
            }
        })
        // Replace removes disallowed characters before building the name, while OK uses the text
        // as typed. The watcher enables OK only when it found none.
        buttonReplace.setOnClickListener {
            val filteredFileTitle =
                StringUtils.removeAnnoyingCharacters(inputFileTitle.text.toString())
            // fileName is set before saveDrumset is called, so the new name is already in place
            // when it runs.
            mActivity?.oSong?.drumset?.fileName = "$filteredFileTitle.drsds"
            mActivity?.saveDrumset()
            dismiss()
        }
        v.findViewById<Button>(R.id.button_cancel).setOnClickListener { dismiss() }
        buttonOk.setOnClickListener {
            mActivity?.oSong?.drumset?.fileName =
                inputFileTitle.text.toString() + ".drsds"
            mActivity?.saveDrumset()
            dismiss()
        }
        // Sets the starting state. The prefilled name usually belongs to the drumset's own saved
        // file, so Replace appears and OK is disabled. The exists notice is only hidden here and
        // never made visible.
        if (File(
                mActivity!!.filesDir,
                inputFileTitle.text.toString() + ".drsds"
            ).exists()
        ) {
            buttonOk.isEnabled = false
            buttonReplace.visibility = View.VISIBLE
        } else {
            saveDrumsetFileExists.visibility = View.GONE
            buttonReplace.visibility = View.GONE
        }
        // No drumset name yet: saving needs a name first
        if (mActivity?.oSong?.drumset?.fileName == null || (mActivity?.oSong
                ?.drumset?.fileName?.isEmpty() == true)
        ) {
            buttonOk.isEnabled = false
        }
        return dialog
    }

    companion object {
        @JvmStatic
        fun newInstance(): SaveDrumSetDialogFragment {
            // Takes no arguments, because the dialog reads everything from the host activity's
            // song.
            return SaveDrumSetDialogFragment()
        }
    }
}
