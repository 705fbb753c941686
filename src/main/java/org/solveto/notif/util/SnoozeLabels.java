/*
 * Builds the text confirming a snooze, choosing an at-time string or a from-now string by the
 * option's type.
 */
package org.solveto.notif.util;

import android.content.Context;

import org.solveto.notif.AppResources;
import org.solveto.notif.manager.SnoozeManager;
import org.solveto.notif.model.SnoozeOption;

public class SnoozeLabels
{

	public static String getSnoozeLabel(Context context, SnoozeOption option)
	{
		String when = SnoozeManager.formatOption(context, option);
		String label;
		// Only AT_TIME uses the at-time wording; every other type takes the from-now string, and
		// both are filled with formatOption's text.
		switch (option.type)
		{
			case AT_TIME:
				label = context.getString(AppResources.StringRes.snoozed_confirm_snackbar_label_at_time, when);
				break;
			default:
				label = context.getString(AppResources.StringRes.snoozed_confirm_snackbar_label_from_now, when);
				break;
		}
		return label;
	}
	
}
