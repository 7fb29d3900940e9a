/*
 * Asks the user to rate the app and records the answer in the default shared preferences. Yes
 * opens the store link and, like No, sets "ask-for-rating" to false. Later, and cancelling the
 * dialog, instead reset "app-start-befor-ask-for-rating" to the default from an integer resource.
 */
package net.raltenix.drumsequencer

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ContextThemeWrapper

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.preference.PreferenceManager

class RateMeDialogFragment : AppCompatDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Wraps the activity in AppTheme so the dialog uses that style whatever theme the host
        // activity has.
        val theme = ContextThemeWrapper(activity, R.style.AppTheme)

        return AlertDialog.Builder(theme)
            .setIcon(R.drawable.ic_launcher)
            .setTitle(R.string.rate_me_dialog_title)
            .setMessage(R.string.rate_me_dialog_message)
            .setPositiveButton(R.string.yes) { _: DialogInterface, _: Int ->
                val goToPlayStore = Intent(Intent.ACTION_VIEW)
                // ACTION_VIEW with the URL from a string resource lets the system choose which app
                // opens the store page.
                goToPlayStore.data = Uri.parse(getString(R.string.play_store_url))
                startActivity(goToPlayStore)

                val preferences =
                    PreferenceManager.getDefaultSharedPreferences(activity)
                val editor = preferences.edit()
                // The flag is written only after startActivity returns, so if the launch throws,
                // the flag keeps its old value.
                editor.putBoolean("ask-for-rating", false)
                // apply() writes asynchronously, so the dialog can close without waiting for the
                // disk.
                editor.apply()
            }
            .setNegativeButton(R.string.no) { _: DialogInterface, _: Int ->
                val preferences =
                    PreferenceManager.getDefaultSharedPreferences(activity)
                val editor = preferences.edit()
                editor.putBoolean("ask-for-rating", false)
                editor.apply()
            }
            .setNeutralButton(R.string.later) { _: DialogInterface, _: Int ->
                val preferences =
                    PreferenceManager.getDefaultSharedPreferences(activity)
                val editor = preferences.edit()
                // Later resets this counter to the resource default and leaves "ask-for-rating" as
                // it was.
                editor.putInt(
                    "app-start-befor-ask-for-rating",
                    resources.getInteger(R.integer.default_app_start_before_rating)
                )
                editor.apply()
            }.create()
    }

    /**
     * A back press or outside tap ends here rather than in a button listener, so it is treated the
     * same as Later.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        val preferences =
            PreferenceManager.getDefaultSharedPreferences(activity)
        val editor = preferences.edit()
        editor.putInt(
            "app-start-befor-ask-for-rating",
            resources.getInteger(R.integer.default_app_start_before_rating)
        )
        editor.apply()
    }

}
