/*
 * A preference screen for flashlight timing and power-button options that also tracks the
 * full-version purchase and shows ads. onCreate loads the preferences and starts billing setup; a
 * successful setup triggers an inventory query. The inventory and purchase listeners write the
 * unlocked state to AppPrefs and the SettingsDatabase and broadcast it. Interval changes are
 * checked so the switch-on interval stays above the minimum interval. Accepted changes are saved
 * through AppPrefs and announced with an AppUtils.powerButtonAction broadcast. A receiver,
 * registered in onResume and removed in onPause, re-queries the inventory when the billing
 * purchases-updated broadcast arrives.
 */
package com.drarotor.powerbuttonflashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.WindowManager;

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

public class PowerButtonPrefenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener{

    /**
     * Created in onCreate, then disposed and set to null in onDestroy, which is why the receiver
     * checks it for null.
     */
    BillingHelper billingHelper;
    private Context context;

    /**
     * Set by both billing listeners to match the last purchase or inventory result.
     */
    boolean purchased=false;
    
    private SharedPreferences prefs;
    private AdView adView;
    /**
     * Preference keys read from string resources in onCreate. onPreferenceChange and
     * onSharedPreferenceChanged compare incoming keys against them.
     */
    private CharSequence switchOnIntervalKey, minimumSwitchOnIntervalKey, disablePowerButtonKey;
    private ListPreference switchOnIntervalPref, minimumSwitchOnIntervalPref;
    private SwitchPreference disablePowerButtonPref;
    
