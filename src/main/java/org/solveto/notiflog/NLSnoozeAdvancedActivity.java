/*
 * Fits the inherited advanced snooze screen to this app by supplying its notification access
 * check, its target value and the bind intent for NotifLogNotifService. The two createIntent
 * overloads choose between the base screen's mode for editing an existing snooze and its mode for
 * snoozing from a given bucket. Creating the screen is tracked, and NotifLogReminders is told that
 * the target changed.
 */
package org.solveto.notiflog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.solveto.lib.spam.model.NotifModel;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.ui.activities.SnoozeAdvancedActivity;
import org.solveto.notiflog.analytics.GA;
import org.solveto.notiflog.service.NotifLogNotifService;
import org.solveto.notiflog.utils.NotifLogUtils;

/**
 * The advanced snooze screen bound to this app's listener service.
 */
public class NLSnoozeAdvancedActivity extends SnoozeAdvancedActivity {

	/**
	 * Edits the snooze of an already snoozed notification.
	 */
	public static Intent createIntent(Context context, NotifModel model, boolean sendResultEvent) {
		return createEditIntent(context, NLSnoozeAdvancedActivity.class, model, sendResultEvent);
	}

	/**
	 * Snoozes a notification of the given bucket.
	 */
	public static Intent createIntent(Context context, NotifModel model, NotifManager.NotifBucket bucket, boolean sendResultEvent) {
		return createShowTypeIntent(context, NLSnoozeAdvancedActivity.class, model, bucket, sendResultEvent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GA.getInstance(this).trackActivity(this);
		// Passes this screen to NotifLogReminders as the new target.
		NotifLogReminders.getInstance(this).onTargetChanged(this);
	}

	@Override
	protected boolean isNotifAccessEnabled() {
		// The base screen's notification access check comes from NotifLogUtils.isListenerEnabled.
		return NotifLogUtils.isListenerEnabled(this);
	}

	@Override
	protected String getTargetPackage() {
		return NotifLogUtils.getAppName(this);
	}

	@Override
	protected Intent createServiceIntent() {
		// The base screen uses this intent to bind to the app's notification listener service.
		return NotifLogNotifService.createBindIntent(this);
	}
}
