/*
 * Ignore-app screen that records itself with analytics and passes itself to the reminders as the
 * new target when it is created.
 */
package org.solveto.notiflog;

import android.os.Bundle;

import org.solveto.notif.ui.activities.SnoozeFragmentActivity;
import org.solveto.notiflog.analytics.GA;

public class NLIgnoreAppActivity extends SnoozeFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GA.getInstance(this).trackActivity(this);
		NotifLogReminders.getInstance(this).onTargetChanged(this);
	}
}
