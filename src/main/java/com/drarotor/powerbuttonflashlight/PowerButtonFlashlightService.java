/*
 * Runs as a foreground service that posts a persistent notification and records in AppPrefs
 * whether the service is running. onStartCommand builds the notification. Its tap action either
 * opens MainOnOffActivity or sends AppUtils.stopAction to MainBackgroundService, depending on
 * AppPrefs.checkAppSafelyClosed. The camera, the flash parameters and two schedulers are held as
 * fields. turnOff switches the flash off, stops the preview and shuts down the schedulers.
 * onDestroy calls turnOff, releases the camera and clears the running flag. The service cannot be
 * bound.
 */
package com.drarotor.powerbuttonflashlight;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.drarotor.powerbuttonflashlight.common.AppPrefs;
import com.drarotor.powerbuttonflashlight.common.AppUtils;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class PowerButtonFlashlightService extends Service{
	   /**
	    * Cached flash parameters; turnOff acts only while this is non-null.
	    */
	   Camera.Parameters parameters;

	    private boolean flashlightOn;
	    private Camera camera;
	    private ScheduledThreadPoolExecutor onScheduler, offScheduler;
	    private Context context;
	    	    
	    private void turnOff() {
	    	// A second call does nothing once flashlightOn is false, because the whole body is
	    	// guarded by this check.
	    	if (flashlightOn && camera != null && parameters != null) {
				try {
					// The parameters are re-read before the flash mode is changed; if the read
					// throws, the cached object is changed instead.
					parameters = camera.getParameters();
				} catch (RuntimeException ex) {
					// keep the previously loaded parameters
				}

				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				try {
					camera.setParameters(parameters);
				}catch(RuntimeException ex) {
					// the camera rejected the parameters
				}
				camera.stopPreview();

				// After shutdown the schedulers accept no new tasks.
				if(onScheduler != null)
					onScheduler.shutdown();
				if(offScheduler != null)
					offScheduler.shutdown();
				
				flashlightOn = false;
			}
	    }



		@Override
		public IBinder onBind(Intent intent) {
			// Returning null means clients cannot bind; the service only works through start
			// commands.
			return null;
		}
		
		@Override
		public void onCreate(){
			super.onCreate();
			// The service itself is kept as the context for the AppPrefs calls and the
			// notification builder.
			context=this;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
            // turnOff runs before the camera is released and nulled, because it does nothing when
            // camera is null.
            if (flashlightOn) {
                turnOff();
            }
            
			if (camera != null) {
				camera.stopPreview();
				camera.release();
				camera = null;
			}
			
			if(onScheduler != null)
				onScheduler.shutdown();
			if(offScheduler != null)
				offScheduler.shutdown();
			
			// Clears the running flag that onStartCommand sets.
			AppPrefs.setServiceRunning(context, false);
			
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			
			/* We need an icon and an intent for the notification */
						// use Intent to Main Activity
			Intent openUiIntent = new Intent(this, MainOnOffActivity.class);
			openUiIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The data URI is part of Intent matching, so this PendingIntent is kept apart from
			// other intents for the same activity.
			openUiIntent.setData(Uri.parse("url://OPEN_UI_FROM_SERVICE"));
			
			// With request code 0 and no flags, an existing matching PendingIntent is reused.
			PendingIntent openUiPendingIntent = PendingIntent.getActivity(this, 0, openUiIntent, 0);
    		
			Intent stopIntent = new Intent(this, MainBackgroundService.class);

			stopIntent.setAction(AppUtils.stopAction);

			PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, 0);
    		
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
																				.setWhen(System.currentTimeMillis())
																				//Time Stamp
																				.setContentTitle(getText(R.string.app_name))
																				//Content Title
																				.setContentText(getText(R.string.service_running_summary))
																				//Summary
																				.setTicker(getText(R.string.service_running))
																				//Ticker
																				.setSmallIcon(R.drawable.ic_service); //Notification Icon
			
			// When the app counts as unlocked, tapping the notification stops the service through
			// MainBackgroundService and the second summary text is shown. Otherwise tapping opens
			// the UI.
			if(AppPrefs.checkAppSafelyClosed(context)){
				builder.setContentIntent(stopPendingIntent); //Intent
				builder.setContentText(getText(R.string.service_running_summary2)); //Summary
			}
			else
				builder.setContentIntent(openUiPendingIntent); //Intent
			
			// Notification visibility is set only on Lollipop and later.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
				builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    		}

    		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon)); //set Large Icon

			/* Build it */
			startForeground(353, builder.build());
			
			Bundle extras;
			// The intent is null when the system restarts a sticky service after killing it.
			if(intent!=null){
				extras = intent.getExtras();
			}
			else
				extras = null;
	        
        	if (extras != null && extras.getBoolean("from_service")) {
        	}
        	
        	AppPrefs.setServiceRunning(context, true);
        	
			return START_STICKY; //Restart if the service is killed
		}
	
}