    BillingHelper.PurchaseFinishedListener purchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase)
        {
        	// If purchase failed bail out.
            if (result.isFailure()) {
                return;
            }

            // If payload is not valid bail out
            if (!PurchaseSecurity.isPayloadValid(purchase, context))
                return;

            // Either of the two SKUs counts as the full version.
            if (purchase.getSku().equals("full0vers1on0unlock") || purchase.getSku().equals("full0vers1on199unlock")) {
                // Report the purchase to Flurry
                
                try{
                
                Map<String, String> articleParams = new HashMap<String, String>();
        		// The 99-cent flag is checked first. If neither price flag is set, the parameter
        		// map stays empty and only the parameter event is logged.
        		if(AppPrefs.isFullVersion99CentShown(context)){
        			articleParams.put("Full-Version-Price", String.valueOf(1));
        			FlurryAgent.logEvent("Purchase_Full_1dollar");
        		}
        		else if(AppPrefs.isFullVersion199CentShown(context)){
        			articleParams.put("Full-Version-Price", String.valueOf(2));
        			FlurryAgent.logEvent("Purchase_Full_2dollar");
        		}
        		
        		// Send the parameters when this event occurs.
        		FlurryAgent.logEvent("Purchase_Full_params", articleParams);
                }catch(Exception e){
                	// Analytics failures are only reported; the unlock below still runs.
                	FlurryAgent.onError("mPurchaseFinishedListener", e.getMessage(), e);
                }

                purchased = true;
                // The unlocked state is written twice: once as a plain preference, and once
                // through the database together with a broadcast.
                AppPrefs.setAppSafelyClosed(context, true);
                SettingsDatabase db =new SettingsDatabase(context);
                AppPrefs.saveAppSafelyClosedAndBroadcast(context, db, true);
            }
        }
    };
    
    
    BillingHelper.InventoryFinishedListener inventoryListener = new BillingHelper.InventoryFinishedListener() {
        @Override
        public void onInventoryFinished(IabResult result, Inventory inventory) {
            // A failed query leaves the current purchased state as it is.
            if (result.isFailure()){
                // Query failed, keep the current state.
            }
            else {
            	Purchase full0vers1onPurchase = inventory.getPurchase("full0vers1on0unlock");Purchase full199vers1onPurchase = inventory.getPurchase("full0vers1on199unlock");

            	SettingsDatabase db =new SettingsDatabase(context);
            	
                // Owning neither SKU locks the app. Owning one or both unlocks it, so the state is
                // rewritten on every successful query.
                if (full0vers1onPurchase == null && full199vers1onPurchase == null) {
                    purchased = false;
                    AppPrefs.setAppSafelyClosed(context, false);
                    AppPrefs.saveAppSafelyClosedAndBroadcast(context, db, false);
                }
                else{
                	purchased = true;
                	AppPrefs.setAppSafelyClosed(context, true);
                	AppPrefs.saveAppSafelyClosedAndBroadcast(context, db, true);
                }
            }
        }
    };
    
    private BroadcastReceiver purchaseReceiver= new BroadcastReceiver(){
    	 @Override
    	    public void onReceive(Context mContext, Intent intent) {
                // billingHelper is null after onDestroy, so a late broadcast is ignored.
                if(billingHelper!=null)
                    billingHelper.queryInventoryAsync(false, inventoryListener);
    	    }
    };
    
    
    /**
     * Sets the summary to the entry label whose value equals the stored interval. The summary
     * changes only when the stored interval exceeds the minimum; for example, with minimum 5 and
     * stored 10, the label for "10" is shown, while a stored 3 leaves the summary as it was.
     */
    private void updateSwitchOnIntervalSummary(String key){
		CharSequence[] entries = switchOnIntervalPref.getEntries();
	    CharSequence[] entryValues = switchOnIntervalPref.getEntryValues();
	    
	    // The default is the third entry value, so the list needs at least three entries, each
	    // parseable as an integer.
	    int defaultInterval = Integer.valueOf(entryValues[2].toString());
	    
	    // The value is read as an int, although the list's entry values are strings.
	    int interval = prefs.getInt(key, defaultInterval);
	    
	    if(AppPrefs.getMinimumSwitchOnInterval(context)<interval)
	    for (int x = 0; x < entries.length; x++)
        {
            if (interval == Integer.valueOf(entryValues[x].toString()))
            	switchOnIntervalPref.setSummary(entries[x]);
        }	    
    }
    
    /**
     * Mirrors updateSwitchOnIntervalSummary. Here the default is the first entry value, and the
     * summary changes only while the current switch-on interval is larger than the stored minimum.
     */
    private void updateMinimumIntervalSummary(String key){
		CharSequence[] entries = minimumSwitchOnIntervalPref.getEntries();
		CharSequence[] entryValues = minimumSwitchOnIntervalPref.getEntryValues();

		int defaultInterval = Integer.valueOf(entryValues[0].toString());
		
	    int interval = prefs.getInt(key, defaultInterval);
	    
	    if(AppPrefs.getSwitchOnInterval(context)>interval)
	    for (int x = 0; x < entries.length; x++)
        {
            if (interval == Integer.valueOf(entryValues[x].toString()))
            	minimumSwitchOnIntervalPref.setSummary(entries[x]);
        }
    }
    
    /**
     * The billing helper consumes results of its own purchase flow; any other result goes to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // Pass on the activity result to the helper for handling
       if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
           super.onActivityResult(requestCode, resultCode, data);
       }
    }
    

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context=this;
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
		addPreferencesFromResource(R.xml.power_button_preferences);
        
        String base64EncodedPublicKey = PurchaseSecurity.getEncodedPublicKey();
    	
    	billingHelper=new BillingHelper(this, base64EncodedPublicKey);
        billingHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    billingHelper.queryInventoryAsync(false, inventoryListener);
                }
            }
        });
    	
	    // Purchase check
	    if(!AppPrefs.checkAppSafelyClosed(context)){
	    	setContentView(R.layout.ad_preference);
	    	
	    	adView = (AdView)this.findViewById(R.id.adView);
		    AdRequest adRequest = new AdRequest.Builder().build();
		    adView.loadAd(adRequest);
	    }
	    
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	       
		prefs = AppPrefs.getPrefs(context);
		// Registered so the list summaries follow changes to prefs; onDestroy unregisters it.
		prefs.registerOnSharedPreferenceChangeListener(this);
		
        PreferenceScreen  preferenceScreen = this.getPreferenceScreen();
        
        switchOnIntervalKey = getText(R.string.key_switch_on_interval_flashlight);
        minimumSwitchOnIntervalKey = getText(R.string.key_minimum_switch_on_interval_flashlight);
        disablePowerButtonKey = getText(R.string.key_disable_power_button_function_flashlight);
        
        switchOnIntervalPref = (ListPreference) preferenceScreen.findPreference(switchOnIntervalKey);
        switchOnIntervalPref.setOnPreferenceChangeListener(this);
        // Initial summaries come from the stored values, not from the list's own value.
        updateSwitchOnIntervalSummary(switchOnIntervalKey.toString());
        
        minimumSwitchOnIntervalPref = (ListPreference) preferenceScreen.findPreference(minimumSwitchOnIntervalKey);
        minimumSwitchOnIntervalPref.setOnPreferenceChangeListener(this);
        updateMinimumIntervalSummary(minimumSwitchOnIntervalKey.toString());
        
        disablePowerButtonPref = (SwitchPreference) preferenceScreen.findPreference(disablePowerButtonKey);
        disablePowerButtonPref.setOnPreferenceChangeListener(this);
		// The switch shows the inverse of the stored flag, so checked means the power-button
		// function is enabled.
		disablePowerButtonPref.setChecked(!AppPrefs.isPowerButtonFunctionDisabled(context));
		disablePowerButtonPref.setSummary(getText(R.string.flash_disable_power_button_function_summary));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

        prefs.unregisterOnSharedPreferenceChangeListener(this);
        
        if (billingHelper != null) {
        	billingHelper.dispose();
        }
        billingHelper = null;
	}


    @Override
    public void onPause(){
        super.onPause();
        unregisterReceiver(purchaseReceiver);
    }
	
    @Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
    	boolean returnValue = true;
    	
    	if(newValue!=null&&preference!=null){
			String key = preference.getKey();
			String newValueString = "";

			try{
				// Stays empty if toString throws.
				newValueString = newValue.toString();
			}
			catch(Exception e){
				FlurryAgent.onError("preferenceChange:newValue", e.getMessage(), e);
			}
			
			Intent intent = new Intent();
			intent.setAction(AppUtils.powerButtonAction);
			
			// Returning false rejects the change: nothing is saved and nothing is broadcast. For
			// example, with minimum 3 a new interval of 2 or 3 is rejected, and 5 is saved and
			// broadcast.
			if(key.equals(switchOnIntervalKey)){
				int switchOnInterval = Integer.valueOf(newValueString);
				
				if(AppPrefs.getMinimumSwitchOnInterval(context)>=switchOnInterval)
					return false;
				else
					AppPrefs.setSwitchOnInterval(context, switchOnInterval);
				
				intent.putExtra(getString(R.string.key_switch_on_interval_flashlight), switchOnInterval);
			}
			else if(key.equals(minimumSwitchOnIntervalKey)){
				int minimumInterval = Integer.valueOf(newValueString);
				
				// An equal value is rejected too, so the minimum always stays strictly below the
				// switch-on interval.
				if(AppPrefs.getSwitchOnInterval(context)<=minimumInterval)
					return false;
				else
					AppPrefs.setMinimumSwitchOnInterval(context, minimumInterval);
				intent.putExtra(getString(R.string.key_minimum_switch_on_interval_flashlight), minimumInterval);
			}
			else if(key.equals(disablePowerButtonKey)){
				// The switch's checked state is stored inverted. Checking it gives disable=true,
				// which stores false, and the extra carries false.
				boolean disable = Boolean.parseBoolean(newValueString);
				
				AppPrefs.setDisablePowerButtonFunction(context, !disable);
				
				intent.putExtra(getString(R.string.key_disable_power_button_function_flashlight), !disable);
			}
			// Sent for every non-null change, including keys not matched above; those carry only
			// the action and no extra.
			sendBroadcast(intent);
    	}
    	else{
    		// A null preference or value is rejected.
    		returnValue = false;
    	}
		return returnValue;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Paired with the unregister in onPause, so the receiver is active only while the screen
		// is in front.
		IntentFilter purchaseFilter= new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		registerReceiver(purchaseReceiver, purchaseFilter);
        
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Changes to keys other than the two interval keys are ignored.
		if(key.equals(switchOnIntervalKey)){
			updateSwitchOnIntervalSummary(key);
		} else if(key.equals(minimumSwitchOnIntervalKey)){
			updateMinimumIntervalSummary(key);
		}
	}
}
