package com.drarotor.powerbuttonflashlight.common;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.drarotor.powerbuttonflashlight.WhiteScreenActivity;
import com.drarotor.powerbuttonflashlight.preferences.SettingsDatabase;

public class AppUtils {
	
	public enum ScreenState {
		SCREEN_OFF,
		SCREEN_LOCK,
		SCREEN_UNLOCK
	}
	
	public static String stopAction = "com.drarotor.mainbackgroundservice.action.stop";
	public static String volumeExtra = "VOLUME";
	public static String ringerModeExtra = "RINGER_MODE";
	public static String powerButtonAction = "POWER_BUTTON_FLASHLIGHT_M_ACTION";
	
	/**
	 * The two-argument Html.fromHtml exists only from API 24 on; older releases have just the
	 * one-argument form.
	 */
	public static Spanned toSpanned(String html) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		} else {
			return Html.fromHtml(html);
		}
	}
	
	/**
	 * Splits the stored sequence on ':' and joins the labels with '-'. Any entry other than "U"
	 * prints as downLabel. Example: "U:U:D" becomes UP-UP-DOWN. An empty stored string has no
	 * entries and prints nothing.
	 */
	public static String formatKeySequence(Context context, SettingsDatabase db, String upLabel, String downLabel) {
		String[] keySequence = splitKeySequence(AppPrefs.loadVolumeKeySequence(context, db));
		StringBuilder formattedSequence = new StringBuilder();
		
		for (int i = 0; i < keySequence.length; i++) {
			if (i != 0) {
				formattedSequence.append("-");
			}
			
			String key = keySequence[i];
			
			if (key.equals("U")) {
				formattedSequence.append(upLabel);
			} else {
				formattedSequence.append(downLabel);
			}
		}
		
		return formattedSequence.toString();
	}
	
	/**
	 * The entries of a stored sequence such as "U:U:D". An empty stored string has none.
	 */
	public static String[] splitKeySequence(String sequence) {
		return sequence.isEmpty() ? new String[0] : sequence.split(":");
	}
	
	public static void launchWhiteScreen(Context context, int autoShutdownAfterMinutes, boolean isAppSafelyClosed) {
		Intent intent = new Intent(context, WhiteScreenActivity.class);
		intent.putExtra("auto_shutdown_minutes", autoShutdownAfterMinutes);
		intent.putExtra("is_app_safely_closed", isAppSafelyClosed);
		// Required when the context is not an Activity, because starting an activity from such a
		// context needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
}
