/*
 * Adds the notification fields introduced with API 24 to the persisted notification: the override
 * group key, the remote input history, the chronometer direction and the messaging-style
 * conversation. The capture constructor reads them from the StatusBarNotification and its extras,
 * turning the stored message bundles into Message objects. When a Notification is rebuilt,
 * applyBigContentView puts these fields on the builder before the parent chain runs, and
 * applyStyle builds a MessagingStyle once the parent styles decline. Its Parcel data follows
 * PersistNotifM's and comes before PersistNotifO's.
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

@TargetApi(24)
@JsonIgnoreProperties(ignoreUnknown = true)

public class PersistNotifN extends PersistNotifM {

    @JsonIgnore
    public static final Creator<PersistNotifN> CREATOR = new Creator<PersistNotifN>() {
        @Override
        public PersistNotifN createFromParcel(Parcel in) {
            return new PersistNotifN(in);
        }

        @Override
        public PersistNotifN[] newArray(int size) {
            return new PersistNotifN[size];
        }
    };

    @JsonProperty("overrideGroupKey")           public String overrideGroupKey;
    @JsonProperty("chronometerCountsDown")          public boolean chronometerCountsDown;
    @JsonProperty("remoteInputHistory")             public String[] remoteInputHistory;
    @JsonProperty("userDisplayName")                public String userDisplayName;
    @JsonProperty("conversationTitle")              public String conversationTitle;
    /**
     * Starts empty, so a notification without messages has an empty list. A Parcel holding a null
     * list gives null on reading, and applyStyle handles that.
     */
    @JsonProperty("messages")                       public List<Message> messages = new ArrayList<>();

    public PersistNotifN() {  super(); }

    protected PersistNotifN(Parcel in) {
        // Reads must follow writeToParcel's order exactly, after everything PersistNotifM reads.
        super(in);
        overrideGroupKey = in.readString();
        chronometerCountsDown = in.readByte() != 0;
        remoteInputHistory = in.createStringArray();
        userDisplayName = in.readString();
        conversationTitle = in.readString();
        messages = in.createTypedArrayList(Message.CREATOR);
    }

    public PersistNotifN(StatusBarNotification notif, Context context) {
        super(notif, context);
        Bundle extras = NotificationCompat.getExtras(notif.getNotification());
        this.overrideGroupKey = notif.getOverrideGroupKey();
        this.remoteInputHistory = StringUtils.toStringArray(extras.getCharSequenceArray(Notification.EXTRA_REMOTE_INPUT_HISTORY));
        // Missing extras give null strings and false for the chronometer flag.
        this.chronometerCountsDown = extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN);
        this.userDisplayName = extras.getString(Notification.EXTRA_SELF_DISPLAY_NAME);
        this.conversationTitle = extras.getString(Notification.EXTRA_CONVERSATION_TITLE);
        Parcelable[] parcelableArray = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        // Each Bundle in the array becomes a Message, and entries without text and time are
        // skipped; when the extras hold no array, the list stays empty.
        if (parcelableArray != null && parcelableArray instanceof Parcelable[]) {
            messages = Message.fromParcelables(parcelableArray);
        }
    }

    @Override
    protected Notification applyBigContentView(Context context, Context packageContext, Notification.Builder builder) {
        builder.setRemoteInputHistory(remoteInputHistory);
        builder.setChronometerCountDown(chronometerCountsDown);
        Notification notification = super.applyBigContentView(context, packageContext, builder);
        // If the Notification returned by the parent chain lacks a content view or a big content
        // view, one is created from this same builder, which by then carries the history and
        // chronometer settings.
        if (notification.contentView == null) notification.contentView = builder.createContentView();
        if (notification.bigContentView == null) notification.bigContentView = builder.createBigContentView();
        return notification;
    }

    @Override
    protected boolean applyStyle(String style, Notification.Builder builder) {
        // Parent styles are tried first. Only if none applies is the style name compared with
        // MessagingStyle, and a null or empty name returns false.
        boolean applied = super.applyStyle(style, builder);
        if (applied) return true;

        if (!TextUtils.isEmpty(style)) {
            switch (style) {
                case "android.app.Notification$MessagingStyle":
                    // The user display name becomes the style's user. Each stored Message is
                    // re-added in list order with its text, time, sender and any attached data.
                    Notification.MessagingStyle messagingStyle = new Notification.MessagingStyle(userDisplayName);
                    messagingStyle.setConversationTitle(conversationTitle);
                    if (messages != null) {
                        for (Message message : messages) {
                            Notification.MessagingStyle.Message msg = new Notification.MessagingStyle.Message(message.text, message.timestamp, message.sender);
                            msg.setData(message.dataMimeType, message.dataUri);
                            messagingStyle.addMessage(msg);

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
        // Written after PersistNotifM's data, in the order the Parcel constructor reads it.
        dest.writeString(overrideGroupKey);
        dest.writeByte((byte) (chronometerCountsDown ? 1 : 0));
        dest.writeStringArray(remoteInputHistory);
        dest.writeString(userDisplayName);
        dest.writeString(conversationTitle);
        dest.writeTypedList(messages);
    }
}
