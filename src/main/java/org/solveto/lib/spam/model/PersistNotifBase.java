/*
 * Captures a posted status-bar notification as a flat snapshot that can be stored and later turned
 * back into a notification. The StatusBarNotification constructor copies identity, text, icon,
 * progress, alert and group data from the notification and its extras, renders any app-supplied
 * RemoteViews into a bitmap, infers a style template if none was recorded, and looks up the source
 * app's label data. Snapshots travel either as Jackson JSON, where bitmaps are left out, or
 * through a Parcel, which carries most bitmaps. JSON in the older key format fills private legacy
 * fields that applyDeprecatedFields moves into the current ones. Both buildCompatNotification
 * overloads build against a context wrapper that reports the captured package name, then overwrite
 * the result's flags with the stored value.
 */
package org.solveto.lib.spam.model;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.solveto.lib.spam.LibResources.DimenIds;
import org.solveto.lib.spam.LibResources.LayoutIds;
import org.solveto.lib.spam.LibResources.ViewIds;
import org.solveto.lib.spam.ui.NotificationContainer;
import org.solveto.lib.spam.util.NotificationUtils;
import org.solveto.lib.spam.util.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.CLASS, property = "@class")
public class PersistNotifBase implements Parcelable {

    // notification attributes

    @JsonProperty("pkg")
    public String packageName;

    @JsonProperty("id")
    public int notificationId;

    @JsonProperty("tag")
    public String tag;

    @JsonProperty("uid")
    public int userId;

    /**
     * Not in JSON but carried through the Parcel. Nothing sets it to anything but false.
     */
    @JsonIgnore
    public boolean ongoing;

    /**
     * Only filled on Lollipop and later; on older systems it keeps the null set by the
     * constructor.
     */
    @JsonProperty("key")
    public String key;

    /**
     * Both the default and the capture constructors set this to -1; it changes only through
     * setTimestamp or the Parcel constructor. It is kept out of JSON but written to the Parcel.
     */
    @JsonIgnore
    public long timestamp;

    // notification basic fields

    @JsonProperty("postTime")
    public long postTime;

    /**
     * The current text fields use keys ending in "2"; the plain keys such as "title" are bound to
     * the legacy CharSequence fields further down.
     */
    @JsonProperty("title2")
    public String title;

    @JsonProperty("text2")
    public String text;

    @JsonProperty("subText2")
    public String subText;

    @JsonProperty("infoText2")
    public String infoText;

    @JsonProperty("persons")
    public String[] persons;

    @JsonProperty("tickerText2")
    public String tickerText;

    /**
     * Filled only when capturing below Android M. On M and later it stays 0, the same as appIcon,
     * largeIcon and bigLargeIcon, which stay null.
     */
    @JsonProperty("smallIconResId")
    public int smallIconResId;

    @JsonProperty("iconLevel")
    public int iconLevel;

    /**
     * Bitmaps are never written to JSON, so after a JSON reload this and the other bitmap fields
     * are null.
     */
    @JsonIgnore
    public Bitmap largeIcon;

    @JsonProperty("progress")
    public int progress;

    @JsonProperty("progressMax")
    public int progressMax;

    @JsonProperty("progressIndeterminate")
    public boolean progressIndeterminate;

    @JsonProperty("showChronometer")
    public boolean showChronometer;

    @JsonProperty("when")
    public long when;

    @JsonProperty("showWhen")
    public boolean showWhen;

    @JsonProperty("color")
    public int color;

    @JsonProperty("number")
    public int number;

    @JsonProperty("vibrate")
    public long[] vibrate;

    @JsonProperty("ledARGB")
    public int ledArgb;

    @JsonProperty("ledOnMS")
    public int ledOnMs;

    @JsonProperty("ledOffMS")
    public int ledOffMs;

    @JsonProperty("defaults")
    public int defaults;

    @JsonProperty("priority")
    public int priority;

    /**
     * Raw Notification.flags of the source. applyFlags copies it onto every rebuilt notification
     * after build, replacing whatever the builder computed.
     */
    @JsonProperty("flags")
    public int flags;

    @JsonProperty("category")
    public String category;

    @JsonProperty("group")
    public String group;

    @JsonProperty("groupSummary")
    public boolean groupSummary;

    @JsonProperty("sortKey")
    public String sortKey;

    // notification content fields

    @JsonProperty("hasMediaSession")
    public boolean hasMediaSession;

    /**
     * Platform style class name taken from the template extra, or inferred by
     * setTemplateFromContent; both applyStyle variants switch on this exact string.
     */
    @JsonProperty("templateClass")
    public String templateClass;

    @JsonProperty("bigTitle2")
    public String bigTitle;

    @JsonProperty("bigText2")
    public String bigText;

    /**
     * Records whether the summary key was present at all, even with a null value, so the styles
     * call setSummaryText only when the source did.
     */
    @JsonProperty("hasSetSummaryText")
    public boolean hasSetSummaryText;

    @JsonProperty("summaryText2")
    public String summaryText;

