/*
 * Asks once whether melodic samples should be used, records the answer in the activity's
 * preferences and applies it to the player. It is a plain Dialog built in its initializer rather
 * than a dialog fragment, and it cannot be cancelled, so it closes only through Yes or No.
 */
package net.raltenix.drumsequencer

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button

class EnableMelodicSamplesDialogFragment (private val mContext: Context):
        Dialog(mContext) {

    /**
     * The context must be the MainActivity, since both buttons reach its preferences, player and
     * song through this cast.
     */
    private val mActivity: MainActivity = mContext as MainActivity

    init {

        this.setCancelable(false)

        val dialogView = View.inflate(mContext, R.layout.dialog_fragment_enable_melodic_samples, null)

        setTitle(R.string.melodic_samples)

        setContentView(dialogView)

        val buttonNo = dialogView.findViewById<Button>(R.id.buttonNo)
        buttonNo.setOnClickListener {
            // update pref
            val oEditorPref = mActivity.getPreferences(Context.MODE_PRIVATE).edit()
            // Both buttons write the same two keys, the choice itself and a prompted flag set to
            // true either way; apply saves them asynchronously.
            oEditorPref.putBoolean(mContext.getString(R.string.shared_preferences_melodic_samples_enabled), false)
            oEditorPref.putBoolean(mContext.getString(R.string.shared_preferences_enable_melodic_samples_dialog_prompted), true)
            oEditorPref.apply()

            // update instruments
            mActivity.mPlayer.setMelodicSamplesEnabled(false, mActivity.oSong.drumset)

            this@EnableMelodicSamplesDialogFragment.dismiss()
        }

        val buttonYes = dialogView.findViewById<Button>(R.id.buttonYes)
        buttonYes.setOnClickListener {
            // update pref
            val oEditorPref = mActivity.getPreferences(Context.MODE_PRIVATE).edit()
            oEditorPref.putBoolean(mContext.getString(R.string.shared_preferences_melodic_samples_enabled), true)
            oEditorPref.putBoolean(mContext.getString(R.string.shared_preferences_enable_melodic_samples_dialog_prompted), true)
            oEditorPref.apply()

            // update instruments
            mActivity.mPlayer.setMelodicSamplesEnabled(true, mActivity.oSong.drumset)

            this@EnableMelodicSamplesDialogFragment.dismiss()
        }
    }
}
