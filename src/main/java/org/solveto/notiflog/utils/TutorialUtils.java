/*
 * Builds the app's tutorial notifications and feeds them into NotifManager's HISTORY bucket as
 * StatusBarNotifications carrying this app's identity. Progress is kept in Settings2's
 * tutorial-shown value: 0 leads to the two welcome notifications, 1 leads to the second set once
 * the listener is enabled, and 2 stops further tutorials. Each notification carries a fixed string
 * tag, and setTutorialState removes entries by that tag, so the tags used when creating and the
 * keys used when clearing must agree. After addNotifications reports the created models, their
 * actions and content intents are cached and the TutorialCallback is told which models were
 * created.
 */
package org.solveto.notiflog.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solveto.lib.spam.manager.bus.EventBus;
import org.solveto.lib.spam.model.NotifModel;
import org.solveto.lib.spam.util.NotificationUtils;
import org.solveto.notif.manager.Callback2;
import org.solveto.notif.manager.NotificationCache;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.manager.Settings2;
import org.solveto.notiflog.NLMainActivity;
import org.solveto.notiflog.R;

public class TutorialUtils {
    /**
     * Removes only entries tagged "floatie", the second-phase floatie prompt; the two tags created
     * by showFloatieTutorials stay.
     */
    public static void setFloatieTutorialDone(Context context, Object tag) {
        String key = "floatie";
        setTutorialState(context, key, tag);
    }

    /**
     * Receives the models created by showTutorialsForState: the permission model from the welcome
     * pass, or the whole second-phase list.
     */
    public interface TutorialCallback {
        void onTutorial2Created(List<NotifModel> tutorial2NotifModels);

        void onNotifPermissionTutorialCreated(NotifModel notifModel);
    }

    public static void showFloatieTutorials(final Context context) {
        // Ids 10001 and 10000 with tags "floatieAndroidO" and "floatieEnabled";
        // setAllTutorialsDone clears both tags.
        StatusBarNotification sbn1 = createStatusBarNotification(context, buildFloatieServiceNotification(context), 10001, "floatieAndroidO");
        StatusBarNotification sbn2 = createStatusBarNotification(context, buildFloatieEnabledNotification(context), 10000, "floatieEnabled");
        List<StatusBarNotification> tutorialSBNs = Arrays.asList(sbn1, sbn2);

        NotifManager man = NotifManager.getInstance(context);
        // Once NotifManager reports each created model with its source notification, the pair's
        // actions and content intent are cached; no TutorialCallback is involved here.
        man.addNotifications(tutorialSBNs, NotifManager.NotifBucket.HISTORY, context, new Callback2<List<Pair<NotifModel, StatusBarNotification>>>() {
            @Override
            public void accept(List<Pair<NotifModel, StatusBarNotification>> pairs) {
                for (Pair<NotifModel, StatusBarNotification> pair : pairs) {
                    NotifModel notifModel = pair.first;
                    StatusBarNotification sbn = pair.second;
                    cacheNotification(context, notifModel, sbn);
                }
            }
        });
    }

    /**
     * Reads the stored tutorial state from Settings2 and delegates; callers with a known state can
     * call showTutorialsForState directly.
     */
    public static void showTutorials(Context context, TutorialCallback callback) {
        Settings2 settings = Settings2.getInstance(context);
        int state = settings.getTutorialShown();
        showTutorialsForState(context, state, callback);
    }

