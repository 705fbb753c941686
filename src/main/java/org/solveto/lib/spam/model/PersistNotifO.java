/*
 * Adds the notification fields of API 26 to the persisted notification: historic messages, channel
 * id, badge icon type, group alert behavior, settings text, shortcut id and timeout. The capture
 * constructor copies them from the StatusBarNotification. applyBigContentView puts them on the
 * builder before the API 24 and earlier layers add theirs, and applyStyle builds a MessagingStyle
 * that carries both current and historic messages. Its Parcel data is written after all of
 * PersistNotifN's.
 */
package org.solveto.lib.spam.model;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solveto.lib.spam.util.StringUtils;

@TargetApi(26)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PersistNotifO extends PersistNotifN {


    @JsonIgnore
    public static final Creator<PersistNotifO> CREATOR = new Creator<PersistNotifO>() {
        @Override
        public PersistNotifO createFromParcel(Parcel in) {
            return new PersistNotifO(in);
        }

        @Override
        public PersistNotifO[] newArray(int size) {
            return new PersistNotifO[size];
        }
    };

    @JsonProperty("historicMessages")           public List<Message> historicMessages = new ArrayList<>();
    /**
     * These defaults hold when an object comes from the no-argument constructor and a field is
     * absent: no badge icon, and alerts for every member of a group.
     */
    @JsonProperty("badgeIconType")              public int badgeIconType = Notification.BADGE_ICON_NONE;
    @JsonProperty("channelId")                  public String channelId;
    @JsonProperty("groupAlertBehavior")         public int groupAlertBehavior = Notification.GROUP_ALERT_ALL;
    @JsonProperty("settingsText")               public String settingsText;
    @JsonProperty("shortcutId")                 public String shortcutId;
    @JsonProperty("timeoutAfter")               public long timeoutAfter;

    public PersistNotifO() { super(); }

    protected PersistNotifO(Parcel in) {
        super(in);
        // Reads must follow writeToParcel's order, after all of PersistNotifN's fields.
        historicMessages = in.createTypedArrayList(Message.CREATOR);
        badgeIconType = in.readInt();
        channelId = in.readString();
        groupAlertBehavior = in.readInt();
        settingsText = in.readString();
        shortcutId = in.readString();
        timeoutAfter = in.readLong();
    }

    public PersistNotifO(StatusBarNotification notif, Context context) {
        super(notif, context);
        Notification notification = notif.getNotification();
        Bundle extras = NotificationCompat.getExtras(notification);
        Parcelable[] parcelableArray = extras.getParcelableArray(Notification.EXTRA_HISTORIC_MESSAGES);
        // Uses the same conversion as for current messages: bundles lacking text or time are
        // dropped, and with no array the list stays empty.
        if (parcelableArray != null && parcelableArray instanceof Parcelable[]) {
            historicMessages = Message.fromParcelables(parcelableArray);
        }

        this.badgeIconType = notification.getBadgeIconType();
        this.channelId = notification.getChannelId();
        this.groupAlertBehavior = notification.getGroupAlertBehavior();
        this.settingsText = StringUtils.toStringOrNull(notification.getSettingsText());
        this.shortcutId = notification.getShortcutId();
        this.timeoutAfter = notification.getTimeoutAfter();
    }

    @Override
    protected Notification applyBigContentView(Context context, Context packageContext, Notification.Builder builder) {
        // Set before delegating, so the parent chain, including PersistNotifN's content-view
        // creation, works on a builder that already has these values.
        builder.setBadgeIconType(this.badgeIconType);
        builder.setChannelId(this.channelId);
        builder.setGroupAlertBehavior(this.groupAlertBehavior);
        builder.setSettingsText(this.settingsText);
        builder.setShortcutId(this.shortcutId);
        builder.setTimeoutAfter(this.timeoutAfter);
        return super.applyBigContentView(context, packageContext, builder);
    }

    @Override
    protected boolean applyStyle(String style, Notification.Builder builder) {
        // Parent classes get the first chance to apply any style but the messaging style, which
        // is built here so that it keeps the historic messages.
        boolean applied = !"android.app.Notification$MessagingStyle".equals(style) && super.applyStyle(style, builder);
        if (applied) return true;

        // Trace: for the MessagingStyle name the parent chain is skipped and the case below builds
        // the style. For any other name the parent's result stands, and if the parent returned
        // false the switch ends in default with false. A null or empty name also yields false.
        if (!TextUtils.isEmpty(style)) {
            switch (style) {
                case "android.app.Notification$MessagingStyle":
                    Notification.MessagingStyle messagingStyle = new Notification.MessagingStyle(userDisplayName);
                    messagingStyle.setConversationTitle(conversationTitle);
                    if (messages != null) {
                        for (Message message : messages) {
                            Notification.MessagingStyle.Message msg = new Notification.MessagingStyle.Message(message.text, message.timestamp, message.sender);
                            msg.setData(message.dataMimeType, message.dataUri);
                            messagingStyle.addMessage(msg);

                        }
                    }
                    // Historic messages go in after the current ones, each with its attached data,
                    // through addHistoricMessage so they stay apart from the current conversation.
                    if (historicMessages != null) {
                        for (Message message : historicMessages) {
                            Notification.MessagingStyle.Message msg = new Notification.MessagingStyle.Message(message.text, message.timestamp, message.sender);
                            msg.setData(message.dataMimeType, message.dataUri);
                            messagingStyle.addHistoricMessage(msg);

                        }
                    }
                    builder.setStyle(messagingStyle);
                    applied = true;
                    break;
                default:
                    applied = false;
            }
        }

        return applied;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Appended after PersistNotifN's data; the Parcel constructor reads the same seven fields
        // in this order.
        dest.writeTypedList(historicMessages);
        dest.writeInt(badgeIconType);
        dest.writeString(channelId);
        dest.writeInt(groupAlertBehavior);
        dest.writeString(settingsText);
        dest.writeString(shortcutId);
        dest.writeLong(timeoutAfter);
    }
}
