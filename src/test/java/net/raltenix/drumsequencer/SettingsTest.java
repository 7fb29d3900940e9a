/*
 * Robolectric tests that drive MainActivity the way a user would, through the navigation drawer,
 * the preferences screen and the dialogs shown at start, and then check both the stored preference
 * values and how the activity reacts. launch() builds a fresh activity and replaces main, so a
 * later launch in the same test sees every value committed before it; several tests rely on this
 * to prove that a choice survives a restart. drawer() finds an entry by its title text rather than
 * by its position. Tests that check one start-up dialog first set the flags that keep the other
 * start-up prompts from showing.
 */
package net.raltenix.drumsequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Preferences, purchases, rate me, help, the cookies disclaimer, quit and the melodic samples
 * prompt, each from where a user starts it.
 */
public class SettingsTest extends AppTestCase {

    /**
     * The application's default SharedPreferences, where these tests read and write the rating
     * counter, the rating flag and the promo install keys.
     */
    private static SharedPreferences defaultPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts MainActivity with the preferences as they are, as on a real start. */
    private MainActivity launch() {
        // setup() takes the activity through create, start and resume; storing it in main makes
        // every helper act on the newest activity.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during start-up, such as showing dialogs and fragments, before the
        // caller asserts.
        idle();
        return main;
    }

