/*
 * Lets the user configure how volume-button presses drive the flashlight. Each preference change
 * is saved through AppPrefs into the SettingsDatabase and at once broadcast with
 * AppUtils.powerButtonAction, carrying one extra keyed by that preference's key. onCreate loads
 * the XML preferences, reads the keys from string resources, binds the switches and list to their
 * stored values, and starts billing, whose inventory and purchase callbacks store the purchase
 * flag. An ad layout is used only when AppPrefs.checkAppSafelyClosed is false. A range dialog
 * edits the minimum and maximum gap between presses, and turning on the flashlight-disable switch
 * may first detour through an accessibility grant screen whose result returns in onActivityResult.
 */
package com.drarotor.powerbuttonflashlight;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarotor.billing.util.BillingHelper;
import com.drarotor.billing.util.IabResult;
import com.drarotor.billing.util.Inventory;
import com.drarotor.billing.util.Purchase;
import com.drarotor.powerbuttonflashlight.common.AppPrefs;
import com.drarotor.powerbuttonflashlight.common.AppUtils;
import com.drarotor.powerbuttonflashlight.common.MultiSlider;
import com.drarotor.powerbuttonflashlight.common.PurchaseSecurity;
import com.drarotor.powerbuttonflashlight.preferences.SettingsDatabase;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class VolumeButtonPreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
		
	/**
	 * Set to this activity in onCreate; used as the Context for AppPrefs calls, dialogs and
	 * resource colours.
	 */
	private Context context;	
	//global settings
	private SettingsDatabase settings;
	/**
	 * Held so the listener registered in onCreate can be unregistered in onDestroy.
	 */
	private SharedPreferences preferences;
	/**
	 * Only assigned when the ad layout is used; otherwise it stays null.
	 */
	private AdView adView;
	
	/**
	 * Preference keys read from string resources in onCreate; they must be set before any
	 * findPreference call or key comparison below.
	 */
	private CharSequence sequenceKey;
	private CharSequence maxDurationKey;
	private CharSequence disableFlashlightKey;
	private CharSequence listenScreenOnKey;
	private CharSequence listenScreenLockedKey;
	private CharSequence listenScreenOffKey;
	private CharSequence timeoutIntervalKey;
	private CharSequence readMoreKey;
	
	
	/**
	 * Bound in onCreate to the preferences found by the keys above; the flashlight-disable switch
	 * shows the inverse of the stored disable setting.
	 */
	private SwitchPreference flashDisableSwitch;	
	private SwitchPreference listenScreenOnSwitch;
	private SwitchPreference listenScreenLockedSwitch;
	private SwitchPreference listenScreenOffSwitch;
	private ListPreference timeoutList;

	
	/**
	 * The duration dialog currently built, or null when none is open; dismissRangeDialog resets it
	 * to null.
	 */
	private Dialog rangeDialog;
	
	//billing and purchases
	boolean purchased = false;
	/**
	 * Created in onCreate and set to null after dispose in onDestroy, which is why the purchase
	 * receiver checks it for null.
	 */
	BillingHelper billingHelper;

	/**
	 * Handles the result of a purchase flow: only a successful result with a valid payload for one
	 * of the two full-version SKUs marks the app as purchased.
	 */
	BillingHelper.PurchaseFinishedListener purchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {

		@Override
		public void onPurchaseFinished(IabResult result, Purchase purchase) {
			
			if(!result.isFailure()) {
				if (PurchaseSecurity.isPayloadValid(purchase, context)) { 
	            // Any other SKU falls through and leaves the purchase state unchanged.
	            if (purchase.getSku().equals("full0vers1on0unlock") || purchase.getSku().equals("full0vers1on199unlock")) {
	            	try {
		     		   Map<String, String> params = new HashMap<String, String>();       	
		     		   // The logged price follows which price AppPrefs says was shown: 1 if the
		     		   // first check is true, 2 if only the second is; if neither was shown,
		     		   // params stays empty and only the params event is logged.
		     		   if(AppPrefs.isFullVersion99CentShown(context)) {
		     			  params.put("Full-Version-Price", String.valueOf(1));
		     			  FlurryAgent.logEvent("Purchase_Full_1dollar");
		     		   } else if(AppPrefs.isFullVersion199CentShown(context)) {
		     			  params.put("Full-Version-Price", String.valueOf(2));
		     			  FlurryAgent.logEvent("Purchase_Full_2dollar");
		     		   }
	            	
	       					
		     		   FlurryAgent.logEvent("Purchase_Full_params", params);
		     		 
	            	} catch(Exception e) {
	         			// Analytics errors are only reported, so the purchase state below is still
	         			// saved.
	         			FlurryAgent.onError("mPurchaseFinishedListener", e.getMessage(), e);
	         		}
	            	
	            	 purchased = true;
	            	 AppPrefs.setAppSafelyClosed(context, true); //user bought the app
	            	 
	                 // Called right after setAppSafelyClosed with the same value plus the settings
	                 // database, the same pairing the inventory listener uses.
	                 AppPrefs.saveAppSafelyClosedAndBroadcast(context, settings, true);
	            	                
	               
	            }
					
				} 
			}
			
		}
		
	};
	
	
	/**
	 * Reconciles the stored purchase flag with the store's inventory: owning either full-version
	 * SKU sets it true, owning neither sets it false. A failed query leaves everything as it was.
	 */
	BillingHelper.InventoryFinishedListener inventoryListener = new BillingHelper.InventoryFinishedListener() {

		@Override
		public void onInventoryFinished(IabResult result,
				Inventory inventory) {
			
			if(!result.isFailure()) {
				Purchase fullVersionSku = inventory.getPurchase("full0vers1on0unlock");
				Purchase fullVersion199Sku = inventory.getPurchase("full0vers1on199unlock");
								
				if(fullVersionSku == null && fullVersion199Sku == null) {
				
					purchased = false;
			    		
					AppPrefs.setAppSafelyClosed(context, false);
                    AppPrefs.saveAppSafelyClosedAndBroadcast(context, settings, false);
					
				} else {
					//user has bought an app, we have to save this knowledge and also broadcast this 
					purchased = true;
					
					
					AppPrefs.setAppSafelyClosed(context, true);
                    AppPrefs.saveAppSafelyClosedAndBroadcast(context, settings, true);
                    
				}
			
			}
			
			
		}
	};

	/**
	 * Reacts to the store's purchase-update broadcast by querying the inventory again, so
	 * inventoryListener reconciles the stored flag while this screen is in the foreground.
	 */
	private BroadcastReceiver purchaseUpdateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context arg0, Intent intent) {
			//purchases were updated, query the inventory again
			if(billingHelper != null) {
				
				// Runs only while billingHelper is non-null, which it is not after onDestroy.
				billingHelper.queryInventoryAsync(false, inventoryListener);							
			}	
		}
	}; 
	
	

	/**
	 * Builds, but does not show, the dialog for the gap between presses; the caller shows it.
	 * Values are milliseconds: the slider spans 0 to 1500 in steps of 100, thumb 0 (minimum) is
	 * limited to 100–300 and thumb 1 (maximum) to 600–1500, so the two ranges do not overlap.
	 */
	private void showDurationDialog() {
		 rangeDialog = new Dialog(context);
		 rangeDialog.setContentView(R.layout.dialog_range_slider);
		 
		 // Not cancelable, so the close button is the usual way out and its summary refresh runs.
		 rangeDialog.setCancelable(false);
		 
		 TextView maxValue1 = (TextView) rangeDialog.findViewById(R.id.maxValue1);
		 int maxValue = AppPrefs.loadVolumeButtonMaxDuration(context, settings);
		 // Shows the stored maximum in seconds with at most one decimal, e.g. 1200 ms becomes 1.2
		 // and 1000 ms becomes 1.
		 maxValue1.setText(new DecimalFormat("##.#").format((double)maxValue / 1000));
		 		
		 AppCompatButton rangeCloseButton = (AppCompatButton) rangeDialog.findViewById(R.id.btnClose);	
		 tintButton(rangeCloseButton, R.color.theme_primary_dark);		 
		 
		 // Values are already saved on each thumb move, so closing only rebuilds the summary from
		 // storage and dismisses the dialog.
		 rangeCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {									
					
				double seconds = AppPrefs.loadVolumeButtonMaxDuration(context, settings)/1000.0;

				DecimalFormat df = new DecimalFormat("##.#");
				String secondsString = "";
				// Singular wording only when the stored maximum is exactly 1000 ms; 1100 ms gives
				// 1.1 with the plural word.
				if(seconds == 1) {
					secondsString = getString(R.string.volume_button_duration_between_clicks_summary_singular_second);
				} else {
					secondsString = getString(R.string.volume_button_duration_between_clicks_summary_plural_second); 
				}
				 
				findPreference(maxDurationKey).setSummary(df.format(seconds) + " " + secondsString);

				dismissRangeDialog();
				
			}
		});
		 
		 MultiSlider rangeSlider = (MultiSlider)rangeDialog.findViewById(R.id.range_slider1);
		 
		 rangeSlider.setStep(100);
		 rangeSlider.setMin(0);
		 rangeSlider.setMax(1500);
		 
		 int minValue = AppPrefs.loadVolumeButtonMinDuration(context, settings);
		 // The minimum thumb starts at the stored value, but its label is only filled in and made
		 // visible after the first move of this thumb.
		 rangeSlider.getThumb(0).setValue(minValue);
		 rangeSlider.getThumb(0).setMinValue(100);
		 rangeSlider.getThumb(0).setMaxValue(300);
		 
		 		 		 
		 rangeSlider.getThumb(1).setValue(maxValue);
		 rangeSlider.getThumb(1).setMinValue(600);
		 rangeSlider.getThumb(1).setMaxValue(1500);
		 
		 //add thumb changed listener
		 rangeSlider.setOnThumbValueChangeListener(new MultiSlider.ThumbValueChangeListener() {

			@Override
			public void onThumbValueChanged(MultiSlider multiSlider,
					MultiSlider.Thumb thumb, int thumbIndex, int value) {
					// Index 0 is the minimum thumb, any other index the maximum; each move saves
					// the value and broadcasts it under its own key, so the change takes effect
					// without closing the dialog.
					if(thumbIndex == 0) {
						
						LinearLayout minValueLayout = (LinearLayout) rangeDialog.findViewById(R.id.layoutMinValue);
						minValueLayout.setVisibility(View.VISIBLE);
						
						//min value changed
						DecimalFormat df = new DecimalFormat("##.#");
						 
						TextView minValue1 = (TextView) rangeDialog.findViewById(R.id.minValue1);
						minValue1.setText(df.format((double)value / 1000));
						
						//apply all changes instantly
						AppPrefs.saveVolumeButtonMinDuration(context, settings, value);
						Intent intent = new Intent();
						intent.setAction(AppUtils.powerButtonAction);			
						intent.putExtra(getString(R.string.key_volume_button_min_duration_between_clicks), value);
						sendBroadcast(intent);
					} else {
                        
						//max value changed
						DecimalFormat df = new DecimalFormat("##.#");
						 
						TextView maxValue1 = (TextView) rangeDialog.findViewById(R.id.maxValue1);
						maxValue1.setText(df.format((double)value / 1000));
						
						//apply all changes instantly
						AppPrefs.saveVolumeButtonMaxDuration(context, settings, value);
						Intent intent = new Intent();
						intent.setAction(AppUtils.powerButtonAction);			
						intent.putExtra(getString(R.string.key_volume_button_max_duration_between_clicks), value);
						sendBroadcast(intent);						
					}		
				
			}
			 
		 });

	}
	
	/**
	 * Tints the button with backColor normally and, while pressed, with theme_primary_dark if
	 * backColor is theme_primary_light, otherwise with theme_primary_light; e.g.
	 * theme_primary_dark turns theme_primary_light when pressed.
	 */
	private void tintButton(AppCompatButton button, int backColor) {
		int pressedColor = backColor == R.color.theme_primary_light ? R.color.theme_primary_dark : R.color.theme_primary_light; 
		
		// Order matters: ColorStateList picks the first matching state set, and the empty set
		// matches every state, so the pressed entry must come first.
		ColorStateList colorList = new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed }, new int[] {} }, new int[] { ContextCompat.getColor(context, 	pressedColor), ContextCompat.getColor(context, backColor) });		
		button.setSupportBackgroundTintList(colorList);		
		// SRC_OVER draws the tint colour over the button's background drawable.
		button.setSupportBackgroundTintMode(PorterDuff.Mode.SRC_OVER);
	}

	/**
	 * Sets the list summary to the entry label whose value equals the stored setting, using the
	 * second entry value as default when nothing is stored. E.g. with entry values 10, 30, 60 and
	 * stored 30 the summary becomes the second label; a stored value matching no entry leaves the
	 * summary unchanged. Entry values must parse as integers, or Integer.valueOf throws
	 * NumberFormatException.
	 */
	private void updateTimeoutSummary(String key) {
		/*sets summary so that it always shows selected value */ 
		
		CharSequence[] timeoutTextValues = timeoutList.getEntries();
		CharSequence[] timeOutTimeValues = timeoutList.getEntryValues();
		
		
		
		int currentTimeoutValue = settings.getIntSetting(key, Integer.valueOf(timeOutTimeValues[1].toString()));
				
		for(int i=0; i < timeoutTextValues.length; i++) {
			if(currentTimeoutValue == Integer.valueOf(timeOutTimeValues[i].toString())) {
				timeoutList.setSummary(timeoutTextValues[i]);
			}
		}
		
	}

	/**
	 * Null-checked and resets the field, so a second call, as from onDestroy after the close
	 * button, does nothing.
	 */
	private void dismissRangeDialog() {
		if(rangeDialog != null) { 		
			rangeDialog.cancel();
			rangeDialog.dismiss();
			rangeDialog = null;
	 }
		
	}

	/**
	 * Formats the stored press sequence with the localized up and down words via AppUtils; called
	 * from onCreate and again in onStart.
	 */
	private void updateSequenceSummary() {
		 String sequenceString = AppUtils.formatKeySequence(context, settings, getString(R.string.volume_sequence_user_friendly_up),
				 getString(R.string.volume_sequence_user_friendly_down));
		 findPreference(sequenceKey).setSummary(sequenceString);
	}		
	
	 /**
	  * Buttons of the screen-off info dialog. Cancel turns screen-off listening back off in the
	  * switch, storage and a broadcast without marking the dialog as shown, so it appears again
	  * the next time the switch is turned on; OK marks it shown and opens the info screen, leaving
	  * listening on.
	  */
	 DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

		 @Override
		 public void onClick(DialogInterface dialog, int item) {
			 switch(item) {
			 case Dialog.BUTTON_NEGATIVE:
				 //Cancel selected
				 listenScreenOffSwitch.setChecked(false);
				 AppPrefs.saveVolumeButtonListenScreenOff(context, settings, false);
				 //notify associated service
				 //add extra
				 Intent intent = new Intent();
				 intent.setAction(AppUtils.powerButtonAction);			
				 intent.putExtra(getString(R.string.key_volume_button_listen_screen_off), false);
				 sendBroadcast(intent);		 
				 break;
			 case Dialog.BUTTON_POSITIVE:
				 AppPrefs.setVolumeDialogReadmeShown(context, true);
				 //start info screen activity
				 Intent i = new Intent(VolumeButtonPreferencesActivity.this, InfoScreenOffVolumeButtonsActivity.class);
				 startActivity(i);
				  
				 break;		 
			 }
		}
		 
    };

	private void showScreenOffDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Not cancelable, so the user has to pick one of the two buttons handled by
		// dialogClickListener.
		builder.setCancelable(false).setMessage(getString(R.string.dialog_info_volume_buttons_screen_off_text))
				.setTitle(getString(R.string.dialog_info_volume_buttons_screen_off_title))
          .setPositiveButton(getString(R.string.dialog_ok), dialogClickListener)
          .setNegativeButton(getString(R.string.dialog_cancel), dialogClickListener);

		builder.show();	
		
		
	}

	/**
	 * True when NevermindService appears among the running services, matched by full class name;
	 * Integer.MAX_VALUE asks for the whole list. The disable-flashlight switch uses this to tell
	 * whether the accessibility grant took effect.
	 */
	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		    if (NevermindService.class.getName().equals(service.service.getClassName())) {
		        return true;
		    }
		}
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper gets the first look; only results it does not consume are checked for
		// the accessibility request code and passed on to super.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) { 
			
	        //handle the accessibility grant result
	        if(requestCode == 5871) {	
	        	// The service still not running means access was not granted, so the switch is
	        	// turned back off.
	        	if(!isServiceRunning()) {
	        		flashDisableSwitch.setChecked(false);
	        		flashDisableSwitch.setSummary(getText(R.string.volume_button_flash_disable_function_summary2));
	        	} else {
	        		onPreferenceChange(flashDisableSwitch, true); // saves and broadcasts the switch, as the service now runs
	        		flashDisableSwitch.setSummary(getText(R.string.volume_button_flash_disable_function_summary));
	        	}
	        }
			
			super.onActivityResult(requestCode, resultCode, data);
		}
		
	
		
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


	    context = this;
	    
	    //setup fullscreen mode 
	    final Window window = getWindow();
	    // Set before any content is added, so the preference screen is laid out fullscreen from
	    // the start.
	    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

	    addPreferencesFromResource(R.xml.volume_button_preferences);

	    
		//setup billing
	    String base64EncodedPublicKey = PurchaseSecurity.getEncodedPublicKey();
	    
	    // Setup is asynchronous; the inventory is queried only once setup succeeds, and
	    // inventoryListener then stores the purchase flag.
	    billingHelper = new BillingHelper(VolumeButtonPreferencesActivity.this, base64EncodedPublicKey);
	    billingHelper.enableDebugLogging(false);
	    
	    billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
			
			@Override
			public void onSetupFinished(IabResult result) {
				if(result.isSuccess()) {
					billingHelper.queryInventoryAsync(false, inventoryListener);
				}				
			}
		});

		
		// The ad layout replaces the default preference layout only in this case and must contain
		// a view with id adView.
		if(!AppPrefs.checkAppSafelyClosed(context)) {
			//check whether user has purchased the full version, if not, show ad
			//add ad view only if free
			setContentView(R.layout.ad_preference);
			adView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			
		}
		
		//lock the orientation of the app to portrait only to prevent screen rotation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		//initialize settings db
		settings = new SettingsDatabase(context);
		preferences = AppPrefs.getPrefs(context);
		// Registered here and removed in onDestroy; drives the timeout and flashlight-disable
		// summaries in onSharedPreferenceChanged.
		preferences.registerOnSharedPreferenceChangeListener(this);

		PreferenceScreen preferenceScreen = getPreferenceScreen();
		
	
	    //initialize the keys for various preferences
		sequenceKey = getText(R.string.key_volume_button_clicks_sequence);
		maxDurationKey =  getText(R.string.key_volume_button_max_duration_between_clicks);
		disableFlashlightKey = getText(R.string.key_disable_volume_buttons_function_flashlight);
		listenScreenOnKey = getText(R.string.key_volume_button_listen_screen_on);
		listenScreenLockedKey = getText(R.string.key_volume_button_listen_screen_locked);
		listenScreenOffKey = getText(R.string.key_volume_button_listen_screen_off);		
		timeoutIntervalKey = getText(R.string.key_volume_button_screen_off_listen_timeout_interval);
		readMoreKey = getText(R.string.key_volume_button_screen_off_read_more);
		
		
		//get references to switches
		flashDisableSwitch =  (SwitchPreference) preferenceScreen.findPreference(disableFlashlightKey);
		flashDisableSwitch.setOnPreferenceChangeListener(this);
		//init switch with appropriate summary depending on settings
		if(AppPrefs.loadDisableVolumeButtons(context, settings)) {
			// Stored true shows the switch off, stored false shows it on.
			flashDisableSwitch.setChecked(false);
			flashDisableSwitch.setSummary(getText(R.string.volume_button_flash_disable_function_summary2));
		} else {
			flashDisableSwitch.setChecked(true);
			flashDisableSwitch.setSummary(getText(R.string.volume_button_flash_disable_function_summary));
		}
		
		listenScreenOnSwitch = (SwitchPreference) preferenceScreen.findPreference(listenScreenOnKey);
		listenScreenOnSwitch.setOnPreferenceChangeListener(this);
		listenScreenOnSwitch.setChecked(AppPrefs.loadVolumeButtonListenScreenOn(context, settings));
		
		listenScreenLockedSwitch = (SwitchPreference) preferenceScreen.findPreference(listenScreenLockedKey);
		listenScreenLockedSwitch.setOnPreferenceChangeListener(this);
		listenScreenLockedSwitch.setChecked(AppPrefs.loadVolumeButtonListenScreenLocked(context, settings));
		
		listenScreenOffSwitch = (SwitchPreference) preferenceScreen.findPreference(listenScreenOffKey);
		listenScreenOffSwitch.setOnPreferenceChangeListener(this);
		listenScreenOffSwitch.setChecked(AppPrefs.loadVolumeButtonListenScreenOff(context, settings));
	
		//init timeout list and its summary
		timeoutList = (ListPreference) preferenceScreen.findPreference(timeoutIntervalKey);
		timeoutList.setOnPreferenceChangeListener(this);
		// Shows the stored timeout before the user touches the list.
		updateTimeoutSummary(timeoutIntervalKey.toString());
		

		// Opens the sequence editor; the new sequence appears once onStart runs again on return.
		findPreference(sequenceKey).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					Intent intent = new Intent(VolumeButtonPreferencesActivity.this, VolumeSequenceActivity.class);
					startActivity(intent);
					
				} catch(Exception e) {
					FlurryAgent.onError("volumeSequenceActivityClick", e.getMessage(), e);
				}
				// Returning false leaves the click unconsumed, so default preference click
				// handling still runs.
				return false;
			}
		} );
		//show the current sequence in the summary
		updateSequenceSummary();
		
		Preference maxDurationPreference = findPreference(maxDurationKey);
		maxDurationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					
					showDurationDialog();
					// showDurationDialog only builds the dialog, so it is shown here; any
					// exception is reported rather than ending the screen.
					rangeDialog.show();
					
				} catch(Exception e) {
					FlurryAgent.onError("volumeSequenceActivityClick", e.getMessage(), e);
				}
				return false;
			}
		} );
		
		//set current summary for the maximum duration between clicks
		//in seconds
		double seconds = AppPrefs.loadVolumeButtonMaxDuration(context, settings)/1000.0;

		DecimalFormat df = new DecimalFormat("##.#");

		String secondsString = "";
		// Same summary rule as the dialog's close button: singular wording only for exactly 1000
		// ms.
		if(seconds == 1) {
			secondsString = getString(R.string.volume_button_duration_between_clicks_summary_singular_second);
		} else {
			secondsString = getString(R.string.volume_button_duration_between_clicks_summary_plural_second);
		}
		
 
		maxDurationPreference.setSummary(df.format(seconds) + " " + secondsString);
		
		//read more info
		findPreference(readMoreKey).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {						
					//mark dialog as shown

					AppPrefs.setVolumeDialogReadmeShown(context, true);
					//start info screen activity
					Intent intent = new Intent(VolumeButtonPreferencesActivity.this, InfoScreenOffVolumeButtonsActivity.class);
					startActivity(intent);
					

				} catch(Exception e) {
					FlurryAgent.onError("Read More Screen Off", e.getMessage(), e);
				}
					
				return false;
			}
		});

	}

	
	@Override
	public void onDestroy() {
	    super.onDestroy();

	    //unregister the preference change listener
	    preferences.unregisterOnSharedPreferenceChangeListener(this);
        // Nulling after dispose makes the purchase receiver's null check skip any later query.
        if (billingHelper != null) billingHelper.dispose();
	    billingHelper = null;
	    
	    // Closes a duration dialog left open so it is not tied to a destroyed activity.
	    dismissRangeDialog();
	    
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume; unregisterReceiver throws if the receiver is
		// not registered, so the two must stay balanced.
		unregisterReceiver(purchaseUpdateReceiver);
	}

	/**
	 * Saves each changed preference and broadcasts it; returning true lets the framework persist
	 * the new value as well, while null input is rejected with false.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
	    if(newValue == null) return false;
	    if(preference == null) return false;	    
	    
	    String key = preference.getKey();
	    String value = "";	    
	   
	    // A failed toString is only reported and leaves value empty; for the timeout key
	    // Integer.valueOf then throws NumberFormatException.
	    try {
	    	value = newValue.toString();
	    } catch(Exception e) {
	    	FlurryAgent.onError("preferenceChange:newValue", e.getMessage(), e);
	    }
	    
	    //this checks for all preferences, and update the settings appropriately
	    if(key.equals(timeoutIntervalKey)) {
	    	//user decided to change the interval of screen off listening
	    	//get the selected value and save it
	    	int timeoutValue = Integer.valueOf(value);
	    	// The selected entry value string was parsed above, so the list's entry values must be
	    	// integers.
	    	AppPrefs.saveVolumeButtonScreenOffListenTimeout(context, settings, timeoutValue);	    	
			Intent intent = new Intent();
			intent.setAction(AppUtils.powerButtonAction);
			intent.putExtra(getString(R.string.key_volume_button_screen_off_listen_timeout_interval), timeoutValue);
			sendBroadcast(intent);
	    	
	    } else if(key.equals(disableFlashlightKey)) {
	    	// The stored setting is the inverse of the switch: switch on saves disable=false,
	    	// switch off saves true.
	    	boolean checked = Boolean.parseBoolean(value);	    	
	    	
	    	//if user wants to activate this feature, we need to check accessibility service for existence
	    		
	    	if(checked && !this.isServiceRunning()) {
	    		//ask the user to grant accessibility access
	    		Intent intent = new Intent(VolumeButtonPreferencesActivity.this, AccessibilityGrantAccessActivity.class);  		
	    		// True is still returned below, so the switch stays on for now; onActivityResult
	    		// with request code 5871 turns it back off if the service is still not running, or
	    		// saves and broadcasts it otherwise.
	    		startActivityForResult(intent, 5871);
	    		
	    	} else {
	    		//save the setting and notify the service of the change
	    		
	    		
	    		AppPrefs.saveDisableVolumeButtons(context, settings, !checked);
	    		Intent intent = new Intent();
				intent.setAction(AppUtils.powerButtonAction);			
				//add extra
				intent.putExtra(getString(R.string.key_disable_volume_buttons_function_flashlight), !checked);
				
				sendBroadcast(intent);			
	    	}    	 
	    	
	    } else if(key.equals(listenScreenOnKey)) {
	    	boolean checked = Boolean.parseBoolean(value);
	    	
	    	AppPrefs.saveVolumeButtonListenScreenOn(context, settings, checked);
	    	//notify associated service
			//add extra
			Intent intent = new Intent();
			intent.setAction(AppUtils.powerButtonAction);			
			intent.putExtra(getString(R.string.key_volume_button_listen_screen_on), checked);
			sendBroadcast(intent);
			
			
	    	
	    } else if(key.equals(listenScreenLockedKey)) {
	    	boolean checked = Boolean.parseBoolean(value);
	    	AppPrefs.saveVolumeButtonListenScreenLocked(context, settings, checked);
	    	//notify associated service
			//add extra
			Intent intent = new Intent();
			intent.setAction(AppUtils.powerButtonAction);			
			intent.putExtra(getString(R.string.key_volume_button_listen_screen_locked), checked);
			sendBroadcast(intent);
			
			
	    } else if(key.equals(listenScreenOffKey)) {
	    	boolean checked = Boolean.parseBoolean(value);
	    	AppPrefs.saveVolumeButtonListenScreenOff(context, settings, checked);
	    	//notify associated service
			//add extra
			Intent intent = new Intent();
			intent.setAction(AppUtils.powerButtonAction);			
			intent.putExtra(getString(R.string.key_volume_button_listen_screen_off), checked);
			sendBroadcast(intent);
			//check whether we've shown the dialog, if not, show it
			if(!AppPrefs.isVolumeDialogReadmeShown(context)) {
				// Shown each time listening is turned on until the user presses OK or opens the
				// read-more screen.
				showScreenOffDialog();
			}
	    }
	
	    return true;
	
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Store purchase-update action; registered here and removed in onPause, so re-queries
		// happen only while the screen is in the foreground.
		IntentFilter purchaseUpdateFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		registerReceiver(purchaseUpdateReceiver, purchaseUpdateFilter);
	}

	/**
	 * Keeps summaries in step with storage: the timeout summary is recomputed, and the disable
	 * switch summary is chosen from the switch's current checked state.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals(timeoutIntervalKey)) {
			updateTimeoutSummary(key);
		} else if(key.equals(disableFlashlightKey)) {
			//notify summary change
			if(flashDisableSwitch.isChecked()) {
				flashDisableSwitch.setSummary(getText(R.string.volume_button_flash_disable_function_summary2));
			} else {
				flashDisableSwitch.setSummary(getText(R.string.volume_button_flash_disable_function_summary));
			}
			
		}
		
	}

	@Override
	public void onStart() {
		super.onStart();
		// Refreshes the sequence summary each time the screen becomes visible, including after
		// returning from VolumeSequenceActivity.
		updateSequenceSummary();
	}




}
