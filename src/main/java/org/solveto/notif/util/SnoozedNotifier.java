/*
 * Reposts a snoozed notification under the package name of the app that first posted it. show
 * wraps the context so getPackageName returns the model's package, builds a
 * NotificationManagerCompat from that wrapper, and asks NotificationCache for the notification
 * asynchronously. The callback that receives it records the origin package, derives a
 * "sno_"-prefixed tag, and posts it with the model's id. It then reports success or failure to the
 * caller.
 */
package org.solveto.notif.util;

import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import org.solveto.lib.spam.model.NotifModel;
import org.solveto.lib.spam.util.NotificationUtils;
import org.solveto.notif.AppResources;
import org.solveto.notif.manager.Callback2;
import org.solveto.notif.manager.NotificationCache;

public class SnoozedNotifier
{

	public static void show(final Context context, final NotifModel model, final Callback2<Boolean> callback)
	{
		ContextWrapper wrapper = new ContextWrapper(context)
		{
			@Override
			public String getPackageName()
			{
				return model.getPackageName();
			}
		};
		final NotificationManagerCompat compat = NotificationManagerCompat.from(wrapper);
		final Callback2<Notification> showCallback = new Callback2<Notification>()
		{
			@Override
			public void accept(Notification notification)
			{
				String origPackage = model.getPackageName();
				String origTag = model.getTag();
				NotificationUtils.setOrigPackage(notification, origPackage);
				boolean result = true;
				// Both branches give "sno_x" for tag "x" and "sno_" for an empty tag; only our own
				// package keeps a tag that already starts with "sno_", while another package's
				// "sno_a" becomes "sno_sno_a".
				boolean isSelf = context.getPackageName().equals(origPackage);
				String tag;
				if (isSelf)
				{
					//Our own notification: mark it as snoozed with the "sno_" tag prefix.
					if(TextUtils.isEmpty(origTag))
					{
						//No tag: use the prefix by itself as tag.
						tag = "sno_";
					}
					else if(origTag.startsWith("sno_"))
					{
						//Already starts with prefix
						tag = origTag;
					}
					else
					{
						//Add prefix to given tag
						tag = "sno_"+origTag;
					}
				}
				else
				{
					//Another package: the tag is "sno_" followed by the original tag, if any.
					if(!TextUtils.isEmpty(origTag))
					{
						tag = "sno_" + origTag;
					}
					else
					{
						tag = "sno_";
					}
				}

				// Before Android M the notification gets the snooze drawable as its legacy icon.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				{
					NotificationUtils.setLegacyIcon(notification, AppResources.DrawableRes.ic_stat_snooze);
				}

				// A RuntimeException from posting is logged and reported as false instead of being
				// thrown, so the caller's callback runs whether or not posting worked.
				try
				{
					compat.notify(tag, model.getNotificationId(), notification);
				}
				catch(RuntimeException e)
				{
					Log.d("Excep", "Show Snoozed notif failed, fallback to show generic notif ", e);
					result = false;
				}

				callback.accept(result);
			}
		};

		NotificationCache cache = NotificationCache.getInstance(context);
		// Posting happens later inside showCallback, so show returns before the result is known.
		cache.getNotificationAsync(wrapper, model, true, showCallback);
	}

}
