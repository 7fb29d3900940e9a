/*
 * Shows details of one song file: its name as the title, last modification time, containing folder
 * and size. The path comes in through the fragment arguments. If it is null or the file does not
 * exist, the dialog keeps the placeholder title and leaves the fields as inflated. Tapping the
 * folder opens it in another app through the app's FileProvider, except when the file sits
 * directly in the app's files folder.
 */
package net.raltenix.drumsequencer

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.FileProvider

import java.io.File
import java.text.DecimalFormat
import java.util.Date

class LoadSongInfoDialogFragment : AppCompatDialogFragment() {

    private var mActivity: MainActivity? = null
    private var mFilePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mFilePath = if (arguments != null) arguments!!.getString(ARG_FILE_PATH) else null

        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        val view = View.inflate(activity, R.layout.dialog_fragment_load_song_info, null)
        builder.setView(view)
        val dialog = builder.create()
        // Placeholder title, replaced below by the file name only when the file exists.
        dialog.setTitle(getString(R.string.no_title))

        var folderPath: String? = null
        if (mFilePath != null) {
            val file = File(mFilePath!!)
            if (file.exists()) {
                folderPath = file.parent
                dialog.setTitle(file.name)

                val dateTextView = view.findViewById<TextView>(R.id.dateTextView)
                val lastModificationDate = Date(file.lastModified())
                // Formatted as a 24-hour year-month-day time in the device's default time zone.
                val lastModificationDateText = DateFormat.format("yyyy-MM-dd HH:mm:ss", lastModificationDate) as String
                dateTextView?.text = lastModificationDateText

                val folderTextView = view.findViewById<TextView>(R.id.folderTextView)
                folderTextView?.text = folderPath
                // Other apps get a content URI of the app's provider, as a file URI may not leave
                // the app. The app's own files folder is private, and the provider's root, which
                // it cannot name, so it opens nothing.
                folderTextView?.takeIf { file.parentFile != mActivity!!.filesDir }?.setOnClickListener { v ->
                    val myFolderUri = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".provider", File(folderPath!!))
                    val myFolderIntent = Intent(Intent.ACTION_VIEW)
                    // The chooser lists the apps that accept this folder MIME type for the content
                    // URI.
                    myFolderIntent.setDataAndType(myFolderUri, "resource/folder")
                    // Without this flag the receiving app could not read the content URI.
                    myFolderIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(Intent.createChooser(myFolderIntent, getString(R.string.choose_app_to_open_folder)))
                }

                val weightTextView = view.findViewById<TextView>(R.id.weightTextView)
                // Size in bytes, shortened to a unit by readableFileSize.
                weightTextView.text = readableFileSize(file.length())
            }
        }


        /*
         * button cancel
         */
        val cancelButton = view.findViewById<Button>(R.id.button_cancel)
        cancelButton.setOnClickListener { v ->
            dismiss()
        }

        return dialog

    }

    companion object {

        const val TAG = "load_song_info_dialog_fragment"

        private const val ARG_FILE_PATH = "filePath"

        @JvmStatic
        fun newInstance(filePath: String?): LoadSongInfoDialogFragment {
            val fragment = LoadSongInfoDialogFragment()
            val args = Bundle()
            args.putString(ARG_FILE_PATH, filePath)
            fragment.arguments = args
            return fragment
        }

        /**
         * The unit index is floor(log base 1024 of size): for 1536 bytes, log10(1536)/log10(1024)
         * is about 1.06, giving index 1, and 1536/1024 = 1.5 becomes "1.5 kB". Sizes of zero or
         * less return "0" with no unit, which also keeps log10 away from zero.
         */
        private fun readableFileSize(size: Long): String {
            if (size <= 0) return "0"
            val units = arrayOf("B", "kB", "MB", "GB", "TB")
            val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
            // The #,##0.# pattern keeps at most one decimal and adds grouping, e.g. 1023 bytes
            // gives index 0 and "1,023 B" in an English locale.
            return DecimalFormat("#,##0.#").format(size / Math.pow(1024.0, digitGroups.toDouble())) + " " + units[digitGroups]
        }
    }
}
