/*
 * Reads and writes the app's settings in two stores: a SettingsDatabase handed in by the caller,
 * used by the load and save methods, and one SharedPreferences file from getPrefs, used by the
 * get, set and is methods. Keys come from string resources looked up on every call, apart from two
 * literal keys, so one resource key can name an entry in both stores. A few save methods write the
 * database and then copy the value into the preferences file, and one also broadcasts it.
 * Elsewhere the two stores are never synchronised, so a value saved to one is not seen by readers
 * of the other. Preference writes use commit, which blocks until the file is written; its success
 * result is ignored here.
 */
package com.drarotor.powerbuttonflashlight.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.drarotor.powerbuttonflashlight.R;
import com.drarotor.powerbuttonflashlight.preferences.SettingsDatabase;

/*
 Accessors for the app's preferences, stored either in shared preferences
 or in the settings database.
 */
public class AppPrefs {

    /**
     * Stores the flag only in the database, not in the preferences-file entry that
     * checkAppSafelyClosed reads, and then announces it. The value travels inside the broadcast
     * extra, so receivers do not have to read either store.
     */
    public static void saveAppSafelyClosedAndBroadcast(Context context, SettingsDatabase db, boolean isAppSafelyClosed) {
	db.putBooleanSetting(context.getResources().getString(R.string.key_is_app_safely_closed), isAppSafelyClosed);

	Intent intent = new Intent();
	// Receivers match on AppUtils.powerButtonAction and read the boolean under the same resource
	// key used for storage. The intent names no component or package, so any receiver registered
	// for that action gets it.
	intent.setAction(AppUtils.powerButtonAction);
	intent.putExtra(context.getResources().getString(R.string.key_is_app_safely_closed), isAppSafelyClosed);

	context.sendBroadcast(intent);
    }

    public static boolean loadAppSafelyClosed(Context context, SettingsDatabase db) {
	// Reads the database copy only and returns false if it was never saved. The preferences-file
	// copy under the same key is read by checkAppSafelyClosed, and the two can differ.
	return db.getBooleanSetting(context.getResources().getString(R.string.key_is_app_safely_closed), false);
    }

    public static int getAppStartsCount(Context context) {
	// Returns 1 when nothing is stored, so a read before any set gives 1, not 0.
	return getPrefs(context).getInt(context.getResources().getString(R.string.key_app_starts_count_flashlight), 1);
    }

    public static void setAppStartsCount(Context context, int count) {
	// Stores the count exactly as given, because this class never increments it. Callers read, add
	// and write back, and those separate steps are not atomic across processes that share the
	// file.
	getPrefs(context).edit().putInt(context.getResources().getString(R.string.key_app_starts_count_flashlight), count).commit();
    }

    public static int getAutoShutdownAfterMinutes(Context context) {
	// Returns 10 when unset. The value is stored and returned without checks, so zero or a
	// negative number passes through unchanged.
	return getPrefs(context).getInt(context.getResources().getString(R.string.key_auto_shutdown_after_minutes_flashlight), 10);
    }

    public static int getRemindVibrationAfterMinutes(Context context) {
	// Returns 5 when unset. It is a separate key from the auto-shutdown value, so nothing here
	// keeps the reminder below the shutdown time.
	return getPrefs(context).getInt(context.getResources().getString(R.string.key_remind_vibration_after_minutes_flashlight), 5);
    }

    public static void setAutoShutdownAfterMinutes(Context context, int minutes) {
	getPrefs(context).edit().putInt(context.getResources().getString(R.string.key_auto_shutdown_after_minutes_flashlight), minutes).commit();
    }

    public static void setRemindVibrationAfterMinutes(Context context, int minutes) {
	getPrefs(context).edit().putInt(context.getResources().getString(R.string.key_remind_vibration_after_minutes_flashlight), minutes).commit();
    }

    public static int getShakeDuration(Context context) {
	// Returns 1000 when unset; setShakeDuration stores any int without checking it.
	return getPrefs(context).getInt(context.getResources().getString(R.string.key_shake_duration_flashlight), 1000);
    }

    public static void setShakeDuration(Context context, int shakeDuration) {
	getPrefs(context).edit().putInt(context.getResources().getString(R.string.key_shake_duration_flashlight), shakeDuration).commit();
    }

