/*
 * Shows the help/about screen as a plain fragment: it inflates a static layout and sets up the
 * host activity's action bar for it, with the help title, no subtitle left over from the previous
 * screen, and the Up arrow enabled.
 */
package net.raltenix.drumsequencer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

class HelpAboutFragment : Fragment() {

    private var mActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_help_about, container, false)
        // If no activity was cached or it has no support action bar, each call below is skipped
        // and the layout is still returned.
        val activityActionBar = mActivity?.supportActionBar
        activityActionBar?.setTitle(R.string.help_about)
        activityActionBar?.subtitle = null
        activityActionBar?.setHomeButtonEnabled(true)
        activityActionBar?.setDisplayShowHomeEnabled(true)
        activityActionBar?.setDisplayHomeAsUpEnabled(true)
        return view
    }

    companion object {

        const val TAG = "help_about_fragment"

        @JvmStatic
        fun newInstance(): HelpAboutFragment {
            return HelpAboutFragment()
        }
    }
}