    /**
     * listenerEnabled only matters for state 1. Trace: a first run with state 0 removes any
     * welcome entries and shows them, and showWelcomeTutorial stores 1; a later call with state 1
     * and the listener still off re-creates the welcome pair after removing the old one, while
     * with it on the second-phase tags are removed and that set is shown, which stores 2. State 2
     * or any other value shows nothing.
     */
    public static void showTutorialsForState(Context context, int state, TutorialCallback callback) {
        boolean listenerEnabled = NotifLogUtils.isListenerEnabled(context);
        if (state == 0) {
            // show 2 notifs
            setWelcomeTutorialDone(context, new Object());
            showWelcomeTutorial(context, callback);
        } else if (state == 1) {
            if (!listenerEnabled) {
                // Existing welcome entries are removed by tag before the pair is created again.
                setWelcomeTutorialDone(context, new Object());
                showWelcomeTutorial(context, callback);
            } else {
                // Every second-phase tag is removed first, then the set is created afresh.
                setAllTutorialsDone(context, new Object());
                showSecondTutorial(context, callback);
            }
        }
    }

    /**
     * Creates the permission (id 9002) and welcome (id 9001) notifications and stores state 1
     * before handing them to NotifManager, so the state advances regardless of when the callback
     * runs.
     */
    static void showWelcomeTutorial(Context context, final TutorialCallback callback) {
        Settings2 settings = Settings2.getInstance(context);
        NotifManager man = NotifManager.getInstance(context);

        StatusBarNotification sbnPermission = createStatusBarNotification(context, buildPermissionNotification(context), 9002, "welcome2");
        StatusBarNotification sbnWelcome = createStatusBarNotification(context, buildWelcomeNotification(context), 9001, "welcome1");
        settings.setTutorialShown(1);

        // The permission entry goes first because the callback below reports pairs.get(0) as the
        // permission model.
        List<StatusBarNotification> notifications = new ArrayList<>();
        notifications.add(sbnPermission);
        notifications.add(sbnWelcome);

        // The callback caches every returned pair before reporting the permission model.
        man.addNotifications(notifications, NotifManager.NotifBucket.HISTORY, context, new Callback2<List<Pair<NotifModel, StatusBarNotification>>>() {
            @Override
            public void accept(List<Pair<NotifModel, StatusBarNotification>> pairs) {
                for (Pair<NotifModel, StatusBarNotification> pair : pairs) {
                    NotifModel notifModel = pair.first;
                    StatusBarNotification sbn = pair.second;
                    cacheNotification(context, notifModel, sbn);
                }
                // Relies on the first pair matching sbnPermission; an empty pairs list throws
                // IndexOutOfBoundsException.
                NotifModel notifModel = pairs.get(0).first;
                callback.onNotifPermissionTutorialCreated(notifModel);
            }
        });
    }

    /**
     * Removes both welcome entries, by tags "welcome1" and "welcome2", passing the same tag object
     * to each removal.
     */
    public static void setWelcomeTutorialDone(Context context, Object tag) {
        String key1 = "welcome1";
        setTutorialState(context, key1, tag);

        String key2 = "welcome2";
        setTutorialState(context, key2, tag);
    }

    /**
     * The string key is the notification tag given to createStatusBarNotification; the tag object
     * is forwarded unchanged to NotifManager.removeByTag.
     */
    static void setTutorialState(Context context, String key, Object tag) {
        NotifManager man = NotifManager.getInstance(context);
        man.removeByTag(key, tag);
    }

