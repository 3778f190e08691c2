/*
 * Accessibility service that turns first presses of the volume keys into start commands for
 * MainBackgroundService, with a "D" or "U" extra for down or up. It never consumes key events, so
 * volume still changes normally. When destroyed, it saves the disable-volume-buttons setting as
 * true.
 */
package com.drarotor.powerbuttonflashlight;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.drarotor.powerbuttonflashlight.common.AppPrefs;
import com.drarotor.powerbuttonflashlight.preferences.SettingsDatabase;

public class NevermindService extends AccessibilityService {

	private Context serviceContext;
	
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
	}

	@Override
	public void onCreate() {
		serviceContext = this;
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Relies on the context stored in onCreate and saves before the superclass tears the
		// service down.
		SettingsDatabase db = new SettingsDatabase(serviceContext);
		AppPrefs.saveDisableVolumeButtons(serviceContext, db, true);
		super.onDestroy();
	}

	@Override
	public void onInterrupt() {
	}
	
	@Override
	protected boolean onKeyEvent(KeyEvent event) {
		super.onKeyEvent(event);
		
		// Only ACTION_DOWN events with repeat count 0 count, so holding a key down sends one
		// command.
		if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Ignore repeated key events.
			if (event.getRepeatCount() <= 0) {
				// Forward volume key presses to the background service.
				int keyCode = event.getKeyCode();
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
						|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					Intent intent = new Intent();
					intent.setClassName(serviceContext, MainBackgroundService.class.getName());
					if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {  
						intent.putExtra("com.drarotor.nevermindservice.extra.volume.type", "D");
					} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
						intent.putExtra("com.drarotor.nevermindservice.extra.volume.type", "U");
					}				
					serviceContext.startService(intent);
				}				
			}
		}
		else if (event != null && event.getAction() == KeyEvent.ACTION_UP) {

		}
		
		return false;
	}
	

}