    public static int getFullVersionPriceRatio(Context context) {
	// Returns 2000 when the key is absent. This class has no setter for it, so unless the key is
	// written elsewhere the result is 2000.
	return getPrefs(context).getInt(context.getResources().getString(R.string.key_full_version_price_ratio_int), 2000);
    }

    public static void setSwitchOnInterval(Context context, int interval) {
	getPrefs(context).edit().putInt(context.getResources().getString(R.string.key_switch_on_interval_flashlight), interval).commit();
    }

    public static int getSwitchOnInterval(Context context) {
	// Returns 3000 when unset. Nothing here ties it to getMinimumSwitchOnInterval, which defaults
	// to 500, so a caller must check that the interval is not below the minimum if that matters.
	return getPrefs(context).getInt(context.getResources().getString(R.string.key_switch_on_interval_flashlight), 3000);
    }

    public static int getMinimumSwitchOnInterval(Context context) {
	return getPrefs(context).getInt(context.getResources().getString(R.string.key_minimum_switch_on_interval_flashlight), 500);
    }

    public static void setMinimumSwitchOnInterval(Context context, int interval) {
	getPrefs(context).edit().putInt(context.getResources().getString(R.string.key_minimum_switch_on_interval_flashlight), interval).commit();
    }

    public static void setFullVersion99CentShown(Context context, boolean isFullVersion99CentShown) {
	// The 99-cent and 199-cent flags use separate keys, each defaulting to false, so setting one
	// leaves the other unchanged.
	getPrefs(context).edit().putBoolean(context.getResources().getString(R.string.key_is_full_version_99cent_shown), isFullVersion99CentShown).commit();
    }

    public static boolean isFullVersion99CentShown(Context context) {
	return getPrefs(context).getBoolean(context.getResources().getString(R.string.key_is_full_version_99cent_shown), false);
    }

    public static void setFullVersion199CentShown(Context context, boolean isFullVersion199CentShown) {
	getPrefs(context).edit().putBoolean(context.getResources().getString(R.string.key_is_full_version_199cent_shown), isFullVersion199CentShown).commit();
    }

    public static boolean isFullVersion199CentShown(Context context) {
	return getPrefs(context).getBoolean(context.getResources().getString(R.string.key_is_full_version_199cent_shown), false);
    }

    public static void setShakeStart(Context context, boolean isShakeStart) {
	getPrefs(context).edit().putBoolean(context.getResources().getString(R.string.key_shake_start_flashlight), isShakeStart).commit();
    }

    public static boolean isShakeStart(Context context) {
	return getPrefs(context).getBoolean(context.getResources().getString(R.string.key_shake_start_flashlight), false);
    }

    public static void setShakeStop(Context context, boolean isShakeStop) {
	getPrefs(context).edit().putBoolean(context.getResources().getString(R.string.key_shake_stop_flashlight), isShakeStop).commit();
    }

    public static boolean isShakeStop(Context context) {
	return getPrefs(context).getBoolean(context.getResources().getString(R.string.key_shake_stop_flashlight), false);
    }

    public static boolean is3xOnlyOnScreenOff(Context context) {
	return getPrefs(context).getBoolean(context.getResources().getString(R.string.key_is_3x_only_on_screen_off_flashlight), false);
    }

    public static void set3xOnlyOnScreenOff(Context context, boolean isSet) {
	getPrefs(context).edit().putBoolean(context.getResources().getString(R.string.key_is_3x_only_on_screen_off_flashlight), isSet).commit();
    }

    public static boolean isVibrateOnFlashStart(Context context) {
	// Unlike most flags here, this one defaults to true, so it reads as enabled until it is
	// explicitly set to false.
	return getPrefs(context).getBoolean(context.getResources().getString(R.string.key_vibrate_on_flash_start_flashlight), true);
    }

    public static void setVibrateOnFlashStart(Context context, boolean isVibrateOnFlashStart) {
	getPrefs(context).edit().putBoolean(context.getResources().getString(R.string.key_vibrate_on_flash_start_flashlight), isVibrateOnFlashStart).commit();
    }

    public static void setIntroActivityShown(Context context, boolean isShown) {
	getPrefs(context).edit().putBoolean(context.getResources().getString(R.string.key_is_intro_activity_shown), isShown).commit();
    }

