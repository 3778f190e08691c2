/*
 * Lets the user build a volume-key sequence of up to five Up/Down presses and checks whether the
 * full version is owned. A table of five rows, each with an up and a down button, edits
 * per-position values in AppPrefs. Each edit is passed through saveSequence, which stores the
 * joined sequence and its length and broadcasts both. The shared purchased flag is loaded at start
 * and updated by the in-app billing listeners. Editing is allowed only when the flag is true;
 * otherwise a buy dialog opens, and declining it leads to an interstitial ad.
 */
package com.drarotor.powerbuttonflashlight;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class VolumeSequenceActivity extends android.support.v7.app.AppCompatActivity {

	private Context context;
	private SettingsDatabase preferences;
	/**
	 * Starts from the stored AppPrefs flag and is rewritten by both billing listeners. Every
	 * button handler checks it, as do the ad code and showAdAfterDelay.
	 */
	private boolean purchased;
 
	/**
	 * Looked up in onCreate and loaded only while the flag is false. A purchase removes it from
	 * main_container.
	 */
	private AdView adView;
	/**
	 * Always created in onCreate, but given an ad unit and loaded only in the free case.
	 * isLoaded() then stays false after a purchase, so the show calls do nothing.
	 */
	private InterstitialAd interstitialAd;

	// The helper object
	BillingHelper billingHelper;

	/**
	 * Re-queries owned items whenever the billing purchases-updated broadcast arrives. It is
	 * registered only between onResume and onPause.
	 */
	private BroadcastReceiver purchasesUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {		
			// The helper is set to null in onDestroy, so a late broadcast must not reach a
			// released helper.
			if (billingHelper != null) {
				billingHelper.queryInventoryAsync(false, inventoryListener);
			}
				
		}		
	};

	/**
	 * Gets the result of launchPurchaseFlow through handleActivityResult in onActivityResult. A
	 * failed or cancelled purchase falls back to an ad. A success unlocks the app only when the
	 * payload passes PurchaseSecurity and the SKU is one of the two full-version SKUs.
	 */
	BillingHelper.PurchaseFinishedListener purchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {

		@Override
		public void onPurchaseFinished(IabResult result, Purchase purchase) {
			

			// the purchase failed, show an ad instead
			if (result.isFailure()) {

				// The ad may still be loading; showAdAfterDelay waits two seconds before checking
				// again.
				if (interstitialAd.isLoaded()) {
					interstitialAd.show();
				} else {
					showAdAfterDelay();
				}

			} else {
				if (PurchaseSecurity.isPayloadValid(purchase, context)) {
					if (purchase.getSku().equals("full0vers1on0unlock") || purchase.getSku().equals("full0vers1on199unlock")) {

						// log the purchase
						try {
							Map<String, String> articleParams = new HashMap<String, String>();

							// Logs the price tier that launchPurchaseFlow stored, 1 or 2. The
							// params event is sent even when neither tier was stored, with an
							// empty map. Logging errors are caught so they cannot stop the unlock
							// below.
							if (AppPrefs.isFullVersion99CentShown(context)) {
								articleParams.put("Full-Version-Price", String.valueOf(1));
								FlurryAgent.logEvent("Purchase_Full_1dollar");
							} else if (AppPrefs.isFullVersion199CentShown(context)) {
								articleParams.put("Full-Version-Price", String.valueOf(2));
								FlurryAgent.logEvent("Purchase_Full_2dollar");
							}
							FlurryAgent.logEvent("Purchase_Full_params", articleParams);
						} catch (Exception e) {
							FlurryAgent.onError("mPurchaseFinishedListener", e.getMessage(), e);
						}

						// The user purchased the Full Version
						purchased = true;

						// The banner is taken out of the layout rather than hidden, so it no
						// longer takes space.
						RelativeLayout mainContainer = (RelativeLayout) findViewById(R.id.main_container);
						mainContainer.removeView(adView);

						// Both the plain setter and the save-and-broadcast call get true, so the
						// stored flag and anything listening for the broadcast see the unlock.
						AppPrefs.setAppSafelyClosed(context, true);
						AppPrefs.saveAppSafelyClosedAndBroadcast(context, preferences, true);
					}
				}
			}
		}
	};

	// Listener that's called when the query of the owned items has finished
	BillingHelper.InventoryFinishedListener inventoryListener = new BillingHelper.InventoryFinishedListener() {
		@Override
		public void onInventoryFinished(IabResult result, Inventory inventory) {

			// On a failed query nothing changes, so the flag loaded in onCreate stays as it was.
			if (result.isFailure()) {
					// error
			} else {

				// check if user purchased full version
				Purchase purchaseFull0V1on0 = inventory.getPurchase("full0vers1on0unlock");
				Purchase purchaseFull0V1on199 = inventory.getPurchase("full0vers1on199unlock");
				// Owning neither full-version SKU resets the flag to false and stores false. A
				// stored true is dropped when the inventory no longer shows either purchase.
				if ((purchaseFull0V1on0 == null) && (purchaseFull0V1on199 == null)) {
					purchased = false;
					AppPrefs.setAppSafelyClosed(context, false);
					AppPrefs.saveAppSafelyClosedAndBroadcast(context, preferences, false);
				} else {
					// Owning either SKU is enough. The ad view is removed, though it was only
					// loaded if the flag was false at start.
					purchased = true;
			    
					//Full Version? -> removeAdView()!
					RelativeLayout mainContainer = (RelativeLayout) findViewById(R.id.main_container);
					mainContainer.removeView(adView);
				
					AppPrefs.setAppSafelyClosed(context, true);
					AppPrefs.saveAppSafelyClosedAndBroadcast(context, preferences, true);
				}
			}					
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		preferences = new SettingsDatabase(context);	
		// The purchased flag is set before any views or ads are set up, so the first clicks and
		// the ad load use the stored state until the inventory query answers.
		purchased = AppPrefs.loadAppSafelyClosed(context, preferences);

		setContentView(R.layout.activity_volume_sequence);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// fullscreen
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The helper is created before setup is started. The inventory query runs only after setup
		// reports success.
		String base64EncodedPublicKey = PurchaseSecurity.getEncodedPublicKey();
		// Create the helper, passing it our context and the public key
		billingHelper = new BillingHelper(this, base64EncodedPublicKey);

		
		// debug logging off
		billingHelper.enableDebugLogging(false);

		// Start setup; the listener is called once setup completes.
		billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {

			@Override
			public void onSetupFinished(IabResult result) {
				// query the owned items once setup succeeded
				if (result.isSuccess()) {
					// An IllegalStateException from the query is logged, not rethrown, so a helper
					// in a bad state does not crash onCreate.
					try {
						billingHelper.queryInventoryAsync(false, inventoryListener);
					}

					catch (IllegalStateException e) {
						FlurryAgent.onError("OnIabSetupFinishedListener", e.getMessage(), e);
					}
				}

			}
		});

	
		// Row 1 up button. Row 1 is never disabled, so the sequence always has a place to start.
		AppCompatImageButton imgButton = (AppCompatImageButton) findViewById(R.id.button11);
		tintButton(imgButton, R.color.theme_primary_light);
		imgButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
		
				// Every button shows the buy dialog instead of editing while the full version is
				// not owned.
				if (!purchased) {
					showBuyDialog();
				} else {
					AppCompatImageButton imgButton = (AppCompatImageButton) v;
					AppCompatImageButton imgButton12 = (AppCompatImageButton) findViewById(R.id.button12);
					AppCompatImageButton imgButton21 = (AppCompatImageButton) findViewById(R.id.button21);
					AppCompatImageButton imgButton22 = (AppCompatImageButton) findViewById(R.id.button22);

					String toggle = AppPrefs.loadVolumeKeyTypePosition1(context, preferences);
					// Selects Up when position 1 is Down or empty. Example: position 1 is empty,
					// the user taps up. Row 1 becomes dark-up and light-down, row 2 is enabled,
					// "U" is stored, and saveSequence stores "U" with length 1.
					if (toggle.equals("D") || toggle.equals("")) {
						tintButton(imgButton, R.color.theme_primary_dark);
						tintButton(imgButton12, R.color.theme_primary_light);

						// An empty position means this is the first choice for the row, so the
						// next row is opened for input.
						if (toggle.equals("")) {
							tintButton(imgButton21, R.color.theme_primary_light);
							imgButton21.setEnabled(true);
							tintButton(imgButton22, R.color.theme_primary_light);
							imgButton22.setEnabled(true);
						}

						// The position must be stored before saveSequence, which rebuilds the
						// sequence by reading all five stored positions.
						AppPrefs.saveVolumeKeyTypePosition1(context, preferences, "U");

						saveSequence();

					} else {
						// Tapping the selected button on position 1 or 2 does not clear it. Only a
						// toast is shown, so the sequence can never become shorter than the
						// positions already filled there.
						Toast.makeText(context, getResources().getString(R.string.alert_minimum_sequnece_lenght),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Mirror of button11 with Up and Down swapped. It stores "D" and refuses to clear an
		// existing "D".
		AppCompatImageButton imgButton12 = (AppCompatImageButton) findViewById(R.id.button12);
		tintButton(imgButton12, R.color.theme_primary_light);
		imgButton12.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!purchased) {
					showBuyDialog();
				} else {
					AppCompatImageButton imgButton = (AppCompatImageButton) v;
					AppCompatImageButton imgButton11 = (AppCompatImageButton) findViewById(R.id.button11);
					AppCompatImageButton imgButton21 = (AppCompatImageButton) findViewById(R.id.button21);
					AppCompatImageButton imgButton22 = (AppCompatImageButton) findViewById(R.id.button22);
					AppCompatImageButton imgButton31 = (AppCompatImageButton) findViewById(R.id.button31);
					AppCompatImageButton imgButton32 = (AppCompatImageButton) findViewById(R.id.button32);
					AppCompatImageButton imgButton41 = (AppCompatImageButton) findViewById(R.id.button41);
					AppCompatImageButton imgButton42 = (AppCompatImageButton) findViewById(R.id.button42);
					AppCompatImageButton imgButton51 = (AppCompatImageButton) findViewById(R.id.button51);
					AppCompatImageButton imgButton52 = (AppCompatImageButton) findViewById(R.id.button52);

					String toggle = AppPrefs.loadVolumeKeyTypePosition1(context, preferences);
					if (toggle.equals("U") || toggle.equals("")) {
						tintButton(imgButton, R.color.theme_primary_dark);
						tintButton(imgButton11, R.color.theme_primary_light);

						if (toggle.equals("")) {
							tintButton(imgButton21, R.color.theme_primary_light);
							imgButton21.setEnabled(true);
							tintButton(imgButton22, R.color.theme_primary_light);
							imgButton22.setEnabled(true);
						}

						AppPrefs.saveVolumeKeyTypePosition1(context, preferences, "D");

						saveSequence();

					} else {
						Toast.makeText(context, getResources().getString(R.string.alert_minimum_sequnece_lenght),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Rows 2 to 5 start disabled and grey. updateSequenceViews, called after all listeners are
		// set, turns on the rows the stored sequence reaches.
		AppCompatImageButton imgButton21 = (AppCompatImageButton) findViewById(R.id.button21);
		imgButton21.setEnabled(false);
		tintButton(imgButton21, R.color.button_disabled);
		imgButton21.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!purchased) {
					showBuyDialog();
				} else {
					// Only acts on enabled buttons, so a position can change only after the
					// position before it has been filled.
					if (v.isEnabled()) {
						AppCompatImageButton imgButton = (AppCompatImageButton) v;
						AppCompatImageButton imgButton22 = (AppCompatImageButton) findViewById(R.id.button22);
						AppCompatImageButton imgButton31 = (AppCompatImageButton) findViewById(R.id.button31);
						AppCompatImageButton imgButton32 = (AppCompatImageButton) findViewById(R.id.button32);
						AppCompatImageButton imgButton41 = (AppCompatImageButton) findViewById(R.id.button41);
						AppCompatImageButton imgButton42 = (AppCompatImageButton) findViewById(R.id.button42);
						AppCompatImageButton imgButton51 = (AppCompatImageButton) findViewById(R.id.button51);
						AppCompatImageButton imgButton52 = (AppCompatImageButton) findViewById(R.id.button52);

						String toggle = AppPrefs.loadVolumeKeyTypePosition2(context, preferences);
						if (toggle.equals("D") || toggle.equals("")) {
							tintButton(imgButton, R.color.theme_primary_dark);
							tintButton(imgButton22, R.color.theme_primary_light);

							if (toggle.equals("")) {
								tintButton(imgButton31, R.color.theme_primary_light);
								imgButton31.setEnabled(true);
								tintButton(imgButton32, R.color.theme_primary_light);
								imgButton32.setEnabled(true);
							}

							AppPrefs.saveVolumeKeyTypePosition2(context, preferences, "U");

							saveSequence();

						} else {
							Toast.makeText(context, getResources().getString(R.string.alert_minimum_sequnece_lenght),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});

		AppCompatImageButton imgButton22 = (AppCompatImageButton) findViewById(R.id.button22);
		imgButton22.setEnabled(false);
		tintButton(imgButton22, R.color.button_disabled);
		imgButton22.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!purchased) {
					showBuyDialog();
				} else {
					if (v.isEnabled()) {
						AppCompatImageButton imgButton = (AppCompatImageButton) v;
						AppCompatImageButton imgButton21 = (AppCompatImageButton) findViewById(R.id.button21);
						AppCompatImageButton imgButton31 = (AppCompatImageButton) findViewById(R.id.button31);
						AppCompatImageButton imgButton32 = (AppCompatImageButton) findViewById(R.id.button32);
						AppCompatImageButton imgButton41 = (AppCompatImageButton) findViewById(R.id.button41);
						AppCompatImageButton imgButton42 = (AppCompatImageButton) findViewById(R.id.button42);
						AppCompatImageButton imgButton51 = (AppCompatImageButton) findViewById(R.id.button51);
						AppCompatImageButton imgButton52 = (AppCompatImageButton) findViewById(R.id.button52);

						String toggle = AppPrefs.loadVolumeKeyTypePosition2(context, preferences);
						if (toggle.equals("U") || toggle.equals("")) {
							tintButton(imgButton, R.color.theme_primary_dark);
							tintButton(imgButton21, R.color.theme_primary_light);
							if (toggle.equals("")) {
								tintButton(imgButton31, R.color.theme_primary_light);
								imgButton31.setEnabled(true);
								tintButton(imgButton32, R.color.theme_primary_light);
								imgButton32.setEnabled(true);
							}

							AppPrefs.saveVolumeKeyTypePosition2(context, preferences, "D");

							saveSequence();

						} else {
							Toast.makeText(context, getResources().getString(R.string.alert_minimum_sequnece_lenght),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});

		// Row 3 up button. From this row on, tapping the selected button clears the position and
		// every later one, instead of showing a toast.
		AppCompatImageButton imgButton31 = (AppCompatImageButton) findViewById(R.id.button31);
		imgButton31.setEnabled(false);
		tintButton(imgButton31, R.color.button_disabled);
		imgButton31.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!purchased) {
					showBuyDialog();
				} else {
					if (v.isEnabled()) {
						AppCompatImageButton imgButton = (AppCompatImageButton) v;

						AppCompatImageButton imgButton32 = (AppCompatImageButton) findViewById(R.id.button32);
						AppCompatImageButton imgButton41 = (AppCompatImageButton) findViewById(R.id.button41);
						AppCompatImageButton imgButton42 = (AppCompatImageButton) findViewById(R.id.button42);
						AppCompatImageButton imgButton51 = (AppCompatImageButton) findViewById(R.id.button51);
						AppCompatImageButton imgButton52 = (AppCompatImageButton) findViewById(R.id.button52);

						String toggle = AppPrefs.loadVolumeKeyTypePosition3(context, preferences);
						if (toggle.equals("D") || toggle.equals("")) {
							tintButton(imgButton, R.color.theme_primary_dark);
							tintButton(imgButton32, R.color.theme_primary_light);

							if (toggle.equals("")) {
								tintButton(imgButton41, R.color.theme_primary_light);
								imgButton41.setEnabled(true);
								tintButton(imgButton42, R.color.theme_primary_light);
								imgButton42.setEnabled(true);
							}

							AppPrefs.saveVolumeKeyTypePosition3(context, preferences, "U");

						} else {
							// Position 3 already held Up. It is cleared together with positions 4
							// and 5, and rows 4 and 5 are greyed out. Row 3 stays enabled with
							// both buttons light.
							tintButton(imgButton, R.color.theme_primary_light);

							imgButton41.setEnabled(false);
							tintButton(imgButton41, R.color.button_disabled);
							imgButton42.setEnabled(false);
							tintButton(imgButton42, R.color.button_disabled);

							imgButton51.setEnabled(false);
							tintButton(imgButton51, R.color.button_disabled);
							imgButton52.setEnabled(false);
							tintButton(imgButton52, R.color.button_disabled);

							// All three later positions are emptied, so saveSequence cannot find a
							// gap followed by a value.
							AppPrefs.saveVolumeKeyTypePosition3(context, preferences, "");
							AppPrefs.saveVolumeKeyTypePosition4(context, preferences, "");
							AppPrefs.saveVolumeKeyTypePosition5(context, preferences, "");
						}

						// Runs in both branches, so a clear is stored and broadcast just like a
						// selection.
						saveSequence();
					}
				}
			}
		});

		AppCompatImageButton imgButton32 = (AppCompatImageButton) findViewById(R.id.button32);
		imgButton32.setEnabled(false);
		tintButton(imgButton32, R.color.button_disabled);
		imgButton32.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!purchased) {
					showBuyDialog();
				} else {
					if (v.isEnabled()) {
						AppCompatImageButton imgButton = (AppCompatImageButton) v;
						AppCompatImageButton imgButton31 = (AppCompatImageButton) findViewById(R.id.button31);
						AppCompatImageButton imgButton41 = (AppCompatImageButton) findViewById(R.id.button41);
						AppCompatImageButton imgButton42 = (AppCompatImageButton) findViewById(R.id.button42);
						AppCompatImageButton imgButton51 = (AppCompatImageButton) findViewById(R.id.button51);
						AppCompatImageButton imgButton52 = (AppCompatImageButton) findViewById(R.id.button52);

						String toggle = AppPrefs.loadVolumeKeyTypePosition3(context, preferences);
						if (toggle.equals("U") || toggle.equals("")) {
							tintButton(imgButton, R.color.theme_primary_dark);
							tintButton(imgButton31, R.color.theme_primary_light);

							if (toggle.equals("")) {
								tintButton(imgButton41, R.color.theme_primary_light);
								imgButton41.setEnabled(true);
								tintButton(imgButton42, R.color.theme_primary_light);
								imgButton42.setEnabled(true);
							}

							AppPrefs.saveVolumeKeyTypePosition3(context, preferences, "D");

						} else {
							tintButton(imgButton, R.color.theme_primary_light);

							imgButton41.setEnabled(false);
							tintButton(imgButton41, R.color.button_disabled);
							imgButton42.setEnabled(false);
							tintButton(imgButton42, R.color.button_disabled);

							imgButton51.setEnabled(false);
							tintButton(imgButton51, R.color.button_disabled);
							imgButton52.setEnabled(false);
							tintButton(imgButton52, R.color.button_disabled);

							AppPrefs.saveVolumeKeyTypePosition3(context, preferences, "");
							AppPrefs.saveVolumeKeyTypePosition4(context, preferences, "");
							AppPrefs.saveVolumeKeyTypePosition5(context, preferences, "");
						}

						saveSequence();

					}

				}
			}
		});

		// Row 4 works the same way as row 3, but a clear only reaches positions 4 and 5.
		AppCompatImageButton imgButton41 = (AppCompatImageButton) findViewById(R.id.button41);
		imgButton41.setEnabled(false);
		tintButton(imgButton41, R.color.button_disabled);
		imgButton41.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!purchased) {
					showBuyDialog();
				} else {
					if (v.isEnabled()) {
						AppCompatImageButton imgButton = (AppCompatImageButton) v;
						AppCompatImageButton imgButton42 = (AppCompatImageButton) findViewById(R.id.button42);
						AppCompatImageButton imgButton51 = (AppCompatImageButton) findViewById(R.id.button51);
						AppCompatImageButton imgButton52 = (AppCompatImageButton) findViewById(R.id.button52);

						String toggle = AppPrefs.loadVolumeKeyTypePosition4(context, preferences);
						if (toggle.equals("D") || toggle.equals("")) {
							tintButton(imgButton, R.color.theme_primary_dark);
							tintButton(imgButton42, R.color.theme_primary_light);

							if (toggle.equals("")) {
								tintButton(imgButton51, R.color.theme_primary_light);
								imgButton51.setEnabled(true);
								tintButton(imgButton52, R.color.theme_primary_light);
								imgButton52.setEnabled(true);
							}

							AppPrefs.saveVolumeKeyTypePosition4(context, preferences, "U");

						} else {
							// Clearing position 4 also disables row 5 and empties position 5.
							tintButton(imgButton, R.color.theme_primary_light);

							imgButton51.setEnabled(false);
							tintButton(imgButton51, R.color.button_disabled);
							imgButton52.setEnabled(false);
							tintButton(imgButton52, R.color.button_disabled);

							AppPrefs.saveVolumeKeyTypePosition4(context, preferences, "");
							AppPrefs.saveVolumeKeyTypePosition5(context, preferences, "");
						}

						saveSequence();
					}
				}
			}
		});

		AppCompatImageButton imgButton42 = (AppCompatImageButton) findViewById(R.id.button42);
		imgButton42.setEnabled(false);
		tintButton(imgButton42, R.color.button_disabled);
		imgButton42.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!purchased) {
					showBuyDialog();
				} else {
					if (v.isEnabled()) {
						AppCompatImageButton imgButton = (AppCompatImageButton) v;
						AppCompatImageButton imgButton41 = (AppCompatImageButton) findViewById(R.id.button41);
						AppCompatImageButton imgButton51 = (AppCompatImageButton) findViewById(R.id.button51);
						AppCompatImageButton imgButton52 = (AppCompatImageButton) findViewById(R.id.button52);

						String toggle = AppPrefs.loadVolumeKeyTypePosition4(context, preferences);
						if (toggle.equals("U") || toggle.equals("")) {
							tintButton(imgButton, R.color.theme_primary_dark);
							tintButton(imgButton41, R.color.theme_primary_light);

							if (toggle.equals("")) {
								tintButton(imgButton51, R.color.theme_primary_light);
								imgButton51.setEnabled(true);
								tintButton(imgButton52, R.color.theme_primary_light);
								imgButton52.setEnabled(true);
							}

							AppPrefs.saveVolumeKeyTypePosition4(context, preferences, "D");

						} else {
							tintButton(imgButton, R.color.theme_primary_light);

							imgButton51.setEnabled(false);
							tintButton(imgButton51, R.color.button_disabled);
							imgButton52.setEnabled(false);
							tintButton(imgButton52, R.color.button_disabled);

							AppPrefs.saveVolumeKeyTypePosition4(context, preferences, "");
							AppPrefs.saveVolumeKeyTypePosition5(context, preferences, "");
						}

						saveSequence();

					}

				}
			}
		});

		// Row 5 is the last position, so no next row is opened and a clear touches only position
		// 5.
		AppCompatImageButton imgButton51 = (AppCompatImageButton) findViewById(R.id.button51);
		imgButton51.setEnabled(false);
		tintButton(imgButton51, R.color.button_disabled);
		imgButton51.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!purchased) {
					showBuyDialog();
				} else {
					if (v.isEnabled()) {
						AppCompatImageButton imgButton = (AppCompatImageButton) v;
						AppCompatImageButton imgButton52 = (AppCompatImageButton) findViewById(R.id.button52);

						String toggle = AppPrefs.loadVolumeKeyTypePosition5(context, preferences);
						if (toggle.equals("D") || toggle.equals("")) {
							tintButton(imgButton, R.color.theme_primary_dark);
							tintButton(imgButton52, R.color.theme_primary_light);

							AppPrefs.saveVolumeKeyTypePosition5(context, preferences, "U");

						} else {
							// Position 5 already held Up. It is emptied, and its row stays enabled
							// for a new choice.
							tintButton(imgButton, R.color.theme_primary_light);

							AppPrefs.saveVolumeKeyTypePosition5(context, preferences, "");
						}

						saveSequence();
					}

				}
			}
		});

		AppCompatImageButton imgButton52 = (AppCompatImageButton) findViewById(R.id.button52);
		imgButton52.setEnabled(false);
		tintButton(imgButton52, R.color.button_disabled);
		imgButton52.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!purchased) {
					showBuyDialog();
				} else {
					if (v.isEnabled()) {
						AppCompatImageButton imgButton = (AppCompatImageButton) v;
						AppCompatImageButton imgButton51 = (AppCompatImageButton) findViewById(R.id.button51);

						String toggle = AppPrefs.loadVolumeKeyTypePosition5(context, preferences);
						if (toggle.equals("U") || toggle.equals("")) {
							tintButton(imgButton, R.color.theme_primary_dark);
							tintButton(imgButton51, R.color.theme_primary_light);

							AppPrefs.saveVolumeKeyTypePosition5(context, preferences, "D");

						} else {
							tintButton(imgButton, R.color.theme_primary_light);

							AppPrefs.saveVolumeKeyTypePosition5(context, preferences, "");
						}

						saveSequence();

					}

				}
			}
		});

		// Must run after the disabling above; it re-enables and tints the rows the stored sequence
		// covers.
		updateSequenceViews();
		
		try {
			
			// Look up the AdView as a resource and load a request. 
			adView = (AdView) this.findViewById(R.id.adView);
			// The interstitial exists even for owned copies, so the later isLoaded() calls never
			// meet a null field.
			interstitialAd = new InterstitialAd(this);
			
			// load ads only for the free version
			if (!purchased) {

				// One request object is used for both the banner and the interstitial. Any failure
				// here is logged to Flurry instead of stopping the activity.
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
				
				interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				interstitialAd.loadAd(adRequest);
			}
		} catch (Exception e) {
			FlurryAgent.onError("AdMob:LoadAd", e.getMessage(), e);
		}
	}

	

	/**
	 * Builds a two-state tint: the pressed state gets the opposite theme colour, and every other
	 * state gets the given colour. Example: tinting with theme_primary_dark shows dark and flashes
	 * light when pressed. Any colour other than theme_primary_light, including button_disabled,
	 * gets light as its pressed colour.
	 */
	private void tintButton(AppCompatImageButton imageButton, int color) {

		int oppositeColor = (color == R.color.theme_primary_light) ? R.color.theme_primary_dark : R.color.theme_primary_light;

		ColorStateList list = new ColorStateList(
				new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { } }, 
				new int[] { android.support.v4.content.ContextCompat.getColor(context, oppositeColor), android.support.v4.content.ContextCompat.getColor(context, color) }) ;
		
		// SRC_OVER draws the tint colour over the button's background instead of multiplying with
		// it.
		imageButton.setSupportBackgroundTintList(list);
		imageButton.setSupportBackgroundTintMode(PorterDuff.Mode.SRC_OVER);
		
	}

	/**
	 * Rebuilds the button states and label from the stored joined sequence, not from the
	 * per-position keys. Row i of main_table is position i+1, with the up button as child 0 and
	 * the down button as child 1.
	 */
	private void updateSequenceViews() {

		String sequence = AppPrefs.loadVolumeKeySequence(context, preferences);

		String[] types = AppUtils.splitKeySequence(sequence);

		StringBuilder out = new StringBuilder();

		// The table holds one row per position
		TableLayout tableLayout = (TableLayout) findViewById(R.id.main_table);
	
		// Go through every key of the sequence
		for (int i = 0; i < types.length; i++) {

			if (i != 0) {
				out.append("-");
			}

			// The row of position i+1
			TableRow row = (TableRow) tableLayout.getChildAt(i);
			// Each filled position gets both buttons enabled, whatever the rows were set to in
			// onCreate.
			AppCompatImageButton upButton = (AppCompatImageButton) row.getChildAt(0);
			AppCompatImageButton downButton = (AppCompatImageButton) row.getChildAt(1);
		
			upButton.setEnabled(true);
			downButton.setEnabled(true);		

			// Any element other than "U" is shown as Down.
			if (types[i].equals("U")) {
				tintButton(upButton, R.color.theme_primary_dark);
				tintButton(downButton, R.color.theme_primary_light);
				out.append(getString(R.string.volume_sequence_user_friendly_up));

			} else {
				tintButton(downButton, R.color.theme_primary_dark);
				tintButton(upButton, R.color.theme_primary_light);
				out.append(getString(R.string.volume_sequence_user_friendly_down));

			}

			// Opens the row after each filled position, light and enabled; the next loop pass
			// re-tints it if that position is filled too. Example: a sequence of U then D leaves
			// row 1 up-dark, row 2 down-dark and row 3 open and light. The bound i < 4 keeps the
			// index within the five rows.
			if (i < 4) {
				// The row of the next position
				TableRow nextRow = (TableRow) tableLayout.getChildAt(i+1);
				AppCompatImageButton nextUpButton = (AppCompatImageButton) nextRow.getChildAt(0);
				AppCompatImageButton nextDownButton = (AppCompatImageButton) nextRow.getChildAt(1);

				nextUpButton.setEnabled(true);
				tintButton(nextUpButton, R.color.theme_primary_light);

				nextDownButton.setEnabled(true);
				tintButton(nextDownButton, R.color.theme_primary_light);
			}

		}

		TextView userFriendlyLabel = (TextView) findViewById(R.id.lblSequence);

		// When no element was appended, the label shows the "none" text instead of an empty
		// string.
		if (out.toString().equals("")) {
			userFriendlyLabel.setText(getString(R.string.volume_sequence_none));
		} else {
			userFriendlyLabel.setText(out);
		}
	}

	/**
	 * Joins the five stored positions, skipping empty ones, into a colon-separated sequence and a
	 * dash-separated readable label. It then stores the sequence and its count and broadcasts
	 * both. Example: U, D, U, empty, empty gives "U:D:U", length 3, and a label of up, down and up
	 * strings joined by dashes.
	 */
	private void saveSequence() {
		String type1 = AppPrefs.loadVolumeKeyTypePosition1(context, preferences);
		String type2 = AppPrefs.loadVolumeKeyTypePosition2(context, preferences);
		String type3 = AppPrefs.loadVolumeKeyTypePosition3(context, preferences);
		String type4 = AppPrefs.loadVolumeKeyTypePosition4(context, preferences);
		String type5 = AppPrefs.loadVolumeKeyTypePosition5(context, preferences);
		ArrayList<String> sequence = new ArrayList<String>();
		
		sequence.add(type1);
		sequence.add(type2);
		sequence.add(type3);
		sequence.add(type4);
		sequence.add(type5);

		StringBuilder sb = new StringBuilder();
		StringBuilder out = new StringBuilder();

		int length = 0;
		// Relies on the button handlers keeping filled positions at the front, with empties only
		// at the end.
		for (int i = 0; i < sequence.size(); ++i) {

			if (!sequence.get(i).equals("")) {

				// The separator is added before each non-first filled position, so the joined
				// string never starts with ":".
				if (i != 0) {
					sb.append(":");
					out.append("-");
				}

				sb.append(sequence.get(i));

				if (sequence.get(i).equals("U")) {
					out.append(getString(R.string.volume_sequence_user_friendly_up));
				} else {
					out.append(getString(R.string.volume_sequence_user_friendly_down));
				}

				// Counts only filled positions, so the stored length equals the number of keys in
				// the joined string.
				++length;
			}
		}
	
		TextView userFriendlyLabel = (TextView) findViewById(R.id.lblSequence);
		
		if (sb.toString().equals("")) {
			userFriendlyLabel.setText(getString(R.string.volume_sequence_none));
		} else {
			userFriendlyLabel.setText(out);
		}

		// The stored sequence is what updateSequenceViews reads the next time the activity is
		// created.
		AppPrefs.saveVolumeKeySequence(context, preferences, sb.toString());
		AppPrefs.saveVolumeKeySequenceLength(context, preferences, length);

		// Sends the new sequence and length under the shared AppUtils action, with extra keys
		// taken from string resources. The receiver must use the same resource names.
		Intent i = new Intent();
		i.setAction(AppUtils.powerButtonAction);
		i.putExtra(getString(R.string.key_volume_key_sequence_flashlight), sb.toString());
		i.putExtra(getString(R.string.key_volume_key_sequence_length_flashlight), length);
		sendBroadcast(i);
	}

	/**
	 * Shows the full-version offer as a cancelable dialog. Buying starts the purchase flow.
	 * Declining, either with the cancel button or by dismissing the dialog, leads to an
	 * interstitial ad.
	 */
	private void showBuyDialog() {

		AlertDialog.Builder adb = new AlertDialog.Builder(context);

		String buyDescription0 = getString(R.string.dialog_buy_full_version_message0);
		String buyDescription01 = getString(R.string.dialog_buy_full_version_message01);
		String buyDescription1 = getString(R.string.dialog_buy_full_version_message1);
		String buyDescription2 = getString(R.string.dialog_buy_full_version_message2);

		adb.setCancelable(true).setMessage(
				buyDescription0 + ": \n1. " + buyDescription01 + "\n2. " + buyDescription1 + "\n3. " + buyDescription2)
				.setTitle(getString(R.string.dialog_buy_full_version_title));

		// The message joins a heading and three numbered points from string resources.
		adb.setPositiveButton(getString(R.string.dialog_buy_full_version_positive_btn),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Records that the offer was accepted, then starts the purchase flow.
						switch (id) {

							case DialogInterface.BUTTON_POSITIVE:
								AppPrefs.setFirstTimeBuyFullVersionShown(context, true);
								launchPurchaseFlow();
							default:
								break;
						}
					}
				});

		// If the interstitial is not ready yet, showAdAfterDelay gives it two more seconds.
		adb.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {

					case DialogInterface.BUTTON_NEGATIVE:
	
						if (interstitialAd.isLoaded()) {
							interstitialAd.show();
						} else {
							showAdAfterDelay();
						}
						break;

					default:
						break;
				}
			}
		});
		// Back or tapping outside counts as declining, so it takes the same ad path as the cancel
		// button.
		adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
		
				if (interstitialAd.isLoaded()) {
					interstitialAd.show();
				} else {
					showAdAfterDelay();
				}
			}
		});

		adb.show();

	}

	/**
	 * Picks the SKU to sell and logs the choice, then starts the billing UI. It does nothing when
	 * the stored flag already says the full version is owned.
	 */
	private void launchPurchaseFlow() {

		// Reads the stored value rather than the field, so a purchase stored by another screen is
		// also respected.
		if (!AppPrefs.loadAppSafelyClosed(context, preferences)) {

			String sku;

			Map<String, String> articleParams = new HashMap<String, String>();

			// reuse the price already shown, otherwise pick one at random
			if (AppPrefs.isFullVersion99CentShown(context)) {
				// Once a price tier has been stored, the same SKU is offered again, so a user
				// never sees a second price.
				sku = "full0vers1on0unlock";
				articleParams.put("Full-Version-Price", String.valueOf(1));
				try {
					FlurryAgent.logEvent("User_Clicked_Buy_Full_1dollar");
				} catch (Exception e) {
				}
			} else if (AppPrefs.isFullVersion199CentShown(context)) {
				sku = "full0vers1on199unlock";
				articleParams.put("Full-Version-Price", String.valueOf(2));
				try {
					FlurryAgent.logEvent("User_Clicked_Buy_Full_2dollar");
				} catch (Exception e) {
				}
			} else {

				// nextInt(2001) yields 0 to 2000 inclusive. The stored ratio splits this range
				// between the two SKUs. Example: a ratio of 1000 sends values 0 to 999 to the
				// first SKU, 1000 of 2001 outcomes. Values 1000 to 2000 go to the second.
				int random = new Random().nextInt(2001);

				// The chosen tier is stored, so every later call takes one of the branches above.
				if (random < AppPrefs.getFullVersionPriceRatio(context)) {

					sku = "full0vers1on0unlock";
					AppPrefs.setFullVersion99CentShown(context, true);
					articleParams.put("Full-Version-Price", String.valueOf(1));
					try {
						FlurryAgent.logEvent("User_Clicked_Buy_Full_1dollar");
					} catch (Exception e) {
					}
				} else {

					sku = "full0vers1on199unlock";
					AppPrefs.setFullVersion199CentShown(context, true);
					articleParams.put("Full-Version-Price", String.valueOf(2));
					try {
						FlurryAgent.logEvent("User_Clicked_Buy_Full_2dollar");
					} catch (Exception e) {
					}
				}
			}
			// log the chosen price
			try {
				FlurryAgent.logEvent("User_Clicked_Buy_Full_params", articleParams);
			} catch (Exception e) {
			}

			// The payload from PurchaseSecurity is sent with the request, and the result is later
			// checked against it by isPayloadValid.
			String payload = PurchaseSecurity.getDeveloperPayload(context);
			// launch the purchase UI flow.
			// We will be notified of completion via purchaseFinishedListener

			try {
				// The request code 10001 is what handleActivityResult matches when the billing
				// screen returns.
				billingHelper.launchPurchaseFlow(this, sku, 10001, purchaseFinishedListener, payload);
			} catch (Exception e) {
				FlurryAgent.onError("IAB:launchPurchaseFlow", e.getMessage(), e);
			}
		}
	}

	/**
	 * Shows a non-cancelable wait dialog for two seconds, then shows the interstitial if it has
	 * loaded. Owned copies skip all of this.
	 */
	public void showAdAfterDelay() {

		if (!purchased) {

			final ProgressDialog pd = ProgressDialog.show(this, getText(R.string.dialog_please_wait),
					getText(R.string.dialog_please_wait), true);
			// Not cancelable, so the dialog cannot be closed by the user before the delay ends.
			pd.setCancelable(false);

			// Sleeping on a worker thread keeps the UI thread free during the wait.
			new Thread(new Runnable() {
				@Override
				public void run() {

					try {
						Thread.sleep(2000);
					} catch (Exception e) {
						FlurryAgent.onError("Please:Wait:Dialog", e.getMessage(), e);
					}

					// dismiss the progressdialog
					VolumeSequenceActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// Dialog and ad calls must run on the UI thread. If the ad has still
							// not loaded, the dialog just closes.
							pd.dismiss();

							// interstitial ad
							if (interstitialAd.isLoaded()) {
								interstitialAd.show();
							}
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Passes billing results to the helper first. Only results it does not handle go to the
	 * default handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {	
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Registered here and removed in onPause, so the receiver is active only while the activity is
	 * in the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		registerReceiver(purchasesUpdatedReceiver, filter);
	}

	/**
	 * Must stay paired with onResume. Unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		unregisterReceiver(purchasesUpdatedReceiver);
	}

	/**
	 * Releases the billing helper when the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// release the billing helper
		if (billingHelper != null) {
			billingHelper.dispose();
		}
		// Nulling the field makes the receiver's null check skip any broadcast that arrives after
		// disposal.
		billingHelper = null;
	}

}
