/*
 * A started service that promotes itself to the foreground with a minimum-priority notification,
 * then stops itself about one second after each start command. Tapping the notification opens
 * MainOnOffActivity through a PendingIntent that carries a fixed data URI. onDestroy removes the
 * notification.
 */
package com.drarotor.powerbuttonflashlight;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class MainBackgroundService2 extends Service {
	private Context context;
	
	public MainBackgroundService2() {
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		context = this;
	}
	
	private void showForegroundNotification() {
		Intent intent = new Intent(this, MainOnOffActivity.class);
		// SINGLE_TOP reuses MainOnOffActivity when it is already on top instead of stacking a new
		// copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setData(Uri.parse("url://OPEN_UI_FROM_MAIN_SERVICE"));
		PendingIntent launchIntent = PendingIntent.getActivity(this, 0,  intent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(getText(R.string.app_name))
				.setContentText(getText(R.string.remove_service_notification_summary))
				.setTicker(getText(R.string.remove_service_notification))
				.setSmallIcon(R.drawable.icon_small)
				.setPriority(Notification.PRIORITY_MIN)
				.setContentIntent(launchIntent);
		Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
		builder.setLargeIcon(largeIcon);
		// startForeground requires a non-zero id; the same id is used on every start, so repeated
		// starts replace the one notification.
		startForeground(990923, builder.build());
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		showForegroundNotification();
		// The service only runs for a moment as a foreground service, then stops itself.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				stopSelf();
			}
		}, 1000);
		// START_STICKY asks the system to recreate the service if it is killed while started;
		// because stopSelf follows after one second, this only matters within that window.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passing true removes the notification together with the foreground state.
		stopForeground(true);
	}
}