    /**
     * Builds up to eight second-phase notifications with ids 9004 to 9045, hands them to
     * NotifManager's HISTORY bucket, and stores tutorial state 2.
     */
    public static void showSecondTutorial(final Context context, TutorialCallback callback) {
        Settings2 settings = Settings2.getInstance(context);
        NotifManager man = NotifManager.getInstance(context);

        StatusBarNotification sbnEnd = createStatusBarNotification(context, buildFinishedNotification(context), 9045, "createNotification_end");
        StatusBarNotification sbnPin = createStatusBarNotification(context, buildPinNotification(context), 9035, "pinNotif");
        StatusBarNotification sbnRearrange = createStatusBarNotification(context, buildRearrangeNotification(context), 9030, "reorder");
        StatusBarNotification sbnFloatie = createStatusBarNotification(context, buildFloatieNotification(context), 9020, "floatie");
        StatusBarNotification sbnDismissAll = createStatusBarNotification(context, buildDismissAllNotification(context), 9015, "dismiss_all");
        StatusBarNotification sbnSwipeRight;
        // On Android O and later the snooze notification is also passed straight to
        // onNotificationPosted, in addition to being in the list below; earlier versions use the
        // swipe-left snooze text without that call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sbnSwipeRight = createStatusBarNotification(context, buildSnoozeNotification(context), 9006, "swipeRightSnooze");
            man.onNotificationPosted(sbnSwipeRight);
        } else {
            // Before O the entry under tag "swipeRightSnooze" comes from
            // buildSwipeLeftNotification, and the next line pairs buildSwipeRightNotification with
            // tag "swipeLeftDismiss"; the tags, not the builder names, are what
            // setAllTutorialsDone removes by.
            sbnSwipeRight = createStatusBarNotification(context, buildSwipeLeftNotification(context), 9006, "swipeRightSnooze");
        }
        StatusBarNotification sbnSwipeLeft = createStatusBarNotification(context, buildSwipeRightNotification(context), 9005, "swipeLeftDismiss");
        StatusBarNotification sbnNotifListenerEnabled = createStatusBarNotification(context, buildEnabledNotification(context), 9004, "enableNotifSuccess");

        List<StatusBarNotification> tutorial2SBNs = new ArrayList<>();

        // Insertion order is end, pin, rearrange, optional floatie, dismiss-all, the two swipe
        // entries, then listener-enabled; the callback's model list follows the order of the
        // returned pairs.
        tutorial2SBNs.add(sbnEnd);
        tutorial2SBNs.add(sbnPin);
        tutorial2SBNs.add(sbnRearrange);
        // The floatie prompt is included only while getShowFloatie() is false, so the list holds
        // seven entries when it is true and eight otherwise.
        if (!settings.getShowFloatie()) {
            tutorial2SBNs.add(sbnFloatie);
        }
        tutorial2SBNs.add(sbnDismissAll);
        tutorial2SBNs.add(sbnSwipeRight);
        tutorial2SBNs.add(sbnSwipeLeft);
        tutorial2SBNs.add(sbnNotifListenerEnabled);

        man.addNotifications(tutorial2SBNs, NotifManager.NotifBucket.HISTORY, context, new Callback2<List<Pair<NotifModel, StatusBarNotification>>>() {
            @Override
            public void accept(List<Pair<NotifModel, StatusBarNotification>> pairs) {
                // Each model is cached and collected, and the full list goes to onTutorial2Created
                // once all pairs are processed.
                List<NotifModel> tutorial2NotifModels = new ArrayList<>();
                for (Pair<NotifModel, StatusBarNotification> p : pairs) {
                    NotifModel notifModel = p.first;
                    StatusBarNotification sbn = p.second;
                    cacheNotification(context, notifModel, sbn);
                    tutorial2NotifModels.add(notifModel);
                }
                callback.onTutorial2Created(tutorial2NotifModels);
            }
        });

