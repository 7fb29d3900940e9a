/*
 * Builds the drum sequencer's settings screen, where each control reads its starting value from
 * stored preferences and writes every change straight back. onCreateView inflates the layout,
 * wires the interface, new-song, performance and debug sections, and slides three panels in one
 * after another. onResume then wires a hidden maintenance section, which opens only after a burst
 * of quick taps and can view, set or clear internal flags. Most values live in the hosting
 * activity's private preferences, but the promo-install flag lives in the app's default
 * preferences. Some changes take effect at once; others only store the value and ask the user to
 * restart.
 */
package net.raltenix.drumsequencer

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.text.SimpleDateFormat
import java.util.Date

import net.raltenix.drumsequencer.utils.Tools

/**
 * Every control reaches the activity through mainActivity, so each init method assumes onCreate
 * has run and rootView is inflated.
 */
class PreferencesFragment : Fragment() {

    /**
     * Holds the fixed tag string for this fragment.
     */
    companion object {
        const val TAG = "preferences_fragment"
    }

    /**
     * Inflated in onCreateView; the init methods use it to find their controls, and several
     * force-unwrap it.
     */
    private var rootView: ViewGroup? = null

    /**
     * Set once in onCreate; it is null if the fragment is not attached, and the cast throws if the
     * host is not a MainActivity.
     */
    private var mainActivity: MainActivity? = null