    public static boolean isIntroActivityShown(Context context) {
	return getPrefs(context).getBoolean(context.getResources().getString(R.string.key_is_intro_activity_shown), false);
    }

    public static void setFirstTimeGuideShown(Context context, boolean isShown) {
	getPrefs(context).edit().putBoolean(context.getResources().getString(R.string.key_is_first_time_guide_shown_flashlight), isShown).commit();
    }

    public static boolean isFirstTimeGuideShown(Context context) {
	return getPrefs(context).getBoolean(context.getResources().getString(R.string.key_is_first_time_guide_shown_flashlight), false);
    }

    public static boolean isFirstTimeBuyFullVersionShown(Context context) {
	return getPrefs(context).getBoolean(context.getResources().getString(R.string.key_is_first_time_buy_full_version_shown_flashlight), false);
    }

    public static void setFirstTimeBuyFullVersionShown(Context context, boolean isShown) {
	getPrefs(context).edit().putBoolean(context.getResources().getString(R.string.key_is_first_time_buy_full_version_shown_flashlight), isShown).commit();
    }

    public static boolean isRateUsOptionSelected(Context context) {
	return getPrefs(context).getBoolean(context.getResources().getString(R.string.key_is_rate_us_option_selected_flashlight), false);
    }

    public static void setRateUsOptionSelected(Context context, boolean isSelected) {
	getPrefs(context).edit().putBoolean(context.getResources().getString(R.string.key_is_rate_us_option_selected_flashlight), isSelected).commit();
    }

    /*
     By default false.
     */
    public static boolean loadRateUsNotification(Context context, SettingsDatabase db) {
	// This key lives only in the database; this class writes no preferences-file copy of it.
	return db.getBooleanSetting(context.getResources().getString(R.string.key_notification_rate_us_pro_users_text), false);
    }

    public static void saveRateUsNotificationPref(Context context, SettingsDatabase db, boolean isDisplaying) {
	db.putBooleanSetting(context.getResources().getString(R.string.key_notification_rate_us_pro_users_text), isDisplaying);
    }

    public static void setFirstTimeTypeDialogShown(Context context, boolean isShown) {
	getPrefs(context).edit().putBoolean(context.getResources().getString(R.string.key_is_first_time_flashlight_type_dialog_shown_flashlight), isShown).commit();
    }

    public static int loadVolumeButtonMaxDuration(Context context, SettingsDatabase db) {
	// The maximum and minimum gaps between clicks default to 1000 and 100. They are stored
	// independently, so saving a minimum above the maximum is not rejected here.
	return db.getIntSetting(context.getResources().getString(R.string.key_volume_button_max_duration_between_clicks), 1000);
    }

    public static void saveVolumeButtonMaxDuration(Context context, SettingsDatabase db, int duration) {
	db.putIntSetting(context.getResources().getString(R.string.key_volume_button_max_duration_between_clicks), duration);
    }

    public static int loadVolumeButtonMinDuration(Context context, SettingsDatabase db) {
	return db.getIntSetting(context.getResources().getString(R.string.key_volume_button_min_duration_between_clicks), 100);
    }

    public static void saveVolumeButtonMinDuration(Context context, SettingsDatabase db, int duration) {
	db.putIntSetting(context.getResources().getString(R.string.key_volume_button_min_duration_between_clicks), duration);
    }

    public static String loadVolumeKeySequence(Context context, SettingsDatabase db) {
	// The default "U:U:D" is split on ':' by AppUtils.splitKeySequence into U, U, D. The stored
	// length and the five per-position entries are separate keys, so saving the sequence leaves
	// them unchanged and callers must keep them consistent.
	return db.getStringSetting(context.getResources().getString(R.string.key_volume_key_sequence_flashlight), "U:U:D");
    }

    public static void saveVolumeKeySequence(Context context, SettingsDatabase db, String sequence) {
	db.putStringSetting(context.getResources().getString(R.string.key_volume_key_sequence_flashlight), sequence);
    }

    public static int loadVolumeKeySequenceLength(Context context, SettingsDatabase db) {
	// Defaults to 3, which matches the three entries of the default sequence "U:U:D".
	return db.getIntSetting(context.getResources().getString(R.string.key_volume_key_sequence_length_flashlight), 3);
    }

