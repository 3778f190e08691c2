/*
 * Shows a full-screen white screen that turns the display on and appears over the lock screen,
 * finishing itself after the minutes given in the launching intent (10 by default, none when 0 or
 * less). On a device without a camera flash it prepares an interstitial ad; when the activity
 * stops it then stops PowerButtonFlashlightService and shows the ad unless the
 * is_app_safely_closed extra was true. Every stop finishes the activity.
 */
package com.drarotor.powerbuttonflashlight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WhiteScreenActivity extends Activity {

	private boolean flashMissing;
	/**
	 * Created only when flashMissing is true, and onStop reaches showInterstitial only in that
	 * case.
	 */
	private InterstitialAd interstitialAd;
	/**
	 * Holds the delayed finish task; stays null when the timed finish is disabled.
	 */
	private ScheduledThreadPoolExecutor executor;
	private Context context;

	private boolean appSafelyClosed;
	
	private void showInterstitial() {
		// Show the ad if it's ready.
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		} 		
	}
		
	/**
	 * Finishes the activity after the given minutes on one background thread, e.g. 10 minutes
	 * gives 600000 ms; finish is posted back to the UI thread. With the shutdown policy set to
	 * false, shutting the executor down in onStop drops the pending task.
	 */
	private void  scheduleFinish(int minutes) { 
		
		executor = new ScheduledThreadPoolExecutor(1);
		executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		
		Runnable finishRunnable = new Runnable() {
			
			@Override public void run() {
					WhiteScreenActivity.this.finish();
			}
		};
		
		Runnable r = new Runnable() {
			    @Override public void run() {
			    	WhiteScreenActivity.this.runOnUiThread(finishRunnable);
			    }
		};		
		
		executor.schedule(r, minutes*60*1000, TimeUnit.MILLISECONDS);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);             
		context = this;
			
        int autoShutdownMinutes = 10;
        appSafelyClosed = false;
        
        Intent i = getIntent();
        if(i != null) { 
        	autoShutdownMinutes = i.getIntExtra("auto_shutdown_minutes", 10);        	
        	appSafelyClosed = i.getBooleanExtra("is_app_safely_closed", false);
        }
        
        // Zero or negative minutes disable the timed finish.
        if(autoShutdownMinutes > 0) {		
        	scheduleFinish(autoShutdownMinutes);
        }
          
                
        // Must come before setContentView, as window features cannot be requested once content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        final Window window = getWindow();
        // Flags and mask are identical, so all four flags are switched on.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
	            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
	            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        
        setContentView(R.layout.activity_white_screen);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
           
        
        // Any failure while preparing the ad is ignored, so the screen still shows. flashMissing
        // then stays false and onStop skips stopping the service.
        try {		
			//the flag is set when the device has no camera flash;
			//the interstitial ad is only prepared in that case
			flashMissing = !(context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_FLASH));
			
			if(flashMissing) {
				//initialize interstitial ad
				interstitialAd = new InterstitialAd(context);
				AdRequest request = new AdRequest.Builder().build();
				interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/NNNNNNNNNN");
				
		        //only load add if app has not been bought by the user				
				if(!appSafelyClosed) {
		 			interstitialAd.loadAd(request);
		 		}
						
			}
		} catch(Exception e) {	
			
		}       
               

   }
	
	@Override
	public void onStop() {
		super.onStop();
		
		if(flashMissing) {
						 Intent intent = new Intent();            
			             intent.setClassName(this, PowerButtonFlashlightService.class.getName());			        
			             stopService(intent);
			             
			 
            // showInterstitial shows the ad only if its load has already finished.
            if(!appSafelyClosed) {
				showInterstitial();
			}
		}	
		
		// Cancels the pending timed finish, since the activity finishes right below anyway.
		if(executor != null) { 
			executor.shutdown();			
		}

		// The activity never stays in the background; leaving it always ends it.
		finish();
		
	}

}
