/*
 * Shows a chooser dialog with one button per export format (WAV, Ogg, MIDI, tabulature) plus
 * Cancel. Each format button opens that format's own dialog fragment and then dismisses this
 * chooser, so only one export dialog is on screen at a time. The host activity is cached in
 * onCreate and read by onCreateDialog and every click handler, so the fragment must be attached to
 * a MainActivity before the dialog is built.
 */
package net.raltenix.drumsequencer

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

class ExportSongDialogFragment : AppCompatDialogFragment() {

    private var mActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast uses as MainActivity?, so a null activity gives null, but a host of any other
        // type throws ClassCastException.
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The !! throws NullPointerException if onCreate cached no activity.
        val builder: AlertDialog.Builder = AlertDialog.Builder(mActivity!!, R.style.AppTheme_AlertDialog)
        builder.setIcon(R.drawable.icon_file_audio_o_424542)
        val view = View.inflate(activity, R.layout.dialog_fragment_export_song, null)
        builder.setView(view)
        val dialog = builder.create()
        dialog.setTitle(R.string.export)


        /*
         * button Export Wav
         */
        view.findViewById<Button>(R.id.exportWavButton).setOnClickListener { v ->
            val fragmentManager = mActivity!!.supportFragmentManager
            // The next dialog goes on the activity's fragment manager, not this fragment's child
            // manager, so it stays alive after this chooser is dismissed.
            val fragmentExportSongWav = ExportSongWavDialogFragment.newInstance()
            fragmentExportSongWav.show(fragmentManager, "export_song_wav_dialog_fragment")
            // Dismissed only after show has been called for the follow-up dialog.
            this@ExportSongDialogFragment.dismiss()
        }


        /*
         * button Export Ogg
         */
        view.findViewById<Button>(R.id.exportOggButton).setOnClickListener { v ->
            val fragmentManager = mActivity!!.supportFragmentManager
            val fragmentExportSongOgg = ExportSongOggDialogFragment.newInstance()
            fragmentExportSongOgg.show(fragmentManager, "export_song_ogg_dialog_fragment")
            this@ExportSongDialogFragment.dismiss()
        }


        /*
         * button Export MIDI
         */
        view.findViewById<Button>(R.id.exportMidiButton).setOnClickListener { v ->
            val fragmentManager = mActivity!!.supportFragmentManager
            val fragmentExportSongMidi = ExportSongMidiDialogFragment.newInstance()
            fragmentExportSongMidi.show(fragmentManager, "export_song_midi_dialog_fragment")
            this@ExportSongDialogFragment.dismiss()
        }


        /*
         * button Export Tabulature
         */
        view.findViewById<Button>(R.id.exportTabButton).setOnClickListener { v ->
            val fragmentManager = mActivity!!.supportFragmentManager
            val fragmentExportSongTab = ExportSongTabDialogFragment.newInstance()
            fragmentExportSongTab.show(fragmentManager, "export_song_tab_dialog_fragment")
            this@ExportSongDialogFragment.dismiss()
        }


        /*
         * button Cancel
         */
        val buttonCancel = view.findViewById<Button>(R.id.cancelButton)
        buttonCancel.setOnClickListener { v -> dismiss() }
        return dialog
    }

    companion object {

        const val TAG = "export_song_dialog_fragment"

        @JvmStatic
        fun newInstance(): ExportSongDialogFragment {
            return ExportSongDialogFragment()
        }
    }
}