    /** Taps the drawer entry with that title. */
    private void drawer(int titleId) {
        ListView list = main.findViewById(R.id.drawer_list);
        // Entries are compared as title strings, so the match does not depend on the order of the
        // drawer list.
        for (int i = 0; i < list.getCount(); i++) {
            if (main.getString(titleId).equals(list.getItemAtPosition(i))) {
                // No row view is passed; the position and the id are both the index.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // The test fails when no entry has that title, with the title as the message.
        throw new AssertionError(main.getString(titleId));
    }

    private View preferences() {
        drawer(R.string.preferences);
        // Found by its tag; requireView throws if the fragment has no view yet.
        PreferencesFragment preferences = fragment(PreferencesFragment.TAG);
        return preferences.requireView();
    }

    private boolean melodicLoaded() {
        // Reads the Player's private samplesExists array by reflection; the tests treat slot 100
        // of it as the sign that the melodic samples are loaded.
        boolean[] loaded = ReflectionHelpers.getField(main.mPlayer, "samplesExists");
        return loaded[100];
    }

    /**
     * android.R.id.message is the message text of a standard alert dialog.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void preferencesAreStoredAndFollowed() {
        startApp();
        // A size that the spinner has no entry for is stored before the screen opens, to check
        // that opening it does not write another value over it.
        prefs().edit().putInt("shared_preferences_output_min_buffer_size", 300).commit();
        View view = preferences();
        assertEquals("a size of no entry is shown, not stored", 300, prefs().getInt("shared_preferences_output_min_buffer_size", 0));

        Spinner orientation = view.findViewById(R.id.lockScreenSpinner);
        // Index 2 is expected to store 2 and to make the activity request landscape orientation at
        // once.
        orientation.setSelection(2);
        idle();
        assertEquals(2, prefs().getInt("shared_preferences_lock_screen_orientation", 1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());

        CheckBox quitConfirm = view.findViewById(R.id.quitConfirmCheckBox);
        assertTrue("asks by default, as the quit does", quitConfirm.isChecked());
        // Unticking writes false, so the quit is no longer confirmed.
        quitConfirm.performClick();
        assertFalse(prefs().getBoolean("prefs_quit_confirm", true));

        ((EditText) view.findViewById(R.id.new_song_default_artist_name)).setText("Ann");
        ((EditText) view.findViewById(R.id.new_song_default_first_sequence_title)).setText("Intro");

        // Before the box is ticked, the Player has not loaded the melodic sample.
        assertFalse(melodicLoaded());
        click(view, R.id.enable_melodic_samples_checkbox);
        assertTrue(prefs().getBoolean("shared_preferences_melodic_samples_enabled", false));
        // The second flag marks the switch as finished; melodicSamplesPromptIsAnsweredOnce clears
        // it to check that an unfinished switch is undone.
        assertTrue(prefs().getBoolean("shared_preferences_enable_melodic_samples_setted", false));
        assertTrue("the Player reloads the chords sample", melodicLoaded());

        click(view, R.id.performancesMelodicSamplesHelpButton);
        assertTrue(latestDialog().isShowing());
        assertNotNull(fragment("preferences_melodic_samples_dialog_fragment"));
        latestDialog().dismiss();

        Spinner bufferSize = view.findViewById(R.id.bufferSizeSpinner);
        // Index 9 stores 65536 bytes, and because the buffer size only takes effect after a
        // restart, a dialog says so.
        bufferSize.setSelection(9);
        idle();
        assertEquals(65536, prefs().getInt("shared_preferences_output_min_buffer_size", 0));
        assertEquals(main.getString(R.string.app_need_to_be_restarted_to_apply_changes), message(latestDialog()));
        latestDialog().dismiss();

        click(view, R.id.appInfoButton);
        // getNextStartedActivity returns the recorded intent and removes it, so a later call sees
        // only newer starts.
        Intent appInfo = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
        assertEquals("package:" + main.getPackageName(), appInfo.getDataString());

        // The New Song dialog is expected to be filled with the defaults typed above and, with
        // melodic samples now on, to show the scale row.
        drawer(R.string.new_song);
        Dialog newSong = latestDialog();
        assertEquals("Ann", ((EditText) newSong.findViewById(R.id.input_song_artist)).getText().toString());
        assertEquals("Intro", ((EditText) newSong.findViewById(R.id.input_first_sequence_title)).getText().toString());
        assertEquals(View.VISIBLE, newSong.findViewById(R.id.scaleLayout).getVisibility());
        newSong.dismiss();

        drawer(R.string.sequencer);
        SequencerFragment sequencer = fragment("sequencer_fragment");
        ((ViewGroup) sequencer.requireView().findViewById(R.id.layoutSequences)).getChildAt(0).performClick();
        assertNotNull(fragment("sequence_fragment"));
        Menu menu = new RoboMenu(main);
        // A RoboMenu is filled through the activity's panel callback, so the menu items can be
        // checked without an action bar being drawn.
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertTrue(menu.findItem(R.id.action_sequence_chords).isVisible());
        assertTrue(menu.findItem(R.id.action_sequence_bass).isVisible());
    }

    @Test
    public void nineQuickTapsShowTheDeveloperPanel() {
        startApp();
        View view = preferences();
        View hidden = view.findViewById(R.id.hiddenLayout);
        View vertical = view.findViewById(R.id.verticalLayout);
        // Eight taps in a row stay under the count of nine.
        for (int i = 0; i < 8; i++) {
            vertical.performClick();
        }
        assertEquals("eight taps are not enough", View.GONE, hidden.getVisibility());
        // The ninth quick tap shows it; a tap slowed past 500 ms only starts the count again.
        for (int i = 0; i < 40 && hidden.getVisibility() != View.VISIBLE; i++) {
            // The loop stops after 40 taps, so a panel that never shows ends the test instead of
            // looping forever.
            vertical.performClick();
        }
        assertEquals(View.VISIBLE, hidden.getVisibility());
        assertEquals("Danger !!!", ShadowToast.getTextOfLatestToast());

        click(view, R.id.playerDebugModeCheckbox);
        // Debug mode is stored at once but takes effect only after a restart, as the dialog below
        // says.
        assertTrue(prefs().getBoolean("shared_preferences_player_debug_mode", false));
        assertEquals(main.getString(R.string.app_need_to_be_restarted_to_apply_changes), message(latestDialog()));
        latestDialog().dismiss();

        CheckBox cookies = view.findViewById(R.id.cookiesDisclaimerAcceptedCheckbox);
        assertTrue(cookies.isChecked());
        // The cookies box only shows the stored acceptance and cannot be changed here.
        assertFalse("read only", cookies.isEnabled());

        // The promo install can only be cleared; ticking it says no and stores nothing.
        click(view, R.id.promoInstallCheckbox);
        assertEquals("No", ShadowToast.getTextOfLatestToast());
        // The key is checked with contains, so an explicit false would fail this step as well.
        assertFalse(defaultPrefs().contains("prefs_is_promo_install"));
        click(view, R.id.promoInstallCheckbox);
        assertFalse(defaultPrefs().getBoolean("prefs_is_promo_install", true));
        // Clearing the promo install also writes bastion-restored as false.
        assertFalse(defaultPrefs().getBoolean("bastion-restored", true));

        // After a new start, debug mode shows the player's queue count.
        launch();
        assertEquals("debug mode after the restart", View.VISIBLE, main.findViewById(R.id.playerQueueCountTextView).getVisibility());
    }

    @Test
    public void purchasesStayUnpaidWithoutABillingService() throws Exception {
        startApp();
        // Opening Purchases shows a dialog in which both items still show a price, because nothing
        // has been bought.
        drawer(R.string.purchases);
        PurchaseDialogFragment purchases = fragment(PurchaseDialogFragment.TAG);
        Dialog dialog = purchases.requireDialog();
        assertTrue(dialog.isShowing());
        View price = dialog.findViewById(R.id.purchaseSequencerBannerAdsDisablePriceButton);
        assertEquals(View.VISIBLE, price.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.purchaseSequencerBannerAdsDisableImageView).getVisibility());

        click(dialog, R.id.purchaseSequencerBannerAdsDisableButtonLayout);
        // Both items are tapped; with no billing service, each purchase ends with a failure toast
        // and writes no flag.
        click(dialog, R.id.purchaseStartupInterstitialAdsDisableButtonLayout);
        String failed = main.getString(R.string.main_purchase_failed);
        // The failure arrives asynchronously, so the toast is polled for up to 5000 ms.
        assertTrue(waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(prefs().getBoolean("shared_preferences_purchase_sequencer_banner_ads_disable", false));
        assertFalse(prefs().getBoolean("shared_preferences_purchase_startup_interstitial_ads_disable", false));
        // After the failure, the price button is still shown instead of the owned mark.
        assertEquals(View.VISIBLE, price.getVisibility());
        click(dialog, R.id.cancelButton);
        assertFalse(dialog.isShowing());

        // Rows owned only through the flags the app itself reads: an ad pref, then a promo install.
        prefs().edit().putBoolean("shared_preferences_sequencer_banner_ads_disable", true).commit();
        drawer(R.string.purchases);
        dialog = ((PurchaseDialogFragment) fragment(PurchaseDialogFragment.TAG)).requireDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.purchaseSequencerBannerAdsDisableImageView).getVisibility());
        // An owned row gets no click listener, so it cannot be bought again.
        assertFalse(dialog.findViewById(R.id.purchaseSequencerBannerAdsDisableButtonLayout).hasOnClickListeners());
        // The banner flag leaves the interstitial row untouched and still priced.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.purchaseStartupInterstitialAdsDisablePriceButton).getVisibility());
        click(dialog, R.id.cancelButton);

        // A promo install, stored in the default preferences, counts as owning the start-up
        // interstitial item.
        defaultPrefs().edit().putBoolean("prefs_is_promo_install", true).commit();
        drawer(R.string.purchases);
        dialog = ((PurchaseDialogFragment) fragment(PurchaseDialogFragment.TAG)).requireDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.purchaseStartupInterstitialAdsDisableImageView).getVisibility());
        assertFalse(dialog.findViewById(R.id.purchaseStartupInterstitialAdsDisableButtonLayout).hasOnClickListeners());
    }

    @Test
    public void rateMeYesOpensTheStorePage() {
        // Marks the disclaimer as accepted and the melodic prompt as answered, so the rating
        // dialog is the only start-up dialog.
        prefs().edit().putBoolean("shared_preferences_cookies_disclamer_accepted", true)
                .putBoolean("shared_preferences_enable_melodic_samples_dialog_prompted", true).commit();
        // The counter is 1, so this start is the one that asks for a rating.
        defaultPrefs().edit().putInt("app-start-befor-ask-for-rating", 1).commit();
        launch();
        RateMeDialogFragment rateMe = fragment("rate_me_dialog_fragment");
        AlertDialog dialog = (AlertDialog) rateMe.requireDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(main.getString(R.string.play_store_url), store.getDataString());
        // Once the store page is opened, the app no longer asks for a rating.
        assertFalse(defaultPrefs().getBoolean("ask-for-rating", true));
    }

    @Test
    public void rateMeCountsStartsDownAndLaterStartsAgain() {
        prefs().edit().putBoolean("shared_preferences_cookies_disclamer_accepted", true)
                .putBoolean("shared_preferences_enable_melodic_samples_dialog_prompted", true).commit();
        // With the counter at 2, the first start only counts down to 1; the second start asks.
        defaultPrefs().edit().putInt("app-start-befor-ask-for-rating", 2).commit();
        launch();
        assertNull(fragment("rate_me_dialog_fragment"));
        assertEquals(1, defaultPrefs().getInt("app-start-befor-ask-for-rating", 0));

        launch();
        AlertDialog dialog = (AlertDialog) ((RateMeDialogFragment) fragment("rate_me_dialog_fragment")).requireDialog();
        // Later resets the counter to the default from the integer resource and keeps asking.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(main.getResources().getInteger(R.integer.default_app_start_before_rating),
                defaultPrefs().getInt("app-start-befor-ask-for-rating", 0));
        assertTrue(defaultPrefs().getBoolean("ask-for-rating", true));

        defaultPrefs().edit().putInt("app-start-befor-ask-for-rating", 1).commit();
        launch();
        dialog = (AlertDialog) ((RateMeDialogFragment) fragment("rate_me_dialog_fragment")).requireDialog();
        // No stops asking for good and opens nothing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(defaultPrefs().getBoolean("ask-for-rating", true));
        assertNull(shadowOf(main).getNextStartedActivity());
        launch();
        assertNull("no longer asked", fragment("rate_me_dialog_fragment"));
    }

    @Test
    public void helpAboutShowsItsPage() {
        startApp();
        drawer(R.string.help_about);
        HelpAboutFragment help = fragment(HelpAboutFragment.TAG);
        assertEquals(main.getString(R.string.help_about), main.getSupportActionBar().getTitle());
        // The help text is the first child of the fragment's root view.
        TextView text = (TextView) ((ViewGroup) help.requireView()).getChildAt(0);
        assertEquals(main.getString(R.string.kit_help_about_text), text.getText().toString());
        assertTrue(text.isShown());
    }

    @Test
    public void cookiesDisclaimerCancelClosesTheAppAndAsksAgain() {
        // Only the melodic prompt is marked as answered, so the disclaimer is what the start
        // shows.
        prefs().edit().putBoolean("shared_preferences_enable_melodic_samples_dialog_prompted", true).commit();
        launch();
        CookiesDisclaimerFragment disclaimer = fragment(CookiesDisclaimerFragment.TAG);
        // Cancel finishes the activity and stores no answer, so the next start shows the
        // disclaimer again.
        click(disclaimer.requireView(), R.id.buttonCancel);
        assertTrue(main.isFinishing());
        assertFalse(prefs().contains("shared_preferences_cookies_disclamer_accepted"));

        launch();
        disclaimer = fragment(CookiesDisclaimerFragment.TAG);
        // OK stores the acceptance and goes on to the sequencer; the next start skips the
        // disclaimer.
        click(disclaimer.requireView(), R.id.buttonOk);
        assertTrue(prefs().getBoolean("shared_preferences_cookies_disclamer_accepted", false));
        assertNotNull(fragment("sequencer_fragment"));
        launch();
        assertNull(fragment(CookiesDisclaimerFragment.TAG));
        assertNotNull(fragment("sequencer_fragment"));
    }

    @Test
    public void quitAsksThenStopsThePlayerAndFinishes() {
        startApp();
        // Playback is started so the test can check that only a confirmed quit stops the Player.
        main.findViewById(R.id.playerPlayButton).performClick();
        assertFalse(main.mPlayer.mStopped);

        main.onBackPressed();
        AlertDialog quit = (AlertDialog) latestDialog();
        // The negative answer closes the dialog and leaves both the activity and playback running.
        quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(quit.isShowing());
        assertFalse(main.isFinishing());
        assertFalse(main.mPlayer.mStopped);

        drawer(R.string.quit);
        quit = (AlertDialog) latestDialog();
        // Ticking do not prompt again before confirming stores the quit confirmation as off.
        click(quit, R.id.doNotPromptMeAgainCheckBox);
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.mPlayer.mStopped);
        assertTrue(main.isFinishing());
        assertFalse(prefs().getBoolean("prefs_quit_confirm", true));

        launch();
        // The preferences screen reflects the stored choice after a restart.
        assertFalse(((CheckBox) preferences().findViewById(R.id.quitConfirmCheckBox)).isChecked());
        drawer(R.string.sequencer);
        // The latest dialog is recorded so that the check below can prove the back press showed no
        // new one.
        Dialog before = latestDialog();
        main.onBackPressed();
        assertTrue("quits without asking", main.isFinishing());
        assertEquals(before, latestDialog());
    }

    @Test
    public void melodicSamplesPromptIsAnsweredOnce() {
        // With the disclaimer accepted and the prompt flag unset, the melodic samples prompt is
        // the first dialog shown.
        prefs().edit().putBoolean("shared_preferences_cookies_disclamer_accepted", true).commit();
        launch();
        Dialog prompt = latestDialog();
        assertTrue(prompt instanceof EnableMelodicSamplesDialogFragment);
        // Back does not dismiss the prompt; only an answer closes it.
        prompt.onBackPressed();
        assertTrue("only Yes or No close it", prompt.isShowing());
        // No stores melodic samples as off, marks the prompt as answered and loads nothing.
        click(prompt, R.id.buttonNo);
        assertFalse(prompt.isShowing());
        assertFalse(prefs().getBoolean("shared_preferences_melodic_samples_enabled", true));
        assertTrue(prefs().getBoolean("shared_preferences_enable_melodic_samples_dialog_prompted", false));
        assertFalse(melodicLoaded());

        // Clears the record of shown dialogs, so a null latestDialog after the next start proves
        // that no prompt appeared.
        ShadowDialog.reset();
        launch();
        assertNull("asked once", latestDialog());

        // Removing the answered flag makes the next start ask again.
        prefs().edit().remove("shared_preferences_enable_melodic_samples_dialog_prompted").commit();
        launch();
        click(latestDialog(), R.id.buttonYes);
        assertTrue(prefs().getBoolean("shared_preferences_melodic_samples_enabled", false));
        assertTrue(melodicLoaded());

        // A switch that never finished is taken back on the next start.
        prefs().edit().putBoolean("shared_preferences_enable_melodic_samples_setted", false).commit();
        launch();
        assertFalse(prefs().getBoolean("shared_preferences_melodic_samples_enabled", true));
        assertFalse(melodicLoaded());
    }
}
