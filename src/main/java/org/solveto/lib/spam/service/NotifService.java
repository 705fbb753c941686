/*
 * Listens for status-bar notifications and hands the clearable ones to a shared notification
 * manager as RECENT entries. On creation it builds a handler, fetches the manager instance and
 * registers on the shared event bus, and it unregisters from the bus on destroy. When the listener
 * connects, the notifications already showing are sorted by post time and fed to the manager, and
 * then all clearable notifications are cancelled. The posted and removed callbacks drop this app's
 * own notifications through an overridable filter and then delegate to overridable handlers. A
 * bind that carries ACTION_BIND returns a local binder exposing the service; any other bind gets
 * the framework listener binder.
 */
package org.solveto.lib.spam.service;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.otto.Bus;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.solveto.lib.spam.manager.event.EventBus;
import org.solveto.lib.spam.manager.notif.NotifManager;
import org.solveto.lib.spam.model.NotifModel;
import org.solveto.lib.spam.util.Comparators;
import org.solveto.lib.spam.util.NotifJsonUtil;

public class NotifService extends NotificationListenerService {
    public static final String TAG = "exception";

    protected Bus mBus;
    protected Handler mHandler;
    protected NotifManager mNotifManager;
    /**
     * When true, each posted notification that is not skipped is also appended as one JSON line to
     * a per-day file on external storage.
     */
    protected boolean LOG_NOTIF = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
        mNotifManager = NotifManager.getInstance(this);
        mBus = EventBus.get();
        // Balanced by the unregister in onDestroy, so the bus holds no reference to the service
        // after it is destroyed.
        mBus.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mBus.unregister(this);
    }

    /**
     * The action onBind recognises in order to return the in-process LocalBinder instead of the
     * listener binder.
     */
    static public final String ACTION_BIND = "mybind";

    /**
     * Builds an explicit intent to this service carrying ACTION_BIND, for callers that want the
     * LocalBinder.
     */
    static public Intent getBindServiceIntent(Context context) {
        Intent intent = new Intent(context, NotifService.class);
        intent.setAction(ACTION_BIND);
        return intent;
    }

    /**
     * Hands the service object itself to a client, which works only for a client bound within the
     * same process.
     */
    public class LocalBinder extends Binder {
        public NotifService getService() {
            return NotifService.this;
        }
    }

    /**
     * Created on the first ACTION_BIND bind and reused for every later one.
     */
    LocalBinder mLocalBinder = null;

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret;
        String action = intent.getAction();
        if (ACTION_BIND.equals(action)) {
            if (mLocalBinder == null) {
                mLocalBinder = new LocalBinder();
            }
            ret = mLocalBinder;
        } else {
            // Every other action goes to the superclass, so the system's own binding to the
            // listener still receives the framework binder.
            ret = super.onBind(intent);
        }
        return ret;
    }

    @Override
    public void onListenerConnected() {
        // cleanup notif at startup
        StatusBarNotification[] sbns = getActiveNotifications();

        // getActiveNotifications may return null, so the sort and the loop are skipped in that
        // case.
        if (sbns != null) {
            Arrays.sort(sbns, new Comparators.PostTimeComparator());
            for (StatusBarNotification sbn : sbns) {
                NotifModel notif = new NotifModel(sbn);
                // Only notifications the model reports as clearable are recorded.
                if (notif.isClearable()) {
                    mNotifManager.addNotif(notif, NotifManager.Type.RECENT, this);
                }
            }
        }
        // Cancels every clearable notification from the status bar; the clearable ones have
        // already been recorded above.
        cancelAllNotifications();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();

        // Notifications from this app go through filterOurNotif. With the base implementation,
        // which returns true, all of them are dropped here before logging and handling.
        if (getPackageName().equals(packageName)) {
            if (filterOurNotif(sbn, false)) {
                // skip our own notifications
                return;
            }
        }

        Log.d(TAG, "onNotificationPosted called " + packageName);

        if (LOG_NOTIF) {
            logNotif(sbn);
        }

        NotifModel notif = new NotifModel(sbn);
        handleNotificationPosted(notif);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();

        if (getPackageName().equals(packageName)) {
            if (filterOurNotif(sbn, true)) {
                // skip our own notifications
                return;
            }
        }

        Log.d(TAG, "onNotificationRemoved called " + packageName);

        NotifModel notif = new NotifModel(sbn);

        handleNotificationRemoved(notif);
    }

    /**
     * @return true if this notification of our own package should be skipped
     */
    protected boolean filterOurNotif(StatusBarNotification sbn, boolean removed) {
        // The base policy skips every own-package notification. Subclasses can override it to let
        // some through, and removed tells them whether the posted or the removed callback is
        // asking.
        return true;
    }

    protected boolean handleNotificationPosted(NotifModel notif) {
        boolean ret = false;
        // Returns whether the notification was recorded: a non-clearable notification is ignored
        // and the method yields false.
        if (notif.isClearable()) {
            ret = true;
            mNotifManager.addNotif(notif, NotifManager.Type.RECENT, this);
        }
        return ret;
    }

    protected boolean handleNotificationRemoved(NotifModel notif) {
        // The base handler does nothing on removal and reports true; subclasses override it to
        // react.
        return true;
    }

    private void logNotif(StatusBarNotification sbn) {
        // Checks the flag again, so a dump happens only while logging is on, whoever calls this
        // method.
        if (LOG_NOTIF) {
            logSbn(sbn);
        }
    }

    private void logSbn(StatusBarNotification sbn) {
        // Ongoing notifications are not dumped; every other one is serialised to a single JSON
        // line ending in a newline.
        if (!sbn.isOngoing()) {
            NotifJsonUtil.NotifJson json = NotifJsonUtil.convert(NotifService.this, sbn);
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                String line = objectMapper.writeValueAsString(json);
                StringBuilder sb = new StringBuilder();
                sb.append(line).append("\n");
                line = sb.toString();
                // The file name holds only the month and day, so every notification logged on the
                // same day is appended to the same dump file.
                SimpleDateFormat format = new SimpleDateFormat("MM-dd", Locale.US);
                Date now = new Date();
                String formatted = format.format(now);

                File externalDir = Environment.getExternalStorageDirectory();
                // Writes under a notifs directory at the root of external storage. The result of
                // mkdirs is ignored, so a failure shows up as an IOException when the writer opens
                // the file.
                File destDir = new File(externalDir.getAbsolutePath() + "/notifs");
                // noinspection ResultOfMethodCallIgnored
                destDir.mkdirs();
                File destFile = new File(destDir, "dump" + formatted + ".txt");

                BufferedWriter out = null;
                try {
                    // Append mode keeps the lines already written earlier the same day.
                    FileWriter fstream = new FileWriter(destFile, true);
                    out = new BufferedWriter(fstream);
                    out.write(line);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closing flushes the buffered line, and any error while closing is discarded.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            // DO NOTHING
                        }
                    }
                }
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
    }

}
