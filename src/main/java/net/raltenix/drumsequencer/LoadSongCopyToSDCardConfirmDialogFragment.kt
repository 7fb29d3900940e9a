/*
 * Asks the user to confirm replacing a song file of the same name on the SD card. The file name
 * travels in the fragment arguments set by newInstance and is read back in onCreate. It is then
 * shown in the message and handed to FilesUtils.saveSongToExternalStorage when Replace is pressed,
 * while Cancel only closes the dialog.
 */
package net.raltenix.drumsequencer

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import net.raltenix.drumsequencer.utils.FilesUtils

class LoadSongCopyToSDCardConfirmDialogFragment : AppCompatDialogFragment() {

    private var mActivity: MainActivity? = null
    private var mFileName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read from the arguments so the name is still there when the system re-creates the
        // fragment; with no arguments or no entry it stays null.
        mFileName = if (arguments != null) arguments!!.getString(ARG_FILE_NAME) else null

        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        val view = View.inflate(activity, R.layout.dialog_fragment_load_song_copy_to_sd_card_confirm, null)
        builder.setView(view)
        val dialog = builder.create()
        dialog.setTitle(R.string.copy_to_sd_card)


        /*
         * confirmation message
         */
        val messageTextView = view.findViewById<TextView>(R.id.messageTextView)
        messageTextView.text = getString(R.string.confirm_replace_file_on_sd_card, mFileName)


        /*
         * button cancel
         */
        val cancelButton = view.findViewById<Button>(R.id.button_cancel)
        cancelButton.setOnClickListener { v ->
            dismiss()
        }


        /*
         * button replace
         */
        val replaceButton = view.findViewById<Button>(R.id.replaceButton)
        replaceButton.setOnClickListener { v ->
            FilesUtils.saveSongToExternalStorage(mActivity, mFileName, mFileName)
            this@LoadSongCopyToSDCardConfirmDialogFragment.dismiss()
        }
        return dialog
    }

    companion object {

        const val TAG = "load_song_copy_to_sd_card_confirm_dialog_fragment"
        private const val ARG_FILE_NAME = "fileName"

        /**
         * Values go into an arguments Bundle rather than a constructor, because the framework
         * re-creates fragments through the no-argument constructor.
         */
        @JvmStatic
        fun newInstance(filename: String?): LoadSongCopyToSDCardConfirmDialogFragment {
            val fragment = LoadSongCopyToSDCardConfirmDialogFragment()
            val args = Bundle()
            args.putString(ARG_FILE_NAME, filename)
            fragment.arguments = args
            return fragment
        }
    }
}
