/*
 * Lists snoozed notifications in an NLSnoozedNotifView and ties the view to this screen's
 * lifecycle. The view listens only between onStart and onStop, any dialogs it opened are dismissed
 * on stop, and every activity result is forwarded to it.
 */
package org.solveto.notiflog;

import android.content.Intent;
import android.os.Bundle;

import org.solveto.notif.activity.ThemedActivity;
import org.solveto.notiflog.analytics.GA;
import org.solveto.notiflog.ui.NLSnoozedNotifView;

/**
 * Lists the snoozed notifications in an NLSnoozedNotifView, which listens while the screen is
 * started.
 */
public class NLSnoozedActivity extends ThemedActivity {

	NLSnoozedNotifView notifView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.snoozed_activity);
		notifView = (NLSnoozedNotifView) findViewById(R.id.notif_view);
		GA.getInstance(this).trackActivity(this);
		// Passes this screen to NotifLogReminders as the new target.
		NotifLogReminders.getInstance(this).onTargetChanged(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		notifView.startListening();
	}

	@Override
	protected void onStop() {
		super.onStop();
		notifView.stopListening();
		// Dismissing on stop keeps the view's dialogs from outliving the visible screen.
		notifView.dismissDialogs();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// All request codes go to the view, which started the activities that return them.
		notifView.onActivityResult(requestCode, resultCode, data);
	}
}
