/*
 * Presents the app's main settings screen, keeps list summaries in step with stored values, and
 * tells the flashlight side of the app about each accepted change by broadcasting
 * AppUtils.powerButtonAction with the changed value as an extra. onCreate loads the preference XML
 * and starts the billing helper, whose setup then queries owned items. The inventory and purchase
 * listeners set isFullVersion and the app-safely-closed flag, and these gate the ads and some
 * settings. onPreferenceChange writes accepted values through AppPrefs; a gated choice opens the
 * buy dialog instead, which leads to purchaseFullVersion and, through onActivityResult, to the
 * purchase listener. While the screen is resumed, a receiver re-queries the inventory when
 * purchases are updated.
 */
package com.drarotor.powerbuttonflashlight;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Serves as both kinds of listener: stored-preference changes refresh the list summaries, and
 * per-preference changes are validated, saved and broadcast.
 */
public class MainPreferencesActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

	/**
	 * Obtained from AppPrefs in onCreate; this activity listens on it from onCreate until
	 * onDestroy.
	 */
	private SharedPreferences preferences;
	/**
	 * Keys are read from string resources in onCreate and are null before then; both change
	 * listeners compare incoming keys against them.
	 */
	private CharSequence volumeButtonSettingsKey;
	private CharSequence powerButtonSettingsKey;
	private CharSequence autoShutdownKey;
	private CharSequence remindVibrationKey;
	private CharSequence vibrateOnStartKey;
	private CharSequence getMoreAppsKey;
	private CharSequence aboutScreenKey;
	private CharSequence shakeDurationKey;
	private CharSequence shakeStartKey;
	private CharSequence shakeStopKey;
	private CharSequence illuminateScreenKey;
	private CharSequence is3xOnlyOnScreenOffKey;
	private CharSequence marshmallowModeKey;
	private CharSequence privacyPolicyKey;
	
	/**
	 * Found on the loaded screen in onCreate; the summary helpers and change listeners assume
	 * these are set.
	 */
	private ListPreference autoShutdownPref;
	private ListPreference remindVibrationPref;
	private SwitchPreference vibrateOnStartPref;
	private SwitchPreference shakeStopPref;
	private SwitchPreference shakeStartPref;
	private ListPreference shakeDurationPref;
	private SwitchPreference illuminateScreenPref;
	private SwitchPreference is3xOnlyOnScreenOffPref;
	private ListPreference marshmallowModePref;
	
	private Context context;
	private AdView adView;
	// The helper object
	BillingHelper iabHelper;
	/**
	 * Written only by the inventory and purchase listeners and starts false, so gated choices stay
	 * locked until billing answers, unless the stored safely-closed flag is already true.
	 */
	boolean isFullVersion = false;

	// Listener that's called when we finish querying the items and
    // subscriptions we own
    BillingHelper.InventoryFinishedListener inventoryListener = new BillingHelper.InventoryFinishedListener() {
       // Runs after each inventory query. If either full-version item is owned, it sets
       // isFullVersion and the safely-closed flag to true; otherwise it resets both to false, so a
       // later query without the purchase also reverts an earlier unlock. A failed query changes
       // nothing.
       @Override
       public void onInventoryFinished(IabResult result, Inventory inventory) {
          // Is it a failure? If so, quit.
          if (result.isFailure()) {
             return;
          }

          Purchase premiumFullVersionPurchase = inventory.getPurchase("full0vers1on0unlock");
          Purchase premiumFullVersionPurchase2 = inventory.getPurchase("full0vers1on199unlock");
          
          SettingsDatabase db = new SettingsDatabase(context);
          
          if (premiumFullVersionPurchase == null && premiumFullVersionPurchase2 == null) {
                isFullVersion = false;
                // Both AppPrefs calls receive the same flag on each branch; onCreate and the gated
                // settings read it back through checkAppSafelyClosed.
                AppPrefs.setAppSafelyClosed(context, false);
				AppPrefs.saveAppSafelyClosedAndBroadcast(context, db, false);
          }
          else {
        	  isFullVersion = true;
        	  AppPrefs.setAppSafelyClosed(context, true);
        	  AppPrefs.saveAppSafelyClosedAndBroadcast(context, db, true);
          }
       }
    };
    
 	// Callback for when a purchase is finished
 	BillingHelper.PurchaseFinishedListener purchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {
 		// Receives the outcome of launchPurchaseFlow; failed results and purchases whose payload
 		// PurchaseSecurity rejects are dropped without changing any state.
 		@Override
 		public void onPurchaseFinished(IabResult result, Purchase purchase) {
 			// Is it a failure?
 			if (result.isFailure()) {
 				return;
 			}

 			if (!PurchaseSecurity.isPayloadValid(purchase, context)) {
 				return;
 			}

 			// Only the two full-version items unlock. The Flurry price parameter is 1 or 2,
 			// depending on which offer flag purchaseFullVersion saved, and any analytics error is
 			// reported but never stops the unlock below.
 			if (purchase.getSku().equals("full0vers1on0unlock")
 					|| purchase.getSku().equals("full0vers1on199unlock")) {
 				
 				try {
					Map<String, String> params = new HashMap<String, String>();

					if (AppPrefs.isFullVersion99CentShown(context)) {
						params.put("Full-Version-Price",String.valueOf(1));
						FlurryAgent.logEvent("Purchase_Full_1dollar");
					} else if (AppPrefs.isFullVersion199CentShown(context)) {
						params.put("Full-Version-Price",String.valueOf(2));
						FlurryAgent.logEvent("Purchase_Full_2dollar");
					}

					FlurryAgent.logEvent("Purchase_Full_params", params);
				} catch (Exception e) {
					FlurryAgent.onError("mPurchaseFinishedListener", e.getMessage(), e);
				}
 				
 				
 				isFullVersion = true;
		
				// user will not see ads in future in this case
				AppPrefs.setAppSafelyClosed(context, true);
				
				SettingsDatabase db = new SettingsDatabase(context);
				AppPrefs.saveAppSafelyClosedAndBroadcast(context, db, true);
				
				// Unlocking also turns shake-to-stop on, both in storage and on the visible
				// switch; onPreferenceChange refuses that switch while the app is locked.
				AppPrefs.setShakeStop(context, true);
				shakeStopPref.setChecked(true);
 			}
 		}
 	};
	
    /**
     * Registered in onResume and unregistered in onPause, so the inventory is re-queried on
     * purchase updates only while this screen is in front; the query is skipped once onDestroy has
     * cleared the helper.
     */
    private BroadcastReceiver purchasesUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (iabHelper != null) 
            	iabHelper.queryInventoryAsync(false, inventoryListener);
        }
    };
    
    /**
     * Builds a numbered two-line message from string resources. Only the positive button acts, by
     * calling purchaseFullVersion; cancelling or dismissing leaves every setting as it was.
     */
    private void showBuyFullVersionDialog()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	String line1 = getString(R.string.dialog_buy_full_version_message1);
    	String line2 = getString(R.string.dialog_buy_full_version_message2);
    	
		builder.setCancelable(true)
				.setMessage(getString(R.string.dialog_buy_full_version_message0)+": \n1. "+line1+"\n2. "+line2)
				.setTitle(getString(R.string.dialog_buy_full_version_title))
				.setPositiveButton(
						getString(R.string.dialog_buy_full_version_positive_btn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Purchase the Full Key Version of the app
									purchaseFullVersion();
									break;
								default:
									break;
								}
							}
						});
		builder.show();
    }
	
	/**
	 * Sets the summary to the entry whose value equals the stored int. When nothing is stored, the
	 * fifth entry value is used as the default, and a stored value that matches no entry leaves
	 * the old summary in place. Assumes at least five entries, all with values that parse as ints.
	 */
	private void updateRemindVibrationSummary(String key) {

		final CharSequence[] entries = remindVibrationPref.getEntries();
		final CharSequence[] entryValues = remindVibrationPref.getEntryValues();

		int currentStatus = preferences.getInt(key, Integer.valueOf(entryValues[4].toString()));

		for (int i = 0; i < entries.length; i++) {
			int currentEntryVal = Integer.valueOf(entryValues[i].toString()).intValue();

			if (currentStatus == currentEntryVal)
				remindVibrationPref.setSummary(entries[i]);
		}

	}
	
	/**
	 * Starts MainBackgroundService with a flag saying whether shake detection should be
	 * registered; both shake switches use it, so turning either one off sends false.
	 */
	private void setShakeServiceRunning(boolean running){
		Intent shakeIntent = new Intent(context, MainBackgroundService.class);
		shakeIntent.putExtra("is_register_shake",running);
		context.startService(shakeIntent);	
	}
	
	/**
	 * Does nothing once the app is unlocked by either flag. The offered item is sticky: if an
	 * earlier call already recorded which offer was shown, the same item is chosen again;
	 * otherwise a random draw picks one and records it.
	 */
	private void purchaseFullVersion() {

			if(!isFullVersion && !AppPrefs.checkAppSafelyClosed(context))
			{
				String fullVersionToPurchase = "full0vers1on0unlock";
		
				Map<String, String> params = new HashMap<String, String>();
				
				if(AppPrefs.isFullVersion99CentShown(context)) {
					fullVersionToPurchase = "full0vers1on0unlock";
					params.put("Full-Version-Price",String.valueOf(1));
					
					try {
						FlurryAgent.logEvent("User_Clicked_Buy_Full_1dollar");
					} catch (Exception e) {
					}
	
				}
				else if(AppPrefs.isFullVersion199CentShown(context)) {
					fullVersionToPurchase = "full0vers1on199unlock";
					params.put("Full-Version-Price",String.valueOf(2));
					
					try {
						FlurryAgent.logEvent("User_Clicked_Buy_Full_2dollar");
					} catch (Exception e) {
					}
				}
				else {
					Random rand = new Random();
					int min1Owner =  AppPrefs.getFullVersionPriceRatio(context);
					// nextInt(2001) yields 0 to 2000 inclusive, so the first item is offered with
					// chance ratio/2001. For a ratio of 1000, draws 0 through 999 win, about half
					// the time; a ratio of 0 always offers the second item.
					int chanceToOffer = rand.nextInt(2000+1);
					
					if(chanceToOffer < min1Owner){
						fullVersionToPurchase = "full0vers1on0unlock";
						AppPrefs.setFullVersion99CentShown(context,true);
						params.put("Full-Version-Price",String.valueOf(1));
						
						try {
							FlurryAgent.logEvent("User_Clicked_Buy_Full_1dollar");
						} catch (Exception e) {
						}
					}
					else {
						fullVersionToPurchase = "full0vers1on199unlock";
						AppPrefs.setFullVersion199CentShown(context,true);
						params.put("Full-Version-Price",String.valueOf(2));
						
						try {
							FlurryAgent.logEvent("User_Clicked_Buy_Full_2dollar");
						} catch (Exception e) {
						}
					}
				}
				
				try {
					FlurryAgent.logEvent("User_Clicked_Buy_Full_params", params);
				} catch (Exception e) {
				}
	
				// PurchaseSecurity.isPayloadValid checks this payload again in the purchase
				// listener. The flow's result arrives through onActivityResult, which hands it to
				// the helper.
				String payload = PurchaseSecurity.getDeveloperPayload(context);
	
				try {
					// A failure to start the flow is only reported, and the user stays on this
					// screen with nothing changed.
					iabHelper.launchPurchaseFlow(this, fullVersionToPurchase, 10001, purchaseFinishedListener,payload);
				} catch (Exception e) {
					FlurryAgent.onError("IAB:launchPurchaseFlow", e.getMessage(), e);
				}
			}
	}
	
	/**
	 * Matches entries the same way as the other summary helpers, but defaults to the fourth entry
	 * value. A stored 0 shows the unlimited text instead of the entry label, and a negative
	 * matching value leaves the summary unchanged.
	 */
	private void updateAutoShutdownSummary(String key) {

		final CharSequence[] entries = autoShutdownPref.getEntries();
		final CharSequence[] entryValues = autoShutdownPref.getEntryValues();

		int currentStatus = preferences.getInt(key, Integer.valueOf(entryValues[3].toString()));

		for (int i = 0; i < entries.length; i++) {
			int currentEntryVal = Integer.valueOf(entryValues[i].toString()).intValue();

			if (currentStatus == currentEntryVal) {

				if (currentStatus > 0)
					autoShutdownPref.setSummary(entries[i]);
				else if (currentStatus == 0)
					autoShutdownPref.setSummary(getText(R.string.flash_auto_shutdown_after_minutes_summary_unlimited));

			}
		}

	}
	
	
	/* Open LiveLock in google play */
	
	private void openLiveLockInMarket()
	{
        // Uses the market: scheme for the app's store page; if no app handles it, startActivity
        // throws, and the click handler catches and reports that.
        Intent viewIntent =
                new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.drarotor.livelock"));
        startActivity(viewIntent);	
	}
	
	/**
	 * Same matching as the other summary helpers, defaulting to the second entry value when
	 * nothing is stored.
	 */
	private void updateShakeDurationSummary(String key) {

		final CharSequence[] entries = shakeDurationPref.getEntries();
		final CharSequence[] entryValues = shakeDurationPref.getEntryValues();

		int currentStatus = preferences.getInt(key, Integer.valueOf(entryValues[1].toString()));

		for (int i = 0; i < entries.length; i++) {
			int currentEntryVal = Integer.valueOf(entryValues[i].toString()).intValue();

			if (currentStatus == currentEntryVal)
				shakeDurationPref.setSummary(entries[i]);
		}

	}
	
    /**
     * Gives the billing helper the first chance at every result so a purchase flow can finish;
     * only results it does not handle reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Pass on the activity result to the helper for handling
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
	   
	/**
	 * Order matters here: context must be set before the billing listeners or AppPrefs calls use
	 * it, and the preference XML must be loaded before any findPreference call. Billing setup is
	 * asynchronous, so the inventory listener may change isFullVersion after this method returns.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		addPreferencesFromResource(R.xml.general_preferences);
		
		// Create the helper, passing it our context and the public key to verify signatures with
        String base64EncodedPublicKey = PurchaseSecurity.getEncodedPublicKey();
        iabHelper = new BillingHelper(this, base64EncodedPublicKey);
        
        // debug logging stays off
        iabHelper.enableDebugLogging(false);
		
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        iabHelper.startSetup(new BillingHelper.SetupFinishedListener() {
           @Override
           public void onSetupFinished(IabResult result) {

              // Setup failed? If so, quit.
              if (!result.isSuccess()) {
                 return;
              }

              // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
              iabHelper.queryInventoryAsync(false, inventoryListener);
           }
        });

		// The ad layout and banner load only while the stored safely-closed flag is false; this
		// reads the flag before the asynchronous inventory query can update it.
		if (!AppPrefs.checkAppSafelyClosed(context)) {
			setContentView(R.layout.ad_preference);
			
			// Look up the AdView as a resource and load a request.
			adView = (AdView) this.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		preferences = AppPrefs.getPrefs(context);
		preferences.registerOnSharedPreferenceChangeListener(this);

		PreferenceScreen preferenceScreen = getPreferenceScreen();

		volumeButtonSettingsKey = getText(R.string.volume_button_settings);
		powerButtonSettingsKey = getText(R.string.power_button_settings);
		autoShutdownKey = getText(R.string.key_auto_shutdown_after_minutes_flashlight);
		remindVibrationKey = getText(R.string.key_remind_vibration_after_minutes_flashlight);
		vibrateOnStartKey = getText(R.string.key_vibrate_on_flash_start_flashlight);
		getMoreAppsKey = getText(R.string.get_more_apps);
		aboutScreenKey = getText(R.string.about_screen);
		privacyPolicyKey = getText(R.string.privacy_policy);
		shakeStartKey = getText(R.string.key_shake_start_flashlight);
		shakeStopKey = getText(R.string.key_shake_stop_flashlight);
		shakeDurationKey = getText(R.string.key_shake_duration_flashlight);
		illuminateScreenKey = getText(R.string.key_is_illuminate_screen_flashlight);
		is3xOnlyOnScreenOffKey = getText(R.string.key_is_3x_only_on_screen_off_flashlight);
		marshmallowModeKey = getText(R.string.key_is_marshmallow_flashlight_mode);
			
		////////////////////////////////////////////////////////////////////////////////////
		autoShutdownPref = (ListPreference) preferenceScreen.findPreference(autoShutdownKey);
		autoShutdownPref.setOnPreferenceChangeListener(this);

		// Each summary is filled once here from the stored value; later changes refresh it through
		// onSharedPreferenceChanged.
		updateAutoShutdownSummary(autoShutdownKey.toString());
		////////////////////////////////////////////////////////////////////////////////////

		////////////////////////////////////////////////////////////////////////////////////
		remindVibrationPref = (ListPreference) preferenceScreen.findPreference(remindVibrationKey);
		remindVibrationPref.setOnPreferenceChangeListener(this);

		updateRemindVibrationSummary(remindVibrationKey.toString());
		////////////////////////////////////////////////////////////////////////////////////

		////////////////////////////////////////////////////////////////////////////////////
		 vibrateOnStartPref = (SwitchPreference) preferenceScreen.findPreference(vibrateOnStartKey);
		 vibrateOnStartPref.setOnPreferenceChangeListener(this);
		 
		 // Switch states come from AppPrefs and not from the preference's own persisted value, so
		 // the screen shows what AppPrefs stores.
		 boolean isVibrateOnStart = AppPrefs.isVibrateOnFlashStart(context);
		 vibrateOnStartPref.setChecked(isVibrateOnStart);
		 vibrateOnStartPref.setSummary(getText(R.string.flash_vibrate_on_start_summary));
		////////////////////////////////////////////////////////////////////////////////////
			
		 ////////////////////////////////////////////////////////////////////////////////////
		 shakeStartPref = (SwitchPreference) preferenceScreen.findPreference(shakeStartKey);
		 shakeStartPref.setOnPreferenceChangeListener(this);
		 
		 boolean isShakeStart = AppPrefs.isShakeStart(context);
		 shakeStartPref.setChecked(isShakeStart);
		 shakeStartPref.setSummary(getText(R.string.shake_flashlight_to_start_summary));
		 ////////////////////////////////////////////////////////////////////////////////////
			
		 ////////////////////////////////////////////////////////////////////////////////////
		 shakeStopPref = (SwitchPreference) preferenceScreen.findPreference(shakeStopKey);
		 shakeStopPref.setOnPreferenceChangeListener(this);
		 
		 boolean isShakeStop = AppPrefs.isShakeStop(context);
		 shakeStopPref.setChecked(isShakeStop);
		 shakeStopPref.setSummary(getText(R.string.shake_flashlight_to_start_summary));
		 ////////////////////////////////////////////////////////////////////////////////////

		 ////////////////////////////////////////////////////////////////////////////////////
		 shakeDurationPref = (ListPreference) preferenceScreen.findPreference(shakeDurationKey);
		 shakeDurationPref.setOnPreferenceChangeListener(this);

		 updateShakeDurationSummary(shakeDurationKey.toString());
		 ////////////////////////////////////////////////////////////////////////////////////

		 ////////////////////////////////////////////////////////////////////////////////////
		 illuminateScreenPref = (SwitchPreference) preferenceScreen.findPreference(illuminateScreenKey);
		 illuminateScreenPref.setOnPreferenceChangeListener(this);
		 
		 boolean illuminateScreen = AppPrefs.isIlluminateScreen(context);
		 illuminateScreenPref.setChecked(illuminateScreen);
		 illuminateScreenPref.setSummary(getText(R.string.flash_is_illuminate_screen_summary));
		 ////////////////////////////////////////////////////////////////////////////////////

		 ////////////////////////////////////////////////////////////////////////////////////
		 is3xOnlyOnScreenOffPref = (SwitchPreference) preferenceScreen.findPreference(is3xOnlyOnScreenOffKey);
		 is3xOnlyOnScreenOffPref.setOnPreferenceChangeListener(this);
		 
		 boolean is3xOnlyOnScreenOff = AppPrefs.is3xOnlyOnScreenOff(context);
		 is3xOnlyOnScreenOffPref.setChecked(is3xOnlyOnScreenOff);
		 is3xOnlyOnScreenOffPref.setSummary(getText(R.string.flash_is_3x_only_on_screen_off_summary));
		 ////////////////////////////////////////////////////////////////////////////////////		

		 ////////////////////////////////////////////////////////////////////////////////////
		 marshmallowModePref = (ListPreference) preferenceScreen.findPreference(marshmallowModeKey);
		 marshmallowModePref.setOnPreferenceChangeListener(this);

		 // Before Android 6.0 the mode list is disabled and the stored mode is forced to false, so
		 // the block below always picks the old-type summary and value "0" on those versions.
		 if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			// disable marshmallow mode
			marshmallowModePref.setEnabled(false);	
			marshmallowModePref.setSummary(getText(R.string.flash_old_type_flashlight));
			AppPrefs.setMarshmallowMode(context, false);
		 }

		 if(AppPrefs.isMarshmallowFlashlightMode(context)){
			marshmallowModePref.setSummary(getText(R.string.flash_marshmallow_type_flashlight));
			// Keeping the list value in step with the stored mode makes the list open with the
			// matching entry selected.
			marshmallowModePref.setValue("1");
		 } else {
			marshmallowModePref.setSummary(getText(R.string.flash_old_type_flashlight));
			marshmallowModePref.setValue("0");
		 }
		 ////////////////////////////////////////////////////////////////////////////////////
		
		final Preference volumeButtonScreen = findPreference(volumeButtonSettingsKey);
		// Each navigation handler returns false so the framework continues its default click
		// handling; launch failures are only reported to Flurry.
		volumeButtonScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference arg0) {
				
				try {
					Intent myIntent = new Intent(MainPreferencesActivity.this,
							VolumeButtonPreferencesActivity.class);
					startActivity(myIntent);			
				} catch (Exception e) {
					FlurryAgent.onError("volumeButtonSettingsClick", e.getMessage(), e);
				}

				return false;
			}

		});
		
		final Preference powerButtonScreen = findPreference(powerButtonSettingsKey);
		powerButtonScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference arg0) {
				
				try {
					Intent myIntent = new Intent(MainPreferencesActivity.this, PowerButtonPrefenceActivity.class);
					startActivity(myIntent);			
				} catch (Exception e) {
					FlurryAgent.onError("powerButtonSettingsClick", e.getMessage(), e);
				}

				return false;
			}
		});
		
		final Preference liveLockInMarketScreen = findPreference(getMoreAppsKey);
		liveLockInMarketScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference arg0) {
				
				try {
					openLiveLockInMarket();
				} catch (Exception e) {
					FlurryAgent.onError("showLiveLockInMarket", e.getMessage(), e);
				}

				return false;
			}

		});
		
		final Preference aboutScreenScreen = findPreference(aboutScreenKey);
		aboutScreenScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference arg0) {
				
				try {
					Intent myIntent = new Intent(MainPreferencesActivity.this,	ScreenAbout.class);
					startActivity(myIntent);			
				} catch (Exception e) {
					FlurryAgent.onError("About Screen", e.getMessage(), e);
				}

				return false;
			}

		});
		
		// Opens the privacy policy page in whichever app handles the web link; failures are
		// reported like the other handlers.
		final Preference privacyPolicyScreen = findPreference(privacyPolicyKey);
		privacyPolicyScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference arg0) {
				
				try {
			        Intent viewIntent =
			                new Intent(Intent.ACTION_VIEW,
			                        Uri.parse("http://app-maker.example/privacy.html"));
			        startActivity(viewIntent);
				} catch (Exception e) {
					FlurryAgent.onError("Privacy Policy", e.getMessage(), e);
				}

				return false;
			}

		});

	}
	
	@Override
	public void onDestroy()
	{
		// Stops summary updates, then disposes of the billing helper and clears it, so the
		// purchases receiver skips any further query.
		super.onDestroy();
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		
		// dispose of iab helper objects
		if (iabHelper != null)
			iabHelper.dispose();
		 iabHelper = null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with registerReceiver in onResume; each pause unregisters the receiver that the
		// preceding resume registered.
		unregisterReceiver(purchasesUpdatedReceiver);
	}

	/**
	 * Returns false to reject the new value: for null arguments, and for gated choices that open
	 * the buy dialog instead. Every other path stores the value through AppPrefs, broadcasts it
	 * and returns true; the framework writes the preference's own value only when true is
	 * returned.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean result = false;

		if (newValue == null || preference == null)
			return false;

		String currentKey = preference.getKey();
		String valString = "";
		
		try {
			valString = newValue.toString();
		} catch (Exception e2) {
			FlurryAgent.onError("preferenceChange:newValue", e2.getMessage(), e2);
		}

		// Each accepted change sends one broadcast. Each branch adds only its own key as an extra,
		// shake duration adds none, and an unmatched key still sends a bare broadcast.
		Intent intent = new Intent();
		intent.setAction(AppUtils.powerButtonAction);
		
		if (currentKey.equals(autoShutdownKey)) {
			int val = Integer.valueOf(valString).intValue();
			
			// Values under 5 minutes, including 0, need the unlock; choosing 3 without it, for
			// example, opens the buy dialog and keeps the previous value.
			if(val < 5 && !isFullVersion && !AppPrefs.checkAppSafelyClosed(context))
			{
				showBuyFullVersionDialog();
				return result;
			} else
			{
				AppPrefs.setAutoShutdownAfterMinutes(context, val);
				intent.putExtra(getString(R.string.key_auto_shutdown_after_minutes_flashlight), val);
			}
			
			result = true;
		} else if (currentKey.equals(illuminateScreenKey)) {
			boolean enableEffect = Boolean.parseBoolean(valString.toString());

			AppPrefs.setIlluminateScreen(context, enableEffect);
			intent.putExtra(getString(R.string.key_is_illuminate_screen_flashlight), enableEffect);
			
			result = true;
		}else if (currentKey.equals(is3xOnlyOnScreenOffKey)) {
			boolean enableEffect = Boolean.parseBoolean(valString.toString());

			AppPrefs.set3xOnlyOnScreenOff(context, enableEffect);
			intent.putExtra(getString(R.string.key_is_3x_only_on_screen_off_flashlight), enableEffect);
			
			result = true;
		} else if (currentKey.equals(remindVibrationKey)) {			
			int val = Integer.valueOf(valString).intValue();
			
			AppPrefs.setRemindVibrationAfterMinutes(context, val);
			intent.putExtra(getString(R.string.key_remind_vibration_after_minutes_flashlight), val);
			
			result = true;
		} else if (currentKey.equals(vibrateOnStartKey)) {
			boolean enableEffect = Boolean.parseBoolean(valString.toString());

			AppPrefs.setVibrateOnFlashStart(context, enableEffect);
			intent.putExtra(getString(R.string.key_vibrate_on_flash_start_flashlight), enableEffect);
			
			result = true;
		} else if (currentKey.equals(shakeStartKey)) {
			boolean enableEffect = Boolean.parseBoolean(valString.toString());

			AppPrefs.setShakeStart(context, enableEffect);
			intent.putExtra(getString(R.string.key_shake_start_flashlight), enableEffect);
			// Shake start also tells the background service to register or unregister shake
			// detection.
			setShakeServiceRunning(enableEffect);
			
			result = true;
		} else if (currentKey.equals(shakeStopKey)) {
			boolean enableEffect = Boolean.parseBoolean(valString.toString());

			// Without the unlock, turning shake-stop on is refused through the buy dialog. Turning
			// it off is saved, but it is neither added to the broadcast nor sent to the background
			// service.
			if(!isFullVersion && !AppPrefs.checkAppSafelyClosed(context))
			{
				if(enableEffect) {
					showBuyFullVersionDialog();
					return result;
				} else
					AppPrefs.setShakeStop(context, enableEffect);
			}
			else {
				AppPrefs.setShakeStop(context, enableEffect);
				intent.putExtra(getString(R.string.key_shake_stop_flashlight), enableEffect);
				setShakeServiceRunning(enableEffect);
			}

			result = true;
		} else if (currentKey.equals(shakeDurationKey)) {
			
			int val = Integer.valueOf(valString).intValue();
			// Only stored; the broadcast below carries no extra for it.
			AppPrefs.setShakeDuration(context, val);
			
			result = true;
		} else if (currentKey.equals(marshmallowModeKey)) {
			boolean mode = false;
			
			// Choosing 1 stores mode true at once. Choosing 0 stores false only if camera
			// permission is already granted; otherwise it requests the permission with code 1221,
			// broadcasts true for now, and leaves onRequestPermissionsResult to settle the stored
			// mode.
			int val = Integer.valueOf(valString).intValue();
			if (val == 1)
			{
				mode = true;
				AppPrefs.setMarshmallowMode(context, mode);
				marshmallowModePref.setSummary(getText(R.string.flash_marshmallow_type_flashlight));

			} else {
				// need to check permission in android 6
				int hasPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);  
				if (hasPerm != PackageManager.PERMISSION_GRANTED) {
			        ActivityCompat.requestPermissions(MainPreferencesActivity.this,new String[] {Manifest.permission.CAMERA},1221);
			        mode = true;
				} else{
					mode = false;
					AppPrefs.setMarshmallowMode(context, mode);
					marshmallowModePref.setSummary(getText(R.string.flash_old_type_flashlight));
				}
			}
			
			intent.putExtra(getString(R.string.key_is_marshmallow_flashlight_mode), mode);
			result = true;
		}
		
		sendBroadcast(intent);
		result = true;
		
		return result;
	}

	/**
	 * Handles only request 1221 from the mode change. A grant stores mode false and broadcasts
	 * false; a denial or a cancelled request (empty results) shows a toast, puts the list back on
	 * value 1, stores true and broadcasts true.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case 1221: {
	            boolean isMarshmallowMode = false;

	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					AppPrefs.setMarshmallowMode(context, false);
					marshmallowModePref.setSummary(getText(R.string.flash_old_type_flashlight));

	            } else {
	                Toast.makeText(this, "Permission to access Flashlight denied.", Toast.LENGTH_LONG).show();
	                
	        		AppPrefs.setMarshmallowMode(context, true);
	    			marshmallowModePref.setValue(String.valueOf(1));
					marshmallowModePref.setSummary(getText(R.string.flash_marshmallow_type_flashlight));
					isMarshmallowMode = true;

	            }
	            
				Intent intent = new Intent();
				intent.setAction(AppUtils.powerButtonAction);
				intent.putExtra(getString(R.string.key_is_marshmallow_flashlight_mode), isMarshmallowMode);
				sendBroadcast(intent);
	        }
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
		
        // Registered on every resume and removed in onPause, so registrations never pile up.
        IntentFilter iabIntentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        registerReceiver(purchasesUpdatedReceiver, iabIntentFilter);
	}

	/**
	 * Refreshes the summaries of the three list preferences whenever their stored value changes;
	 * changes to any other key are ignored.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		
		// Now update it based on the current value
		if (key.equals(remindVibrationKey)) {
			updateRemindVibrationSummary(key);
		} else if (key.equals(autoShutdownKey)) {
			updateAutoShutdownSummary(key);
		} else if (key.equals(shakeDurationKey)) {
			updateShakeDurationSummary(key);
		} 
	}
	
}