    public static void saveVolumeKeySequenceLength(Context context, SettingsDatabase db, int length) {
	db.putIntSetting(context.getResources().getString(R.string.key_volume_key_sequence_length_flashlight), length);
    }

    public static int loadVolumeButtonScreenOffListenTimeout(Context context, SettingsDatabase db) {
	// Reads the database only and returns 5 when unset. The save method below also keeps a
	// preferences-file copy, but nothing in this class reads that copy back.
	return db.getIntSetting(context.getResources().getString(R.string.key_volume_button_screen_off_listen_timeout_interval), 5);
    }

    private static void storeScreenOffListenTimeout(Context context, int timeout) {
	getPrefs(context).edit().putInt(context.getResources().getString(R.string.key_volume_button_screen_off_listen_timeout_interval), timeout).commit();
    }

    public static void saveVolumeButtonScreenOffListenTimeout(Context context, SettingsDatabase db, int timeout) {
	db.putIntSetting(context.getResources().getString(R.string.key_volume_button_screen_off_listen_timeout_interval), timeout);
	// After the database write, the same value is copied into the preferences file under the same
	// key, so code that reads the file directly sees it too. If commit fails, the two copies
	// disagree and nothing reports it.
	storeScreenOffListenTimeout(context, timeout);
    }

    public static String loadVolumeKeyTypePosition1(Context context, SettingsDatabase db) {
	// Positions 1 to 3 default to U, U and D, the same entries as the default sequence. Positions
	// 4 and 5 default to an empty string, so an unset slot reads as empty.
	return db.getStringSetting(context.getResources().getString(R.string.key_volume_key_type_position_1), "U");
    }

    public static void saveVolumeKeyTypePosition1(Context context, SettingsDatabase db, String type) {
	db.putStringSetting(context.getResources().getString(R.string.key_volume_key_type_position_1), type);
    }

    public static String loadVolumeKeyTypePosition2(Context context, SettingsDatabase db) {
	return db.getStringSetting(context.getResources().getString(R.string.key_volume_key_type_position_2), "U");
    }

    public static void saveVolumeKeyTypePosition2(Context context, SettingsDatabase db, String type) {
	db.putStringSetting(context.getResources().getString(R.string.key_volume_key_type_position_2), type);
    }

    public static String loadVolumeKeyTypePosition3(Context context, SettingsDatabase db) {
	return db.getStringSetting(context.getResources().getString(R.string.key_volume_key_type_position_3), "D");
    }

    public static void saveVolumeKeyTypePosition3(Context context, SettingsDatabase db, String type) {
	db.putStringSetting(context.getResources().getString(R.string.key_volume_key_type_position_3), type);
    }

    public static String loadVolumeKeyTypePosition4(Context context, SettingsDatabase db) {
	// An empty default marks this slot as unused unless a value has been saved; position 5 works
	// the same way.
	return db.getStringSetting(context.getResources().getString(R.string.key_volume_key_type_position_4), "");
    }

    public static void saveVolumeKeyTypePosition4(Context context, SettingsDatabase db, String type) {
	db.putStringSetting(context.getResources().getString(R.string.key_volume_key_type_position_4), type);
    }

    public static String loadVolumeKeyTypePosition5(Context context, SettingsDatabase db) {
	return db.getStringSetting(context.getResources().getString(R.string.key_volume_key_type_position_5), "");
    }

    public static void saveVolumeKeyTypePosition5(Context context, SettingsDatabase db, String type) {
	db.putStringSetting(context.getResources().getString(R.string.key_volume_key_type_position_5), type);
    }

    public static void setMarshmallowMode(Context context, boolean isMarshmallowMode) {
	getPrefs(context).edit().putBoolean(context.getResources().getString(R.string.key_is_marshmallow_flashlight_mode), isMarshmallowMode).commit();
    }

    public static boolean isMarshmallowFlashlightMode(Context context) {
	return getPrefs(context).getBoolean(context.getResources().getString(R.string.key_is_marshmallow_flashlight_mode), false);
    }

