/*
 * Sets the about screen's version line to the version_label string, a space and the package's
 * versionName. If the package manager cannot find the package, only the label is shown.
 */
package com.drarotor.powerbuttonflashlight;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class ScreenAbout extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		TextView version = (TextView) findViewById(R.id.about_version);
		try {
			version.setText(getString(R.string.version_label) + " "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			version.setText(R.string.version_label);
		}
	}
}
