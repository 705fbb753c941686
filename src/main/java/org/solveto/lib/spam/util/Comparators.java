/*
 * Orders status bar notifications by post time in ascending order, so a list sorted with it starts
 * with the oldest posting.
 */
package org.solveto.lib.spam.util;

import android.service.notification.StatusBarNotification;

import java.util.Comparator;

public class Comparators {

  public static class PostTimeComparator implements Comparator<StatusBarNotification> {
    public int compare(StatusBarNotification lhs, StatusBarNotification rhs) {
      return comparePostTime(lhs, rhs);
    }

    public int comparePostTime(StatusBarNotification a, StatusBarNotification b) {
      // Long.compare avoids the overflow that subtracting two long timestamps and casting to int
      // could give.
      return Long.compare(a.getPostTime(), b.getPostTime());
    }
  }

}