    /**
     * Same presence idea for the big large icon; note the JSON key is "hasSetBigLargeIcon" while
     * the field is named hasBigLargeIcon.
     */
    @JsonProperty("hasSetBigLargeIcon")
    public boolean hasBigLargeIcon;

    @JsonIgnore
    public Bitmap bigLargeIcon;

    @JsonIgnore
    public Bitmap bigPicture;

    @JsonProperty("lines2")
    public String[] lines;

    // remote views data
    // note: we are storing the bitmap in memory only, so don't serialise it
    @JsonIgnore
    public Bitmap customViewBitmap;

    // App info fields

    @JsonProperty("appInfoLabelRes")
    public int appInfoLabelRes;

    /**
     * Set to the package name when the app lookup fails during capture; in that case the label
     * fields stay null and appInfoLabelRes stays 0.
     */
    @JsonProperty("appInfoName")
    public String appInfoName;

    @JsonProperty("appInfoLabel")
    public String appInfoLabel;

    @JsonProperty("appInfoNonLocalizedLabel")
    public String appInfoNonLocalizedLabel;

    /**
     * The small icon drawn into a square bitmap by loadIcon, and only when capturing below M. It
     * is not written to the Parcel, so a parcelled copy loses it.
     */
    @JsonIgnore
    public Bitmap appIcon;

    // Various

    @JsonProperty(value = "title", access = JsonProperty.Access.WRITE_ONLY) // old existing data
    @Deprecated
    private CharSequence deprecatedTitle;

    /**
     * These legacy fields, together with deprecatedTitle above, are WRITE_ONLY: Jackson fills them
     * from old JSON keys but never writes them out. They hold values only until
     * applyDeprecatedFields copies them into the current String fields.
     */
    @JsonProperty(value = "text", access = JsonProperty.Access.WRITE_ONLY)
    @Deprecated
    private CharSequence deprecatedText;

    @JsonProperty(value = "subText", access = JsonProperty.Access.WRITE_ONLY)
    @Deprecated
    private CharSequence deprecatedSubText;

    @JsonProperty(value = "infoText", access = JsonProperty.Access.WRITE_ONLY)
    @Deprecated
    private CharSequence deprecatedInfoText;

    @JsonProperty(value = "tickerText", access = JsonProperty.Access.WRITE_ONLY)
    @Deprecated
    private CharSequence deprecatedTickerText;

    @JsonProperty(value = "bigTitle", access = JsonProperty.Access.WRITE_ONLY)
    @Deprecated
    private CharSequence deprecatedBigTitle;

    @JsonProperty(value = "bigText", access = JsonProperty.Access.WRITE_ONLY)
    @Deprecated
    private CharSequence deprecatedBigText;

    @JsonProperty(value = "summaryText", access = JsonProperty.Access.WRITE_ONLY)
    @Deprecated
    private CharSequence deprecatedSummaryText;

    @JsonProperty(value = "lines", access = JsonProperty.Access.WRITE_ONLY)
    @Deprecated
    private CharSequence[] deprecatedLines;

    /**
     * Fields not listed here keep Java defaults (0, false, null), so any key missing from the JSON
     * leaves that default in place; timestamp starts at -1.
     */
    protected PersistNotifBase() {
        // default constructor for Jackson parsed instances
        this.timestamp = -1;
        this.ongoing = false;
        this.key = null;
        this.deprecatedTitle = null;
        this.deprecatedText = null;
        this.deprecatedSubText = null;
        this.deprecatedInfoText = null;
        this.deprecatedTickerText = null;
        this.deprecatedBigTitle = null;
        this.deprecatedBigText = null;
        this.deprecatedSummaryText = null;
        this.deprecatedLines = null;
    }

    public PersistNotifBase(StatusBarNotification sbn, Context context) {
        this.timestamp = -1;
        this.ongoing = false;
        this.key = null;
        this.deprecatedTitle = null;
        this.deprecatedText = null;
        this.deprecatedSubText = null;
        this.deprecatedInfoText = null;
        this.deprecatedTickerText = null;
        this.deprecatedBigTitle = null;
        this.deprecatedBigText = null;
        this.deprecatedSummaryText = null;
        this.deprecatedLines = null;

        // Identity comes from the StatusBarNotification wrapper, while content comes from the
        // wrapped Notification and its extras below.
        packageName = sbn.getPackageName();
        notificationId = sbn.getId();
        tag = sbn.getTag();
        userId = sbn.getUserId();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            key = sbn.getKey();
        }
        postTime = sbn.getPostTime();
        Notification notification = sbn.getNotification();

        // extras is used below without a null check, so the notification must carry an extras
        // bundle.
        Bundle extras = NotificationCompat.getExtras(notification);

        // packageName may be replaced here. The app-info lookup at the end and the rebuild context
        // use the replaced name, while renderCustomView checks sbn.getPackageName() directly.
        if (NotificationUtils.hasOrigPackage(notification)) {
            packageName = NotificationUtils.getOrigPackage(notification);
        }

