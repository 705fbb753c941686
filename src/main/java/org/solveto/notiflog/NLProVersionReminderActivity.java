/*
 * Builds the intent for the inherited reminder screen and handles its three buttons. createIntent
 * puts the title, content, button labels and button colors into extras under the short keys the
 * base screen reads. The second button opens a share chooser with a prepared text, the third only
 * closes, and every button finishes the screen after its action.
 */
package org.solveto.notiflog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import org.solveto.lib.spam.util.ActivityLauncher;
import org.solveto.notif.ui.activities.ProVersionReminderActivity;
import org.solveto.notiflog.utils.NotifLogUtils;

/**
 * Asks the user to support the app: rate it, share it, or close the screen.
 */
public class NLProVersionReminderActivity extends ProVersionReminderActivity {

	public static Intent createIntent(Context context) {
		String appName = NotifLogUtils.getAppName(context);
		Intent intent = new Intent(context, NLProVersionReminderActivity.class);
		// The title and the content both take the app name as a format argument.
		intent.putExtra("t", context.getString(R.string.pro_version_reminder_title, appName));
		intent.putExtra("c", context.getString(R.string.pro_version_reminder_content, appName));
		intent.putExtra("b1", context.getString(R.string.pro_version_reminder_rate));
		intent.putExtra("b2", context.getString(R.string.pro_version_reminder_share));
		intent.putExtra("b3", context.getString(R.string.pro_version_reminder_later));
		// Only the first button gets an explicit color, the theme's accent; the other two get 0.
		intent.putExtra("b1c", ContextCompat.getColor(context, R.color.colorAccent));
		intent.putExtra("b2c", 0);
		intent.putExtra("b3c", 0);
		return intent;
	}

	/**
	 * The first button: the app's page in the store.
	 */
	@Override
	protected void onFirstButtonClick() {
		ActivityLauncher.launch(this, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		// Finishing after the launch keeps the reminder off the back stack, so returning from the
		// store does not show it again.
		finish();
	}

	@Override
	protected void onSecondButtonClick() {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		// The share text is formatted with the app name and this app's package name.
		send.putExtra(Intent.EXTRA_TEXT, getString(R.string.pro_version_reminder_share_text, NotifLogUtils.getAppName(this), getPackageName()));
		ActivityLauncher.launch(this, Intent.createChooser(send, getString(R.string.pro_version_reminder_share)));
		finish();
	}

	@Override
	protected void onThirdButtonClick() {
		finish();
	}
}
