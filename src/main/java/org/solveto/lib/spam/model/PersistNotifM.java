/*
 * Extends the persisted notification with the Icon objects that API 23 adds: the small icon, the
 * large icon and the big-picture large icon, taken from a StatusBarNotification. When a
 * Notification is rebuilt, these icons override what the base builder set, and the big-picture
 * style can show the Icon form of the large icon. Its Parcel form is the base's data followed by
 * the three icons. The API 24 and 26 subclasses append their own fields after these.
 */
package org.solveto.lib.spam.model;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@TargetApi(23)
@JsonIgnoreProperties(ignoreUnknown = true)

public class PersistNotifM extends PersistNotifBase {

    @JsonIgnore
    public static final Creator<PersistNotifM> CREATOR = new Creator<PersistNotifM>() {
        @Override
        public PersistNotifM createFromParcel(Parcel in) {
            return new PersistNotifM(in);
        }

        @Override
        public PersistNotifM[] newArray(int size) {
            return new PersistNotifM[size];
        }
    };

    public PersistNotifM() {
        super();
    }

    @JsonIgnore
    public Icon smallIcon;
    @JsonIgnore
    public Icon largeIcon2;
    @JsonIgnore
    public Icon bigLargeIcon2;

    public PersistNotifM(StatusBarNotification notif, Context context) {
        super(notif, context);
        Notification notification = notif.getNotification();
        Bundle extras = NotificationCompat.getExtras(notification);
        this.smallIcon = notification.getSmallIcon();
        this.largeIcon2 = notification.getLargeIcon();
        // Read from the extras Bundle, and null when the extras hold no big large icon.
        this.bigLargeIcon2 = extras.getParcelable(Notification.EXTRA_LARGE_ICON_BIG);
    }

    @Override
    public void clearBitmaps() {
        // The base clears its own bitmaps first; the Icon references are then dropped as well.
        super.clearBitmaps();
        this.smallIcon = null;
        this.largeIcon2 = null;
        this.bigLargeIcon2 = null;
    }

    @Override
    @TargetApi(23)
    protected Notification.Builder buildCompatBuilderNotification(Context context, Context packageContext, Notification.Action[] actions) {
        Notification.Builder builder = super.buildCompatBuilderNotification(context, packageContext, actions);
        // Applied after the base builder has run, so a captured Icon replaces any small or large
        // icon the base set; a null Icon leaves the base's choice in place.
        if (this.smallIcon != null) {
            builder.setSmallIcon(this.smallIcon);
        }

        if (this.largeIcon2 != null) {
            builder.setLargeIcon(this.largeIcon2);
        }
        return builder;
    }

    @Override
    protected Notification.Style createBigPictureStyle(Notification.Builder builder) {
        Notification.BigPictureStyle style = (new Notification.BigPictureStyle(builder))
                .setBigContentTitle(bigTitle)
                .bigPicture(bigPicture);
        if (hasSetSummaryText) {
            style.setSummaryText(summaryText);
        }

        if (hasBigLargeIcon) {
            // From M on the Icon form is used, otherwise the inherited bigLargeIcon field. The
            // summary text above is set only when the base recorded that one was set, so an unset
            // summary is not replaced by null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                style.bigLargeIcon(this.bigLargeIcon2);
            } else {
                style.bigLargeIcon(bigLargeIcon);
            }
        }

        return style;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The icons follow the base fields, and the Parcel constructor reads them back in this
        // same order.
        dest.writeParcelable(smallIcon, flags);
        dest.writeParcelable(largeIcon2, flags);
        dest.writeParcelable(bigLargeIcon2, flags);
    }

    protected PersistNotifM(Parcel in) {
        super(in);
        smallIcon = in.readParcelable(Icon.class.getClassLoader());
        largeIcon2 = in.readParcelable(Icon.class.getClassLoader());
        bigLargeIcon2 = in.readParcelable(Icon.class.getClassLoader());
    }

}