        title = StringUtils.toStringOrNull(extras.getCharSequence(Notification.EXTRA_TITLE));
        text = StringUtils.toStringOrNull(extras.getCharSequence(Notification.EXTRA_TEXT));
        subText = StringUtils.toStringOrNull(extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        infoText = StringUtils.toStringOrNull(extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
        persons = extras.getStringArray(Notification.EXTRA_PEOPLE);
        iconLevel = notification.iconLevel;

        // The small icon resource id and the large icon bitmap are read from extras only below M.
        // loadIcon draws the icon from the source package's resources at the stored level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            int iconInt = extras.getInt(Notification.EXTRA_SMALL_ICON);
            this.appIcon = loadIcon(context, packageName, iconInt, iconLevel);
            smallIconResId = iconInt;
            largeIcon = extras.getParcelable(Notification.EXTRA_LARGE_ICON);
        }

        // Missing keys give 0 for the ints and false for the booleans, so a notification without a
        // progress bar stores progress 0 of 0.
        progress = extras.getInt(Notification.EXTRA_PROGRESS, 0);
        progressMax = extras.getInt(Notification.EXTRA_PROGRESS_MAX, 0);
        progressIndeterminate = extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE);
        showChronometer = extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER);
        showWhen = extras.getBoolean(Notification.EXTRA_SHOW_WHEN);

        when = notification.when;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            color = notification.color;
        }
        number = notification.number;
        tickerText = StringUtils.toStringOrNull(notification.tickerText);
        vibrate = notification.vibrate;
        ledArgb = notification.ledARGB;
        ledOnMs = notification.ledOnMS;
        ledOffMs = notification.ledOffMS;
        defaults = notification.defaults;
        priority = notification.priority;
        flags = notification.flags;
        category = NotificationCompat.getCategory(notification);
        group = NotificationCompat.getGroup(notification);
        groupSummary = NotificationCompat.isGroupSummary(notification);
        sortKey = NotificationCompat.getSortKey(notification);

        // Only the presence of a media session is kept; the session token itself is not stored.
        hasMediaSession = extras.containsKey(Notification.EXTRA_MEDIA_SESSION);
        templateClass = extras.getString(Notification.EXTRA_TEMPLATE);
        bigTitle = StringUtils.toStringOrNull(extras.getCharSequence(Notification.EXTRA_TITLE_BIG));
        bigText = StringUtils.toStringOrNull(extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        hasSetSummaryText = extras.containsKey(Notification.EXTRA_SUMMARY_TEXT);
        summaryText = StringUtils.toStringOrNull(extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
        // Presence is always recorded, but the bitmap itself is only read below M. On M and later
        // hasBigLargeIcon can therefore be true while bigLargeIcon is null.
        hasBigLargeIcon = extras.containsKey(Notification.EXTRA_LARGE_ICON_BIG);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bigLargeIcon = extras.getParcelable(Notification.EXTRA_LARGE_ICON_BIG);
        }
        bigPicture = extras.getParcelable(Notification.EXTRA_PICTURE);
        lines = StringUtils.toStringArray(extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));

        // May fill customViewBitmap. It runs while templateClass still holds only the extras value
        // and before the app labels are read.
        if (hasCustomView(sbn, notification, extras)) {
            renderCustomView(context, sbn, notification);
        }

        // Must come after bigText, bigPicture and lines are read, since the inference depends on
        // those values.
        setTemplateFromContent();

        // Looks up the possibly replaced packageName. On NameNotFoundException only appInfoName
        // gets a value, and wrapContextForPackage later falls back to it.
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ainfo = pm.getApplicationInfo(packageName, 0);
            appInfoName = ainfo.name;
            appInfoLabelRes = ainfo.labelRes;
            appInfoLabel = StringUtils.toStringOrNull(pm.getApplicationLabel(ainfo));
            appInfoNonLocalizedLabel = StringUtils.toStringOrNull(ainfo.nonLocalizedLabel);
        }
        catch (PackageManager.NameNotFoundException e) {
            appInfoName = packageName;
        }
    }

    /**
     * True if the extras flag is set, or if either content view exists and its runtime class is
     * not the platform builder's own Notification$BuilderRemoteViews. Views generated by
     * Notification.Builder therefore do not count; views the app built itself do. Example: a plain
     * Builder notification with BigTextStyle and no extras flag gives false.
     */
    protected boolean hasCustomView(StatusBarNotification sbn, Notification notification, Bundle extras) {
        return extras.getBoolean("android.contains.customView") || (notification.contentView != null && !"android.app.Notification$BuilderRemoteViews".equals(notification.contentView.getClass().getName())) || (notification.bigContentView != null && !"android.app.Notification$BuilderRemoteViews".equals(notification.bigContentView.getClass().getName()));
    }

    /**
     * Prefers the expanded view, then the collapsed one. With neither present, which can happen
     * when only the extras flag triggered hasCustomView, it rebuilds a notification from this
     * snapshot and renders that notification's views instead.
     */
    protected void renderCustomView(Context context, StatusBarNotification sbn, Notification notification) {
        RemoteViews remoteViews = null;
        if (notification.bigContentView != null) {
            remoteViews = notification.bigContentView;
        } else if (notification.contentView != null) {
            remoteViews = notification.contentView;
        }

        if (remoteViews == null) {
            // customViewBitmap is still null at this point, so the fallback build never contains
            // the bitmap image view. The cast selects the platform Notification.Action overload.
            Notification compat = buildCompatNotification(context, (Notification.Action[])null);
            if (compat.bigContentView != null) {
                remoteViews = compat.bigContentView;
            } else if (compat.contentView != null) {
                remoteViews = compat.contentView;
            }
        }

        // RemoteViews.apply inflates layouts from the source package, so rendering is abandoned,
        // with no bitmap stored, when that package is missing or disabled.
        if (remoteViews != null) {
            // check if app exists on phone
            try {
                String pkg = sbn.getPackageName();
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(pkg, 0);
                if (ai == null) {
                    Log.d("PersistNotifBase", "App " + pkg + " is not installed anymore, we can't do anything with their custom view");
                    return;
                } else if (!ai.enabled) {
                    Log.d("PersistNotifBase", "App " + pkg + " is not enabled anymore, we can't do anything with their custom view");
                    return;
                }
            } catch (PackageManager.NameNotFoundException nfe) {
                Log.d("PersistNotifBase", "App " + packageName + " is not installed anymore, we can't do anything with their custom view", nfe);
                return;
            }

            // The container is inflated without a parent and passed to apply as the parent for the
            // remote layout.
            NotificationContainer fakeHost = (NotificationContainer)LayoutInflater.from(context).inflate(LayoutIds.custom_notif_view_container, null);
            View rv;
            try {
                // A missing layout or resource in the source app throws
                // Resources.NotFoundException; that case also ends without a bitmap.
                rv = remoteViews.apply(context, fakeHost);
            } catch (Resources.NotFoundException nfe) {
                Log.d("PersistNotifBase", "App " + packageName + " have a broken custom view", nfe);
                return;
            }
            fakeHost.addView(rv);
            // The applied view is both added as a child and handed to the container as its
            // expanded view.
            fakeHost.setExpandedNotifView(rv);

            // The bitmap is as wide as the default display; only the width taken from it is used
            // for measuring.
            Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point screenRes = new Point();
            display.getSize(screenRes);
            int width = screenRes.x;
            int maxHeight = screenRes.y;

            Resources resources = context.getResources();
            int max = resources.getDimensionPixelSize(DimenIds.notification_max_height);
            int min = resources.getDimensionPixelSize(DimenIds.notification_min_height);

            // Width is forced to the screen width and height is limited to at most the max
            // dimension. The height is then raised to at least the min dimension. Example: with
            // min 64 px, if content measures 40 px, realHeight becomes 64.
            fakeHost.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST));
            int realHeight = Math.max(fakeHost.getMeasuredHeight(), min);
            fakeHost.layout(0, 0, width, realHeight);

            // ARGB_8888 uses 4 bytes per pixel, so a 1080 x 256 render holds 1,105,920 bytes and
            // stays in memory until clearBitmaps or garbage collection.
            Bitmap bm = Bitmap.createBitmap(width, realHeight, Bitmap.Config.ARGB_8888);
            fakeHost.draw(new Canvas(bm));
            customViewBitmap = bm;
        }
    }

    /**
     * Call this after reading old-format JSON. Each non-null legacy value overwrites its current
     * field, so a legacy value wins even when the "2" key was also present. Each legacy field is
     * then cleared, so a second call changes nothing. Null legacy values leave the current fields
     * as they are.
     */
    @SuppressWarnings("deprecation")
    public void applyDeprecatedFields() {
        if (deprecatedTitle != null) {
            title = StringUtils.toStringOrNull(deprecatedTitle);
            deprecatedTitle = null;
        }

        if (deprecatedText != null) {
            text = StringUtils.toStringOrNull(deprecatedText);
            deprecatedText = null;
        }

        if (deprecatedSubText != null) {
            subText = StringUtils.toStringOrNull(deprecatedSubText);
            deprecatedSubText = null;
        }

        if (deprecatedInfoText != null) {
            infoText = StringUtils.toStringOrNull(deprecatedInfoText);
            deprecatedInfoText = null;
        }

        if (deprecatedTickerText != null) {
            tickerText = StringUtils.toStringOrNull(deprecatedTickerText);
            deprecatedTickerText = null;
        }

        if (deprecatedBigTitle != null) {
            bigTitle = StringUtils.toStringOrNull(deprecatedBigTitle);
            deprecatedBigTitle = null;
        }

        if (deprecatedBigText != null) {
            bigText = StringUtils.toStringOrNull(deprecatedBigText);
            deprecatedBigText = null;
        }

        if (deprecatedSummaryText != null) {
            summaryText = StringUtils.toStringOrNull(deprecatedSummaryText);
            deprecatedSummaryText = null;
        }

        if (deprecatedLines != null) {
            lines = StringUtils.toStringArray(deprecatedLines);
            deprecatedLines = null;
        }
    }

    /**
     * Returns -1 until setTimestamp is called or a parcelled value is read.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long ts) {
        this.timestamp = ts;
    }

    /**
     * Only drops the references; the bitmaps are not recycled. Afterwards rebuilt notifications
     * have no large icons, no big picture and no custom image view.
     */
    public void clearBitmaps() {
        if (appIcon != null) appIcon = null;
        if (largeIcon != null) largeIcon = null;
        if (bigLargeIcon != null) bigLargeIcon = null;
        if (bigPicture != null) bigPicture = null;
        if (customViewBitmap != null) customViewBitmap = null;
    }

    /**
     * Support-library path. The builder already sets the custom big content view, and the
     * resulting notification's bigContentView field is then set again to a fresh RemoteViews
     * holding the same bitmap.
     */
    public Notification buildCompatNotification(Context context, NotificationCompat.Action[] actions) {
        Context packageContext = wrapContextForPackage(context);
        Notification notification = buildCompatBuilderNotification(context, packageContext, actions);
        if (customViewBitmap != null) {
            // The RemoteViews uses the host context's package, not the wrapper, because the layout
            // id belongs to this library's own resources.
            RemoteViews rv = new RemoteViews(context.getPackageName(), LayoutIds.custom_notif_view_imageview);
            rv.setImageViewBitmap(ViewIds.custom_notif_view_imageview, customViewBitmap);
            notification.bigContentView = rv;
        }
        return notification;
    }

    /**
     * Platform path. The unbuilt builder goes to applyBigContentView, which builds it, and the
     * stored flags are applied afterwards.
     */
    @TargetApi(23)
    public Notification buildCompatNotification(Context context, Notification.Action[] actions) {
        Context packageContext = wrapContextForPackage(context);
        Notification notification = applyBigContentView(context, packageContext, buildCompatBuilderNotification(context, packageContext, actions));
        applyFlags(notification);
        return notification;
    }

    /**
     * Notification.Builder.setCustomBigContentView exists from API 24 (N). Below N the image view
     * is instead assigned to the built notification's bigContentView field. Either way the custom
     * view is only a bitmap of the captured original.
     */
    @TargetApi(23)
    protected Notification applyBigContentView(Context context, Context packageContext, Notification.Builder notifBuilder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && customViewBitmap != null) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), LayoutIds.custom_notif_view_imageview);
            rv.setImageViewBitmap(ViewIds.custom_notif_view_imageview, customViewBitmap);
            notifBuilder.setCustomBigContentView(rv);
        }

        Notification notification = notifBuilder.build();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && customViewBitmap != null) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), LayoutIds.custom_notif_view_imageview);
            rv.setImageViewBitmap(ViewIds.custom_notif_view_imageview, customViewBitmap);
            notification.bigContentView = rv;
        }

        return notification;
    }

    /**
     * The builder gets the package wrapper, so any package name or application info it asks its
     * context for reports the captured app. Builds and returns the notification with stored flags
     * applied.
     */
    protected Notification buildCompatBuilderNotification(Context context, Context packageContext, NotificationCompat.Action[] actions) {
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(packageContext);
        notifBuilder.setContentTitle(title);
        notifBuilder.setContentText(text);
        notifBuilder.setSubText(subText);
        notifBuilder.setContentInfo(infoText);
        if (persons != null) {
            for (String person : persons) {
                // Each stored person string is passed unchanged to addPerson.
                notifBuilder.addPerson(person);
            }
        }
        notifBuilder.setSmallIcon(smallIconResId, iconLevel);

        notifBuilder.setLargeIcon(largeIcon);
        // Argument order is (max, progress, indeterminate); for example progress 30 of 100 is
        // passed as (100, 30, false).
        notifBuilder.setProgress(progressMax, progress, progressIndeterminate);
        notifBuilder.setUsesChronometer(showChronometer);
        notifBuilder.setShowWhen(showWhen);
        notifBuilder.setWhen(when);
        notifBuilder.setColor(color);
        notifBuilder.setNumber(number);
        notifBuilder.setTicker(tickerText);
        notifBuilder.setVibrate(vibrate);
        notifBuilder.setLights(ledArgb, ledOnMs, ledOffMs);
        notifBuilder.setDefaults(defaults);
        notifBuilder.setPriority(priority);
        notifBuilder.setCategory(category);
        notifBuilder.setGroup(group);
        notifBuilder.setGroupSummary(groupSummary);
        notifBuilder.setSortKey(sortKey);

        // Only the icon, title and intent of each action are copied into the new builder.
        if (actions != null) {
            for (NotificationCompat.Action action : actions) {
                notifBuilder.addAction(action.icon, action.title, action.actionIntent);
            }
        }

        if (customViewBitmap != null) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), LayoutIds.custom_notif_view_imageview);
            rv.setImageViewBitmap(ViewIds.custom_notif_view_imageview, customViewBitmap);
            notifBuilder.setCustomBigContentView(rv);
        }

        // The style is set after the custom big content view and before build.
        applyStyle(templateClass, notifBuilder);

        Notification notification = notifBuilder.build();
        applyFlags(notification);
        return notification;
    }

    /**
     * Same field mapping as the support-library version, but actions are added whole. The builder
     * is returned unbuilt so applyBigContentView can attach the custom view before build.
     */
    @TargetApi(23)
    protected Notification.Builder buildCompatBuilderNotification(Context context, Context packageContext, Notification.Action[] actions) {
        Notification.Builder notifBuilder = new Notification.Builder(packageContext);
        notifBuilder.setContentTitle(title);
        notifBuilder.setContentText(text);
        notifBuilder.setSubText(subText);
        notifBuilder.setContentInfo(infoText);
        if (persons != null) {
            for (String person : persons) {
                notifBuilder.addPerson(person);
            }
        }
        notifBuilder.setSmallIcon(smallIconResId, iconLevel);

        notifBuilder.setLargeIcon(largeIcon);
        notifBuilder.setProgress(progressMax, progress, progressIndeterminate);
        notifBuilder.setUsesChronometer(showChronometer);
        notifBuilder.setShowWhen(showWhen);
        notifBuilder.setWhen(when);
        notifBuilder.setColor(color);
        notifBuilder.setNumber(number);
        notifBuilder.setTicker(tickerText);
        notifBuilder.setVibrate(vibrate);
        notifBuilder.setLights(ledArgb, ledOnMs, ledOffMs);
        notifBuilder.setDefaults(defaults);
        notifBuilder.setPriority(priority);
        notifBuilder.setCategory(category);
        notifBuilder.setGroup(group);
        notifBuilder.setGroupSummary(groupSummary);
        notifBuilder.setSortKey(sortKey);

        if (actions != null) {
            for (Notification.Action action : actions) {
                notifBuilder.addAction(action);
            }
        }

        applyStyle(templateClass, notifBuilder);

        return notifBuilder;
    }

    /**
     * The case labels match both the raw EXTRA_TEMPLATE values and what setTemplateFromContent
     * stores. For example, Notification.BigTextStyle.class.getName() gives
     * "android.app.Notification$BigTextStyle". MediaStyle, unknown names, null and empty strings
     * leave the builder's default layout.
     */
    protected void applyStyle(String templateClass, NotificationCompat.Builder notifBuilder) {
        NotificationCompat.Style style = null;
        if (!TextUtils.isEmpty(templateClass)) {
            switch (templateClass) {
                case "android.app.Notification$BigTextStyle":
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(notifBuilder);
                    bigTextStyle.setBigContentTitle(bigTitle).bigText(bigText);
                    if (hasSetSummaryText) {
                        bigTextStyle.setSummaryText(summaryText);
                    }
                    style = bigTextStyle;
                    break;
                case "android.app.Notification$BigPictureStyle":
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(notifBuilder);
                    bigPictureStyle.setBigContentTitle(bigTitle).bigPicture(bigPicture);
                    if (hasSetSummaryText) {
                        bigPictureStyle.setSummaryText(summaryText);
                    }
                    // The big large icon is set whenever the key was present at capture, even if
                    // the stored bitmap is null (for example after a JSON reload), in which case
                    // null is passed.
                    if (hasBigLargeIcon) {
                        bigPictureStyle.bigLargeIcon(bigLargeIcon);
                    }
                    style = bigPictureStyle;
                    break;
                case "android.app.Notification$MediaStyle":
                    // no style applied
                    break;
                case "android.app.Notification$InboxStyle":
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(notifBuilder);
                    inboxStyle.setBigContentTitle(bigTitle);
                    if (hasSetSummaryText) {
                        inboxStyle.setSummaryText(summaryText);
                    }
                    if (lines != null) {
                        // An empty lines array still produces an InboxStyle, just with no lines
                        // added.
                        for (String line : lines) {
                            inboxStyle.addLine(line);
                        }
                    }
                    style = inboxStyle;
                    break;
            }
        }

        if (style != null) {
            notifBuilder.setStyle(style);
        }
    }

    /**
     * Same switch as the support-library version, but it reports whether a style was set; the big
     * picture case goes through the overridable createBigPictureStyle.
     */
    @TargetApi(23)
    protected boolean applyStyle(String templateClass, Notification.Builder notifBuilder) {
        Notification.Style style = null;
        if (!TextUtils.isEmpty(templateClass)) {
            switch (templateClass) {
                case "android.app.Notification$BigTextStyle":
                    Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(notifBuilder);
                    bigTextStyle.setBigContentTitle(bigTitle).bigText(bigText);
                    if (hasSetSummaryText) {
                        bigTextStyle.setSummaryText(summaryText);
                    }
                    style = bigTextStyle;
                    break;
                case "android.app.Notification$BigPictureStyle":
                    style = createBigPictureStyle(notifBuilder);
                    break;
                case "android.app.Notification$MediaStyle":
                    // no style applied
                    break;
                case "android.app.Notification$InboxStyle":
                    Notification.InboxStyle inboxStyle = new Notification.InboxStyle(notifBuilder);
                    inboxStyle.setBigContentTitle(bigTitle);
                    if (hasSetSummaryText) {
                        inboxStyle.setSummaryText(summaryText);
                    }
                    if (lines != null) {
                        for (String line : lines) {
                            inboxStyle.addLine(line);
                        }
                    }
                    style = inboxStyle;
                    break;
            }
        }

        if (style != null) {
            notifBuilder.setStyle(style);
        }

        return style != null;
    }

    /**
     * Builds the big picture style from the stored title, picture and optional summary. As in the
     * support-library case, bigLargeIcon is called whenever the key was present, passing null if
     * no bitmap was kept.
     */
    @TargetApi(23)
    protected Notification.Style createBigPictureStyle(Notification.Builder notifBuilder) {
        Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle(notifBuilder);
        bigPictureStyle.setBigContentTitle(bigTitle).bigPicture(bigPicture);
        if (hasSetSummaryText) {
            bigPictureStyle.setSummaryText(summaryText);
        }
        if (hasBigLargeIcon) {
            bigPictureStyle.bigLargeIcon(bigLargeIcon);
        }
        return bigPictureStyle;
    }

    /**
     * 0 says the Parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel constructor reads in exactly this order, so any field added, removed or reordered
     * here must change there too. Booleans travel as one byte, 1 or 0. appIcon, customViewBitmap
     * and the legacy fields are not written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(timestamp);
        out.writeByte((byte)(ongoing ? 0x01 : 0x00));
        out.writeString(packageName);
        out.writeInt(notificationId);
        out.writeString(tag);
        out.writeString(key);
        out.writeInt(userId);
        out.writeLong(postTime);
        out.writeString(title);
        out.writeString(text);
        out.writeString(subText);
        out.writeString(infoText);
        out.writeStringArray(persons);
        out.writeString(tickerText);
        out.writeInt(smallIconResId);
        out.writeInt(iconLevel);
        out.writeParcelable(largeIcon, flags);
        out.writeInt(progress);
        out.writeInt(progressMax);
        out.writeByte((byte)(progressIndeterminate ? 0x01 : 0x00));
        out.writeByte((byte)(showChronometer ? 0x01 : 0x00));
        out.writeLong(when);
        out.writeByte((byte)(showWhen ? 0x01 : 0x00));
        out.writeInt(color);
        out.writeInt(number);
        out.writeLongArray(vibrate);
        out.writeInt(ledArgb);
        out.writeInt(ledOnMs);
        out.writeInt(ledOffMs);
        out.writeInt(defaults);
        out.writeInt(priority);
        // The flags parameter shadows the field, so this. is needed to write the notification
        // flags rather than the Parcel write flags.
        out.writeInt(this.flags);
        out.writeString(category);
        out.writeString(group);
        out.writeByte((byte)(groupSummary ? 0x01 : 0x00));
        out.writeString(sortKey);

        out.writeByte((byte)(hasMediaSession ? 0x01 : 0x00));
        out.writeString(templateClass);
        out.writeString(bigTitle);
        out.writeString(bigText);
        out.writeByte((byte)(hasSetSummaryText ? 0x01 : 0x00));
        out.writeString(summaryText);
        out.writeByte((byte)(hasBigLargeIcon ? 0x01 : 0x00));
        out.writeParcelable(bigLargeIcon, flags);
        out.writeParcelable(bigPicture, flags);
        out.writeStringArray(lines);

        out.writeInt(appInfoLabelRes);
        out.writeString(appInfoName);
        out.writeString(appInfoLabel);
        out.writeString(appInfoNonLocalizedLabel);
    }

    /**
     * Always creates a PersistNotifBase, so a subclass that needs to come back as itself must
     * declare its own CREATOR.
     */
    @JsonIgnore
    public static final Parcelable.Creator<PersistNotifBase> CREATOR = new Parcelable.Creator<PersistNotifBase>() {

        @Override
        public PersistNotifBase createFromParcel(Parcel in) {
            return new PersistNotifBase(in);
        }

        @Override
        public PersistNotifBase[] newArray(int size) {
            return new PersistNotifBase[size];
        }
    };

    /**
     * Mirrors writeToParcel read for read. Null arrays come back as null through createStringArray
     * and createLongArray, and bitmaps are read with the Bitmap class loader. Fields that are not
     * parcelled keep their Java defaults.
     */
    protected PersistNotifBase(Parcel in) {
        timestamp = in.readLong();
        ongoing = in.readByte() != 0x00;
        packageName = in.readString();
        notificationId = in.readInt();
        tag = in.readString();
        key = in.readString();
        userId = in.readInt();
        postTime = in.readLong();
        title = in.readString();
        text = in.readString();
        subText = in.readString();
        infoText = in.readString();
        persons = in.createStringArray();
        tickerText = in.readString();
        smallIconResId = in.readInt();
        iconLevel = in.readInt();
        largeIcon = in.readParcelable(Bitmap.class.getClassLoader());
        progress = in.readInt();
        progressMax = in.readInt();
        progressIndeterminate = in.readByte() != 0x00;
        showChronometer = in.readByte() != 0x00;
        when = in.readLong();
        showWhen = in.readByte() != 0x00;
        color = in.readInt();
        number = in.readInt();
        vibrate = in.createLongArray();
        ledArgb = in.readInt();
        ledOnMs = in.readInt();
        ledOffMs = in.readInt();
        defaults = in.readInt();
        priority = in.readInt();
        flags = in.readInt();
        category = in.readString();
        group = in.readString();
        groupSummary = in.readByte() != 0x00;
        sortKey = in.readString();

        hasMediaSession = in.readByte() != 0x00;
        templateClass = in.readString();
        bigTitle = in.readString();
        bigText = in.readString();
        hasSetSummaryText = in.readByte() != 0x00;
        summaryText = in.readString();
        hasBigLargeIcon = in.readByte() != 0x00;
        bigLargeIcon = in.readParcelable(Bitmap.class.getClassLoader());
        bigPicture = in.readParcelable(Bitmap.class.getClassLoader());
        lines = in.createStringArray();

        appInfoLabelRes = in.readInt();
        appInfoName = in.readString();
        appInfoLabel = in.readString();
        appInfoNonLocalizedLabel = in.readString();
    }

    /**
     * Runs only when no template was recorded, and checks in the order big text, big picture, then
     * inbox lines. Example: bigText "" with lines present gives InboxStyle, because
     * TextUtils.isEmpty treats "" as empty. If none match, templateClass is set to null.
     */
    private void setTemplateFromContent() {
        if (TextUtils.isEmpty(templateClass)) {
            String value = null;
            if (!TextUtils.isEmpty(bigText)) {
                value = Notification.BigTextStyle.class.getName();
            }
            else if (bigPicture != null) {
                value = Notification.BigPictureStyle.class.getName();
            }
            else if (lines != null) {
                value = Notification.InboxStyle.class.getName();
            }

            templateClass = value;
        }
    }

    /**
     * Replaces the flags computed by the builder with the captured value as a whole. For example,
     * a source with flags 0x22 (FLAG_ONGOING_EVENT 0x2 | FLAG_NO_CLEAR 0x20) keeps both bits on
     * the rebuilt notification.
     */
    private void applyFlags(Notification notification) {
        notification.flags = flags;
    }

    /**
     * Draws the source app's drawable into a square bitmap of the library's small icon size. The
     * level is applied only when it is nonzero. A null drawable or any exception, such as a
     * missing package or resource id, returns null.
     */
    private Bitmap loadIcon(Context context, String pkg, int iconInt, int iconLevel) {
        try {
            Resources res = context.getPackageManager().getResourcesForApplication(pkg);
            Drawable d = res.getDrawable(iconInt);
            if (d != null) {
                int dimen = context.getResources().getDimensionPixelSize(DimenIds.small_notificaion_icon_size);
                Bitmap bitmap = Bitmap.createBitmap(dimen, dimen, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                if (iconLevel != 0) {
                    d.setLevel(iconLevel);
                }
                d.setBounds(0, 0, dimen, dimen);
                d.draw(canvas);
                return bitmap;
            }
        }
        catch (Exception e) {
            // icon not available
        }
        return null;
    }

    /**
     * When the package is installed, the wrapper carries its real ApplicationInfo. Otherwise it
     * carries a copy of the host's ApplicationInfo, with the package name and label data rewritten
     * from the stored snapshot.
     */
    private Context wrapContextForPackage(Context context) {
        Context packageContext;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
            packageContext = new PackageContext(context, packageName, ai);
        } catch (PackageManager.NameNotFoundException e) {
            // work on a copy so the host app's own ApplicationInfo stays untouched
            ApplicationInfo ai = new ApplicationInfo(context.getApplicationInfo());
            ai.packageName = packageName;
            // Prefers the resolved label; when that is null it uses appInfoName, which holds the
            // package name if the lookup also failed at capture time.
            ai.name = appInfoLabel != null ? appInfoLabel : appInfoName;
            ai.labelRes = appInfoLabelRes;
            ai.nonLocalizedLabel = appInfoNonLocalizedLabel;
            packageContext = new PackageContext(context, packageName, ai);
        }
        return packageContext;
    }

    /**
     * Overrides only the package name and application info; resources, system services and
     * everything else still come from the wrapped host context.
     */
    static class PackageContext extends ContextWrapper {

        String pkgName;
        ApplicationInfo appInfo;

        public PackageContext(Context context, String pkgName, ApplicationInfo appInfo) {
            super(context);
            this.pkgName = pkgName;
            this.appInfo = appInfo;
        }

        @Override
        public String getPackageName() {
            return pkgName;
        }

        @Override
        public ApplicationInfo getApplicationInfo() {
            return appInfo;
        }
    }

}
