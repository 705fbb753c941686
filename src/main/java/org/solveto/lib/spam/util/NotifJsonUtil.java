/*
 * Turns a status-bar notification into a JSON-ready tree describing what its layouts show. The
 * notification-level convert records the package and the current local time. It then inflates each
 * RemoteViews layout the notification carries: content, big content and ticker, plus heads-up when
 * the SDK is above Lollipop. Each inflated hierarchy is walked breadth-first, and every leaf view
 * becomes an entry with its id in hex, its resource name when it can be resolved, and the text of
 * a button or text view. The nested classes are public-field holders whose null fields are left
 * out when Jackson writes them.
 */
package org.solveto.lib.spam.util;

import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.List;

public class NotifJsonUtil {

    public static NotifJson convert(Context context, StatusBarNotification sbn) {
        NotifJson ret;
        if (sbn == null) {
            ret = null;
        } else {
            String packageName = sbn.getPackageName();
            Notification notification = sbn.getNotification();

            // Uses the default locale, and the time recorded is when the dump is made, not when
            // the notification was posted.
            SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm");
            String curTimeString = f.format(new Date());

            ret = new NotifJson(packageName, curTimeString);
            ret.setContentView(convert(context, notification.contentView));
            ret.setBigContentView(convert(context, notification.bigContentView));
            ret.setTickerView(convert(context, notification.tickerView));
            // The comparison is strictly greater, so on API 21 itself the heads-up view is not
            // converted.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                ret.setHeadsUpContentView(convert(context, notification.headsUpContentView));
            }
        }
        return ret;
    }

    public static NotifRemoteViewJson convert(Context context, RemoteViews rv) {
        NotifRemoteViewJson json = null;
        if (rv != null) {
            // Inflates the remote layout locally with no parent so that its real views can be
            // inspected.
            View v = rv.apply(context, null);
            json = convert(context, v);
        }
        return json;
    }

    /**
     * v must not be null, because ArrayDeque rejects null elements. Group views only enqueue their
     * children, so only leaves produce entries, listed level by level.
     */
    public static NotifRemoteViewJson convert(Context context, View v) {
        NotifRemoteViewJson ret = new NotifRemoteViewJson();
        Deque<View> queue = new ArrayDeque<>();
        queue.offerLast(v);
        List<NotifViewJson> viewJsons = new ArrayList<>();
        while (!queue.isEmpty()) {
            View view = queue.pollFirst();
            // An empty ViewGroup contributes nothing, not even an entry of its own.
            if (view instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) view;
                for (int i = 0; i < g.getChildCount(); i++) {
                    View c = g.getChildAt(i);
                    queue.offerLast(c);
                }
            } else {
                String idHex = getResIdHex(view.getId());
                String idName = getResIdName(context, view.getId());
                String label = null;

                // Button is checked first even though it extends TextView; both branches read
                // getText the same way, and empty text leaves label null, so it is omitted from
                // the JSON.
                if (view instanceof Button) {
                    Button b = (Button) view;
                    CharSequence text = b.getText();
                    if (!TextUtils.isEmpty(text)) {
                        label = text.toString();
                    }
                } else if (view instanceof TextView) {
                    TextView tv = (TextView) view;
                    CharSequence text = tv.getText();
                    if (!TextUtils.isEmpty(text)) {
                        label = text.toString();
                    }
                }

                // A view with no id still gets an entry: idHex is "ffffffff" for NO_ID (-1) and
                // idName is null.
                NotifViewJson curView = new NotifViewJson(idHex, idName, label);
                viewJsons.add(curView);
            }

        }

        ret.addAll(viewJsons);
        return ret;
    }

    /**
     * Gives unsigned hex without padding, for example 0x7f0a0012 becomes "7f0a0012".
     */
    public static String getResIdHex(int resId) {
        return Integer.toHexString(resId);
    }

    /**
     * Returns null for NO_ID. It returns an empty string when the id has no package byte, the
     * Resources object is null or a lookup fails; otherwise it returns package:type/entry.
     */
    public static String getResIdName(final Context pContext, final int pId) {
        String name = null;
        if (pId != View.NO_ID) {
            String pkgname = null;
            String typename = null;
            String entryname = null;
            StringBuilder out = new StringBuilder();
            Resources r = pContext.getResources();

            if (resourceHasPackage(pId) && r != null) {

                // The top byte is the package id: 0x7f maps to the literal "app" and 0x01 to
                // "android", and any other value asks Resources for the package name.
                int m = pId & 0xff000000;
                try {
                    switch (m) {
                        case 0x7f000000:
                            pkgname = "app";
                            break;
                        case 0x01000000:
                            pkgname = "android";
                            break;
                        default:
                            pkgname = r.getResourcePackageName(pId);
                            break;
                    }
                    typename = r.getResourceTypeName(pId);
                    entryname = r.getResourceEntryName(pId);
                    // Appending only after all three lookups have succeeded means a
                    // NotFoundException leaves the name empty rather than half-built.
                    out.append(pkgname).append(":");
                    out.append(typename).append("/");
                    out.append(entryname);
                } catch (Resources.NotFoundException e) {
                }
            }
            name = out.toString();
        }
        return name;
    }

    public static boolean resourceHasPackage(final int pResId) {
        // The unsigned shift isolates the top byte. For example, 0x7f0a0012 >>> 24 is 0x7f, which
        // is nonzero, so the result is true; any id below 0x01000000 gives false.
        return (pResId >>> 24) != 0;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class NotifJson {
        /**
         * No-argument constructor that Jackson can use to create instances when reading.
         */
        public NotifJson() {
            // no-op
        }

        public NotifJson(String packageName, String time) {
            this.packageName = packageName;
            this.time = time;
        }

        public String packageName;
        public String time;
        /**
         * Starts as "unsure" and is written unless setCat sets it to null; convert never changes
         * it.
         */
        public String cat = "unsure";
        public NotifRemoteViewJson contentView;
        public NotifRemoteViewJson bigContentView;
        public NotifRemoteViewJson tickerView;
        public NotifRemoteViewJson headsUpContentView;

        public void setCat(String cat) {
            this.cat = cat;
        }

        public void setContentView(NotifRemoteViewJson contentView) {
            this.contentView = contentView;
        }

        public void setBigContentView(NotifRemoteViewJson bigContentView) {
            this.bigContentView = bigContentView;
        }

        public void setTickerView(NotifRemoteViewJson tickerView) {
            this.tickerView = tickerView;
        }

        public void setHeadsUpContentView(NotifRemoteViewJson headsUpContentView) {
            this.headsUpContentView = headsUpContentView;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class NotifRemoteViewJson {

        public void add(NotifViewJson v) {
            views.add(v);
        }

        public void addAll(Collection<NotifViewJson> items) {
            views.addAll(items);
        }

        /**
         * Starts as an empty list, so add and addAll need no null check, and an empty list is
         * still written because it is not null.
         */
        public List<NotifViewJson> views = new ArrayList<>();
    }


    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class NotifViewJson {

        /**
         * No-argument constructor that Jackson can use to create instances when reading.
         */
        public NotifViewJson() {
            // no-op
        }

        public NotifViewJson(String idHex, String idName, String label) {
            this.idHex = idHex;
            this.idName = idName;
            this.label = label;
        }

        public String idHex;
        public String idName;
        public String label;
    }
}
