/*
 * Builds the first-run intro from conditional slides, then marks the intro shown and opens
 * MainOnOffActivity when it finishes. The welcome and camera-permission slides appear only while
 * the first-time guide is not marked shown. The camera slide also needs Android 6.0 or later and
 * CAMERA not yet granted. The accessibility and ready slides are always added.
 */
package com.drarotor.powerbuttonflashlight;

import agency.tango.materialintroscreen.MaterialIntroActivity;
import agency.tango.materialintroscreen.animations.IViewTranslation;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.drarotor.powerbuttonflashlight.common.AppPrefs;

public class IntroActivity extends MaterialIntroActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		getBackButtonTranslationWrapper()
				.setEnterTranslation(new IViewTranslation() {
					@Override
					public void translate(View view, float percentage) {
						view.setAlpha(percentage);
					}
				});
		
		if (!AppPrefs.isFirstTimeGuideShown(this)) {
			addSlide(new FirstSlide());
		}
		// Before API 23, permissions are granted at install time, so there is nothing to ask; the
		// version test also guards the checkSelfPermission call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
				&& !AppPrefs.isFirstTimeGuideShown(this)) {
			addSlide(new CameraPermissionSlide());
		}
		AccessibilityPermissionSlide accessibilityPermissionSlide = new AccessibilityPermissionSlide();
		Bundle bundle = new Bundle();
		// Unlike AccessibilityGrantAccessActivity, this flow passes true here.
		bundle.putBoolean("canMoveFurther", true);
		accessibilityPermissionSlide.setArguments(bundle);
		addSlide(accessibilityPermissionSlide);
		
		addSlide(new ReadySlide());
		
	}
	
	@Override
	public void onFinish() {
		super.onFinish();
		// Storing the flag makes InitialActivity skip this intro and open MainOnOffActivity on
		// later launches.
		AppPrefs.setIntroActivityShown(this, true);
		startActivity(new Intent(this, MainOnOffActivity.class));
	}
}
