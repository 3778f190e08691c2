/*
 * Turns app-widget broadcasts into MainBackgroundService starts, flagging an update with
 * widget_initialize and the removal of the last widget with widget_disable.
 */
package com.drarotor.powerbuttonflashlight;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FlashlightWidgetProvider extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// The intent is only aimed at the service inside a matching case, so any other action
		// leaves it unused and starts nothing.
		Intent serviceIntent = new Intent();

		switch(action){
			case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
				serviceIntent.setClassName(context, MainBackgroundService.class.getName());
				serviceIntent.putExtra("widget_initialize", true);
				context.startService(serviceIntent);
				break;
			case AppWidgetManager.ACTION_APPWIDGET_DISABLED:
				serviceIntent.setClassName(context, MainBackgroundService.class.getName());
				serviceIntent.putExtra("widget_disable", true);
				context.startService(serviceIntent);
		}
	}
}