        // State 2 is stored right after addNotifications is called, without waiting for its
        // callback.
        settings.setTutorialShown(2);
    }

    /**
     * Informs the user tutorial is finished and allows to disable them all.
     */
    public static Notification buildFinishedNotification(Context context) {
        NotificationCompat.Builder builder = createTutorialBuilder(context,
                R.drawable.ic_list_48px,
                R.mipmap.ic_launcher);

        String appName = NotifLogUtils.getAppName(context);
        // The finished message is formatted with the app name; BigTextStyle repeats the title so
        // it shows when expanded.
        String title = context.getString(R.string.tutorial_finished_title);
        String text = context.getString(R.string.tutorial_finished_msg, appName);

        builder.setContentTitle(title);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(text);
        builder.setStyle(bigTextStyle);

        // Tapping the notification and pressing its action both broadcast to
        // EndTutorialBroadcastReceiver, which clears the second-phase tutorials.
        Intent intent = new Intent(context, EndTutorialBroadcastReceiver.class);

        builder.setContentIntent(PendingIntent.getBroadcast(context, 5000, intent, 0));

        String clearTutorials = context.getString(R.string.tutorial_finished_action_clear_tutorials);
        // Same request code 5000, same intent and flags 0, so this matches the content
        // PendingIntent built above and Android returns that same one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 5000, intent, 0);
        builder.addAction(R.drawable.ic_done_24px, clearTutorials, pendingIntent);

        Notification notif = builder.build();
        return notif;
    }

    /**
     * BroadcastReceiver for clearing tutorial notifications.
     */
    public static class EndTutorialBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passes the receiver itself as the removal tag, then posts TutorialCleared so
            // EventBus subscribers can react.
            setAllTutorialsDone(context, this);
            EventBus bus = EventBus.getInstance();
            TutorialCleared event = new TutorialCleared();
            bus.post(event);
        }
    }

    /**
     * These keys must match the tags used in showSecondTutorial and showFloatieTutorials;
     * "warning" is removed as well. The welcome tags are handled by setWelcomeTutorialDone instead.
     */
    public static void setAllTutorialsDone(Context context, Object tag) {
        String key1 = "enableNotifSuccess";
        setTutorialState(context, key1, tag);

        String key2 = "swipeLeftDismiss";
        setTutorialState(context, key2, tag);

        String key3 = "swipeRightSnooze";
        setTutorialState(context, key3, tag);

        String key4 = "dismiss_all";
        setTutorialState(context, key4, tag);

        String key5 = "floatie";
        setTutorialState(context, key5, tag);

        String key6 = "reorder";
        setTutorialState(context, key6, tag);

        String key7 = "pinNotif";
        setTutorialState(context, key7, tag);

        String key8 = "floatieAndroidO";
        setTutorialState(context, key8, tag);

        String key9 = "floatieEnabled";
        setTutorialState(context, key9, tag);

        String key11 = "warning";
        setTutorialState(context, key11, tag);

        String key10 = "createNotification_end";
        setTutorialState(context, key10, tag);
    }

    /**
     * Builds a StatusBarNotification attributed to this app: the package name serves as both
     * package and op package, with the process's uid, pid and user, a score of 100 and the current
     * time as post time. The tag strings given here are the same strings setTutorialState passes
     * to removeByTag.
     */
    public static StatusBarNotification createStatusBarNotification(Context context, Notification notification, int id, String tag) {
        String packageName = context.getPackageName();
        int uid = android.os.Process.myUid();
        int initialPid = android.os.Process.myPid();
        UserHandle userHandle = android.os.Process.myUserHandle();
        long postTime = System.currentTimeMillis();
        StatusBarNotification sbn = new StatusBarNotification(
                packageName,
                packageName,
                id,
                tag,
                uid,
                initialPid,
                100,
                notification,
                userHandle,
                postTime);
        return sbn;
    }

    public static Notification buildWelcomeNotification(Context context) {
        NotificationCompat.Builder builder = createTutorialBuilder(context,
                R.drawable.ic_list_48px,
                R.mipmap.ic_launcher);

        // The title is formatted with the app name; the body is set only through BigTextStyle, so
        // no collapsed content text is set.
        final String title = context.getString(R.string.tutorial_welcome_title, NotifLogUtils.getAppName(context));
        builder.setContentTitle(title);
        final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        final String message = context.getString(R.string.tutorial_welcome_msg);
        bigTextStyle.bigText(message);
        builder.setStyle(bigTextStyle);

        Notification notif = builder.build();
        return notif;
    }

    public static Notification buildPermissionNotification(Context context) {
        NotificationCompat.Builder builder = createTutorialBuilder(context,
                R.drawable.ic_list_48px,
                R.drawable.ic_settings_48px);

        Resources resources = context.getResources();
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        // The big picture is set only when the drawable resolves to a BitmapDrawable; any other
        // drawable type leaves the style without a picture.
        Drawable big = resources.getDrawable(R.drawable.notif_permission);
        if (big instanceof BitmapDrawable) {
            bigPictureStyle.bigPicture(((BitmapDrawable) big).getBitmap());
        }

        final String title = context.getString(R.string.tutorial_permission_title);
        final String message = context.getString(R.string.tutorial_permission_msg);
        builder.setContentTitle(title);
        bigPictureStyle.setBigContentTitle(title);
        bigPictureStyle.setSummaryText(message);
        builder.setStyle(bigPictureStyle);

        // Both the action and the tap open the intent from
        // NotificationUtils.listenerSettingsIntent(), with request code 5000 and flags 0.
        int requestCode = 5000;
        int flags = 0;
        Intent intent = NotificationUtils.listenerSettingsIntent();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, flags);

        final String enableText = context.getString(R.string.tutorial_permission_action_enable);
        builder.addAction(R.drawable.ic_done_24px, enableText, pendingIntent);

        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, NotificationUtils.listenerSettingsIntent(), flags);
        builder.setContentIntent(contentIntent);

        Notification notif = builder.build();
        return notif;
    }

    /**
     * Informs the user the NotifListener has been enabled
     */
    public static Notification buildEnabledNotification(Context context) {
        Settings2 settings = Settings2.getInstance(context);
        NotificationCompat.Builder builder;
        builder = createTutorialBuilder(context,
                R.drawable.ic_list_48px,
                R.mipmap.ic_launcher);
        final String title = context.getString(R.string.tutorial_enabled_notification_access_title);
        // The body is formatted with the current maximum history count from Settings2.
        final String message = context.getString(R.string.tutorial_enabled_notification_access_msg, settings.getMaxHistoryNotifCount());
        builder.setContentTitle(title);
        final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(message);
        builder.setStyle(bigTextStyle);

        Notification notif = builder.build();
        return notif;
    }

    /**
     * Title only, with no style or intent; showSecondTutorial uses it under tag
     * "swipeLeftDismiss".
     */
    public static Notification buildSwipeRightNotification(Context context) {
        NotificationCompat.Builder builder = createTutorialBuilder(context,
                R.drawable.ic_list_48px,
                R.drawable.ic_arrow_forward_48px);

        final String dismissText = context.getString(R.string.tutorial_swipe_right_dismiss_title);
        builder.setContentTitle(dismissText);

        Notification notif = builder.build();
        return notif;
    }

    /**
     * Used before Android O for the "swipeRightSnooze" entry; O and later use
     * buildSnoozeNotification instead.
     */
    public static Notification buildSwipeLeftNotification(Context context) {
        NotificationCompat.Builder builder = createTutorialBuilder(context,
                R.drawable.ic_list_48px,
                R.drawable.ic_arrow_back_48px);

        final String snoozeText = context.getString(R.string.tutorial_swipe_left_snooze_title);
        String body = context.getString(R.string.tutorial_swipe_left_snooze_msg);
        builder.setContentTitle(snoozeText);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(snoozeText);
        bigTextStyle.bigText(body);
        builder.setStyle(bigTextStyle);

        Notification notif = builder.build();
        return notif;
    }

    /**
     * Marked for API level O; showSecondTutorial calls it only when SDK_INT is at least O.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static Notification buildSnoozeNotification(Context context) {
        NotificationCompat.Builder builder = createTutorialBuilder(context,
                R.drawable.ic_list_48px,
                R.drawable.ic_snooze_48px);
        final String title = context.getString(R.string.tutorial_swipe_left_snooze_android_o_title);
        final String message = context.getString(R.string.tutorial_swipe_left_snooze_android_o_msg);
        builder.setContentTitle(title);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(message);
        builder.setStyle(bigTextStyle);

        Notification notif = builder.build();
        return notif;
    }

    public static Notification buildFloatieNotification(Context context) {
        NotificationCompat.Builder builder = createTutorialBuilder(context,
                R.drawable.ic_list_48px,
                R.drawable.ic_cloud_queue_48px);

        Resources resources = context.getResources();
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        Drawable big = resources.getDrawable(R.drawable.floatie_tutorial);
        if (big instanceof BitmapDrawable) {
            bigPictureStyle.bigPicture(((BitmapDrawable) big).getBitmap());
        }

        final String text = context.getString(R.string.tutorial_floatie_title);
        final String textLong = context.getString(R.string.tutorial_floatie_msg);
        builder.setContentTitle(text);
        bigPictureStyle.setBigContentTitle(text);
        bigPictureStyle.setSummaryText(textLong);
        builder.setStyle(bigPictureStyle);

        // The action button and the tap both open NLMainActivity via createIntent with
        // "enable_floatie", request code 5000 and flags 0; since both come from one intent, the
        // two PendingIntents are the same one.
        String action = "enable_floatie";
        Intent intent = NLMainActivity.createIntent(context, action);
        int requestCode = 5000;
        int flags = 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, flags);
        String buttonText = context.getString(R.string.tutorial_floatie_action_enable);
        builder.addAction(R.drawable.ic_done_24px, buttonText, pendingIntent);
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, intent, flags);
        builder.setContentIntent(contentIntent);

        Notification notif = builder.build();
        return notif;
    }

    /**
     * Text-only entry using BigTextStyle, shown under tag "dismiss_all".
     */
    public static Notification buildDismissAllNotification(Context context) {
        NotificationCompat.Builder builder = createTutorialBuilder(context,
                R.drawable.ic_list_48px,
                R.drawable.ic_clear_all_48px);
        final String text = context.getString(R.string.tutorial_fab_dismiss_all_title);
        final String textLong = context.getString(R.string.tutorial_fab_dismiss_all_msg);
        builder.setContentTitle(text);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(text);
        bigTextStyle.bigText(textLong);
        builder.setStyle(bigTextStyle);

        Notification notif = builder.build();
        return notif;
    }

    /**
     * Shown under tag "reorder"; text-only like the dismiss-all entry.
     */
    public static Notification buildRearrangeNotification(Context context) {
        NotificationCompat.Builder builder = createTutorialBuilder(context,
                R.drawable.ic_list_48px,
                R.drawable.ic_drag_handle_48px);
        final String text = context.getString(R.string.tutorial_rearrange_title);
        final String textLong = context.getString(R.string.tutorial_rearrange_msg);
        builder.setContentTitle(text);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(text);
        bigTextStyle.bigText(textLong);
        builder.setStyle(bigTextStyle);

        Notification notif = builder.build();
        return notif;
    }

    /**
     * Shown under tag "pinNotif"; its large icon comes from a 24px drawable, unlike the 48px icons
     * of the others.
     */
    public static Notification buildPinNotification(Context context) {
        NotificationCompat.Builder builder = createTutorialBuilder(context,
                R.drawable.ic_list_48px,
                R.drawable.ic_stars_24px);
        final String text = context.getString(R.string.tutorial_pin_title);
        final String textLong = context.getString(R.string.tutorial_pin_msg);
        builder.setContentTitle(text);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(text);
        bigTextStyle.bigText(textLong);
        builder.setStyle(bigTextStyle);

        Notification notif = builder.build();
        return notif;
    }

    public static Notification buildFloatieEnabledNotification(Context context) {

        NotificationCompat.Builder builder;
        builder = createTutorialBuilder(context,
                R.drawable.ic_list_48px,
                R.drawable.ic_cloud_queue_48px);
        Resources resources = context.getResources();
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        Drawable big = resources.getDrawable(R.drawable.floatie_tutorial);
        if (big instanceof BitmapDrawable) {
            bigPictureStyle.bigPicture(((BitmapDrawable) big).getBitmap());
        }
        Settings2 settings = Settings2.getInstance(context);

        // Both settings values index straight into string arrays, so a stored index outside an
        // array's length throws ArrayIndexOutOfBoundsException. For example, direction index 1 and
        // position index 0 give directionEntries[1] + " " + positionEntries[0] as the title
        // argument.
        final int directionPos = settings.getFloatieDragFromDirection();
        final String[] directionEntries = resources.getStringArray(R.array.floatie_drag_direction_entries);
        final String direction = directionEntries[directionPos];

        final int positionPos = settings.getFloatieMinPosition();
        final String[] positionEntries = resources.getStringArray(R.array.floatie_min_position_entries);
        final String position = positionEntries[positionPos];

        final String directionText = direction + " " + position;

        final String text = context.getString(R.string.tutorial_floatie_enabled_title, directionText);
        builder.setContentTitle(text);
        bigPictureStyle.setBigContentTitle(text);
        final String textLong = context.getString(R.string.tutorial_floatie_enabled_msg);
        bigPictureStyle.setSummaryText(textLong);
        builder.setStyle(bigPictureStyle);
        // Tap only, no action button: opens NLMainActivity with "enable_floatie" under request
        // code 5000 and flags 0.
        int requestCode = 5000;
        int flags = 0;
        String actionEnableFloatie = "enable_floatie";
        Intent intent = NLMainActivity.createIntent(context, actionEnableFloatie);
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, intent, flags);
        builder.setContentIntent(contentIntent);

        Notification notif = builder.build();
        return notif;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static Notification buildFloatieServiceNotification(Context context) {
        NotificationCompat.Builder builder;
        builder = createTutorialBuilder(context,
                R.drawable.ic_list_48px,
                R.drawable.ic_cloud_queue_48px);
        Resources resources = context.getResources();
        // The title is set only on BigTextStyle; the builder gets no content title of its own.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        final String title = context.getString(R.string.tutorial_floatie_android_o_service_title);
        bigTextStyle.setBigContentTitle(title);
        String appName = NotifLogUtils.getAppName(context);
        // The message takes the app name for both of its format arguments.
        final String bigText = context.getString(R.string.tutorial_floatie_android_o_service_msg, appName, appName);
        bigTextStyle.bigText(bigText);

        builder.setStyle(bigTextStyle);

        int requestCode = 5000;
        int flags = 0;
        Intent intent = NotificationUtils.appNotificationSettingsIntent();
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, intent, flags);
        builder.setContentIntent(contentIntent);

        Notification notif = builder.build();
        return notif;
    }

    /**
     * Stores the sbn's actions and content intent in NotificationCache keyed by the model; every
     * addNotifications callback in this class runs it once per pair.
     */
    static void cacheNotification(final Context context, NotifModel notifModel, StatusBarNotification sbn) {
        NotificationCache cache = NotificationCache.getInstance(context);
        cache.cacheActions(notifModel, sbn);
        cache.cacheContentIntent(notifModel, sbn);
    }

    /**
     * Helper method for creating the tutorial notification style.
     */
    protected static NotificationCompat.Builder createTutorialBuilder(Context context, int smallIconRes, int largeIconRes) {
        Resources resources = context.getResources();
        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(smallIconRes);
        // The accent color is the theme's colorPrimaryDark, or 0 if the attribute is missing.
        int colorPrimaryDark = NotifLogUtils.getPrimaryDarkColor(context);
        builder.setColor(colorPrimaryDark);
        Drawable drawable = resources.getDrawable(largeIconRes);
        // Only bitmap drawables become the large icon; other drawable types leave it unset.
        if (drawable instanceof BitmapDrawable) {
            builder.setLargeIcon(((BitmapDrawable) drawable).getBitmap());
        }
        // Hides the timestamp and uses low priority for every tutorial notification built here.
        builder.setShowWhen(false);
        builder.setPriority(Notification.PRIORITY_LOW);
        return builder;
    }

    /**
     * Empty event posted on EventBus by EndTutorialBroadcastReceiver after the tutorials are
     * cleared.
     */
    public static class TutorialCleared {
    }
}
