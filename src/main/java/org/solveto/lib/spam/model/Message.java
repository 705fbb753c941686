/*
 * Carries one chat message (text, time, sender, optional attached data and extras) between a
 * notification's extras Bundle, JSON and a Parcel. fromParcelables turns a notification's array of
 * message Bundles into a list through fromBundle, which builds a Message only from well-formed
 * bundles. JSON uses the m-prefixed property names and leaves extras out, while the Parcel form
 * keeps them.
 */
package org.solveto.lib.spam.model;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Message implements Parcelable {

    @JsonProperty("mText") public String text;
    @JsonProperty("mTimestamp") public long timestamp;
    @JsonProperty("mSender") public String sender;
    @JsonProperty("mDataMimeType") public String dataMimeType;
    @JsonProperty("mDataUri") public Uri dataUri;
    /**
     * Left out of JSON, so extras are lost on a JSON round trip but kept across a Parcel.
     */
    @JsonIgnore private Bundle extras = new Bundle();

    public Message() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them, with extras between
     * sender and dataMimeType; any mismatch shifts every later read.
     */
    protected Message(Parcel in) {
        text = in.readString();
        timestamp = in.readLong();
        sender = in.readString();
        extras = in.readBundle();
        dataMimeType = in.readString();
        dataUri = in.readParcelable(Uri.class.getClassLoader());
    }

    public Message(String text, long timestamp, String sender) {
        this.text = text;
        this.timestamp = timestamp;
        this.sender = sender;
    }

    public Message setData(String dataMimeType, Uri dataUri) {
        this.dataMimeType = dataMimeType;
        this.dataUri = dataUri;
        return this;
    }

    public Bundle getExtras() {
        // Returns the live Bundle rather than a copy, so fromBundle and other callers add into it
        // directly.
        return extras;
    }

    @JsonIgnore
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    static List<Message> fromParcelables(Parcelable[] parcelables) {
        // Non-Bundle entries and bundles that fromBundle rejects are skipped, so the list can be
        // shorter than the array; the array itself must not be null.
        List<Message> result = new ArrayList<>(parcelables.length);
        for (int i = 0; i < parcelables.length; i++) {
            if (parcelables[i] instanceof Bundle) {
                Message message = fromBundle((Bundle) parcelables[i]);
                if (message != null) {
                    result.add(message);
                }
            }
        }
        return result;
    }

    static Message fromBundle(Bundle bundle) {
        try {
            // Both "text" and "time" must be present, while "sender" is optional; a bundle
            // {text="hi", time=5} gives Message("hi", 5, null).
            if (bundle.containsKey("text") && bundle.containsKey("time")) {
                final CharSequence text = bundle.getCharSequence("text");
                final CharSequence sender = bundle.getCharSequence("sender");
                Message message = new Message(
                        text != null ? text.toString() : null,
                        bundle.getLong("time"),
                        sender != null ? sender.toString() : null);
                // Data is attached only when both the MIME type and the URI are present; either
                // one alone is ignored.
                if (bundle.containsKey("type") && bundle.containsKey("uri")) {
                    message.setData(bundle.getString("type"), (Uri) bundle.getParcelable("uri"));
                }
                if (bundle.containsKey("extras")) {
                    message.getExtras().putAll(bundle.getBundle("extras"));
                }
                return message;
            }
        } catch (ClassCastException e) {
            // malformed message bundle, treated as no message
        }
        // Reached both for a bundle missing a required key and for one whose values had the wrong
        // type.
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeLong(timestamp);
        dest.writeString(sender);
        dest.writeBundle(extras);
        dest.writeString(dataMimeType);
        dest.writeParcelable(dataUri, flags);
    }
}
