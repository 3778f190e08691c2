/*
 * Drives the flashlight's main screen. The big bulb button and two switches send start, stop and
 * setting changes to background services, using service intents and broadcasts on
 * AppUtils.powerButtonAction, while AppPrefs and a SettingsDatabase hold the shared settings.
 * In-app billing runs alongside: setup queries the inventory, and the inventory and purchase
 * listeners set adsRemoved and the checkAppSafelyClosed flag, which decide whether ads load,
 * whether buy offers appear and how the rate dialog is scheduled. onCreate wires every view and
 * starts billing, and onResume refreshes the views from service state and registers the purchase
 * receiver that onPause removes. onActivityResult hands each result to the billing helper before
 * refreshing switches for its own request codes, and the rating, buying, first-run and permission
 * dialogs are built on demand from these handlers.
 */
package com.drarotor.powerbuttonflashlight;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.CardView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarotor.billing.util.BillingHelper;
import com.drarotor.billing.util.IabResult;
import com.drarotor.billing.util.Inventory;
import com.drarotor.billing.util.Purchase;
import com.drarotor.powerbuttonflashlight.common.AppPrefs;
import com.drarotor.powerbuttonflashlight.common.AppUtils;
import com.drarotor.powerbuttonflashlight.common.PurchaseSecurity;
import com.drarotor.powerbuttonflashlight.preferences.SettingsDatabase;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.gordonwong.materialsheetfab.MaterialSheetFab;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Main screen of the flashlight app.
 */
