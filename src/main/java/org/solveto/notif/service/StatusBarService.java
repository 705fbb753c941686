/*
 * Abstract foreground service that keeps an overlay shown, leaving notification building and
 * overlay drawing to subclasses. Callers start or stop it through sendStartCommand and
 * sendStopCommand, which send an int "cmd" extra: 1 shows the overlay, and 2 hides it and stops
 * the service. onCreate caches the window manager and status bar height, goes foreground when a
 * notification is supplied, and registers a receiver that hides the overlay while a user is
 * switched away and restores it when that user returns. onDestroy hides the overlay and
 * unregisters the receiver.
 */
package org.solveto.notif.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

import org.solveto.notif.util.NotifUtils;

public abstract class StatusBarService extends Service
{
	/**
	 * Static, so it is shared by every subclass; set true in onCreate and false in onDestroy.
	 */
	static boolean running = false;

	public static boolean isRunning()
	{
		return running;
	}

	protected static void sendStartCommand(Context ctx, Class<? extends StatusBarService> clazz)
	{
		Intent i = new Intent(ctx, clazz);
		i.putExtra("cmd", 1);
		ctx.startService(i);
	}

	/**
	 * Also goes through startService, so a service not yet running is first created, then hides
	 * its overlay and stops.
	 */
	protected static void sendStopCommand(Context ctx, Class<? extends StatusBarService> clazz)
	{
		Intent i = new Intent(ctx, clazz);
		i.putExtra("cmd", 2);
		ctx.startService(i);
	}

	protected int statusBarHeight;
	protected WindowManager windowManager;
	protected UserStateReceiver userReceiver;

	@Override
	public void onCreate()
	{
		super.onCreate();

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		statusBarHeight = NotifUtils.statusBarHeight(this);
		running = true;

		Notification notification = createNotification();
		if(notification != null)
		{
			// A null notification skips this, and the service then runs without foreground status.
			startForeground(99000, notification);
		}

		//Register receiver for User intents
		userReceiver = new UserStateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_BACKGROUND);
		filter.addAction(Intent.ACTION_USER_FOREGROUND);
		registerReceiver(userReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		int retVal = super.onStartCommand(intent, flags, startId);
		// A null intent, as a sticky service receives when the system restarts it, runs no
		// command.
		if(intent != null)
		{
			int cmd = intent.getIntExtra("cmd", -1);
			// A missing extra reads as -1, and it does nothing, as does any value other than 1 or
			// 2.
			switch(cmd)
			{
				case 1:
					showOverlay();
					break;
				case 2:
					hideOverlay();
					stopSelf();
					break;
			}
		}
		return retVal;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		hideOverlay();
		running = false;

		if(userReceiver != null)
		{
			unregisterReceiver(userReceiver);
			userReceiver = null;
		}
	}

	protected abstract Notification createNotification();

	protected abstract void showOverlay();

	protected abstract void hideOverlay();

	/**
	 * Records the id of the first user sent to the background and hides the overlay; only a
	 * foreground broadcast for that same id shows it again and clears the record, and further
	 * background events are ignored while one is recorded.
	 */
	public class UserStateReceiver extends BroadcastReceiver
	{
		// When user goes to background, hide the status bar.
		Integer hiddenForUser = null;  // Id of user that moved to background

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle extras = intent.getExtras();
			int userId = extras.getInt("android.intent.extra.user_handle");
			switch(intent.getAction())
			{
				case Intent.ACTION_USER_BACKGROUND:
					Log.d("StatusBarWindowService", "User sent to background = "+userId);
					//Hide overlay
					if(hiddenForUser == null)
					{
						hiddenForUser = userId;
						Log.d("StatusBarWindowService", "hiding status bar");
						hideOverlay();
					}
					break;
				case Intent.ACTION_USER_FOREGROUND:
					Log.d("StatusBarWindowService", "User sent to foreground = "+userId);
					//Display overlay
					if(hiddenForUser != null && hiddenForUser == userId)
					{
						hiddenForUser = null;
						Log.d("StatusBarWindowService", "restoring status bar");
						showOverlay();
					}
					break;
			}
		}
	}

}
