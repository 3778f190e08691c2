/*
 * Keeps MainBackgroundService running with an inexact, repeating wakeup alarm that broadcasts back
 * to this same receiver. An intent with no action is the alarm firing: the receiver scans the
 * running services and starts the service with first_start set if it is not among them. An intent
 * with any action reschedules the alarm instead.
 */
package com.drarotor.powerbuttonflashlight;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import java.util.List;

public class AlarmSchedulerReceiver extends BroadcastReceiver {
	
	static void scheduleAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// 5000 is an absolute elapsed-realtime trigger, five seconds after boot, so on a running
		// device it has already passed and the first alarm fires soon; it then repeats roughly
		// every 15 minutes. FLAG_CANCEL_CURRENT replaces any earlier pending intent.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 5000,
				15 * DateUtils.MINUTE_IN_MILLIS, PendingIntent.getBroadcast(context, 0,
				new Intent(context, AlarmSchedulerReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT));
	}
	
	private boolean isServiceRunning(String serviceClassName, Context context) {
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE requests every running service, so the class-name match is not cut
		// short by a limit.
		final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
		
		for (android.app.ActivityManager.RunningServiceInfo runningServiceInfo : services) {
			if (serviceClassName.equals(runningServiceInfo.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		// The alarm intent is built with a component but no action, which is how this branch tells
		// it apart from other broadcasts.
		if (intent.getAction() == null) {
			if (!isServiceRunning(MainBackgroundService.class.getName(), context)) {
				Intent startServiceIntent = new Intent();
				startServiceIntent.setClassName(context, MainBackgroundService.class.getName());
				startServiceIntent.putExtra("first_start", true);
				context.startService(startServiceIntent);
			}
		}
		else {
			scheduleAlarm(context);
		}
	}
	
}
