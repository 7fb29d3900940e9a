/*
 * Shows a cookies disclaimer, loaded from the app's assets into a WebView, with buttons to decline
 * or accept. Declining finishes the host activity. Accepting stores a true flag in the activity's
 * private preferences and then switches to the sequencer screen through FragmentUtils.
 */
package net.raltenix.drumsequencer

import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import androidx.fragment.app.Fragment
import net.raltenix.drumsequencer.utils.FragmentUtils

class CookiesDisclaimerFragment : Fragment() {

    private var mActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val fragmentView = inflater.inflate(
            R.layout.fragment_cookies_disclaimer,
            container,
            false
        )
        // The non-null assertion requires onCreate to have captured a MainActivity host before the
        // view is built.
        val actionBar = mActivity!!.supportActionBar
        if (actionBar != null) {
            actionBar.setTitle(R.string.cookies_disclaimer)
            // Clears any subtitle so that only the disclaimer title shows.
            actionBar.subtitle = null
        }
        val webView = fragmentView.findViewById<WebView>(R.id.textHtml)
        // Load html from assets
        webView.loadUrl("file:///android_asset/cookies_disclaimer/cookies_disclaimer.html")

        val buttonCancel = fragmentView.findViewById<Button>(R.id.buttonCancel)

        buttonCancel.setOnClickListener { mActivity?.finish() }

        val buttonOk = fragmentView.findViewById<Button>(R.id.buttonOk)
        buttonOk.setOnClickListener {
            // Writes to the activity's own preferences file, so the flag has to be read back
            // through that activity's getPreferences with the same key.
            val editor: SharedPreferences.Editor = mActivity!!.getPreferences(MODE_PRIVATE).edit()
            editor.putBoolean(getString(R.string.shared_preferences_cookies_disclamer_accepted), true)
            // apply commits in the background, so the screen switch below does not wait for the
            // disk write.
            editor.apply()
            FragmentUtils.showSequencerFragment(mActivity)
        }

        return fragmentView
    }

    companion object {
        const val TAG = "cookies_disclaimer_fragment"
    }
}
