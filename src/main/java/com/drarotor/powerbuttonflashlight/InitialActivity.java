/*
 * A launch router with no UI: it opens MainOnOffActivity once the intro is marked shown, and
 * IntroActivity otherwise.
 */
package com.drarotor.powerbuttonflashlight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.drarotor.powerbuttonflashlight.common.AppPrefs;

public class InitialActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppPrefs.isIntroActivityShown(this)) {
			startActivity(new Intent(this, MainOnOffActivity.class));
			// Finishing in both branches keeps this router out of the back stack.
			finish();
			
		} else {
			startActivity(new Intent(this, IntroActivity.class));
			finish();
		}
	}
}
