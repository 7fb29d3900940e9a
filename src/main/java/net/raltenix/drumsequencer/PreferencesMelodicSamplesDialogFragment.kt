/*
 * Rates the device's hardware for the user who is about to enable melodic samples. It shows the
 * core count, CPU speed in MHz and total RAM, each with a row of stars tinted from a rate that
 * Tools supplies. It then shows the overall rate with stars and one of three advice texts. Every
 * figure and rate comes from Tools; this class only formats them and tints the stars.
 */
package net.raltenix.drumsequencer

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import net.raltenix.drumsequencer.utils.Tools

class PreferencesMelodicSamplesDialogFragment : AppCompatDialogFragment() {

    private var mActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(mActivity!!)
        builder.setIcon(R.drawable.icon_chord_424542)
        val view = View.inflate(activity, R.layout.dialog_fragment_preferences_melodic_samples, null)
        builder.setView(view)
        val dialog = builder.create()
        dialog.setTitle(R.string.enable_melodic_samples)


        /*
         * cpu
         */
        val cpuCountTextView = view.findViewById<TextView>(R.id.cpuCountTextView)
        val cpuCount = Tools.getDeviceNumberOfCores()
        // Only 1, 2 and 4 cores get named labels; any other count, e.g. 8, reads "8 Cores".
        val cpuCountTxt: String =
            if (cpuCount == 4) "Quad-Core" else if (cpuCount == 2) "Dual-Core" else if (cpuCount == 1) "Single-Core" else String.format(
                "%d Cores",
                cpuCount
            )
        cpuCountTextView.text = cpuCountTxt

        refreshStars(view.findViewById(R.id.cpuCountStarsLayout), Tools.getDeviceCpuCountPerformancesRate())


        /*
         * cpu speed
         */
        val speedTextView = view.findViewById<TextView>(R.id.cpuSpeedTextView)
        // String.format uses the default locale, so the digits follow the device's locale.
        val speedTxt = String.format("%d Mhz", Tools.getDeviceCpuSpeedInMhz())
        speedTextView.text = speedTxt

        refreshStars(view.findViewById(R.id.cpuSpeedStarsLayout), Tools.getDeviceCpuSpeedPerformancesRate())


        /*
         * ram
         */
        val ramTextView = view.findViewById<TextView>(R.id.ramTextView)
        val ram = Tools.getDeviceTotalMemoryInMb()
        val ramTxt = String.format("%d Mb RAM", ram)
        ramTextView.text = ramTxt

        refreshStars(view.findViewById(R.id.ramStarsLayout), Tools.getDeviceTotalMemoryPerformancesRate())


        /*
         * result / advice
         */
        val deviceRate = Tools.getDevicePerformancesRate()
        refreshStars(view.findViewById(R.id.resultStarsLayout), deviceRate)
        // Rates 0, 1 and 2 each make their matching advice text visible; any other rate leaves
        // every advice view as the layout set it.
        when (deviceRate) {
            0 -> view.findViewById<TextView>(R.id.advice0).visibility = View.VISIBLE
            1 -> view.findViewById<TextView>(R.id.advice1).visibility = View.VISIBLE
            2 -> view.findViewById<TextView>(R.id.advice2).visibility = View.VISIBLE
            else -> {
            }
        }

        return dialog
    }

    // Tints the stars up to and including the given rate
    private fun refreshStars(starsLayout: ViewGroup, rate: Int) {
        // Children are indexed from 0, so a rate of 0 tints one star and a rate of 2 tints three;
        // a negative rate tints none. Stars past the rate are not cleared and keep whatever filter
        // they already had.
        val starsCount = starsLayout.childCount
        for (i in 0 until starsCount) {
            // Every child of the layout must be an ImageView, or the cast throws
            // ClassCastException.
            val star = starsLayout.getChildAt(i) as ImageView
            if (i <= rate) star.setColorFilter(Color.parseColor("#ffeb3b"))
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): PreferencesMelodicSamplesDialogFragment {
            return PreferencesMelodicSamplesDialogFragment()
        }
    }
}
