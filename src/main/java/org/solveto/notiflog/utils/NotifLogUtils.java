/*
 * Helpers used across the app: the app name, whether the notification listener service is enabled,
 * a theme color lookup, and building a replacement notification for a snoozed entry.
 * getSnoozedNotification fetches the cached original through NotificationCache and hands the
 * rebuilt Notification to the caller's callback rather than returning it.
 */
package org.solveto.notiflog.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;

import org.solveto.lib.spam.model.NotifModel;
import org.solveto.lib.spam.util.IconUtils;
import org.solveto.lib.spam.util.NotificationUtils;
import org.solveto.lib.spam.util.PackageUtils;
import org.solveto.notif.manager.Callback2;
import org.solveto.notif.manager.NotificationCache;
import org.solveto.notiflog.NLMainActivity;
import org.solveto.notiflog.R;
import org.solveto.notiflog.service.NotifLogNotifService;

public class NotifLogUtils {

    public static String getAppName(Context context) {
        return context.getString(R.string.app_name);
    }

    public static boolean isListenerEnabled(Context context) {
        return NotificationUtils.isListenerEnabled(context, NotifLogNotifService.class);
    }

    public static void getSnoozedNotification(final Context context,
                                              final NotifModel notifModel,
                                              final Callback2<Notification> callback) {
        // Package name and label are read before the cache lookup, so the callback only needs the
        // final locals.
        final String packageName = notifModel.getPackageName();
        final CharSequence appLabel = PackageUtils.getAppLabel(context, packageName);

        NotificationCache.getInstance(context).getNotificationAsync(context, notifModel, new Callback2<Notification>() {
            @Override
            public void accept(Notification contentNotification) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                // Appending to a StringBuilder turns the CharSequence label into a String; a null
                // label becomes the text "null".
                builder.setContentTitle(new StringBuilder().append(appLabel).toString());
                String defaultText = context.getString(R.string.generic_snoozed_notif_label);
                builder.setContentText(defaultText);
                builder.setSmallIcon(R.drawable.ic_list_48px);

                // The original's large icon is reused when present; otherwise the package's icon
                // from PackageUtils is converted to a bitmap.
                if (contentNotification.largeIcon != null) {
                    builder.setLargeIcon(contentNotification.largeIcon);
                } else {
                    // load from app
                    final Drawable appIcon = PackageUtils.getAppIcon(context, packageName);
                    final Bitmap bitmap = IconUtils.drawableToBitmap(context, appIcon);
                    builder.setLargeIcon(bitmap);
                }

                builder.setAutoCancel(true);
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

                Intent intent = new Intent(context, NLMainActivity.class);
                // Request code 1000 with flags 0: an existing matching PendingIntent for
                // NLMainActivity is returned as is rather than replaced.
                builder.setContentIntent(PendingIntent.getActivity(context, 1000, intent, 0));

                // Sound, stream type, LED color and LED timing are copied from the original, so
                // the rebuilt notification alerts the same way.
                builder.setSound(contentNotification.sound, contentNotification.audioStreamType);
                builder.setLights(contentNotification.ledARGB, contentNotification.ledOnMS, contentNotification.ledOffMS);
                Notification snoozedNotification = builder.build();
                callback.accept(snoozedNotification);
            }
        });
    }

    /**
     * Convenience method to get the ARGB color for colorPrimaryDark theme attribute.
     */
    public static int getPrimaryDarkColor(Context context) {
        return resolveThemeAttr(context, R.attr.colorPrimaryDark);
    }

    /**
     * resolveAttribute follows references (third argument true) and its boolean result is ignored,
     * so an attribute missing from the theme yields TypedValue's default data of 0.
     */
    static int resolveThemeAttr(Context context, int attributeResId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attributeResId, typedValue, true);
        return typedValue.data;
    }
}