    /**
     * Counts down the quick taps still needed to open the hidden section; initHiddenLayout resets
     * it to 8.
     */
    private var hiddenMenuClickCpt = 0
    /**
     * Time of the last counted tap. Starting at 0 makes the first tap look slow, so it only starts
     * the timing.
     */
    private var hiddenMenuLastClickTimeMillis: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = activity as MainActivity?
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (mainActivity?.supportActionBar)?.setTitle(R.string.preferences)
        (mainActivity?.supportActionBar)?.setSubtitle(null)

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_preferences, container, false) as ViewGroup
        // Each section is wired before the view is returned, so all listeners exist before the
        // user can touch anything.
        initInterfaceViews()
        initNewSongViews()
        initPerformancesViews()
        initDebugViews()

        // The panels get 500, 750 and 1000 ms, so they slide in one after another; the debug and
        // hidden sections are not animated.
        val slideInRightAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_right)
        slideInRightAnimation.duration = 500
        rootView?.findViewById<ViewGroup>(R.id.interfacePanel)?.startAnimation(slideInRightAnimation)

        val slideInRightAnimation1 = AnimationUtils.loadAnimation(activity, R.anim.slide_in_right)
        slideInRightAnimation1.duration = 750
        rootView?.findViewById<LinearLayout>(R.id.preferencesNewSongPanel)?.startAnimation(slideInRightAnimation1)

        val slideInRightAnimation2 = AnimationUtils.loadAnimation(activity, R.anim.slide_in_right)
        slideInRightAnimation2.duration = 1000
        rootView?.findViewById<ViewGroup>(R.id.performancesPanel)?.startAnimation(slideInRightAnimation2)

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Rewiring on each resume resets the tap counter and rebuilds the preferences dump.
        initHiddenLayout()
    }

    ////////// INTERFACE VIEWS

    private fun initInterfaceViews() {
        initLockScreenOrientationViews()
        initQuitConfirmViews()
    }

    private fun initLockScreenOrientationViews() {
        // The keys are resolved from string resources, so renaming a resource changes which stored
        // value is read.
        val sharedPref = mainActivity?.getPreferences(Context.MODE_PRIVATE)
        // A missing key gives 1, so portrait is the default lock.
        var lockScreenOrientation = sharedPref?.getInt(
            getString(R.string.shared_preferences_lock_screen_orientation),
            1
        )

        val spinner = rootView?.findViewById<Spinner>(R.id.lockScreenSpinner)

        // The list position is the value stored and switched on below, so this order must match
        // the when branches: 0 is no lock, 1 is portrait, 2 is landscape.
        val categories = mutableListOf<String>()
        categories.add(resources.getString(R.string.no))
        categories.add(resources.getString(R.string.portrait))
        categories.add(resources.getString(R.string.landscape))

        val dataAdapter = ArrayAdapter(requireContext(), R.layout.spinner_flat_item, categories)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        spinner?.adapter = dataAdapter

        // Unlike the buffer-size spinner, this uses the one-argument setSelection.
        spinner?.setSelection(lockScreenOrientation ?: 1)
        spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, v: View?, i: Int, l: Long) {
                // The position is written and applied together, so the stored value always matches
                // the orientation just requested.
                lockScreenOrientation = i

                val editor = sharedPref?.edit()
                editor?.putInt(
                    getString(R.string.shared_preferences_lock_screen_orientation),
                    lockScreenOrientation!!
                )
                editor?.apply()

                // For example, picking position 2 stores 2 and locks landscape. Any position other
                // than 0 or 1 also falls to landscape.
                when (lockScreenOrientation) {
                    0 -> mainActivity?.requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    1 -> mainActivity?.requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    else -> mainActivity?.requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {

            }
        }
    }

    private fun initQuitConfirmViews() {
        val sharedPref = mainActivity?.getPreferences(Context.MODE_PRIVATE)
        val quitWithoutConfirmationAsked =
            sharedPref?.getBoolean(getString(R.string.prefs_quit_confirm), true)

        // The key defaults to true, so a new install asks for confirmation before quitting.
        val quitConfirmCheckBox = rootView!!.findViewById<CheckBox>(R.id.quitConfirmCheckBox)
        // A key never stored means the box starts checked: the quit dialog asks by default.
        quitConfirmCheckBox.isChecked = quitWithoutConfirmationAsked ?: false
        // Each toggle is written at once; nothing else on this screen reads the value back.
        quitConfirmCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            sharedPref?.edit()?.putBoolean(getString(R.string.prefs_quit_confirm), isChecked)?.apply()
        }
    }

    ////////// NEW SONG VIEWS

    private fun initNewSongViews() {
        initDefaultArtistNameViews()
        initDefaultFirstSequenceLabelViews()
    }

    private fun initDefaultArtistNameViews() {
        val sharedPref = mainActivity?.getPreferences(Context.MODE_PRIVATE)

        // The stored text becomes the preset artist when a new song is created. A missing key
        // shows an empty field.
        val newSongDefaultArtistName = rootView!!.findViewById<EditText>(R.id.new_song_default_artist_name)
        val newSongDefaultArtistNameDef = sharedPref?.getString(getString(R.string.shared_preferences_new_song_default_artist_name), "")

        // The text is filled before the watcher is added, so loading the stored value does not
        // write it back.
        newSongDefaultArtistName.setText(newSongDefaultArtistNameDef)
        newSongDefaultArtistName.addTextChangedListener(object: TextWatcher {
            // This runs on every edit, so each keystroke stores the whole field. Clearing the
            // field stores an empty string instead of removing the key.
            override fun afterTextChanged(s: Editable?) {
                val newDefaultArtistName = newSongDefaultArtistName.text.toString()
                sharedPref?.edit()?.putString(getString(R.string.shared_preferences_new_song_default_artist_name), newDefaultArtistName)?.apply()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    private fun initDefaultFirstSequenceLabelViews() {
        val sharedPref = mainActivity?.getPreferences(Context.MODE_PRIVATE)

        // This mirrors the default artist field, but for the title of a new song's first sequence.
        val newSongDefaultFirstSequenceTitle = rootView!!.findViewById<EditText>(R.id.new_song_default_first_sequence_title)
        val newSongDefaultFirstSequenceTitleDef = sharedPref?.getString(getString(R.string.shared_preferences_new_song_default_first_sequence_title), "")

        // This is also filled before the watcher is attached, so the initial load writes nothing.
        newSongDefaultFirstSequenceTitle.setText(newSongDefaultFirstSequenceTitleDef)
        newSongDefaultFirstSequenceTitle.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val newDefaultFirstSequenceTitle = newSongDefaultFirstSequenceTitle.text.toString()
                sharedPref?.edit()?.putString(getString(R.string.shared_preferences_new_song_default_first_sequence_title), newDefaultFirstSequenceTitle)?.apply()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    ////////// PERFORMANCES VIEWS

    private fun initPerformancesViews() {
        initMelodicSamplesViews()
        initBufferSizeViews()
    }

    private fun initMelodicSamplesViews() {
        val sharedPref = mainActivity?.getPreferences(Context.MODE_PRIVATE)
        // A missing key, or no activity, leaves melodic samples off.
        val enableMelodicSamples = sharedPref?.getBoolean(getString(R.string.shared_preferences_melodic_samples_enabled), false) ?: false

        // Turns the core count into a label, for example 4 becomes "Quad-Core" and 8 becomes "8
        // Cores".
        val deviceCpuCores: Long = Tools.getDeviceNumberOfCores().toLong()
        val deviceCpuCoresString: String = when (deviceCpuCores) {
            4L -> "Quad-Core"
            2L -> "Dual-Core"
            1L -> "Single-Core"
            else -> String.format("%d Cores", deviceCpuCores)
        }

        // Uses a base of 1000, so 3800 MB shows as "3.8 GB", while exactly 1000 MB still shows as
        // "1000 MB". String.format uses the default locale, so the decimal mark may be a comma.
        val deviceRamMbytes: Long = Tools.getDeviceTotalMemoryInMb()
        val deviceRamMbytesString = if (deviceRamMbytes > 1000) {
            String.format("%.1f GB", deviceRamMbytes / 1000f)
        } else {
            String.format("%d MB", deviceRamMbytes.toInt())
        }

        val deviceCpuFreqMhz: Long = Tools.getDeviceCpuSpeedInMhz()
        // The same threshold applies to the clock, so 1800 MHz becomes "1.8 GHz" and 1000 MHz
        // stays "1000 MHz".
        val deviceCpuFreqMhzString = if (deviceCpuFreqMhz > 1000) {
            String.format("%.1f GHz", deviceCpuFreqMhz / 1000f)
        } else {
            String.format("%d MHz", deviceCpuFreqMhz)
        }

        // The result reads like "Quad-Core 1.8 GHz" with "3.8 GB RAM" on a second line, shown as
        // plain information next to the melodic-samples option.
        val performancesString = String.format("%s %s\n%s RAM", deviceCpuCoresString, deviceCpuFreqMhzString, deviceRamMbytesString)
        rootView?.findViewById<TextView>(R.id.performancesTextView)?.text = performancesString

        // Opens the explanation dialog through the activity's fragment manager; nothing is shown
        // if there is no activity.
        rootView?.findViewById<ImageButton>(R.id.performancesMelodicSamplesHelpButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val fragmentManager = mainActivity?.supportFragmentManager
                var melodicSamplesDialog = PreferencesMelodicSamplesDialogFragment.newInstance()
                fragmentManager?.let { melodicSamplesDialog.show(it, "preferences_melodic_samples_dialog_fragment") }
            }
        })
        // The box is checked before its listener is set, so showing the stored state does not call
        // the player.
        rootView?.findViewById<CheckBox>(R.id.enable_melodic_samples_checkbox)?.isChecked = enableMelodicSamples
        rootView?.findViewById<CheckBox>(R.id.enable_melodic_samples_checkbox)?.setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(
                buttonView: CompoundButton?,
                isChecked: Boolean
            ) {
                // The first and last writes bracket the player call. While
                // setMelodicSamplesEnabled runs the flag reads false, and it turns true only after
                // the call returns. If the call throws, the flag stays false.
                sharedPref?.edit()?.putBoolean(getString(R.string.shared_preferences_enable_melodic_samples_setted), false)?.apply()
                sharedPref?.edit()?.putBoolean(getString(R.string.shared_preferences_melodic_samples_enabled), isChecked)?.apply()
                // Applies the change to the live player for the current song's drumset straight
                // away, so no restart dialog is needed. This force-unwraps mainActivity.
                mainActivity?.mPlayer?.setMelodicSamplesEnabled(isChecked, mainActivity!!.oSong.drumset)
                sharedPref?.edit()?.putBoolean(getString(R.string.shared_preferences_enable_melodic_samples_setted), true)?.apply()
            }

        })
    }

    private fun initBufferSizeViews() {
        val sharedPref = mainActivity?.getPreferences(Context.MODE_PRIVATE)
        // Two device values are read here, but only the stored size and the two measured minimums
        // below drive the spinner.
        val sampleRate = sharedPref?.getInt(getString(R.string.shared_preferences_native_output_sample_rate), 256)
        // This is the size the audio output will use; a missing key gives 256.
        var minBufferSizeCurrent: Int? = sharedPref?.getInt(getString(R.string.shared_preferences_output_min_buffer_size), 256)
        val hasSystemFeature = mainActivity!!.packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY)

        val bufferSizeLowLatencyTextView = rootView!!.findViewById<TextView>(R.id.bufferSizeLowLatencyTextView)
        val deviceSampleRateTextView = rootView!!.findViewById<TextView>(R.id.deviceSampleRateTextView)

        // Both device info lines are hidden, so the spinner labels are the only place the measured
        // values appear.
        deviceSampleRateTextView.visibility = View.GONE
        bufferSizeLowLatencyTextView.visibility = View.GONE

        // These hold the device minimums measured and stored elsewhere. Each is 0 when never
        // stored.
        val minBufferSizeMono = sharedPref?.getInt(getString(R.string.shared_preferences_min_buffer_size_mono), 0) ?: 0
        val minBufferSizeLowLatency = sharedPref?.getInt(getString(R.string.shared_preferences_min_buffer_size_low_latency), 0) ?: 0

        var dataAdapter: ArrayAdapter<String>?
        var categories: MutableList<String> = mutableListOf()

        // The first two labels carry their numbers, for example "Auto: 192" and "Default: 3840".
        // The other entries are fixed sizes that double from 512 up to 65536.
        categories.add("Auto: $minBufferSizeLowLatency")
        categories.add("Default: $minBufferSizeMono")
        categories.add("512")
        categories.add("1024")
        categories.add("2048")
        categories.add("4096")
        categories.add("8192")
        categories.add("16384")
        categories.add("32768")
        categories.add("65536")

        dataAdapter = ArrayAdapter(requireContext(), R.layout.spinner_flat_item, categories)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val spinner = rootView?.findViewById<Spinner>(R.id.bufferSizeSpinner)
        spinner?.adapter = dataAdapter

        // Checks run in list order, so if the stored size equals both the low-latency and the mono
        // minimum, "Auto" wins. A stored size that matches nothing, such as the default 256,
        // leaves position 0.
        var spinnerDef = 0
        if (minBufferSizeCurrent == minBufferSizeLowLatency) {
            spinnerDef = 0
        } else if (minBufferSizeCurrent == minBufferSizeMono) {
            spinnerDef = 1
        } else if (minBufferSizeCurrent == 512) {
            spinnerDef = 2
        } else if (minBufferSizeCurrent == 1024) {
            spinnerDef = 3
        } else if (minBufferSizeCurrent == 2048) {
            spinnerDef = 4
        } else if (minBufferSizeCurrent == 4096) {
            spinnerDef = 5
        } else if (minBufferSizeCurrent == 8192) {
            spinnerDef = 6
        } else if (minBufferSizeCurrent == 16384) {
            spinnerDef = 7
        } else if (minBufferSizeCurrent == 32768) {
            spinnerDef = 8
        } else if (minBufferSizeCurrent == 65536) {
            spinnerDef = 9
        }

        // Selected at once, not at the first layout, so that showing the stored size writes
        // nothing, even when it matches no entry.
        spinner?.setSelection(spinnerDef, false)
        spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, v: View?, i: Int, l: Long) {
                // The stored size is read again here instead of reusing the startup value, so the
                // comparison always uses the latest write.
                minBufferSizeCurrent = sharedPref?.getInt(getString(R.string.shared_preferences_output_min_buffer_size), 256) ?: 256

                var newBufferSize = 512

                // Each position maps to the same value its label shows. The 512 start value is
                // only used if the position is outside 0 to 9.
                when (i) {
                    0 -> newBufferSize = minBufferSizeLowLatency
                    1 -> newBufferSize = minBufferSizeMono
                    2 -> newBufferSize = 512
                    3 -> newBufferSize = 1024
                    4 -> newBufferSize = 2048
                    5 -> newBufferSize = 4096
                    6 -> newBufferSize = 8192
                    7 -> newBufferSize = 16384
                    8 -> newBufferSize = 32768
                    9 -> newBufferSize = 65536
                }

                // Only a real change is stored and prompts a restart. For example, picking "2048"
                // while 1024 is stored writes 2048 and shows the dialog; picking the current size
                // again does nothing.
                if (newBufferSize != minBufferSizeCurrent) {
                    sharedPref?.edit()?.putInt(getString(R.string.shared_preferences_output_min_buffer_size), newBufferSize)?.apply()

                    // The new size is only stored here; the dialog tells the user to restart the
                    // app so the new size can take effect.
                    AlertDialog.Builder(mainActivity!!)
                        .setTitle("restart app")
                        .setMessage(R.string.app_need_to_be_restarted_to_apply_changes)
                        .setPositiveButton(R.string.ok) { dialog, whichButton -> }
                        .setIcon(R.drawable.icon_exclamation_triangle_424542)
                        .show()
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {

            }
        }
    }

    ////////// DEBUG VIEWS

    private fun initDebugViews() {
        // The whole debug section is hidden, but its controls below are still loaded and wired.
        rootView?.findViewById<ViewGroup>(R.id.debugLayout)?.visibility = View.GONE
        initRedDotViews()
        initAppInfoViews()
    }

    private fun initRedDotViews() {
        val sharedPref = mainActivity?.getPreferences(Context.MODE_PRIVATE)
        // The red dot option is off by default. Each toggle stores the value and then asks for a
        // restart.
        val enableRedDot = sharedPref?.getBoolean(getString(R.string.shared_preferences_red_dot_enable), false) ?: false
        rootView?.findViewById<CheckBox>(R.id.redDotCheckbox)?.isChecked = enableRedDot
        rootView?.findViewById<CheckBox>(R.id.redDotCheckbox)?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                sharedPref?.edit()?.putBoolean(getString(R.string.shared_preferences_red_dot_enable), isChecked)?.apply()
                AlertDialog.Builder(mainActivity!!)
                    .setTitle("restart app")
                    .setMessage(R.string.app_need_to_be_restarted_to_apply_changes)
                    .setPositiveButton(R.string.ok) { dialog, whichButton -> }
                    .setIcon(R.drawable.icon_exclamation_triangle_424542)
                    .show()
            }
        })
    }

    /**
     * This is the only section that checks mainActivity first. With no activity the button gets no
     * listener.
     */
    private fun initAppInfoViews() {
        if (mainActivity != null) {
            rootView?.findViewById<Button>(R.id.appInfoButton)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    // This builds a "package:" URI from the app's own package name, so the system
                    // settings screen for this app opens.
                    intent.data = Uri.parse("package:" + mainActivity?.packageName)
                    startActivity(intent)
                }
            })
        }
    }

    //////////// HIDDEN VIEWS

    private fun initHiddenLayout() {
        // All hidden controls are wired again on each resume, so their labels and the preferences
        // dump show the current stored state.
        initPlayerDebugModeViews()
        initCookiesDisclaimerAcceptedViews()
        initPromoInstallViews()
        initAppFirstStartViews()
        initCrashlyticsSendViews()
        initAllPreferencesViews()

        val verticalLayout = rootView?.findViewById<ViewGroup>(R.id.verticalLayout)
        // Eight quick taps after a first timing tap are needed: the first tap finds a large gap
        // from time 0, resets to 8 and records its time. Taps 2 to 9, each under 500 ms after the
        // last, count 8 down to 0.
        hiddenMenuClickCpt = 8
        hiddenMenuLastClickTimeMillis = 0
        verticalLayout?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Once the count reaches 0, taps are ignored until the next resume resets it.
                if (hiddenMenuClickCpt > 0) {
                    val nowTimeMillis = System.currentTimeMillis()
                    val clickDiffMillis: Long = nowTimeMillis - hiddenMenuLastClickTimeMillis

                    // One gap of 500 ms or more starts the count over at 8, so the sequence must
                    // be unbroken.
                    if (clickDiffMillis < 500) {
                        hiddenMenuClickCpt = if (hiddenMenuClickCpt > 0) hiddenMenuClickCpt - 1 else 0
                        if (hiddenMenuClickCpt <= 0) {
                            Toast.makeText(activity, "Danger !!!", Toast.LENGTH_LONG).show()
                            // Only this makes the hidden section visible; nothing here hides it
                            // again.
                            rootView?.findViewById<View>(R.id.hiddenLayout)?.visibility = View.VISIBLE
                        }
                    }
                    else {
                        hiddenMenuClickCpt = 8
                    }

                    // Each counted or reset tap records its time, so every gap is measured from
                    // the tap just before.
                    hiddenMenuLastClickTimeMillis = nowTimeMillis
                }
            }
        })
    }

    private fun initPlayerDebugModeViews() {
        val sharedPref = mainActivity?.getPreferences(Context.MODE_PRIVATE)
        // Stores the player debug flag, off by default. Like the red dot, a change only applies
        // after a restart.
        val playerDebugMode = sharedPref?.getBoolean(getString(R.string.shared_preferences_player_debug_mode), false) ?: false

        rootView?.findViewById<CheckBox>(R.id.playerDebugModeCheckbox)?.isChecked = playerDebugMode
        rootView?.findViewById<CheckBox>(R.id.playerDebugModeCheckbox)?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                sharedPref?.edit()?.putBoolean(getString(R.string.shared_preferences_player_debug_mode), isChecked)?.apply()
                AlertDialog.Builder(mainActivity!!)
                    .setTitle("restart app")
                    .setMessage(R.string.app_need_to_be_restarted_to_apply_changes)
                    .setPositiveButton(R.string.ok) { dialog, whichButton -> }
                    .setIcon(R.drawable.icon_exclamation_triangle_424542)
                    .show()
            }
        })
    }

    private fun initCookiesDisclaimerAcceptedViews() {
        val sharedPref = mainActivity?.getPreferences(Context.MODE_PRIVATE)

        // getBoolean returns false both for a stored false and for a missing key. The contains
        // check adds "(pref not set)" to the label to tell the two apart.
        val cookiesDisclaimerAccepted = sharedPref?.getBoolean(getString(R.string.shared_preferences_cookies_disclamer_accepted), false) ?: false
        val cookiesDisclaimerAcceptedDefTost = if (sharedPref?.contains(getString(R.string.shared_preferences_cookies_disclamer_accepted)) == true) "" else " (pref not set)"

        val cookiesDisclaimerAcceptedCheckbox = rootView?.findViewById<CheckBox>(R.id.cookiesDisclaimerAcceptedCheckbox)
        val cookiesDisclaimerAcceptedTextView = rootView?.findViewById<TextView>(R.id.cookiesDisclaimerAcceptedTextView)

        cookiesDisclaimerAcceptedTextView?.text = "cookies disclaimer accepted description" + cookiesDisclaimerAcceptedDefTost

        cookiesDisclaimerAcceptedCheckbox?.isChecked = cookiesDisclaimerAccepted
        // The checkbox is disabled, so it shows the stored state. The listener below still writes
        // the state back and updates the label whenever the checked state changes.
        cookiesDisclaimerAcceptedCheckbox?.isEnabled = false
        cookiesDisclaimerAcceptedCheckbox?.setOnCheckedChangeListener({ buttonView, isChecked ->
            sharedPref?.edit()?.putBoolean(getString(R.string.shared_preferences_cookies_disclamer_accepted), isChecked)?.apply()

            // This toast confirms which value was just written.
            val toast = if (isChecked == false) "Cookie disclaimer no more accepted" else "Cookie disclaimer accepted"
            Toast.makeText(activity, toast, Toast.LENGTH_LONG).show()

            cookiesDisclaimerAcceptedTextView?.text = "cookies disclaimer accepted description"
        })
        cookiesDisclaimerAcceptedCheckbox?.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                // A long press removes the key instead of writing false, so other readers get
                // their own default again.
                sharedPref?.edit()?.remove(getString(R.string.shared_preferences_cookies_disclamer_accepted))?.apply()

                Toast.makeText(activity, "Cookies disclaimer accepted cleared", Toast.LENGTH_LONG).show()

                cookiesDisclaimerAcceptedTextView?.text = "cookies disclaimer accepted description (pref not set)"
                return true
            }
        })
    }

    private fun initPromoInstallViews() {
        // This flag lives in the app's default preferences, not the activity-private preferences
        // used elsewhere on this screen, so it is missing from the dump built by
        // initAllPreferencesViews.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        val promoInstall = sharedPref.getBoolean(getString(R.string.prefs_is_promo_install), false)
        val promoInstallDefTost = if (sharedPref?.contains(getString(R.string.prefs_is_promo_install)) == true) "" else " (pref not set)"

        val promoInstallCheckbox = rootView?.findViewById<CheckBox>(R.id.promoInstallCheckbox)
        val promoInstallTextView = rootView?.findViewById<TextView>(R.id.promoInstallTextView)

        promoInstallTextView?.text = "if you disable this option, ads will be shown again. Be sure of what you are doing" + promoInstallDefTost

        promoInstallCheckbox?.isChecked = promoInstall
        // Checking the box writes nothing and only shows "No", so the stored flag cannot be turned
        // on from here. Only unchecking is stored.
        promoInstallCheckbox?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked == true) {
                Toast.makeText(activity, "No", Toast.LENGTH_LONG).show()
            }
            else {
                val editor = PreferenceManager.getDefaultSharedPreferences(activity).edit()
                editor.putBoolean(getString(R.string.prefs_is_promo_install), isChecked)
                if (isChecked == false) {
                    // Unchecking also stores "bastion-restored" as false in the same editor, so
                    // both values are applied together.
                    editor.putBoolean("bastion-restored", false)
                }
                editor.apply()
            }
            promoInstallTextView?.text = "if you disable this option, ads will be shown again. Be sure of what you are doing"
        }
        promoInstallCheckbox?.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                // A long press removes the key from the default preferences and relabels the line
                // as not set.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().remove(getString(R.string.prefs_is_promo_install)).apply()

                Toast.makeText(activity, "Promo install cleared", Toast.LENGTH_LONG).show()

                promoInstallTextView?.text = "if you disable this option, ads will be shown again. Be sure of what you are doing (pref not set)"
                return true
            }
        })
    }

    private fun initAppFirstStartViews() {
        val sharedPref = mainActivity?.getPreferences(Context.MODE_PRIVATE)

        // A missing key reads as false here, and the label suffix shows whether the value was
        // stored or defaulted.
        val appFirstStart = sharedPref?.getBoolean(getString(R.string.shared_preferences_app_first_start), false) ?: false
        val appFirstStartDefTost = if (sharedPref?.contains(getString(R.string.shared_preferences_app_first_start)) == true) "" else " (pref not set)"

        val appFirstStartCheckbox = rootView?.findViewById<CheckBox>(R.id.appFirstStartCheckbox)
        val appFirstStartDescriptionTextView = rootView?.findViewById<TextView>(R.id.appFirstStartDescriptionTextView)

        appFirstStartDescriptionTextView?.text = "ads are not displayed on app first start" + appFirstStartDefTost

        appFirstStartCheckbox?.isChecked = appFirstStart
        // Like promo install, checking only shows "No" and unchecking stores false, so the flag
        // can be cleared here but never set.
        appFirstStartCheckbox?.setOnCheckedChangeListener({ buttonView, isChecked ->
            if (isChecked == true) {
                Toast.makeText(activity, "No", Toast.LENGTH_LONG).show()
            }
            else {
                sharedPref?.edit()?.putBoolean(getString(R.string.shared_preferences_app_first_start), isChecked)?.apply()
            }

            appFirstStartDescriptionTextView?.text = "ads are not displayed on app first start"
        })
        appFirstStartCheckbox?.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                // A long press removes the key so the app treats it as never stored.
                sharedPref?.edit()?.remove(getString(R.string.shared_preferences_app_first_start))?.apply()

                Toast.makeText(activity, "App first start cleared", Toast.LENGTH_LONG).show()

                appFirstStartDescriptionTextView?.text = "ads are not displayed on app first start (pref not set)"
                return true
            }
        })
    }

    private fun initCrashlyticsSendViews() {
        // Sends a test report: the current time as a custom key, the text from the edit field as a
        // log line, and a non-fatal exception, then asks for unsent reports to be uploaded now
        // instead of later.
        rootView?.findViewById<Button>(R.id.crashlyticsSendButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                FirebaseCrashlytics.getInstance().setCustomKey("Time", SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(Date()))
                // An empty edit field logs an empty string.
                FirebaseCrashlytics.getInstance().log(view!!.findViewById<EditText>(R.id.crashlyticsSendEditText)?.text?.toString() ?: "")

                // Report a non-fatal
                val e = RuntimeException("Test e(throwable)")
                FirebaseCrashlytics.getInstance().recordException(e)

                // forcing dump of reports
                FirebaseCrashlytics.getInstance().sendUnsentReports()

                Toast.makeText(activity, "Event sent to Crashlytics", Toast.LENGTH_LONG).show()
            }
        })
        // This runs from onResume, after the view is created, so requireView finds the inflated
        // layout.
        requireView()?.findViewById<Button>(R.id.crashlyticsBugButton)?.setOnClickListener {
            // Deliberate crash to test crash reporting
            val testInt = 5 / 0
        }
    }

    private fun initAllPreferencesViews() {
        val sharedPref = mainActivity?.getPreferences(Context.MODE_PRIVATE)

        // Reads only the activity-private preferences, so values stored in the default
        // preferences, such as promo install, are not listed.
        val allPrefs = sharedPref?.all

        val allPrefsTextView = rootView?.findViewById<TextView>(R.id.allPrefsTextView)

        // Each entry is appended as "key: value" on its own line, to a dump started again on each
        // resume.
        allPrefsTextView?.text = ""
        allPrefs?.forEach { (key, value) ->
            allPrefsTextView?.text = "${allPrefsTextView?.text}${key}: ${value}\n"
        }

        // The dump is built each resume but starts hidden; nothing here makes it visible.
        allPrefsTextView?.visibility = View.GONE
    }
}
