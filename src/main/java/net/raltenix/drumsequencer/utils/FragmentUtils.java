/*
 * Static navigation helpers that put one screen at a time into the activity's fragment_container
 * or show a dialog fragment over it. Top-level screens (about, cookies disclaimer, live,
 * preferences, training, sequencer) first queue a pop for every back stack entry, then replace the
 * container without adding to the back stack, so they become the bottom of the stack. Sub-screens
 * are pushed with addToBackStack so Back returns to the screen below. Some screens and dialogs
 * appear only after MainActivity.checkHasPermissions, allowFragmentCommit or isFinishing allows
 * it. The sequence editor gets its ids through setters on the activity rather than through
 * fragment arguments.
 */
package net.raltenix.drumsequencer.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

import net.raltenix.drumsequencer.BarDialogFragment;
import net.raltenix.drumsequencer.CatalogFragment;
import net.raltenix.drumsequencer.CatalogPublishFragment;
import net.raltenix.drumsequencer.CatalogUserSongsFragment;
import net.raltenix.drumsequencer.CookiesDisclaimerFragment;
import net.raltenix.drumsequencer.CreateSequenceSharedCopyDialogFragment;
import net.raltenix.drumsequencer.DrumPadsFragment;
import net.raltenix.drumsequencer.DrumPadsSettingsDialogFragment;
import net.raltenix.drumsequencer.DrumsetFragment;
import net.raltenix.drumsequencer.DrumsetSelectWavDialogFragment;
import net.raltenix.drumsequencer.DrumsetSelectWavExternalDialogFragment;
import net.raltenix.drumsequencer.DuplicateSequenceDialogFragment;
import net.raltenix.drumsequencer.ExportSongDialogFragment;
import net.raltenix.drumsequencer.HelpAboutFragment;
import net.raltenix.drumsequencer.InstrumentsFragment;
import net.raltenix.drumsequencer.LiveFragment;
import net.raltenix.drumsequencer.LoadSongExportAllDialogFragment;
import net.raltenix.drumsequencer.LoadSongFragment;
import net.raltenix.drumsequencer.LoadSongSDCardFragment;
import net.raltenix.drumsequencer.MainActivity;
import net.raltenix.drumsequencer.NewSongDialogFragment;
import net.raltenix.drumsequencer.PreferencesFragment;
import net.raltenix.drumsequencer.R;
import net.raltenix.drumsequencer.SequenceChordsFragment;
import net.raltenix.drumsequencer.SequenceFragment;
import net.raltenix.drumsequencer.SequenceInstrumentFragment;
import net.raltenix.drumsequencer.SequenceSettingsDialogFragment;
import net.raltenix.drumsequencer.SequenceVolumesFragment;
import net.raltenix.drumsequencer.SequencerFragment;
import net.raltenix.drumsequencer.SequencerSelectSequenceDialogFragment;
import net.raltenix.drumsequencer.SongFragment;
import net.raltenix.drumsequencer.TrainingFragment;

