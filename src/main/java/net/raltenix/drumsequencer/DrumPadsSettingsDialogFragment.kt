/*
 * Dialog for resizing the drum pad grid. onCreateDialog copies the current width and height from
 * the song's drum pads into sizeX and sizeY. The four plus and minus buttons change only those
 * copies, keep them within 2 to 5 and refresh their labels. OK writes both values back to the drum
 * pads, asks the drum pads fragment to rebuild its layouts and then closes the dialog. Cancel
 * closes without writing, so the song keeps its old size.
 */
package net.raltenix.drumsequencer

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

class DrumPadsSettingsDialogFragment : AppCompatDialogFragment() {

    private var mActivity: MainActivity? = null
    /**
     * Working copy of the grid width, changed by the buttons and written back only on OK; it is
     * reset from the song each time the dialog is built.
     */
    private var sizeX : Int = 1
    private var sizeY : Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(requireContext(), R.style.AppTheme_AlertDialog)
        builder.setIcon(R.drawable.icon_cog_424542)

        // Inflate the dialog layout
        val view = View.inflate(activity, R.layout.dialog_fragment_drumpads_settings, null)

        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)

        // Create the AlertDialog object and return it

        val dialog = builder.create()
        dialog.setTitle(R.string.drum_pads_options)

        val cancelButton = view.findViewById<Button>(R.id.button_cancel)
        cancelButton.setOnClickListener { dismiss() }

        // Falls back to 1 when any link in the chain is null. The clamps then lift it to 2 on the
        // first press: minus takes 1 to 0 and clamps to 2, while plus takes 1 to 2.
        sizeX = mActivity?.oSong?.DrumPads?.SizeX ?: 1
        sizeY = mActivity?.oSong?.DrumPads?.SizeY ?: 1
        val nbPadsWidthTextView = view.findViewById<TextView>(R.id.nbPadsWidthTextView)
        // The display_number format string receives the size as its single argument.
        nbPadsWidthTextView.text = String.format(getString(R.string.display_number), sizeX)
        val nbPadsHeightTextView = view.findViewById<TextView>(R.id.nbPadsHeightTextView)
        nbPadsHeightTextView.text = String.format(getString(R.string.display_number), sizeY)

        val widthMinusButton = view.findViewById<ImageButton>(R.id.widthMinusButton)
        widthMinusButton.setOnClickListener {
            // Decrement first, then clamp, so the width never falls below 2; pressing minus at 2
            // leaves it at 2.
            sizeX--
            if(sizeX<2)
                sizeX=2
            nbPadsWidthTextView.text = String.format(getString(R.string.display_number), sizeX)
        }

        val widthPlusButton = view.findViewById<ImageButton>(R.id.widthPlusButton)
        widthPlusButton.setOnClickListener {
            sizeX++
            if(sizeX>5)
                sizeX=5
            nbPadsWidthTextView.text = String.format(getString(R.string.display_number), sizeX)
        }

        val heightMinusButton = view.findViewById<ImageButton>(R.id.heightMinusButton)
        heightMinusButton.setOnClickListener {
            sizeY--
            if(sizeY<2)
                sizeY=2
            nbPadsHeightTextView.text = String.format(getString(R.string.display_number), sizeY)
        }

        val heightPlusButton = view.findViewById<ImageButton>(R.id.heightPlusButton)
        heightPlusButton.setOnClickListener {
            sizeY++
            if(sizeY>5)
                sizeY=5
            nbPadsHeightTextView.text = String.format(getString(R.string.display_number), sizeY)
        }

        val okButton = view.findViewById<Button>(R.id.button_ok)
        okButton.setOnClickListener {
            // Both assignments are skipped when the activity, song or drum pads is null.
            mActivity?.oSong?.DrumPads?.SizeX = sizeX
            mActivity?.oSong?.DrumPads?.SizeY = sizeY

            val drumPadsView: DrumPadsFragment? =
                mActivity!!.supportFragmentManager.findFragmentByTag("drum_pads_fragment") as DrumPadsFragment?

            drumPadsView?.createPadsLayouts()

            dismiss()
        }
        return dialog
    }

    companion object {
        const val TAG = "drum_pads_settings_dialog_fragment"

        @JvmStatic
        fun newInstance() =
            DrumPadsSettingsDialogFragment().apply {
                // The Bundle stays empty because this dialog takes no arguments and reads the grid
                // size from the activity instead.
                arguments = Bundle().apply {
                }
            }
    }
}