    public static boolean loadPowerButtonSwitchOffEnabled(Context context, SettingsDatabase db) {
	// Reads the database copy of the switch-off flag, while isPowerButtonSwitchOffEnabled reads
	// the file copy. Both default to false, and the two agree as long as
	// savePowerButtonSwitchOffEnabled is the only writer.
	return db.getBooleanSetting(context.getResources().getString(R.string.key_is_power_button_switch_off_enabled_flashlight), false);
    }

    public static boolean isPowerButtonSwitchOffEnabled(Context context) {
	return getPrefs(context).getBoolean(context.getResources().getString(R.string.key_is_power_button_switch_off_enabled_flashlight), false);
    }

    public static void savePowerButtonSwitchOffEnabled(Context context, SettingsDatabase db, boolean isEnabled) {
	db.putBooleanSetting(context.getResources().getString(R.string.key_is_power_button_switch_off_enabled_flashlight), isEnabled);
	// Writes the file copy after the database copy, so readers of either store see the same value
	// once both writes finish.
	getPrefs(context).edit().putBoolean(context.getResources().getString(R.string.key_is_power_button_switch_off_enabled_flashlight), isEnabled).commit();
    }

    public static int loadVolumeButtonUsedCount(Context context, SettingsDatabase db) {
	// Returns 0 when never saved. Saving replaces the stored count; it does not add to it.
	return db.getIntSetting(context.getResources().getString(R.string.key_volume_button_used_count), 0);
    }

    public static void saveVolumeButtonUsedCount(Context context, SettingsDatabase db, int count) {
	db.putIntSetting(context.getResources().getString(R.string.key_volume_button_used_count), count);
    }

    public static void setIlluminateScreen(Context context, boolean isEnabled) {
	getPrefs(context).edit().putBoolean(context.getResources().getString(R.string.key_is_illuminate_screen_flashlight), isEnabled).commit();
    }

    public static boolean isIlluminateScreen(Context context) {
	return getPrefs(context).getBoolean(context.getResources().getString(R.string.key_is_illuminate_screen_flashlight), false);
    }

    public static void setSharedInFacebook(Context context, boolean isShared) {
	getPrefs(context).edit().putBoolean(context.getResources().getString(R.string.key_is_shared_in_facebook_flashlight), isShared).commit();
    }

    public static boolean isSharedInFacebook(Context context) {
	return getPrefs(context).getBoolean(context.getResources().getString(R.string.key_is_shared_in_facebook_flashlight), false);
    }

    public static void setServiceRunning(Context context, boolean isServiceRunning) {
	getPrefs(context).edit().putBoolean(context.getResources().getString(R.string.key_is_service_running_flashlight), isServiceRunning).commit();
    }

    public static void setAppSafelyClosed(Context context, boolean isAppSafelyClosedManually) {
	// Writes only the preferences-file copy of the safely-closed flag and sends no broadcast. The
	// database copy used by saveAppSafelyClosedAndBroadcast and loadAppSafelyClosed keeps its own
	// value.
	getPrefs(context).edit().putBoolean(context.getResources().getString(R.string.key_is_app_safely_closed), isAppSafelyClosedManually).commit();
    }

    public static boolean checkAppSafelyClosed(Context context) {
	return getPrefs(context).getBoolean(context.getResources().getString(R.string.key_is_app_safely_closed), false);
    }

    public static void setVolumeDialogReadmeShown(Context context, boolean isVolumeDialogReadmeShown) {
	// Uses a literal key instead of a string resource, so the setter and getter must spell it
	// identically.
	getPrefs(context).edit().putBoolean("key_volume_button_dialog_screen_off_readme", isVolumeDialogReadmeShown).commit();
    }

    public static boolean isVolumeDialogReadmeShown(Context context) {
	return getPrefs(context).getBoolean("key_volume_button_dialog_screen_off_readme", false);
    }

    public static void setDisablePowerButtonFunction(Context context, boolean isDisabled) {
	getPrefs(context).edit().putBoolean(context.getResources().getString(R.string.key_disable_power_button_function_flashlight), isDisabled).commit();
    }

    public static boolean isPowerButtonFunctionDisabled(Context context) {
	return getPrefs(context).getBoolean(context.getResources().getString(R.string.key_disable_power_button_function_flashlight), false);
    }

