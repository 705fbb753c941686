/*
 * Wraps one persisted notification with per-item status flags for display and search, and can be
 * passed between components as a Parcel. Identity, equality and hashing all come from the wrapped
 * notification's timestamp, so two models of the same post compare equal whatever their flags.
 * matches finds the model for a notification given by id, package, tag and key. The
 * buildNotification overloads hand off to the wrapped object to rebuild a posted Notification.
 */
package org.solveto.lib.spam.model;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import org.solveto.lib.search.SearchableItem;

public class NotifModel implements Parcelable, SearchableItem {

    //region Notification items

    private PersistNotifBase notif;

    private boolean cleared = false;
    private boolean silent = false;
    private boolean grouped = false;
    private boolean ongoing = false;

    /**
     * Boxed so that null can mean not yet known; the public constructor sets alerted to false but
     * leaves seen null.
     */
    private Boolean seen = null;
    private Boolean alerted = null;

    private boolean dismissed = false;
    private boolean visible = false;

    //endregion

    protected NotifModel(Parcel in) {
        // Reads in the order writeToParcel writes. seen and alerted use readValue, so a null
        // written by writeValue comes back as null rather than false.
        notif = in.readParcelable(PersistNotifBase.class.getClassLoader());
        cleared = in.readByte() != 0;
        silent = in.readByte() != 0;
        grouped = in.readByte() != 0;
        ongoing = in.readByte() != 0;
        seen = (Boolean) in.readValue(Boolean.class.getClassLoader());
        alerted = (Boolean) in.readValue(Boolean.class.getClassLoader());
        dismissed = in.readByte() != 0;
        visible = in.readByte() != 0;
    }

    public static final Creator<NotifModel> CREATOR = new Creator<NotifModel>() {
        @Override
        public NotifModel createFromParcel(Parcel in) {
            return new NotifModel(in);
        }

        @Override
        public NotifModel[] newArray(int size) {
            return new NotifModel[size];
        }
    };

    public long getId() {
        return notif.getTimestamp();
    }

    public NotifModel(PersistNotifBase notif) {
        this.notif = notif;
        this.cleared = false;
        this.grouped = false;
        this.ongoing = false;
        this.alerted = false;
        this.visible = false;
    }

    @TargetApi(23)
    public Notification buildNotification(Context context, Notification.Action[] actions){
        return notif.buildCompatNotification(context, actions);
    }

    public Notification buildNotification(Context context, NotificationCompat.Action[] actions){
        return notif.buildCompatNotification(context, actions);
    }

    public PersistNotifBase getNotif() {
        return notif;
    }

    public long getTimestamp() {
        return notif.postTime;
    }

    public int getFlags() {
        return notif.flags;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public boolean isOngoing() {
        return ongoing;
    }

    public int getNotificationId() {
        return this.notif.notificationId;
    }

    public String getPackageName() {
        return this.notif.packageName;
    }

    public String getTag() {
        return this.notif.tag;
    }

    @TargetApi(21)
    public String getKey() {
        return this.notif.key;
    }

    public boolean matches(int id, String packageName, String tag, String key) {
        // An id of -1 matches any notification id, while package and tag must match exactly, with
        // two nulls counting as equal. Example: matches(-1, pkg, null, "k") on API 19 is true for
        // any model of pkg with no tag, since the key is not checked there.
        if ((id == -1 || this.notif.notificationId == id) &&
                TextUtils.equals(this.notif.packageName, packageName) &&
                TextUtils.equals(this.notif.tag, tag)) {
            // the key is only compared when one is given and from Lollipop on
            return (key == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ||
                    TextUtils.equals(this.notif.key, key);
        }

        return false;
    }

    @Override
    public String[] getTags() {
        // Returns null, so this item offers no tags to search.
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NotifModel notifModel = (NotifModel) o;

        return getId() == notifModel.getId();

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the way Long.hashCode does; for id 0x100000001 the high
        // and low halves are both 1 and cancel, giving 0.
        return (int) (getId() ^ (getId() >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the Parcel constructor's order: the notification first (written with flags
        // 0), then the four plain flags, the two nullable values, then dismissed and visible.
        dest.writeParcelable(notif, 0);
        dest.writeByte((byte) (cleared ? 1 : 0));
        dest.writeByte((byte) (silent ? 1 : 0));
        dest.writeByte((byte) (grouped ? 1 : 0));
        dest.writeByte((byte) (ongoing ? 1 : 0));
        dest.writeValue(seen);
        dest.writeValue(alerted);
        dest.writeByte((byte) (dismissed ? 1 : 0));
        dest.writeByte((byte) (visible ? 1 : 0));
    }
}
