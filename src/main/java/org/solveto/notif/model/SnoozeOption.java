/*
 * Packs a snooze choice into an Anchor and a minute count, which moves between components as a
 * Parcelable and is ordered by SnoozeOptionComparator. Equality, hashing, ordering and parcelling
 * all read type and minutes. anchor is set alongside type by the value constructor but is read
 * nowhere in this class.
 */
package org.solveto.notif.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

/**
 * A snooze choice: AT_TIME a time of day (minutes = hour * 60 + minute), or FROM_NOW a number of
 * minutes from now. Stored by Settings2 through JsonUtils, which reads and writes the fields.
 */
public class SnoozeOption implements Parcelable {

    public enum Anchor {
        AT_TIME,
        FROM_NOW
    }

    public Anchor type;
    public Anchor anchor;
    public int minutes;

    /**
     * Leaves type and anchor null and minutes at 0.
     */
    public SnoozeOption() {
    }

    public SnoozeOption(Anchor anchor, int minutes) {
        this.type = anchor;
        this.anchor = anchor;
        this.minutes = minutes;
    }

    /**
     * Example: hour 7 and minute 30 give 450 minutes; getHour then returns 450 / 60 = 7 and
     * getMinute returns 450 % 60 = 30.
     */
    public SnoozeOption(Anchor anchor, int hour, int minute) {
        this(anchor, hour * 60 + minute);
    }

    /**
     * Uses integer division, so a FROM_NOW of 90 minutes reads as hour 1 with getMinute 30.
     */
    public int getHour() {
        return minutes / 60;
    }

    public int getMinute() {
        return minutes % 60;
    }

    public int hour() {
        return getHour();
    }

    public int minute() {
        return getMinute();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SnoozeOption)) {
            return false;
        }
        SnoozeOption other = (SnoozeOption) o;
        // anchor takes no part, so two options are equal whenever type and minutes match.
        return type == other.type && minutes == other.minutes;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal options hash alike.
        return 31 * (type == null ? 0 : type.hashCode()) + minutes;
    }

    @Override
    public String toString() {
        return type + ":" + minutes;
    }

    /**
     * Times of day first, then durations from now; each ascending by minutes.
     */
    public static class SnoozeOptionComparator implements Comparator<SnoozeOption> {
        @Override
        public int compare(SnoozeOption lhs, SnoozeOption rhs) {
            if (lhs.type != rhs.type) {
                // Example: AT_TIME 600 sorts before FROM_NOW 15 whatever the minutes. Between two
                // FROM_NOW options, 15 comes before 30.
                return lhs.type == Anchor.AT_TIME ? -1 : 1;
            }
            return Integer.compare(lhs.minutes, rhs.minutes);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the ordinal, then the minutes; createFromParcel reads them back in that same
        // order.
        dest.writeInt(type.ordinal());
        dest.writeInt(minutes);
    }

    public static final Creator<SnoozeOption> CREATOR = new Creator<SnoozeOption>() {
        @Override
        public SnoozeOption createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the ordinal is read before the minutes,
            // matching writeToParcel.
            return new SnoozeOption(Anchor.values()[in.readInt()], in.readInt());
        }

        @Override
        public SnoozeOption[] newArray(int size) {
            return new SnoozeOption[size];
        }
    };
}
