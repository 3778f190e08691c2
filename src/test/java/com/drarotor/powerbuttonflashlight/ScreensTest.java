/*
 * Drives the app's activities through Robolectric and checks what they start, store in AppPrefs
 * and SettingsDatabase, broadcast and show. idle runs pending main-looper work, started reads the
 * class of an activity's next started intent, and broadcasts and lastBroadcast read the
 * application's sent broadcasts. introMovedOn builds the intro and presses next a given number of
 * times. Billing answers are fed by calling the activities' package-visible listeners and fields
 * directly.
 */
package com.drarotor.powerbuttonflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.widget.TextView;

import com.drarotor.billing.util.IabResult;
import com.drarotor.billing.util.Inventory;
import com.drarotor.billing.util.Purchase;
import com.drarotor.powerbuttonflashlight.common.AppPrefs;
import com.drarotor.powerbuttonflashlight.common.AppUtils;
import com.drarotor.powerbuttonflashlight.common.MultiSlider;
import com.drarotor.powerbuttonflashlight.common.PurchaseSecurity;
import com.drarotor.powerbuttonflashlight.preferences.SettingsDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The screens: start, intro, main screen, settings, sequence editor, billing. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsDatabase db = new SettingsDatabase(app);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call yields the next one.
        // If nothing was started it returns null, and this line then throws NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    private Intent lastBroadcast() {
        List<Intent> all = broadcasts();
        // With no broadcast sent, get(-1) throws IndexOutOfBoundsException.
        return all.get(all.size() - 1);
    }

    @Test
    public void launcherOpensTheIntroFirstAndTheMainScreenAfterIt() {
        // With fresh preferences the launcher activity opens the intro. Once the intro-shown flag
        // is set, a new launcher activity opens the main screen.
        Activity first = Robolectric.buildActivity(InitialActivity.class).setup().get();
        assertEquals(IntroActivity.class.getName(), started(first));
        AppPrefs.setIntroActivityShown(app, true);
        Activity second = Robolectric.buildActivity(InitialActivity.class).setup().get();
        assertEquals(MainOnOffActivity.class.getName(), started(second));
    }

    private static IntroActivity introMovedOn(int moves) {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        for (int i = 0; i < moves; i++) {
            intro.moveFurther();
            idle();
        }
        return intro;
    }

    @Test
    public void finishingTheIntroMarksItShownAndOpensTheMainScreen() {
        // Four presses take the intro to its end: it finishes, records that it was shown and opens
        // the main screen.
        IntroActivity intro = introMovedOn(4);
        assertTrue(intro.isFinishing());
        assertTrue(AppPrefs.isIntroActivityShown(app));
        assertEquals(MainOnOffActivity.class.getName(), started(intro));
    }

    @Test
    public void readySlideOutlivesItsViewWhenTheVolumeSettingChanges() {
        // After three presses the test expects the first fragment in the manager to be a
        // ReadySlide.
        IntroActivity intro = introMovedOn(3);
        android.support.v4.app.Fragment slide = intro.getSupportFragmentManager().getFragments().get(0);
        assertTrue(slide instanceof ReadySlide);
        // commitNow detaches synchronously, which tears down the slide's view while the fragment
        // stays with its activity. The volume setting is then changed, and the detached slide must
        // still report its activity.
        intro.getSupportFragmentManager().beginTransaction().detach(slide).commitNow();
        AppPrefs.saveDisableVolumeButtons(app, db, false);
        assertNotNull(slide.getActivity());
    }

    @Test
    public void accessibilityGrantFlowCannotBeSkippedWithoutTheService() {
        AccessibilityGrantAccessActivity activity = Robolectric.buildActivity(AccessibilityGrantAccessActivity.class).setup().get();
        // With no accessibility service reported as running, moving further leaves the activity
        // open and shows the please-allow toast.
        activity.moveFurther();
        idle();
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.intro_page_accessibility_permission_please_allow), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainButtonStartsTheFlashlightThroughTheService() {
        MainOnOffActivity main = Robolectric.buildActivity(MainOnOffActivity.class).setup().get();
        Intent intent;
        // The empty loop consumes the service intents queued during setup. The intent read after
        // the click is therefore the one the click produced.
        while ((intent = shadowOf(main).getNextStartedService()) != null
                && !intent.getBooleanExtra("start_flashlight", false)) {
            // the resume's first_start comes first
        }
        main.findViewById(R.id.btn_big_start).performClick();
        intent = shadowOf(main).getNextStartedService();
        assertEquals(MainBackgroundService.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("start_flashlight", false));
    }

    @Test
    public void mainScreenSwitchesBroadcastTheirSettingsAndShowTheSequence() {
        MainOnOffActivity main = Robolectric.buildActivity(MainOnOffActivity.class).setup().get();
        // The current sequence label shows the default sequence on a fresh install.
        assertEquals("UP-UP-DOWN", ((TextView) main.findViewById(R.id.txt_current_sequence)).getText().toString());
        // The power-button off switch stores the disabled flag and broadcasts it under the
        // preference's own key. The volume off switch instead opens the accessibility grant
        // screen.
        main.findViewById(R.id.btn_power_button_off).performClick();
        assertTrue(AppPrefs.isPowerButtonFunctionDisabled(app));
        assertTrue(lastBroadcast().getBooleanExtra(app.getString(R.string.key_disable_power_button_function_flashlight), false));
        main.findViewById(R.id.btn_volume_button_off).performClick();
        assertEquals(AccessibilityGrantAccessActivity.class.getName(), started(main));
    }

    @Test
    public void grantingAccessibilityTurnsOnTheVolumeKeysWhoseSwitchAskedForIt() {
        MainOnOffActivity main = Robolectric.buildActivity(MainOnOffActivity.class).setup().get();
        // Per the test's name, the volume off switch on the main screen is what later lets the
        // granted result turn the volume keys on.
        main.findViewById(R.id.btn_volume_button_off).performClick();
        VolumeButtonPreferencesActivity settings = Robolectric.buildActivity(VolumeButtonPreferencesActivity.class).setup().get();
        String key = app.getString(R.string.key_disable_volume_buttons_function_flashlight);
        Preference disable = settings.findPreference(key);
        settings.onPreferenceChange(disable, true);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, NevermindService.class);
        // setServices makes ActivityManager report NevermindService as running before the result
        // arrives.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        // A RESULT_OK result is expected to clear the disable flag, broadcast false under the same
        // key and switch the preference summary.
        settings.onActivityResult(5871, Activity.RESULT_OK, null);
        assertFalse(AppPrefs.loadDisableVolumeButtons(app, db));
        assertFalse(lastBroadcast().getBooleanExtra(key, true));
        assertEquals(app.getString(R.string.volume_button_flash_disable_function_summary), disable.getSummary().toString());
        AppPrefs.saveDisableVolumeButtons(app, db, true);
        // The main screen's own result handler must likewise clear a flag that was set again.
        main.onActivityResult(5631, Activity.RESULT_OK, null);
        assertFalse(AppPrefs.loadDisableVolumeButtons(app, db));
        assertFalse(lastBroadcast().getBooleanExtra(key, true));
    }

    @Test
    public void powerButtonSwitchOffSettingSurvivesTheMainScreen() {
        // Building and resuming the main screen must leave this stored setting true.
        AppPrefs.savePowerButtonSwitchOffEnabled(app, db, true);
        Robolectric.buildActivity(MainOnOffActivity.class).setup();
        assertTrue(AppPrefs.loadPowerButtonSwitchOffEnabled(app, db));
    }

    @Test
    public void freeUsersGetAdsWhenTheInventoryAnswersAfterTheDelayedLoad() {
        MainOnOffActivity main = Robolectric.buildActivity(MainOnOffActivity.class).setup().get();
        // The listener counts failed ad loads. The count is how the test sees whether a load was
        // attempted.
        final int[] loads = {0};
        ((com.google.android.gms.ads.InterstitialAd) ReflectionHelpers.getField(main, "interstitialAd"))
                .setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        loads[0]++;
                    }
                });
        main.adsRemoved = true; // the store has not answered yet when the delayed load runs
        // Ten milliseconds lets the delayed load run while adsRemoved is still true, and no load
        // is attempted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(0, loads[0]);
        // An OK inventory with no purchase in it marks the user as free. The next 10 ms then bring
        // exactly one load attempt.
        main.inventoryListener.onInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "OK"), new Inventory());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(1, loads[0]);
    }

    @Test
    public void adBannerLeavesTheScreensToTheirContent() {
        // visible() attaches the window so the views are laid out. The test expects a zero-height
        // ad banner while the floating button and the settings list keep real heights.
        MainOnOffActivity main = Robolectric.buildActivity(MainOnOffActivity.class).setup().visible().get();
        assertEquals(0, main.findViewById(R.id.adView).getHeight());
        assertTrue(main.findViewById(R.id.fab).getHeight() > 0);
        VolumeButtonPreferencesActivity settings = Robolectric.buildActivity(VolumeButtonPreferencesActivity.class).setup().visible().get();
        assertTrue(settings.findViewById(android.R.id.list).getHeight() > 0);
    }

    @Test
    public void fabSheetOpensAndItsSettingsItemOpensTheSettings() {
        MainOnOffActivity main = Robolectric.buildActivity(MainOnOffActivity.class).setup().get();
        main.findViewById(R.id.fab).performClick();
        // Two seconds of looper time let the sheet finish opening before its visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.fab_sheet).getVisibility());
        main.findViewById(R.id.fab_sheet_item_settings).performClick();
        assertEquals(MainPreferencesActivity.class.getName(), started(main));
    }

    @Test
    public void notificationTapOpensTheRemoveNotificationDialog() {
        // With the first-time guide flagged as shown, opening the main screen with this data URI
        // must bring up the remove-notification dialog.
        AppPrefs.setFirstTimeGuideShown(app, true);
        Intent intent = new Intent(app, MainOnOffActivity.class).setData(Uri.parse("url://OPEN_UI_FROM_MAIN_SERVICE"));
        Robolectric.buildActivity(MainOnOffActivity.class, intent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_remove_notification_title), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void buyingFromTheMainScreenEndsUnpaid() {
        MainOnOffActivity main = Robolectric.buildActivity(MainOnOffActivity.class).setup().get();
        idle();
        // Confirming the purchase dialog must leave both the preference flag and the database flag
        // false.
        main.buyFullVersion(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(AppPrefs.checkAppSafelyClosed(app));
        assertFalse(AppPrefs.loadAppSafelyClosed(app, db));
    }

    @Test
    public void cardsOpenTheStoreAndTheSocialPage() {
        MainOnOffActivity main = Robolectric.buildActivity(MainOnOffActivity.class).setup().get();
        // The rate card starts a store details intent, and the social card starts ACTION_VIEW and
        // sets the shared flag.
        main.findViewById(R.id.cardview_rate5stars).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("market://details?id="));
        main.findViewById(R.id.cardview_facebook).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(AppPrefs.isSharedInFacebook(app));
        AppPrefs.setRateLikePressed(app, false);
        // With the rate-like flag cleared, showRateDialog starts a chooser.
        main.showRateDialog(null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        // With activity checking on, the store intent resolves to no activity, and the test
        // expects the rate card to leave nothing recorded as started.
        shadowOf(app).checkActivities(true); // no store app
        main.findViewById(R.id.cardview_rate5stars).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void sequenceEditorOffersTheFullVersionToFreeUsers() {
        VolumeSequenceActivity editor = Robolectric.buildActivity(VolumeSequenceActivity.class).setup().get();
        idle();
        // For a free user, pressing this key button opens a dialog and leaves the sequence at the
        // default "U:U:D".
        editor.findViewById(R.id.button41).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("U:U:D", AppPrefs.loadVolumeKeySequence(app, db));
    }

    @Test
    public void anEmptySequenceShowsAsNone() {
        // With an empty stored sequence the label shows the "none" string, button21 is disabled
        // and the formatter returns an empty string.
        AppPrefs.saveVolumeKeySequence(app, db, "");
        VolumeSequenceActivity editor = Robolectric.buildActivity(VolumeSequenceActivity.class).setup().get();
        assertEquals(app.getString(R.string.volume_sequence_none), ((TextView) editor.findViewById(R.id.lblSequence)).getText().toString());
        assertFalse(editor.findViewById(R.id.button21).isEnabled());
        assertEquals("", AppUtils.formatKeySequence(app, db, "UP", "DOWN"));
    }

    @Test
    public void paidSequenceEditorSavesAndBroadcastsTheSequence() {
        VolumeSequenceActivity editor = Robolectric.buildActivity(VolumeSequenceActivity.class).setup().get();
        idle();
        // paid, set by the test alone
        editor.purchaseFinishedListener.onPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "OK"),
                new Purchase("full0vers1on0unlock", PurchaseSecurity.getDeveloperPayload(app)));
        assertTrue(AppPrefs.loadAppSafelyClosed(app, db));
        // Once paid, button41 appends a U: the sequence is saved with length 4, broadcast under
        // the power-button action and shown as UP-UP-DOWN-UP.
        editor.findViewById(R.id.button41).performClick();
        assertEquals("U:U:D:U", AppPrefs.loadVolumeKeySequence(app, db));
        assertEquals(4, AppPrefs.loadVolumeKeySequenceLength(app, db));
        Intent broadcast = lastBroadcast();
        assertEquals(AppUtils.powerButtonAction, broadcast.getAction());
        assertEquals("U:U:D:U", broadcast.getStringExtra(app.getString(R.string.key_volume_key_sequence_flashlight)));
        assertEquals("UP-UP-DOWN-UP", ((TextView) editor.findViewById(R.id.lblSequence)).getText().toString());
    }

    @Test
    public void generalSettingsSaveAndBroadcastAndGateFullVersionOptions() {
        MainPreferencesActivity settings = Robolectric.buildActivity(MainPreferencesActivity.class).setup().get();
        Preference illuminate = settings.findPreference(app.getString(R.string.key_is_illuminate_screen_flashlight));
        // onPreferenceChange returns true when the value is accepted and saved, and broadcast for
        // the illuminate switch.
        assertTrue(settings.onPreferenceChange(illuminate, true));
        assertTrue(AppPrefs.isIlluminateScreen(app));
        assertTrue(lastBroadcast().getBooleanExtra(app.getString(R.string.key_is_illuminate_screen_flashlight), false));
        Preference autoShutdown = settings.findPreference(app.getString(R.string.key_auto_shutdown_after_minutes_flashlight));
        // Auto shutdown rejects "1" and keeps 10 minutes, then accepts "15".
        assertFalse(settings.onPreferenceChange(autoShutdown, "1"));
        assertEquals(10, AppPrefs.getAutoShutdownAfterMinutes(app));
        assertTrue(settings.onPreferenceChange(autoShutdown, "15"));
        assertEquals(15, AppPrefs.getAutoShutdownAfterMinutes(app));
        Preference about = settings.findPreference(app.getString(R.string.about_screen));
        // Clicking About starts ScreenAbout. Building it with that same intent checks the version
        // line it fills.
        about.getOnPreferenceClickListener().onPreferenceClick(about);
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(ScreenAbout.class.getName(), opened.getComponent().getClassName());
        ScreenAbout screen = Robolectric.buildActivity(ScreenAbout.class, opened).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.about_version)).getText().toString().endsWith("3.0"));
    }

    @Test
    public void powerButtonSettingsKeepTheMinimumBelowTheInterval() {
        PowerButtonPrefenceActivity settings = Robolectric.buildActivity(PowerButtonPrefenceActivity.class).setup().get();
        Preference interval = settings.findPreference(app.getString(R.string.key_switch_on_interval_flashlight));
        // An interval of "500" is rejected and 3000 stays stored. "2000" is accepted, stored and
        // broadcast.
        assertFalse(settings.onPreferenceChange(interval, "500"));
        assertEquals(3000, AppPrefs.getSwitchOnInterval(app));
        assertTrue(settings.onPreferenceChange(interval, "2000"));
        assertEquals(2000, AppPrefs.getSwitchOnInterval(app));
        assertEquals(2000, lastBroadcast().getIntExtra(app.getString(R.string.key_switch_on_interval_flashlight), 0));
    }

    @Test
    public void volumeSettingsSaveTheTimeoutAndTheClickGapRange() {
        VolumeButtonPreferencesActivity settings = Robolectric.buildActivity(VolumeButtonPreferencesActivity.class).setup().get();
        assertNotNull(settings.findViewById(R.id.adView));
        Preference timeout = settings.findPreference(app.getString(R.string.key_volume_button_screen_off_listen_timeout_interval));
        // The screen-off listen timeout is saved and broadcast as an int.
        settings.onPreferenceChange(timeout, "10");
        assertEquals(10, AppPrefs.loadVolumeButtonScreenOffListenTimeout(app, db));
        assertEquals(10, lastBroadcast().getIntExtra(app.getString(R.string.key_volume_button_screen_off_listen_timeout_interval), 0));
        Preference gap = settings.findPreference(app.getString(R.string.key_volume_button_max_duration_between_clicks));
        gap.getOnPreferenceClickListener().onPreferenceClick(gap);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        MultiSlider slider = (MultiSlider) dialog.findViewById(R.id.range_slider1);
        // Moving the gap dialog's upper thumb is expected to store 1200 at once, without any
        // confirm step.
        slider.getThumb(1).setValue(1200);
        assertEquals(1200, AppPrefs.loadVolumeButtonMaxDuration(app, db));
        Preference readMore = settings.findPreference(app.getString(R.string.key_volume_button_screen_off_read_more));
        readMore.getOnPreferenceClickListener().onPreferenceClick(readMore);
        // The read-more preference opens the screen-off info screen.
        assertEquals(InfoScreenOffVolumeButtonsActivity.class.getName(), started(settings));
    }

    @Test
    public void infoScreenCloseStoresTheReadmeFlag() {
        InfoScreenOffVolumeButtonsActivity info = Robolectric.buildActivity(InfoScreenOffVolumeButtonsActivity.class).setup().get();
        // Close stores the readme-shown flag and finishes the screen.
        info.findViewById(R.id.btn_close).performClick();
        assertTrue(AppPrefs.isVolumeDialogReadmeShown(app));
        assertTrue(info.isFinishing());
    }

    @Test
    public void shareScreenShowsItsLayout() {
        ShareFlashlightActivity share = Robolectric.buildActivity(ShareFlashlightActivity.class).setup().get();
        // Setup succeeds, and the window has its content container.
        assertNotNull(share.findViewById(android.R.id.content));
    }
}
