/*
 * Opens the advanced per-app settings screen. A static factory builds its launch intent, and
 * onCreate records the screen with analytics and tells the reminders about the new target.
 */
package org.solveto.notiflog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.solveto.notif.ui.activities.AdvSettingsActivity;
import org.solveto.notiflog.analytics.GA;

public class NLAdvancedAppSettingsActivity extends AdvSettingsActivity {

	/**
	 * Puts the package name and the two show flags into the intent under the keys "pkg",
	 * "s_whitelist" and "s_ignoreapp".
	 */
	public static Intent createIntent(Context context, String packageName, boolean showWhitelist, boolean showIgnoreApp) {
		Intent intent = new Intent(context, NLAdvancedAppSettingsActivity.class);
		intent.putExtra("pkg", packageName);
		intent.putExtra("s_whitelist", showWhitelist);
		intent.putExtra("s_ignoreapp", showIgnoreApp);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GA.getInstance(this).trackActivity(this);
		// Passes the activity itself as the reminder target.
		NotifLogReminders.getInstance(this).onTargetChanged(this);
    }
}