public class MainOnOffActivity extends Activity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set to this activity in onCreate and used as the Context for prefs, dialogs and service
     * intents throughout.
     */
    private Context context;
    /**
     * Registered for change callbacks in onCreate and unregistered in onDestroy;
     * onSharedPreferenceChanged reacts to a few of its keys.
     */
    private SharedPreferences preferences;
    /**
     * Created and set up in onCreate, then disposed and set to null in onDestroy; purchaseReceiver
     * checks for null before using it.
     */
    BillingHelper billingHelper;
    /**
     * adsRemoved starts true, so the delayed ad load skips both ads unless the inventory query has
     * already set it false; a later not-owned inventory result loads them. openedFromService
     * starts true until the flashlight is started from this screen.
     */
    boolean adsRemoved = true, openedFromService = true;

    /**
     * Looked up in onCreate; isServiceRunning depends on it, so it must be set before any call to
     * that method.
     */
    private ActivityManager activityManager;
    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * can never exit.
     */
    private long lastBackPressTime;
    /**
     * Passed to the AppPrefs load and save methods for volume-key, power-button and full-version
     * settings, and to AppUtils.formatKeySequence.
     */
    SettingsDatabase volumeSequence;
    /**
     * Banner from the layout; it is removed from the root layout once the full version is found
     * owned or is bought.
     */
    private AdView adView;
    /**
     * Created in onCreate; its listener requests a new ad after each close, so a later
     * showInterstitialAd call can find one loaded.
     */
    private InterstitialAd interstitialAd;
    /**
     * Built in initFabSheet; onBackPressed closes its sheet before any exit handling.
     */
    private MaterialSheetFab fabSheet;
    /**
     * Set at the end of onCreate; the card click handlers log through it inside try blocks that
     * ignore failures.
     */
    private FirebaseAnalytics analytics;

    /**
     * Receives the result of launchPurchaseFlow. A failed or cancelled purchase falls back to an
     * interstitial ad. A successful one unlocks only when PurchaseSecurity accepts its payload and
     * the SKU is one of the two full-version products.
     */
    BillingHelper.PurchaseFinishedListener purchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {

        @Override
        public void onPurchaseFinished(
                IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                showInterstitialAd();
                return;
            }

            // A purchase whose payload fails validation is ignored: no ads are removed and no
            // flags change.
            if (PurchaseSecurity.isPayloadValid(purchase, context)) {
                String purchaseSku = purchase.getSku();
                if (purchaseSku.equals("full0vers1on0unlock")
                        || purchaseSku.equals("full0vers1on199unlock")) {
                    try {
                        // The logged tier comes from whichever tier preference launchPurchaseFlow
                        // stored, checked in the same order. The first tier wins if both are set;
                        // if neither is set, the map stays empty and only the params event is
                        // logged.
                        int sku = 1;
                        Map<String, String> map = new HashMap<String, String>();
                        if (AppPrefs.isFullVersion99CentShown(context)) {
                            map.put("Full-Version-Price", String.valueOf(sku));
                            FlurryAgent.logEvent("Purchase_Full_1dollar");
                        } else if (AppPrefs.isFullVersion199CentShown(context)) {
                            sku = 2;
                            map.put("Full-Version-Price", String.valueOf(sku));
                            FlurryAgent.logEvent("Purchase_Full_2dollar");
                        }

                        FlurryAgent.logEvent("Purchase_Full_params", map);
                    } catch (Exception e) {
                        FlurryAgent.onError("mPurchaseFinishedListener", e.getMessage(), e);
                    }

                    // Marks the full version as owned. Ads stop loading, the banner leaves the
                    // layout, and the flag is stored in prefs and also saved through
                    // volumeSequence with a broadcast, so other components see it.
                    adsRemoved = true;
                    RelativeLayout viewRoot = (RelativeLayout) findViewById(R.id.main_fragment);
                    viewRoot.removeView(adView);
                    AppPrefs.setAppSafelyClosed(context, true);
                    AppPrefs.saveAppSafelyClosedAndBroadcast(context, volumeSequence, true);
                }

            }
        }
    };

    /**
     * Listener that's called when we finish querying the items we own
     */
    BillingHelper.InventoryFinishedListener inventoryListener = new BillingHelper.InventoryFinishedListener() {

        // On a failed query nothing changes, so adsRemoved keeps its current value and, at
        // start-up, the ads stay unloaded. If getPurchase finds neither full-version SKU, ads are
        // enabled and loaded after 10 ms and the owned flag is cleared in both stores. If either
        // is found, the banner is removed and the flag is set.
        @Override
        public void onInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                return;
            }

            Purchase fullVer = inventory.getPurchase("full0vers1on0unlock");
            Purchase fullVer199Cent = inventory.getPurchase("full0vers1on199unlock");
            if (fullVer == null && fullVer199Cent == null) {
                adsRemoved = false;
                loadAdsDelayed(10);
                AppPrefs.setAppSafelyClosed(context, false);
                AppPrefs.saveAppSafelyClosedAndBroadcast(context, volumeSequence, false);
                return;
            } else {
                adsRemoved = true;
                RelativeLayout viewRoot = (RelativeLayout) findViewById(R.id.main_fragment);
                viewRoot.removeView(adView);
                AppPrefs.setAppSafelyClosed(context, true);
                AppPrefs.saveAppSafelyClosedAndBroadcast(context, volumeSequence, true);
            }
        }

    };
    /**
     * Re-queries the inventory when the billing PURCHASES_UPDATED broadcast arrives while this
     * screen is resumed. A purchase made elsewhere therefore updates ads and flags through
     * inventoryListener. The receiver is registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            if (billingHelper != null) {
                billingHelper.queryInventoryAsync(false, inventoryListener);
            }
        }
    };

    /**
     * Builds the rate dialog now and shows it after delayMillis, but only on every fifth app
     * start. A delay of 0 skips it entirely, and onCreate passes 0 when checkAppSafelyClosed is
     * true.
     */
    private void scheduleRateDialog(int delayMillis) {
        if (delayMillis == 0)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false)
                .setIcon(R.drawable.icon)
                .setMessage(getString(R.string.dialog_rate_us_message))
                .setTitle(getString(R.string.dialog_rate_us_title));

        // The positive and negative buttons are offered only until their action has been taken
        // once. The neutral button is always added, so the non-cancelable dialog can always be
        // closed.
        if (!AppPrefs.isRateUsOptionSelected(context)) {
            builder.setPositiveButton(getString(R.string.dialog_rate_us_positive_btn),
                    rateDialogListener);
        }
        if (!AppPrefs.isSharedInFacebook(context)) {
            builder.setNegativeButton(getString(R.string.dialog_rate_us_negative_btn),
                    rateDialogListener);
        }

        builder.setNeutralButton(getString(R.string.dialog_rate_us_neutral_btn), rateDialogListener);

        final Handler handler = new Handler();
        final Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                // The start count is read when the runnable runs, after onCreate has already
                // incremented it. Example: on the fifth launch the stored count goes from 4 to 5,
                // and 5 > 4 with 5 % 5 == 0, so the dialog shows. On the seventh launch 7 % 5 ==
                // 2, so it does not.
                int numStarts = AppPrefs.getAppStartsCount(context);
                int mod = numStarts % 5; //every 5 starts
                if (numStarts > 4 && mod == 0) { // if > 4 starts
                    // show rate dialog
                    builder.show();
                }
            }
        };

        // The dialog cannot be cancelled by back or by a tap outside, so this listener runs
        // through the dialog.cancel() calls in rateDialogListener.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            /**
             * Cancels the pending runnable from showing the dialog
             */
            @Override
            public void onCancel(DialogInterface dialog) {
                handler.removeCallbacks(showRunnable);
            }
        });

        // Schedule the dialog to show
        handler.postDelayed(showRunnable, delayMillis);

    }

    /**
     * Handles the three rate dialog buttons, and every branch ends in dialog.cancel(), which runs
     * the cancel listener set in scheduleRateDialog. Positive records the rating choice and passes
     * to showRateDialog. Negative goes through shareOnFacebook, which records its own preference,
     * and neutral only logs.
     */
    DialogInterface.OnClickListener rateDialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {

                case Dialog.BUTTON_POSITIVE:
                    AppPrefs.setRateUsOptionSelected(context, true);
                    FlurryAgent.logEvent("Rate_Us_Popup_Google_Play_option"); //$NON-NLS-1$
                    showRateDialog(null);
                    dialog.cancel();
                    break;

                case Dialog.BUTTON_NEGATIVE:
                    FlurryAgent.logEvent("Rate_Us_Popup_Like_Page_Facebook_option"); //$NON-NLS-1$
                    shareOnFacebook();
                    dialog.cancel();
                    break;

                case Dialog.BUTTON_NEUTRAL:
                    FlurryAgent.logEvent("Rate_Us_Popup_Cancel_option"); //$NON-NLS-1$
                    dialog.cancel();
                    break;
            }
        } // end switch

    }; // end DialogInterface listener

    /**
     * Handles the data URI of the intent that opened this activity.
     */
    private void handleIntent(Intent i) {
        // A null data string, as on a plain launcher start, leaves everything unchanged.
        String intentUriString = i.getDataString();
        if (intentUriString != null) {
            if (intentUriString.startsWith("url://OPEN_UI_FROM_SERVICE")) {
                openedFromService = true;
            } else if (intentUriString.startsWith("url://OPEN_UI_FROM_MAIN_SERVICE")) {
                showRemoveNotificationDialog();
            } else if (intentUriString.startsWith("alarm://")
                    && intentUriString.equals("alarm://"
                    + getString(R.string.key_notification_rate_us_pro_users_text))) {
                showProUserRateDialog();
            }
        }
    }

    /**
     * Returns true when any running service that ActivityManager reports has exactly this class
     * name. Integer.MAX_VALUE lifts the cap on how many services are listed.
     */
    private boolean isServiceRunning(String className) {
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts the ad loads to the main thread after delayMillis. adsRemoved is checked when the
     * runnable runs, not when it is posted, so a purchase or an owned inventory result in between
     * still stops both loads.
     */
    private void loadAdsDelayed(int delayMillis) {
        final Handler handler = new Handler();
        final Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                // If the ad setup in onCreate threw, interstitialAd can be null here; the
                // resulting exception is caught and logged rather than crashing the screen.
                try {
                    AdRequest adRequest = new AdRequest.Builder()
                            .build();
                    interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                    if (!adsRemoved) {
                        interstitialAd.loadAd(adRequest);
                    }
                    if (!adsRemoved) {
                        adView.loadAd(adRequest);
                    }
                } catch (Exception e) {
                    FlurryAgent.onError("AdMob:LoadAd", e.getMessage(), e);
                }
            }
        };
        handler.postDelayed(showRunnable, delayMillis);
    }

    private void sendFeedbackEmail() {
        FlurryAgent.logEvent("Send_no_good_email"); //$NON-NLS-1$
        // Send email
        Intent it = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle email.
        it.setType("message/rfc822"); //$NON-NLS-1$
        it.putExtra(Intent.EXTRA_EMAIL, new String[]{
                "feedback@mail.example"});
        String message = getString(R.string.social_mail_not_that_great_message);
        // Four line separators leave blank space for the user's own text above the device details.
        String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
        message += newLine;
        message += newLine;
        message += newLine;
        message += newLine;
        String make = Build.MANUFACTURER;
        String model = Build.MODEL;
        int sdk = Build.VERSION.SDK_INT;
        // Putting some information about the device in the email body
        // to help with debugging.
        String subject = getString(R.string.social_mail_not_that_great_subject);
        // Example of the end of the body: "Make: X; Model: Y; OS ver: 28; App ver: 3.0;". The app
        // version is a literal in the code and is not read from the package.
        String text = message + "Make: " + make + "; Model: " + model + "; OS ver: " + sdk
                + "; App ver: " + "3.0" + ";";
        it.putExtra(Intent.EXTRA_SUBJECT, subject);
        it.putExtra(Intent.EXTRA_TEXT, text);

        try {
            startActivity(Intent.createChooser(it, getString(R.string.social_send_mail)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(
                    context,
                    getString(R.string.social_no_email_clients_installed),
                    Toast.LENGTH_SHORT)
                    .show();
            FlurryAgent.onError("No_Email_Client", ex.getMessage(), ex);
        }
    }

    /**
     * Clearing openedFromService means a later stop from the bulb button offers the buy dialog
     * only if loadStartPowerButton is true. The command goes to MainBackgroundService as a boolean
     * extra, which startService delivers to its onStartCommand.
     */
    private void startFlashlight() {
        openedFromService = false;
        Intent serviceIntent = new Intent();
        serviceIntent.setClassName(context, MainBackgroundService.class.getName());
        serviceIntent.putExtra("start_flashlight", true);
        context.startService(serviceIntent);
    }

    /**
     * Delivered the same way as in startFlashlight, but with the stop extra; openedFromService is
     * left unchanged.
     */
    private void stopFlashlight() {
        Intent serviceIntent = new Intent();
        serviceIntent.setClassName(context, MainBackgroundService.class.getName());
        serviceIntent.putExtra("stop_flashlight", true);
        context.startService(serviceIntent);
    }

    /**
     * Opens the app's page in the Play Store.
     */
    private void openPlayStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Try Google play
        String packageName = context.getPackageName();
        intent.setData(Uri.parse("market://details?id=" + packageName));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            FlurryAgent.onError("No_Play_Store", ex.getMessage(), ex);
        }
    }

    /**
     * Starts a full-version purchase unless the full version is already owned. The SKU follows the
     * price tier stored in prefs. The first time neither tier is stored, one is drawn at random
     * and stored, so the user keeps the same price on later attempts.
     */
    private void launchPurchaseFlow() {

        if (!AppPrefs.checkAppSafelyClosed(context)) {
            String full0vers1onUnlock = "full0vers1on0unlock";
            int price = 1;
            String payload = "";
            Map<String, String> map = new HashMap<String, String>();
            if (AppPrefs.isFullVersion99CentShown(context)) {
                full0vers1onUnlock = "full0vers1on0unlock";
                price = 1;
                map.put("Full-Version-Price", String.valueOf(price));
                try {
                    FlurryAgent.logEvent("User_Clicked_Buy_Full_1dollar");
                } catch (Exception ex) {

                }
            } else if (AppPrefs.isFullVersion199CentShown(context)) {
                full0vers1onUnlock = "full0vers1on199unlock";
                price = 2;
                map.put("Full-Version-Price", String.valueOf(price));
                try {
                    FlurryAgent.logEvent("User_Clicked_Buy_Full_2dollar");
                } catch (Exception ex) {

                }
            } else {
                // nextInt(2001) yields 0 to 2000 inclusive. Example: with a ratio of 500, the
                // values 0 to 499 pick the first SKU, a chance of 500 in 2001. A ratio of 0 or
                // less never picks it, and 2001 or more always does.
                int ratioBasedOnAppStarts = new Random().nextInt(2001);

                if (ratioBasedOnAppStarts < AppPrefs.getFullVersionPriceRatio(context)) {
                    full0vers1onUnlock = "full0vers1on0unlock";
                    AppPrefs.setFullVersion99CentShown(context, true);
                    price = 1;
                    map.put("Full-Version-Price", String.valueOf(price));
                    try {
                        FlurryAgent.logEvent("User_Clicked_Buy_Full_1dollar");
                    } catch (Exception ex) {

                    }
                } else {
                    full0vers1onUnlock = "full0vers1on199unlock";
                    AppPrefs.setFullVersion199CentShown(context, true);
                    price = 2;
                    map.put("Full-Version-Price", String.valueOf(price));
                    try {
                        FlurryAgent.logEvent("User_Clicked_Buy_Full_2dollar");
                    } catch (Exception ex) {

                    }
                }
            }
            try {
                FlurryAgent.logEvent("User_Clicked_Buy_Full_params", map);
            } catch (Exception ex) {

            }
            // The payload from PurchaseSecurity is what isPayloadValid checks later in
            // purchaseFinishedListener.
            payload = PurchaseSecurity.getDeveloperPayload(context);

            // Request code 10001 tags the purchase result that billingHelper.handleActivityResult
            // consumes in onActivityResult. Any exception from starting the flow is logged, and
            // the screen stays as it is.
            try {
                billingHelper.launchPurchaseFlow(this, full0vers1onUnlock,
                        10001, purchaseFinishedListener, payload);
            } catch (Exception e) {
                FlurryAgent.onError("IAB:launchPurchaseFlow", e.getMessage(), e);
            }
        }
    }

    /**
     * Shown to owners of the full version from buyFullVersion. The positive handler is empty, and
     * the button still closes the dialog as AlertDialog buttons do.
     */
    private void showProudOwnerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true)
                .setMessage(
                        getString(R.string.dialog_proud_owner_full_version_message))
                .setTitle(
                        getString(R.string.dialog_proud_owner_full_version_title))
                .setPositiveButton(
                        getString(R.string.dialog_proud_owner_full_version_positive_btn),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        });

        builder.show();
    }

    /**
     * Offers the full version. Accepting records that the offer was seen and starts the purchase,
     * while Cancel, back or a tap outside each end in showInterstitialAd.
     */
    private void showBuyFullVersionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title = getString(R.string.dialog_buy_full_version_message0);
        String ln1 = getString(R.string.dialog_buy_full_version_message1);
        String ln2 = getString(R.string.dialog_buy_full_version_message2);
        builder.setCancelable(true)
                .setMessage(title + ": \n" + "1. " + ln1 + "\n" + "2. " + ln2)
                .setTitle(getString(R.string.dialog_buy_full_version_title))
                .setPositiveButton(
                        getString(R.string.dialog_buy_full_version_positive_btn),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        AppPrefs.setFirstTimeBuyFullVersionShown(context, true);
                                        launchPurchaseFlow();
                                        break;
                                }
                            }
                        });
        builder.setNegativeButton(
                getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                showInterstitialAd();
                                break;
                        }
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                showInterstitialAd();
            }
        });
        builder.show();
    }

    /**
     * The first call, made while the offer is not yet recorded as seen, only records it and shows
     * no ad. Later calls show a loaded ad, or wait two seconds for one in showPleaseWaitThenAd.
     */
    private void showInterstitialAd() {
        if (AppPrefs.isFirstTimeBuyFullVersionShown(context)) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                showPleaseWaitThenAd();
            }
        } else {
            AppPrefs.setFirstTimeBuyFullVersionShown(context, true);
        }
    }

    /**
     * The guide counts as seen only when its button is pressed. Closing it with back leaves the
     * flag unset, so onCreate shows it again on the next launch.
     */
    private void showFirstTimeGuide() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true)
                .setMessage(
                        getString(R.string.dialog_first_time_guide_message))
                .setTitle(getString(R.string.dialog_first_time_guide_title))
                .setPositiveButton(
                        getString(R.string.dialog_first_time_guide_positive_btn),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        AppPrefs.setFirstTimeGuideShown(context, true);
                                        break;
                                }
                            }
                        });

        builder.show();
    }

    /**
     * The dialog cannot be cancelled, so its single button is the only way out.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false)
                .setMessage(
                        getString(R.string.dialog_generic_flashlight_type_deny_message))
                .setTitle(getString(R.string.dialog_first_time_guide_title))
                .setPositiveButton(
                        getString(R.string.dialog_first_time_guide_positive_btn),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        dialog.cancel();
                                        break;
                                }
                            }
                        });

        builder.show();
    }

    /**
     * OK opens the system app details screen for this package. Any failure to start that screen is
     * logged, and the user stays here.
     */
    private void showRemoveNotificationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_remove_notification_title)
                .setMessage(R.string.dialog_remove_notification_message)
                .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface
                        .OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent();
                                intent.setAction(Settings
                                        .ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", context.getPackageName
                                        (), null));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    context.startActivity(intent);
                                } catch (Exception e) {
                                    FlurryAgent.onError("showDisableNotificationInAppInfoDialog", e
                                            .getMessage(), e);
                                }
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * Sets up our FabSheet
     */
    private void initFabSheet() {
        // MaterialSheetFab ties this button, the sheet and the dim overlay together, and animates
        // between them using the two colours read below.
        BrinkFAB fab = (BrinkFAB) findViewById(R.id.fab);
        View sheetView = findViewById(R.id.fab_sheet);
        View overlay = findViewById(R.id.dim_overlay);
        int sheetColor = getResources().getColor(R.color.background_card);
        int fabColor = getResources().getColor(R.color.theme_accent);

        // Create material sheet FAB object
        fabSheet = new MaterialSheetFab<>(fab, sheetView, overlay, sheetColor, fabColor);

        // Sheet item click listeners
        findViewById(R.id.fab_sheet_item_settings)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The settings and share items hide the sheet before acting, and the rate
                        // and full-version items act first; either way the sheet ends up closed
                        // after a tap.
                        fabSheet.hideSheet();
                        showSettings(view);
                    }
                });
        findViewById(R.id.fab_sheet_item_rate)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showRateDialog(view);
                        fabSheet.hideSheet();
                    }
                });
        TextView goFullVersionText = (TextView) findViewById(R.id.fab_sheet_item_prouser);
        goFullVersionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyFullVersion(view);
                fabSheet.hideSheet();
            }
        });
        findViewById(R.id.fab_sheet_item_share)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fabSheet.hideSheet();
                        shareOnFacebook();
                    }
                });

    }

    /**
     * Sets up our cardview menu
     */
    private void initCardViews() {
        // Wires the four dashboard cards. The full-version card is hidden when
        // checkAppSafelyClosed is true at the moment the screen is created.
        CardView cardView = (CardView) findViewById(R.id.cardview_gofullversion);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    FlurryAgent.logEvent("Cardview_full_version_click");
                } catch (Exception ignore) {
                }
                buyFullVersion(view);
            }
        });
        if (AppPrefs.checkAppSafelyClosed(context)) {
            cardView.setVisibility(View.GONE);
        }
        cardView = (CardView) findViewById(R.id.cardview_openvolumesequence);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The analytics calls sit in try blocks that ignore exceptions, so a logging
                // failure never blocks the navigation that follows.
                Bundle params = new Bundle();
                params.putString("item_name", "cardview_open_volume_sequence"); //$NON-NLS-1$
                try {
                    analytics.logEvent("select_content", params);
                    FlurryAgent.logEvent("Cardview_open_volume_sequence");
                } catch (Exception ignore) {
                }

                // onResume rebuilds the sequence text, so any change made on this screen shows on
                // return.
                Intent intent = new Intent(MainOnOffActivity.this, VolumeSequenceActivity.class);
                startActivity(intent);
            }
        });

        cardView = (CardView) findViewById(R.id.cardview_rate5stars);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle params = new Bundle();
                params.putString("item_name", "cardview_rate5stars"); //$NON-NLS-1$
                try {
                    analytics.logEvent("select_content", params);
                    FlurryAgent.logEvent("cardview_rate5stars");
                } catch (Exception ignore) {
                }
                openPlayStore();
            }
        });

        cardView = (CardView) findViewById(R.id.cardview_facebook);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareOnFacebook();
            }
        });
    }

    /**
     * Sets the screen up in a fixed order. Window features come before setContentView, views
     * before the listeners that look them up, and ad objects before the first delayed load;
     * billing setup follows, and its inventory result arrives later and may enable ads. It then
     * counts the start, handles the launching intent, runs the first-launch checks and schedules
     * the rate dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        preferences = AppPrefs.getPrefs(context);
        preferences.registerOnSharedPreferenceChangeListener(this);
        // requestWindowFeature has to come before setContentView, because Android throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager
                .LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main_on_off);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Both init methods look up views, so they need the layout set just above.
        initFabSheet();
        initCardViews();

        try {
            // Create the adView.
            adView = (AdView) findViewById(R.id.adView);
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdListener(new AdListener() {
                // The reload request marks the emulator as a test device, so emulator runs receive
                // test ads.
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                            .build();
                    interstitialAd.loadAd(adRequest);

                }
            });
        } catch (Exception e) {
            FlurryAgent.onError("AdMob:Init", e.getMessage(), e);
        }

        try {
            // While adsRemoved still holds its initial true value, this call loads nothing. Ads
            // are loaded by the call in inventoryListener once the inventory shows no full-version
            // purchase.
            loadAdsDelayed(10);
        } catch (Exception e) {
            FlurryAgent.onError("AdMob:Load", e.getMessage(), e);
        }

        // In app purchase
        String base64EncodedPublicKey = PurchaseSecurity.getEncodedPublicKey();
        billingHelper = new BillingHelper(this, base64EncodedPublicKey);
        // enable debug logging (for a production application, you should set
        // this to false).
        billingHelper.enableDebugLogging(false);

        // Query the inventory once setup succeeds
        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {

            // Setup finishes asynchronously, and only a successful setup queries the inventory.
            // After a failed setup, adsRemoved keeps its initial true value unless a later query
            // from purchaseReceiver changes it.
            @Override
            public void onSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    try {
                        // An IllegalStateException here is logged, and the inventory is simply not
                        // queried.
                        billingHelper.queryInventoryAsync(false, inventoryListener);
                    } catch (IllegalStateException e) {
                        FlurryAgent.onError("OnIabSetupFinishedListener", e.getMessage(), e);
                    }
                }
            }
        });

        activityManager = (ActivityManager) this
                .getSystemService(Context.ACTIVITY_SERVICE);
        volumeSequence = new SettingsDatabase(context);

        final ImageView startFlashlightButton = (ImageView) findViewById(R.id.btn_big_start);
        startFlashlightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ImageView image = (ImageView) findViewById(R.id.btn_big_start);
                // The bulb toggles on whether PowerButtonFlashlightService is running, while the
                // start and stop commands themselves go to MainBackgroundService.
                if (isServiceRunning(PowerButtonFlashlightService.class.getName())) {
                    stopFlashlight();
                    image.setBackgroundResource(R.drawable.button_bulb_gray);

                    // Offer the full version unless it was already bought
                    if ((openedFromService || AppPrefs.loadStartPowerButton(context, volumeSequence))
                            && !AppPrefs.checkAppSafelyClosed(context)) {
                        // The buy offer shows only when the full version is not owned and, in
                        // addition, the flashlight was not started from this screen or
                        // loadStartPowerButton is true. Stopping then shows the buy dialog the
                        // first time and an interstitial after that.
                        if (AppPrefs.isFirstTimeBuyFullVersionShown(context)) {
                            showInterstitialAd();
                        } else {
                            showBuyFullVersionDialog();
                        }
                    }
                } else {
                    startFlashlight();
                    // The animation drawable must be set as the background before getBackground
                    // can be cast to it and started.
                    image.setBackgroundResource(R.drawable.main_button_amination);
                    AnimationDrawable frameAnimation = (AnimationDrawable) image.getBackground();
                    frameAnimation.start();
                    try {
                        FlurryAgent.logEvent("Start_Flash_from_UI");
                    } catch (Exception ex) {
                    }
                }
            }
        });

        final SwitchButton powerButtonSwitch = (SwitchButton) findViewById(R.id.btn_power_button_off);
        // The NoEvent setter restores the saved state without running any click handling.
        powerButtonSwitch.setCheckedImmediatelyNoEvent(!AppPrefs.isPowerButtonFunctionDisabled(context));
        powerButtonSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SwitchButton sw = (SwitchButton) v;
                // The switch has already toggled when onClick runs, so isChecked gives the new
                // state. Checked means the power-button function is enabled, hence the negation
                // when it is stored and broadcast.
                AppPrefs.setDisablePowerButtonFunction(context, !sw.isChecked());
                Intent i = new Intent();
                i.setAction(AppUtils.powerButtonAction);
                i.putExtra(getString(R.string.key_disable_power_button_function_flashlight),
                        !sw.isChecked());
                sendBroadcast(i);
            }
        });
        final SwitchButton volumeButtonSwitch = (SwitchButton) findViewById(R.id.btn_volume_button_off);
        volumeButtonSwitch.setCheckedImmediatelyNoEvent(!AppPrefs.loadDisableVolumeButtons(context,
                volumeSequence));
        volumeButtonSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SwitchButton sw = (SwitchButton) v;
                // Turning the switch on needs the accessibility service to be running
                if (sw.isChecked() && !isServiceRunning(NevermindService.class.getName())) {
                    Intent openAccessibilityGuide = new Intent(MainOnOffActivity.this, AccessibilityGrantAccessActivity.class);
                    MainOnOffActivity.this.startActivityForResult(openAccessibilityGuide, 5631);
                } else {
                    // Turning the switch off, or on while the service is already running, stores
                    // and broadcasts the new state straight away.
                    AppPrefs.saveDisableVolumeButtons(context, volumeSequence, !sw.isChecked());
                    Intent i = new Intent();
                    i.setAction(AppUtils.powerButtonAction);
                    i.putExtra(getString(R.string.key_disable_volume_buttons_function_flashlight),
                            !sw.isChecked());
                    sendBroadcast(i);
                }
            }
        });
        final AppCompatImageButton powerBtnShortcut = (AppCompatImageButton) findViewById(R.id.btn_power_button_settings);
        powerBtnShortcut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClassName(MainOnOffActivity.this, PowerButtonPrefenceActivity.class.getName());
                // Request code 7125 makes onActivityResult re-read the power-button setting when
                // the user comes back.
                MainOnOffActivity.this.startActivityForResult(intent, 7125);
            }
        });
        final AppCompatImageButton volumeBtnShortcut = (AppCompatImageButton) findViewById(R.id.btn_volume_button_settings);
        volumeBtnShortcut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClassName(MainOnOffActivity.this, VolumeButtonPreferencesActivity.class.getName());
                // Request code 5773 makes onActivityResult re-read the volume-button setting when
                // the user comes back.
                MainOnOffActivity.this.startActivityForResult(intent, 5773);
            }
        });

        // On each start, copies the value of isPowerButtonSwitchOffEnabled into the
        // volumeSequence-backed store.
        AppPrefs.savePowerButtonSwitchOffEnabled(context, volumeSequence,
                AppPrefs.isPowerButtonSwitchOffEnabled(context));

        // Counted before scheduleRateDialog is called, so its runnable sees this start included.
        int numStarts = AppPrefs.getAppStartsCount(context);
        AppPrefs.setAppStartsCount(context, numStarts + 1);

        // Handled after the views exist, because the MAIN_SERVICE and alarm branches show dialogs.
        handleIntent(getIntent());

        // On the first launch without camera permission, marshmallow mode is set and broadcast so
        // that listening components switch as well. The guide is shown either way.
        if (!AppPrefs.isFirstTimeGuideShown(context)) {
            AppPrefs.setFirstTimeTypeDialogShown(context, true);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                AppPrefs.setMarshmallowMode(context, true);
                Intent i = new Intent();
                i.setAction(AppUtils.powerButtonAction);
                i.putExtra(getString(R.string.key_is_marshmallow_flashlight_mode), true);
                sendBroadcast(i);
            }
            showFirstTimeGuide();
        }

        // Scheduled while either rating action is still open. Owners get a delay of 0, which
        // scheduleRateDialog treats as no dialog.
        if (!AppPrefs.isRateUsOptionSelected(context) || !AppPrefs.isSharedInFacebook(context)) {
            scheduleRateDialog(
                    AppPrefs.checkAppSafelyClosed(context)
                            ? 0
                            : 1500);
        }

        analytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * A background thread sleeps for two seconds, then the UI thread closes the wait dialog. The
     * interstitial is shown only if it has loaded by then; otherwise nothing further appears.
     */
    public void showPleaseWaitThenAd() {
        final ProgressDialog progressDialog = ProgressDialog.show(this,
                getText(R.string.dialog_please_wait),
                getText(R.string.dialog_please_wait), true);
        // The user cannot dismiss the wait dialog, so it stays up until the thread closes it.
        progressDialog.setCancelable(false);
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (Exception ex) {
                    FlurryAgent.onError("Please:Wait:Dialog", ex.getMessage(), ex);
                }
                // Dialog and ad calls must run on the UI thread, hence runOnUiThread from the
                // worker thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        }
                    }
                });

            }
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_on_off, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering keeps preference callbacks from reaching a destroyed activity. Setting
        // billingHelper to null lets the null check in purchaseReceiver skip later queries.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        if (billingHelper != null) {
            billingHelper.dispose();
        }

        billingHelper = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isActionHandled;

        if (item.getItemId() == R.id.action_settings) {
            Intent intent = new Intent();
            intent.setClassName(this, MainPreferencesActivity.class.getName());
            startActivity(intent);
            isActionHandled = true;
        } else {
            // Items other than settings go to the framework default.
            isActionHandled = super.onOptionsItemSelected(item);
        }
        return isActionHandled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // This must stay paired with registerReceiver in onResume, since unregistering a receiver
        // that is not registered throws.
        unregisterReceiver(purchaseReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        boolean isMarshmallowMode = false;
        // Request code 2211 is the camera permission result, and a cancelled request arrives with
        // empty arrays and counts as denied. A denial restarts MainBackgroundService in
        // marshmallow mode with first_start and explains with a dialog, while a grant only clears
        // the mode. Either outcome is broadcast.
        switch (requestCode) {
            case 2211: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppPrefs.setMarshmallowMode(context, false);
                } else {
                    Intent serviceIntent = new Intent();
                    serviceIntent.setClassName(context, MainBackgroundService.class.getName());
                    context.stopService(serviceIntent);
                    AppPrefs.setMarshmallowMode(context, true);
                    // The extra is added after stopService, so only the restart carries
                    // first_start.
                    serviceIntent.putExtra("first_start", true);
                    context.startService(serviceIntent);

                    showPermissionDeniedDialog();
                    isMarshmallowMode = true;
                }
                Intent i = new Intent();
                i.setAction(AppUtils.powerButtonAction);
                i.putExtra(getString(R.string.key_is_marshmallow_flashlight_mode), isMarshmallowMode);
                sendBroadcast(i);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Re-syncs the screen with the services each time it returns to the foreground. The bulb
     * follows PowerButtonFlashlightService and the volume switch follows NevermindService, and
     * MainBackgroundService is started if it is not running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final ImageView image = (ImageView) findViewById(R.id.btn_big_start);
        if (isServiceRunning(PowerButtonFlashlightService.class.getName())) {
            image.setBackgroundResource(R.drawable.blue_bulb_frame_5);
        } else {
            image.setBackgroundResource(R.drawable.button_bulb_gray);
        }
        // Rebuilt on every resume, so edits made in VolumeSequenceActivity show as soon as the
        // user returns.
        final TextView currentSequence = (TextView) findViewById(R.id.txt_current_sequence);
        currentSequence.setText(AppUtils.formatKeySequence(context, volumeSequence,
                getString(R.string.volume_sequence_user_friendly_up),
                getString(R.string.volume_sequence_user_friendly_down)));
        final SwitchButton volumeButtonSwitch = (SwitchButton) findViewById(R.id.btn_volume_button_off);
        boolean accessibilityServiceStopped = !isServiceRunning(NevermindService.class.getName());
        // Without the accessibility service, the volume keys are stored as disabled, so in that
        // case the switch below shows off.
        if (accessibilityServiceStopped) {
            AppPrefs.saveDisableVolumeButtons(context, volumeSequence, true);
        }
        volumeButtonSwitch.setCheckedImmediatelyNoEvent(!AppPrefs.loadDisableVolumeButtons(context, volumeSequence));

        if (!isServiceRunning(MainBackgroundService.class.getName())) {
            Intent serviceIntent = new Intent();
            serviceIntent.setClassName(context, MainBackgroundService.class.getName());
            serviceIntent.putExtra("first_start", true);
            context.startService(serviceIntent);
        }

        AlarmSchedulerReceiver.scheduleAlarm(context);

        // Registered here and unregistered in onPause, so purchase updates are handled only while
        // this screen is in the foreground.
        IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        registerReceiver(purchaseReceiver, filter);
    }

    /**
     * Back first closes an open sheet; otherwise it exits only within 2000 ms of the press that
     * showed the toast. Example: with a toast at 10000 ms, a press at 11500 exits because 12000 >
     * 11500. A press at 12500 shows the toast again and resets the time.
     */
    @Override
    public void onBackPressed() {

        if (fabSheet != null && fabSheet.isSheetVisible()) {
            // First priority, close the sheet
            fabSheet.hideSheet();
        } else if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            // Close the app if back is pressed twice within 2 seconds
            super.onBackPressed();
        } else {
            // Ask the user to press back again
            Toast.makeText(getBaseContext(),
                    "Tap Back button again to exit", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    /**
     * The billing helper gets the first look, so the result with code 10001 reaches
     * purchaseFinishedListener. super is called only for results the helper did not consume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            if (requestCode == 5773) {
                // A new SettingsDatabase is opened to read the volume setting, instead of reusing
                // volumeSequence.
                SettingsDatabase db = new SettingsDatabase(context);
                SwitchButton volumeSwitch = (SwitchButton) this
                        .findViewById(R.id.btn_volume_button_off);
                // Re-read after the volume button settings screen closes, since that screen can
                // change the stored value.
                volumeSwitch.setCheckedImmediatelyNoEvent(!AppPrefs.loadDisableVolumeButtons(
                        context, db));
            } else if (requestCode == 7125) {
                SwitchButton powerSwitch = (SwitchButton) this
                        .findViewById(R.id.btn_power_button_off);
                // Re-read after the power button settings screen closes, for the same reason.
                powerSwitch.setCheckedImmediatelyNoEvent(!AppPrefs.isPowerButtonFunctionDisabled(context));
            } else if (requestCode == 5631) {
                // If the accessibility guide returns without NevermindService running, the switch
                // goes back to off. Nothing is saved in that case; with the service running the
                // volume keys are saved and broadcast as on.
                if (!isServiceRunning(NevermindService.class.getName())) {
                    SwitchButton volumeButtonSwitch = (SwitchButton) findViewById(R.id.btn_volume_button_off);
                    volumeButtonSwitch.setCheckedNoEvent(false);
                } else {
                    AppPrefs.saveDisableVolumeButtons(context, volumeSequence, false);
                    sendBroadcast(new Intent(AppUtils.powerButtonAction).putExtra(
                            getString(R.string.key_disable_volume_buttons_function_flashlight), false));
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reacts to the key only, not to the new value: any write to the no-flash or flash-used keys
     * shows the non-cancelable dialog, even a write of false. The service-running key only
     * refreshes the bulb image.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals(context.getResources().getString(
                R.string.key_is_service_running_flashlight))) {
            final ImageView image = (ImageView) findViewById(R.id.btn_big_start);
            if (isServiceRunning(PowerButtonFlashlightService.class.getName())) {
                image.setBackgroundResource(R.drawable.blue_bulb_frame_5);
            } else {
                image.setBackgroundResource(R.drawable.button_bulb_gray);
            }
        } else if (key.equals(context.getResources().getString(
                R.string.key_is_device_with_no_flash))
                || key.equals(context.getResources().getString(
                R.string.key_is_flash_used_already))) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setCancelable(false);
            alertDialog
                    .setTitle(getString(R.string.dialog_flash_used_or_not_there_title));

            alertDialog
                    .setMessage(getString(R.string.dialog_flash_used_or_not_there_message));

            alertDialog.setPositiveButton(getString(R.string.dialog_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // OK sends the stop command, so the flashlight is turned off before
                            // the user goes on.
                            stopFlashlight();
                        }
                    });
            AlertDialog alert = alertDialog.create();
            alert.show();
        }

    }

    /**
     * When isRateLikePressed is false, the user goes straight to the feedback email. Otherwise a
     * list offers the store (index 0, which keeps the flag true) or feedback (index 1, which
     * clears it), so after feedback is picked later calls skip the list.
     */
    public void showRateDialog(View v) {
        if (!AppPrefs.isRateLikePressed(context)) {
            sendFeedbackEmail();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_rate_title).setItems(R.array.dialog_rate_app_values,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            if (which == 0) {
                                FlurryAgent.logEvent("Rate_app_in_Google_Play");
                                AppPrefs.setRateLikePressed(context, true);
                                openPlayStore();
                            } else if (which == 1) {
                                AppPrefs.setRateLikePressed(context, false);
                                sendFeedbackEmail();
                            }
                        }
                    });
            builder.show();
        }
    }

    /**
     * Opens the same screen as the settings menu item; it is public with a View parameter so that
     * it can act as a click handler.
     */
    public void showSettings(View v) {
        Intent intent = new Intent();
        intent.setClassName(this, MainPreferencesActivity.class.getName());
        startActivity(intent);
    }

    /**
     * The shared preference is set before the page opens. scheduleRateDialog therefore drops its
     * negative button on later starts, whether or not the page was viewed.
     */
    public void shareOnFacebook() {
        FlurryAgent.logEvent("Shared_Facebook_Success");
        AppPrefs.setSharedInFacebook(context, true);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/app-page"));
        startActivity(i);
    }

    /**
     * Users for whom checkAppSafelyClosed is true get the proud owner dialog; everyone else gets
     * the buy offer.
     */
    public void buyFullVersion(View v) {
        if (AppPrefs.checkAppSafelyClosed(context)) {
            showProudOwnerDialog();
        } else {
            showBuyFullVersionDialog();
        }
    }

    public void showProUserRateDialog() {
        if (AppPrefs.loadPowerButtonSwitchOffEnabled(context, volumeSequence)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true)
                    .setMessage(
                            getString(R.string.dialog_rate_us_pro_users_text))
                    .setTitle(
                            getString(R.string.dialog_rate_us_pro_users_title))
                    .setPositiveButton(
                            getString(R.string.dialog_ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    switch (which) {
                                        case Dialog.BUTTON_POSITIVE:
                                            openPlayStore();
                                            break;
                                    }
                                }
                            }).setNegativeButton(getString(R.string.dialog_cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    });
            builder.show();
        }
    }
}