public class FragmentUtils {
    public static void showAboutFragment( MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();

        HelpAboutFragment infoFragment = HelpAboutFragment.newInstance();

        // clear backstack
        for(int i = 0; i < fragmentManager.getBackStackEntryCount(); i++)
            fragmentManager.popBackStack();

        // popBackStack only queues a pop, so getBackStackEntryCount does not change during the
        // loop above and one pop is queued per entry; for example, three entries give three pops.
        // The replace committed next is queued after them.
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // The arguments are enter, exit, pop-enter and pop-exit. The last two only play when this
        // transaction is popped, and it never is because it is not added to the back stack.
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.fragment_container, infoFragment, "help_about_fragment").commit();
    }

    /**
     * The dialog gets no tag, so findFragmentByTag cannot find it, and each call shows another
     * instance.
     */
    public static void showBarDialogFragment( MainActivity mainActivity, int sequenceId, int barIdx) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        BarDialogFragment.newInstance(sequenceId, barIdx).show(fragmentManager, null);
    }

    /**
     * If no connectivity service is returned, nothing happens, not even the toast.
     */
    public static void showCatalogFragment(MainActivity mainActivity) {
        ConnectivityManager cm = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Counts as connected only when an active network exists and reports isConnected;
            // otherwise the user gets the toast and the screen stays as it is.
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();

            if (isConnected) {
                FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();
                // Zero disables the enter and pop-enter animations, so only the outgoing fragment
                // is animated.
                ft.setCustomAnimations(0, R.anim.slide_out_left, 0, R.anim.fade_out_scale_out_slide_out_right);

                ft.replace(R.id.fragment_container, new CatalogFragment(), "catalog_fragment").addToBackStack(null).commit();
            } else {
                Toast.makeText(mainActivity, "No network connection", Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void showCatalogPublishFragment(MainActivity mainActivity) {
        FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();
        // The pop-exit animation is fade_out_scale_out_slide_out_right, as on the catalog screen,
        // rather than the slide_out_right used by most pushed screens.
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.fade_out_scale_out_slide_out_right);

        ft.replace(R.id.fragment_container, new CatalogPublishFragment(), "catalog_publish_fragment").addToBackStack(null).commit();
    }

    public static void showCatalogUserSongsFragment(MainActivity mainActivity) {
        FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.fade_out_scale_out_slide_out_right);

        ft.replace(R.id.fragment_container, new CatalogUserSongsFragment(), "catalog_user_songs_fragment").addToBackStack(null).commit();
    }

    public static void showCookiesDisclaimerFragment( MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();

        // clear backstack
        for(int i = 0; i < fragmentManager.getBackStackEntryCount(); i++)
            fragmentManager.popBackStack();

        FragmentTransaction ft = fragmentManager.beginTransaction();

        // All four animations are zero, so the disclaimer replaces the current screen with no
        // transition.
        ft.setCustomAnimations(0, 0, 0, 0);
        ft.replace(R.id.fragment_container, new CookiesDisclaimerFragment(), "cookies_disclaimer_fragment").commit();
    }

    /**
     * Like showBarDialogFragment, this uses no tag, so repeated calls can stack several dialogs.
     */
    public static void showCreateSequenceSharedCopyDialogFragment( MainActivity mainActivity, int sequenceId, int bar) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        CreateSequenceSharedCopyDialogFragment.newInstance(sequenceId, bar).show(fragmentManager, null);
    }

    public static void showDrumPadsFragment(MainActivity mainActivity) {
        FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

        DrumPadsFragment fragment = new DrumPadsFragment();
        // The transaction is built either way. When allowFragmentCommit returns false it is
        // dropped without a commit and the screen does not change.
        if(mainActivity.allowFragmentCommit()) {
            ft.replace(R.id.fragment_container, fragment, "drum_pads_fragment").addToBackStack(null).commit();
        }
    }

    public static void showDrumPadsSettingsDialogFragment( MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        DrumPadsSettingsDialogFragment drumPadsSettingsDialogFragment = DrumPadsSettingsDialogFragment.newInstance();
        // Same guard as showDrumPadsFragment. The dialog is not shown when commits are not
        // allowed.
        if(mainActivity.allowFragmentCommit()) {
            // The tag lets the manager find this dialog with findFragmentByTag.
            drumPadsSettingsDialogFragment.show(fragmentManager, "drum_pads_settings_dialog_fragment");
        }
    }

    public static void showDrumsetFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();

        // find current fragment, avoid to have DrumsetFragment already at the top of stack
        Fragment f = fragmentManager.findFragmentById(R.id.fragment_container);

        // There are three outcomes. An InstrumentsFragment on screen is popped. Any other non-null
        // screen that is not a DrumsetFragment gets a new DrumsetFragment pushed. An empty
        // container or a DrumsetFragment already showing changes nothing.
        if (f != null && f instanceof InstrumentsFragment) {
            // InstrumentsFragment shown: pop its back stack entry to return to the DrumsetFragment
            fragmentManager.popBackStack();
        }
        else if(f != null && ! (f instanceof DrumsetFragment) && fragmentManager.findFragmentByTag("drumset_fragment") == null) {
            // findFragmentByTag also searches fragments held on the back stack, so no second
            // DrumsetFragment is pushed while one sits below the current screen.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            ft.replace(R.id.fragment_container, DrumsetFragment.newInstance(), "drumset_fragment").addToBackStack(null).commit();
        }
    }

    public static void showDrumsetSelectFragment(MainActivity mainActivity) {
        FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();

        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // Pushes the InstrumentsFragment that showDrumsetFragment pops when it finds it on screen;
        // this back stack entry is what lets that pop return to the previous screen.
        ft.replace(R.id.fragment_container, InstrumentsFragment.newInstance(), "instruments_fragment").addToBackStack(null).commit();
    }

    public static void showDrumsetSelectWavDialogFragment( MainActivity mainActivity, int midiNote) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        DrumsetSelectWavDialogFragment drumsetSelectWavDialogFragment = DrumsetSelectWavDialogFragment.newInstance(midiNote);
        drumsetSelectWavDialogFragment.show(fragmentManager, "drumset_select_wav_dialog_fragment");
    }

    public static void showDrumsetSelectExternalWavDialogFragment(MainActivity mainActivity, int midiNote) {
        // The note is stored on the activity before the permission check, so it is set even when
        // checkHasPermissions returns false and no dialog is shown.
        mainActivity.permissionRequestOnResumeActionMidiNote = midiNote;
        if(mainActivity.checkHasPermissions(5, true)) {
            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
            DrumsetSelectWavExternalDialogFragment drumsetSelectWavExternalDialogFragment = DrumsetSelectWavExternalDialogFragment.newInstance(midiNote);
            // Uses the same tag as the internal-file dialog in showDrumsetSelectWavDialogFragment,
            // so a lookup by that tag finds whichever of the two is present.
            drumsetSelectWavExternalDialogFragment.show(fragmentManager, "drumset_select_wav_dialog_fragment");
        }
    }

    public static void showDuplicateSequenceDialogFragment( MainActivity mainActivity, int sequenceId, int bar) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        DuplicateSequenceDialogFragment.newInstance(sequenceId, bar).show(fragmentManager, "duplicate_sequence_dialog_fragment");
    }

    public static void showExportSongDialogFragment(MainActivity mainActivity) {
        // songs are exported to the public external storage directory
        // (not the app sandbox) so other apps can access them

        if(mainActivity.checkHasPermissions(2, true)) {

            final String externalStorageDirectory = Environment.getExternalStorageDirectory().toString();
            File savefolder = new File (externalStorageDirectory
                    + "/" + mainActivity.getResources().getString(R.string.sd_card_save_folder));

            // the save folder must already exist
            if (! savefolder.exists()) {
                // Used only for the crash report, to record whether external storage is in the
                // MEDIA_MOUNTED state when the folder is missing.
                String externalStorageState = Environment.getExternalStorageState();
                boolean isSDPresent = externalStorageState.equals(Environment.MEDIA_MOUNTED);

                FirebaseCrashlytics.getInstance().setCustomKey("isSDPresent", isSDPresent);
                FirebaseCrashlytics.getInstance().log("showExportSongDialogFragment SD Card folder not exists");
                // recordException logs a non-fatal report; the app keeps running, and the user
                // sees only the toast below with the missing path.
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("SD Card folder not exists"));

                Toast.makeText(mainActivity
                        , "Cannot export song...\n"+savefolder.getPath()+" folder not exists on SD Card"
                        , Toast.LENGTH_LONG).show();
            }
            else {
                // The export dialog opens only when the permission check passes and the save
                // folder exists.
                FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                ExportSongDialogFragment fragment = ExportSongDialogFragment.newInstance();
                fragment.show(fragmentManager, "export_song_dialog_fragment");
            }
        }
    }

    public static void showLiveFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();

        // clear backstack
        for(int i = 0; i < fragmentManager.getBackStackEntryCount(); i++)
            fragmentManager.popBackStack();

        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // Because nothing is added to the back stack after the pops above, this screen becomes the
        // bottom of the stack.
        ft.replace(R.id.fragment_container, new LiveFragment(), "live_fragment").commit();
    }

    public static void showLoadSongExportAllDialogFragment(MainActivity mainActivity) {

        // When checkHasPermissions returns false, this method shows nothing.
        if(mainActivity.checkHasPermissions(3, true)) {
            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
            LoadSongExportAllDialogFragment fragment = LoadSongExportAllDialogFragment.newInstance();
            fragment.show(fragmentManager, "load_song_export_all_dialog_fragment");
        }
    }

    public static void showLoadSongFragment(MainActivity mainActivity, boolean clearBackStack) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();

        // With clearBackStack false the existing entries are kept. In either case this replace
        // itself is not added to the back stack.
        if(clearBackStack){
            // clear backstack
            for(int i = 0; i < fragmentManager.getBackStackEntryCount(); i++)
                fragmentManager.popBackStack();
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.fragment_container, LoadSongFragment.newInstance(), "load_song_fragment").commit();
    }

    public static void showLoadSongSDCardFragment(MainActivity mainActivity) {

        if(mainActivity.checkHasPermissions(4, true)) {
            FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();

            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            // The entry is named after its tag, so popBackStack(String, int) can pop it by name.
            ft.replace(R.id.fragment_container, new LoadSongSDCardFragment(), "load_song_sd_card_fragment").addToBackStack("load_song_sd_card_fragment").commit();
        }
    }

    public static void showNewSongDialogFragment( MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        NewSongDialogFragment newSongDialogFragment = NewSongDialogFragment.newInstance();
        newSongDialogFragment.show(fragmentManager, "new_song_dialog_fragment");
    }

    public static void showPreferencesFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();

        // clear backstack
        for(int i = 0; i < fragmentManager.getBackStackEntryCount(); i++)
            fragmentManager.popBackStack();

        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.fragment_container, new PreferencesFragment(), "preferences_fragment").commit();
    }

    /**
     * The dialog is built with AlertDialog.Builder rather than as a DialogFragment, so the
     * FragmentManager does not recreate it after a configuration change.
     */
    public static void showQuitConfirmDialogFragment(MainActivity mainActivity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity);
        alertDialog.setTitle(mainActivity.getString(R.string.quit_confirm_message));
        // Cancelable: Back closes the dialog without storing the checkbox state and without
        // quitting.
        alertDialog.setCancelable(true);

        View checkBoxView = View.inflate(mainActivity, R.layout.dialog_quit_confirm, null);
        final CheckBox dontPromptMeAgainCheckBox = checkBoxView.findViewById(R.id.doNotPromptMeAgainCheckBox);
        alertDialog.setView(checkBoxView);

        alertDialog.setPositiveButton(mainActivity.getString(R.string.quit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dontPromptMeAgainCheckBox.isChecked()) {
                    // getPreferences opens the activity's own private preference file, so any
                    // reader of prefs_quit_confirm must use that same file. apply writes to disk
                    // asynchronously, but the in-memory value changes at once, before finish.
                    SharedPreferences settings = mainActivity.getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean(mainActivity.getString(R.string.prefs_quit_confirm), false);
                    editor.apply();
                }
                // Called before finish, with false as its argument; the dialog is dismissed before
                // the activity finishes.
                mainActivity.stop(false);
                dialog.dismiss();
                mainActivity.finish();
            }
        });
        alertDialog.setNegativeButton(mainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }

    public static void showSequenceFragment( MainActivity mainActivity, int sequenceId, int sequenceEditedIndex) {
        // The sequence id and edit index go through activity setters before the transaction is
        // built. SequenceChordsFragment and SequenceInstrumentFragment instead receive theirs
        // through newInstance.
        mainActivity.setCurrentSequenceEditId(sequenceId);
        mainActivity.setCurrentSequencerSequenceEditIndex(sequenceEditedIndex);

        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();

        // pop all stack back before SequenceFragment
        for(int i = 0; i < fragmentManager.getBackStackEntryCount() - 1; i++)
            fragmentManager.popBackStack();

        // The loop above stops one short, so one entry survives. With three entries, two pops are
        // queued, one entry remains, and the push below makes two. With zero or one entry, no pop
        // is queued.
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.fragment_container, new SequenceFragment(), "sequence_fragment").addToBackStack(null).commit();
    }

    public static void showSequenceChordsFragment( MainActivity mainActivity, int sequenceId, int sequenceIndex) {
        FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();

        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // The id and index are passed to newInstance; the activity's current-sequence setters are
        // not touched here.
        ft.replace(R.id.fragment_container, SequenceChordsFragment.newInstance(sequenceId, sequenceIndex), "sequence_chords_fragment").addToBackStack(null).commit();
    }

    public static void showSequenceInstrumentFragment( MainActivity mainActivity, int sequenceId, int sequenceIndex) {
        FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();

        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.fragment_container, SequenceInstrumentFragment.newInstance(sequenceId, sequenceIndex), "sequence_instrument_fragment").addToBackStack(null).commit();
    }

    public static void showSequenceSettingsFragment(MainActivity mainActivity, int idx) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        SequenceSettingsDialogFragment sequenceSettingsfragment = SequenceSettingsDialogFragment.newInstance(idx);
        // Guarded by isFinishing rather than by allowFragmentCommit, so the dialog is not shown
        // while the activity is finishing.
        if(!mainActivity.isFinishing()) {
            sequenceSettingsfragment.show(fragmentManager, "sequence_settings_dialog_fragment");
        }
    }

    public static void showSequenceVolumesFragment(MainActivity mainActivity, int sequenceId) {
        FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();

        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.fragment_container, SequenceVolumesFragment.newInstance(sequenceId), "sequence_volumes_fragment").addToBackStack(null).commit();
    }

    public static void showSequencerFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        // The transaction is begun before the pops but committed after them. Only commit enqueues
        // it, so it still runs after the queued pops.
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // The pop-enter animation is zero, unlike the other slide transitions.
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, 0, R.anim.fade_out_scale_out_slide_out_right);

        // clear backstack
        for(int i = 0; i < fragmentManager.getBackStackEntryCount(); i++)
            fragmentManager.popBackStack();

        ft.replace(R.id.fragment_container, SequencerFragment.newInstance(), "sequencer_fragment").commit();
    }

    public static void showSequencerSelectSequenceDialogFragment( MainActivity mainActivity, int barIdx) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        SequencerSelectSequenceDialogFragment select = SequencerSelectSequenceDialogFragment.newInstance(barIdx);
        // Shown only when allowFragmentCommit returns true, as in showDrumPadsFragment.
        if(mainActivity.allowFragmentCommit()) {
            select.show(fragmentManager, "sequencer_select_sequence_dialog_fragment");
        }
    }

    public static void showSongFragment(MainActivity mainActivity) {
        FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

        SongFragment fragment = new SongFragment();
        // When allowFragmentCommit returns false, the new SongFragment and its transaction are
        // discarded without a commit.
        if(mainActivity.allowFragmentCommit()) {
            ft.replace(R.id.fragment_container, fragment, "song_fragment").addToBackStack(null).commit();
        }
    }

    public static void showTrainingFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();

        // clear backstack
        for(int i = 0; i < fragmentManager.getBackStackEntryCount(); i++)
            fragmentManager.popBackStack();

        FragmentTransaction ft = fragmentManager.beginTransaction();

        // As on the cookies disclaimer screen, all animations are zero, so the swap happens with
        // no transition.
        ft.setCustomAnimations(0, 0, 0, 0);
        ft.replace(R.id.fragment_container, new TrainingFragment(), "training_fragment").commit();
    }
}