    public static String getDeveloperPayload(Context context) {
	// Returns an empty string when unset. PurchaseSecurity.getDeveloperPayload treats that empty
	// result as the cue to generate and store a new payload.
	return getPrefs(context).getString(context.getResources().getString(R.string.key_developer_payload_flashlight), "");
    }

    public static void setDeveloperPayload(Context context, String payload) {
	getPrefs(context).edit().putString(context.getResources().getString(R.string.key_developer_payload_flashlight), payload).commit();
    }

    public static void setRateLikePressed(Context context, boolean isRated) {
	getPrefs(context).edit().putBoolean("is_rate_like_flashlight_pressed", isRated).commit();
    }

    public static boolean isRateLikePressed(Context context) {
	// Defaults to true, unlike the other shown or pressed flags here, so it reads as pressed until
	// it is set to false; it uses a literal key.
	return getPrefs(context).getBoolean("is_rate_like_flashlight_pressed", true);
    }

    public static boolean loadDisableVolumeButtons(Context context, SettingsDatabase db) {
	// Defaults to true, so volume-button handling reads as disabled until a false value is saved.
	return db.getBooleanSetting(context.getResources().getString(R.string.key_disable_volume_buttons_function_flashlight), true);
    }

    public static void saveDisableVolumeButtons(Context context, SettingsDatabase db, boolean isDisableVolumeButtons) {
	db.putBooleanSetting(context.getResources().getString(R.string.key_disable_volume_buttons_function_flashlight), isDisableVolumeButtons);
	// Copies the value into the preferences file after the database write, the same order used by
	// the other two-store save methods.
	storeDisableVolumeButtons(context, isDisableVolumeButtons);
    }

    private static void storeDisableVolumeButtons(Context context, boolean isDisableVolumeButtons) {
	getPrefs(context).edit().putBoolean(context.getResources().getString(R.string.key_disable_volume_buttons_function_flashlight), isDisableVolumeButtons).commit();
    }

    public static boolean loadStartPowerButton(Context context, SettingsDatabase db) {
	return db.getBooleanSetting(context.getResources().getString(R.string.key_start_power_button), false);
    }

    public static void saveStartPowerButton(Context context, SettingsDatabase db, boolean shouldPowerButtonBeStarted) {
	db.putBooleanSetting(context.getResources().getString(R.string.key_start_power_button), shouldPowerButtonBeStarted);
    }

    public static boolean loadVolumeButtonListenScreenOn(Context context, SettingsDatabase db) {
	// Listening with the screen on and while locked both default to true, and listening with the
	// screen off defaults to false; all three live in the database only.
	return db.getBooleanSetting(context.getResources().getString(R.string.key_volume_button_listen_screen_on), true);
    }

    public static void saveVolumeButtonListenScreenOn(Context context, SettingsDatabase db, boolean listenScreenOn) {
	db.putBooleanSetting(context.getResources().getString(R.string.key_volume_button_listen_screen_on), listenScreenOn);
    }

    public static boolean loadVolumeButtonListenScreenLocked(Context context, SettingsDatabase db) {
	return db.getBooleanSetting(context.getResources().getString(R.string.key_volume_button_listen_screen_locked), true);
    }

    public static void saveVolumeButtonListenScreenLocked(Context context, SettingsDatabase db, boolean listenScreenLocked) {
	db.putBooleanSetting(context.getResources().getString(R.string.key_volume_button_listen_screen_locked), listenScreenLocked);
    }

    public static boolean loadVolumeButtonListenScreenOff(Context context, SettingsDatabase db) {
	return db.getBooleanSetting(context.getResources().getString(R.string.key_volume_button_listen_screen_off), false);
    }

    public static void saveVolumeButtonListenScreenOff(Context context, SettingsDatabase db, boolean listenScreenOff) {
	db.putBooleanSetting(context.getResources().getString(R.string.key_volume_button_listen_screen_off), listenScreenOff);
    }

    @SuppressLint("InlinedApi")
    public static SharedPreferences getPrefs(Context context) {
	// Every preference accessor above opens the same named file through this method.
	// MODE_MULTI_PROCESS asks the platform to check the file on disk for changes by other
	// processes when it is fetched again; the lint suppression covers the InlinedApi check on that
	// constant.
	return context.getSharedPreferences("powerbuttonflashlightprefs", Context.MODE_MULTI_PROCESS);
    }
}
