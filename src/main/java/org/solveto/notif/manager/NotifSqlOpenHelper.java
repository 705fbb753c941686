/*
 * Stores captured status-bar notifications in a local SQLite database and keeps their images as
 * files in the app's private img directory. Rows in notif are split into RECENT and HISTORY
 * buckets by the type column and ordered by rank, then time. New rows take the bucket's highest
 * rank plus one. Each notif row holds the notification as a JSON blob, and its images go to files
 * named after the row id. insertNotif and readNext also set that id as the object's timestamp, so
 * loadBitmaps and deleteNotif can find the files. Rows in anotif carry a binary blob with their
 * images inline, and writes run in transactions that rank-reading helpers nest inside.
 */
package org.solveto.notif.manager;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.solveto.lib.spam.model.PersistNotifBase;
import org.solveto.lib.spam.model.PersistNotifM;
import org.solveto.lib.spam.model.PersistNotifN;
import org.solveto.lib.spam.model.PersistNotifO;
import org.solveto.lib.spam.util.IconUtils2;
import org.solveto.lib.spam.util.ImageUtils;
import org.solveto.lib.spam.util.JsonUtils;

public class NotifSqlOpenHelper extends SQLiteOpenHelper {

    /**
     * Android calls onUpgrade when the stored version is lower than this, and onUpgrade handles
     * steps only up to version 3.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "notif.db";

    /**
     * Used to reach the private img directory and to build the persisted notification objects.
     */
    private Context context;

    public NotifSqlOpenHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;

        // setIdleConnectionTimeout exists only from API 27 (O_MR1), so older devices keep the
        // platform default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            disableIdleTimeout();
        }
    }

    @TargetApi(Build.VERSION_CODES.O_MR1)
    private void disableIdleTimeout() {
        // Long.MAX_VALUE keeps the pooled connection from ever being closed for idleness.
        setIdleConnectionTimeout(Long.MAX_VALUE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // In notif, type holds the bucket as 0 (HISTORY) or 1 (RECENT) per typeToString, a
        // non-null snooze hides a row from the queries, and sbnId holds the baseKey string.
        // toValues leaves the image blob columns here empty; notif images live in files named
        // after _id.
        db.execSQL("create table notif(_id integer primary key autoincrement, " +
                "fid text, " +
                "type integer not null default 0," +
                "snooze integer," +
                "sbnId text not null, " +
                "time integer not null, " +
                "pin boolean not null default 0, " +
                "rank integer not null, " +
                "notif blob not null, " +
                "smallIcon blob, " +
                "largeIcon blob, " +
                "bigLargeIcon blob, " +
                "bigPicture blob);");
        // status of image backup
        db.execSQL("create table asset_backup_status(_id integer primary key, " +
                "smallIcon text default null, " +
                "largeIcon text default null, " +
                "bigLargeIcon text default null, " +
                "bigPicture text default null, " +
                "customView text default null);");
        // anotif has no type or snooze column, and toAnotifValues fills its image columns inline.
        db.execSQL("create table anotif(_id integer primary key autoincrement, " +
                "sbnId text not null, " +
                "time integer not null, " +
                "pin boolean not null default 0, " +
                "rank integer not null, " +
                "notif blob not null, " +
                "smallIcon blob, " +
                "largeIcon blob, " +
                "bigLargeIcon blob, " +
                "bigPicture blob);");

        db.execSQL("CREATE INDEX n_idx_t ON notif(time);");
        // Matches the rank ASC, time ASC order used by the notif queries.
        db.execSQL("CREATE INDEX n_idx_rt ON notif(rank,time);");
        db.execSQL("CREATE INDEX n_idx_sbn ON notif(time,sbnId);");
        db.execSQL("CREATE INDEX abs_idx_id ON asset_backup_status(_id);");

        db.execSQL("CREATE INDEX an_idx_t ON anotif(time);");
        db.execSQL("CREATE INDEX an_idx_rt ON anotif(rank,time);");
        db.execSQL("CREATE INDEX an_idx_sbn ON anotif(time,sbnId);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step past oldVersion runs, so 1 to 3 takes both. Version 2 drops all HISTORY rows.
        // Version 3 adds fid and creates asset_backup_status exactly as onCreate does, so fresh
        // and upgraded databases end with the same schema.
        if (oldVersion < 2) {
            db.delete("notif", "type=?", new String[] { typeToString(NotifManager.NotifBucket.HISTORY) });
        }
        if (oldVersion < 3) {
            // Rows that already exist get fid null.
            db.execSQL("ALTER TABLE notif ADD COLUMN fid text");
            db.execSQL("create table asset_backup_status(_id integer primary key, " +
                    "smallIcon text default null, " +
                    "largeIcon text default null, " +
                    "bigLargeIcon text default null, " +
                    "bigPicture text default null, " +
                    "customView text default null);");
            db.execSQL("CREATE INDEX abs_idx_id ON asset_backup_status(_id);");
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Runs for each connection as it opens, before onCreate or onUpgrade.
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * Returns the unsnoozed rows of one bucket in rank, then time, order; a null pinned takes
     * pinned and unpinned rows alike. Images are not loaded here, so call loadBitmaps on each item
     * that needs them.
     */
    public ArrayList<PersistNotifBase> getNotifsByType(NotifManager.NotifBucket bucket, Boolean pinned) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        db.beginTransaction();
        try {
            cursor = queryCursorByType(bucket, pinned);
            ArrayList<PersistNotifBase> ret = readAll(cursor);

            db.setTransactionSuccessful();
            return ret;
        } finally {
            if (cursor != null)
                cursor.close();
            // If readAll threw, setTransactionSuccessful was skipped and the transaction ends
            // unsuccessful.
            endTransactionIfOpen(db);
        }
    }

    /**
     * Fills the image fields from files named after the object's timestamp, which readNext and
     * insertNotif set to the row id.
     */
    public void loadBitmaps(PersistNotifBase lsbn) {
        readBitmapsFromDisk(lsbn);
    }

    /**
     * Renames files from the old form, a prefix followed by the id, to id.prefix.jpg as
     * joinFileName builds it; for example si42 becomes 42.si.jpg. A file whose name is only the
     * prefix is deleted, and names with none of the four prefixes are left as they are.
     */
    public void migrateLegacyBitmaps() {
        File imgDir = context.getDir("img", Context.MODE_PRIVATE);
        if (imgDir.exists() && imgDir.isDirectory()) {
            Log.d("BNotifMgrSqlOpenHelper", "migrating legacy bitmaps");
            // A null extension list and false take every file at the top level of the directory,
            // without recursing.
            Iterator<File> it = FileUtils.iterateFiles(imgDir, null, false);
            while (it.hasNext()) {
                File oldFile = it.next();
                String oldFilename = oldFile.getName();
                Log.d("BNotifMgrSqlOpenHelper", "migrating " + oldFilename);

                try {
                    if (oldFilename.startsWith("si")) {
                        String idStr = oldFilename.replace("si", "");
                        if (!TextUtils.isEmpty(idStr))
                            oldFile.renameTo(new File(imgDir, joinFileName(idStr, "si")));
                        else
                            oldFile.delete();
                    } else if (oldFilename.startsWith("li")) {
                        String idStr = oldFilename.replace("li", "");
                        if (!TextUtils.isEmpty(idStr))
                            oldFile.renameTo(new File(imgDir, joinFileName(idStr, "li")));
                        else
                            oldFile.delete();
                    } else if (oldFilename.startsWith("bli")) {
                        String idStr = oldFilename.replace("bli", "");
                        if (!TextUtils.isEmpty(idStr))
                            oldFile.renameTo(new File(imgDir, joinFileName(idStr, "bli")));
                        else
                            oldFile.delete();
                    } else if (oldFilename.startsWith("bp")) {
                        String idStr = oldFilename.replace("bp", "");
                        if (!TextUtils.isEmpty(idStr))
                            oldFile.renameTo(new File(imgDir, joinFileName(idStr, "bp")));
                        else
                            oldFile.delete();
                    }
                } catch (SecurityException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes image files whose leading id, the text before the first dot, is below minId; with
     * minId null every file goes. With minId 10, the files 9.si.jpg and abc.jpg are removed, while
     * 10.li.jpg stays.
     */
    public void cleanupBitmapsOnDisk(Long minId) {
        File imgDir = context.getDir("img", Context.MODE_PRIVATE);
        if (imgDir.exists() && imgDir.isDirectory()) {
            Log.d("BNotifMgrSqlOpenHelper", "cleanupBitmapsOnDisk with min id " + minId);
            Iterator<File> it = FileUtils.iterateFiles(imgDir, null, false);
            while (it.hasNext()) {
                File toBeDeleted = it.next();
                String filename = toBeDeleted.getName();
                boolean delete = false;

                try {
                    String[] split = filename.split("\\.");
                    // split drops trailing empty strings, so a name made only of dots gives an
                    // empty array and takes the else branch.
                    if (split.length > 0) {
                        String idStr = split[0];
                        if (minId != null) {
                            try {
                                if (Long.parseLong(idStr) < minId)
                                    delete = true;
                            } catch (NumberFormatException e) {
                                delete = true;
                            }
                        } else
                            delete = true;
                    } else {
                        Log.d("BNotifMgrSqlOpenHelper", "cleanupBitmapsOnDisk removing bitmap with invalid name " + filename);
                        delete = true;
                    }

                    if (delete) {
                        Log.d("BNotifMgrSqlOpenHelper", "cleanupBitmapsOnDisk removing bitmap: " + filename + " minId " + minId);
                        toBeDeleted.delete();
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Cursor over one bucket with no row limit; the caller must close it.
     */
    public Cursor queryCursorByType(NotifManager.NotifBucket bucket, Boolean pinned) {
        return queryCursor(bucket, pinned, null);
    }

    /**
     * Snoozed rows are always left out. pin is compared with the string 1 or 0, the values
     * setPinned stores.
     */
    private Cursor queryCursor(NotifManager.NotifBucket bucket, Boolean pinned, String limit) {
        SQLiteDatabase db = getReadableDatabase();
        String[] cols = notifColumns();
        String sql = "type=? AND snooze IS NULL";
        String[] sqlVars;
        if (pinned != null) {
            sql += " AND pin=?";
            sqlVars = new String[]{typeToString(bucket), String.valueOf(pinned ? 1 : 0)};
        } else
            sqlVars = new String[]{typeToString(bucket)};

        return db.query("notif", cols, sql, sqlVars, null, null, "rank ASC, time ASC", limit);
    }

    /**
     * Finds the first unsnoozed RECENT row whose sbnId equals the key built from this
     * notification.
     */
    public PersistNotifBase findNotif(StatusBarNotification sbn) {
        return findNotifByKey(notifKey(sbn));
    }

    /**
     * Returns null when no row matches or when the first row does not decode.
     */
    public PersistNotifBase findNotifByKey(String key) {
        Cursor cursor = null;
        try {
            cursor = queryRecentByKey(key);
            return readNext(cursor);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * With an empty key every RECENT row matches, so the lowest-ranked, oldest row is read first.
     */
    private Cursor queryRecentByKey(String sbnId) {
        SQLiteDatabase db = getReadableDatabase();
        String[] cols = notifColumns();
        String sql = "type=? AND snooze IS NULL";
        String sqlVars[];
        if (TextUtils.isEmpty(sbnId)) {
            sqlVars = new String[]{typeToString(NotifManager.NotifBucket.RECENT)};
        } else {
            sql += " AND sbnId=?";
            sqlVars = new String[]{typeToString(NotifManager.NotifBucket.RECENT), sbnId};
        }

        return db.query("notif", cols, sql, sqlVars, null, null, "rank ASC, time ASC");
    }

    /**
     * Builds the persisted form that matches the device API level and stores it in the given
     * bucket, one rank above the bucket's current maximum. Its images are written to files named
     * after the new row id. Returns the object with that row id as its timestamp, or null when no
     * row id came back.
     */
    public PersistNotifBase insertNotif(StatusBarNotification sbn, NotifManager.NotifBucket bucket) {
        SQLiteDatabase db = getWritableDatabase();

        PersistNotifBase base;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            base = new PersistNotifO(sbn, context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            base = new PersistNotifN(sbn, context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            base = new PersistNotifM(sbn, context);
        } else {
            base = new PersistNotifBase(sbn, context);
        }

        // maxRank opens a nested transaction here and marks it successful. An unsuccessful nested
        // end would roll back this whole insert.
        db.beginTransaction();
        long ret;
        try {
            ret = db.insertOrThrow("notif", null, toValues(base, bucket, maxRank(bucket) + 1));
            if (ret != -1) {
                // The file names need the row id, which exists only after the insert.
                writeBitmaps(ret, base);
            }
            db.setTransactionSuccessful();
        } finally {
            endTransactionIfOpen(db);
        }

        if (ret == -1) {
            base = null;
        } else {
            // The row id becomes the timestamp, the key readBitmapsFromDisk and deleteBitmaps use
            // for file names.
            base.setTimestamp(ret);
        }
        return base;
    }

    /**
     * Stores the notification in anotif with its images inline, so no files are written. db.insert
     * returns -1 on failure instead of throwing, and the method then returns null.
     */
    public PersistNotifBase insertAnotif(StatusBarNotification sbn) {
        SQLiteDatabase db = getWritableDatabase();
        PersistNotifBase base;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            base = new PersistNotifO(sbn, context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            base = new PersistNotifN(sbn, context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            base = new PersistNotifM(sbn, context);
        } else {
            base = new PersistNotifBase(sbn, context);
        }

        db.beginTransaction();
        long ret;
        try {
            // maxAnotifRank reads inside this transaction without opening its own.
            ret = db.insert("anotif", null, toAnotifValues(base, maxAnotifRank() + 1));
            db.setTransactionSuccessful();
        } finally {
            endTransactionIfOpen(db);
        }

        if (ret == -1) {
            base = null;
        } else {
            base.setTimestamp(ret);
        }
        return base;
    }

    /**
     * Removes one row of the bucket and deletes the image files for the id whatever the row count.
     * Returns true only if a row matched both the bucket and the id.
     */
    public boolean deleteNotif(long id, NotifManager.NotifBucket bucket) {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "type=? AND _id=?";
        String[] sqlVars = new String[]{typeToString(bucket), String.valueOf(id)};
        int rowsDeleted;
        db.beginTransaction();
        try {
            rowsDeleted = db.delete("notif", sql, sqlVars);
            deleteBitmaps(id);
            db.setTransactionSuccessful();
        } finally {
            endTransactionIfOpen(db);
        }

        return rowsDeleted > 0;
    }

    /**
     * Matches anotif rows by the key built from this notification.
     */
    public boolean deleteAnotifInWindow(StatusBarNotification sbn, long postTime, int windows) {
        String sbnId = notifKey(sbn);
        return deleteAnotifWindow(sbnId, postTime, windows);
    }
    /**
     * Deletes rows with this sbnId whose time lies from postTime to postTime plus windows, both
     * ends included by BETWEEN. For example, postTime 1000 with windows 500 covers 1000 to 1500,
     * and the int is widened to long before the sum.
     */
    public boolean deleteAnotifWindow(String sbnId, long postTime, int windows) {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "sbnId=? AND time BETWEEN " + postTime + " AND " + (windows + postTime);
        String[] vars = new String[]{sbnId};
        int rowsDeleted = db.delete("anotif", sql, vars);
        return rowsDeleted > 0;
    }

    /**
     * A non-null snooze hides the row from queryCursor and queryRecentByKey; no method in this
     * class sets it back to null.
     */
    public void setSnooze(long id, long snoozedUntil) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues snoozeValues = new ContentValues();
        snoozeValues.put("snooze", snoozedUntil);

        String[] whereArgs = new String[]{String.valueOf(id)};
        db.update("notif", snoozeValues, "_id=?", whereArgs);
    }

    /**
     * Pinned rows stay, as NotifManager keeps its queued pairs. Clearing HISTORY also deletes the
     * files in the image directory below the lowest row id left (all of them when none is left).
     */
    public void deleteAllOfType(NotifManager.NotifBucket bucket) {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "type=? AND pin=0";
        String[] whereArgs = new String[]{typeToString(bucket)};

        db.beginTransaction();
        try {
            db.delete("notif", sql, whereArgs);
            if (bucket == NotifManager.NotifBucket.HISTORY) {
                // The minimum runs over every remaining row of any type. No surviving row has an
                // id below it, so the cleanup never removes a surviving row's files.
                Cursor cursor = db.rawQuery("SELECT MIN(_id) FROM notif", null);
                Long minId = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
                cursor.close();
                cleanupBitmapsOnDisk(minId);
            }
            db.setTransactionSuccessful();
        } finally {
            endTransactionIfOpen(db);
        }
    }

    /**
     * Only HISTORY rows can be pinned; any other bucket returns false without touching the
     * database.
     */
    public boolean pinNotif(final long id, NotifManager.NotifBucket type) {
        switch (type) {
            case HISTORY:
                return setPinned(id, true);
        }
        return false;
    }

    /**
     * Like pinNotif, only HISTORY is handled and other buckets return false.
     */
    public boolean unpinNotif(final long id, NotifManager.NotifBucket type) {
        switch (type) {
            case HISTORY:
                return setPinned(id, false);
        }
        return false;
    }

    /**
     * Pinning and unpinning also give the row rank max+1, moving it to the end of the history
     * order, as NotifManager puts it at the head of its list. The max includes the row itself.
     */
    protected boolean setPinned(final long id, boolean pinned) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        int rowsUpdated;
        try {
            String sql = "type=? AND _id=?";
            String[] whereArgs = new String[]{typeToString(NotifManager.NotifBucket.HISTORY), String.valueOf(id)};

            ContentValues pinSw = new ContentValues();
            // ContentValues stores the boolean as 1 or 0, the values the pin=0 and pin=? filters
            // compare against.
            pinSw.put("pin", pinned);
            pinSw.put("rank", maxRank(NotifManager.NotifBucket.HISTORY) + 1);
            rowsUpdated = db.update("notif", pinSw, sql, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            endTransactionIfOpen(db);
        }
        return rowsUpdated > 0;
    }

    // moves rank of first notif to rank of second one
    public void moveNotifRank(long id, long targetId, NotifManager.NotifBucket bucket) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Both ranks are read before anything changes, so the moved row ends at the target's
            // old rank. Both ids must exist, or queryColumnValue throws.
            long oldRank = queryColumnValue("rank", "_id", bucket, id);
            long newRank = queryColumnValue("rank", "_id", bucket, targetId);

            // Shifts every row from the lower to the higher of the two ranks one step toward the
            // old position, the moved row included. From 5 to 2, ranks 2..5 each get +1, then the
            // moved row, now at 6, is set to 2. From 2 to 5, they each get -1, then the moved row
            // is set to 5.
            db.execSQL(
                    "UPDATE notif SET rank=rank+? WHERE type=? AND rank BETWEEN ? AND ?",
                    new Object[]{oldRank > newRank ? 1 : -1, typeToString(NotifManager.NotifBucket.HISTORY),
                            String.valueOf(Math.min(oldRank, newRank)), String.valueOf(Math.max(oldRank, newRank))});

            String sql = "type=? AND _id=?";
            String[] whereArgs = new String[]{typeToString(NotifManager.NotifBucket.HISTORY), String.valueOf(id)};

            ContentValues rankSwap = new ContentValues();
            rankSwap.put("rank", newRank);

            db.update("notif", rankSwap, sql, whereArgs);

            db.setTransactionSuccessful();
        } finally {
            endTransactionIfOpen(db);
        }
    }

    // swaps the ranks of the two given notifs, leaving everything else intact
    public void swapRanks(long firstId, long secondId, NotifManager.NotifBucket bucket) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Both ranks are read before either update, so ranks 3 and 7 end as 7 and 3.
            long firstRank = queryColumnValue("rank", "_id", bucket, firstId);
            long secondRank = queryColumnValue("rank", "_id", bucket, secondId);

            String sql = "type=? AND _id=?";
            String[] whereArgs = new String[]{typeToString(NotifManager.NotifBucket.HISTORY), String.valueOf(firstId)};

            ContentValues rankSwap = new ContentValues();
            rankSwap.put("rank", secondRank);

            db.update("notif", rankSwap, sql, whereArgs);

            whereArgs = new String[]{typeToString(NotifManager.NotifBucket.HISTORY), String.valueOf(secondId)};
            rankSwap = new ContentValues();
            rankSwap.put("rank", firstRank);

            db.update("notif", rankSwap, sql, whereArgs);

            db.setTransactionSuccessful();
        } finally {
            endTransactionIfOpen(db);
        }
    }

    /**
     * Reads one column of the first notif row with this id, filtered by type when one is given.
     * The row must exist: on an empty cursor getLong throws, and the nested transaction ends
     * unsuccessful.
     */
    private long queryColumnValue(String key, String idKey, NotifManager.NotifBucket type, long id) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = idKey + "=?";
        String[] sqlVars;
        if (type == null) {
            sqlVars = new String[]{
                    String.valueOf(id)
            };
        } else {
            sql += " AND type=?";
            sqlVars = new String[]{
                    String.valueOf(id),
                    typeToString(type)
            };
        }
        String[] cols = new String[]{key};

        long val = -1;
        Cursor query = null;
        db.beginTransaction();

        try {
            query = db.query("notif", cols, sql, sqlVars, null, null, null);
            query.moveToFirst();
            val = query.getLong(0);
            db.setTransactionSuccessful();
        } finally {
            if (query != null) {
                query.close();
            }
            endTransactionIfOpen(db);
        }

        return val;
    }

    /**
     * Highest rank in one bucket, counting pinned and unpinned rows. insertNotif and setPinned add
     * one to it, so the row sorts after the rest of the bucket.
     */
    private long maxRank(NotifManager.NotifBucket type) {
        SQLiteDatabase db = getReadableDatabase();
        String[] cols = new String[]{"max(rank)"};
        String[] sqlVars = new String[]{typeToString(type)};
        long ret = -1;
        Cursor query = null;
        db.beginTransaction();
        try {
            query = db.query("notif", cols, "type=?", sqlVars, null, null, null);
            query.moveToFirst();
            ret = query.getLong(0);
            db.setTransactionSuccessful();
        } finally {
            if (query != null) {
                query.close();
            }
            endTransactionIfOpen(db);
        }

        return ret;
    }

    /**
     * Same as maxRank but for anotif, and without a transaction of its own.
     */
    private long maxAnotifRank() {
        SQLiteDatabase db = getReadableDatabase();
        String[] cols = new String[]{"max(rank)"};
        Cursor query = null;
        try {
            query = db.query("anotif", cols, null, null, null, null, null);
            query.moveToFirst();
            return query.getLong(0);
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Reads until the cursor is exhausted. A row that decodes to null in both formats is skipped.
     */
    public ArrayList<PersistNotifBase> readAll(Cursor cursor) {
        ArrayList<PersistNotifBase> ret = new ArrayList<PersistNotifBase>();

        while (true) {
            PersistNotifBase next = readNext(cursor);
            if (next == null) {
                // readNext also returns null for a row that does not decode. isAfterLast is still
                // false in that case, so reading goes on; it turns true only at the end of the
                // cursor.
                if (!cursor.isAfterLast()) {
                    continue;
                }
                break;
            }

            ret.add(next);
        }

        return ret;
    }

    /**
     * Advances one row and decodes its notif blob, trying JSON first, the form toValues writes,
     * and then the binary form that toAnotifValues writes. Returns null at the end of the cursor
     * or when neither decode yields an object.
     */
    public PersistNotifBase readNext(Cursor cursor) {
        PersistNotifBase lsbn = null;
        if (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            byte[] bytes = cursor.getBlob(cursor.getColumnIndex("notif"));
            try {
                // Any JSON parse error is swallowed so the binary fallback can run.
                String json = new String(bytes, StandardCharsets.UTF_8);
                lsbn = !TextUtils.isEmpty(json) ? JsonUtils.fromJson(json, PersistNotifBase.class) : null;
            } catch (Exception e) {
            }

            // fall back to the binary format
            if (lsbn == null)
                lsbn = JsonUtils.fromBinary(bytes, PersistNotifBase.class);

            if (lsbn != null) {
                // The row id becomes the timestamp, which loadBitmaps uses to find the image
                // files.
                lsbn.setTimestamp(id);
                lsbn.applyDeprecatedFields();
            }
        }

        return lsbn;
    }

    /**
     * Builds a notif row from the notification as UTF-8 JSON, its post time, baseKey and rank.
     * pin, snooze and fid keep their column defaults, and the images go to files, not to this row.
     */
    private ContentValues toValues(PersistNotifBase lsbn, NotifManager.NotifBucket type, long rank) {
        ContentValues ret = new ContentValues();

        byte[] notifBlob = JsonUtils.toJson(lsbn).getBytes(StandardCharsets.UTF_8);

        ret.put("type", typeToString(type));
        ret.put("time", lsbn.postTime);

        ret.put("notif", notifBlob);
        ret.put("sbnId", baseKey(lsbn));
        ret.put("rank", rank);

        return ret;
    }

    /**
     * Builds an anotif row with a binary blob and the images inline. From M on, the Icon fields
     * are rendered to bytes. Before M, bitmaps are used and smallIcon stays unset.
     */
    private ContentValues toAnotifValues(PersistNotifBase lsbn, long rank) {
        ContentValues ret = new ContentValues();
        byte[] blob = JsonUtils.toBinary(lsbn);

        ret.put("time", lsbn.postTime);
        ret.put("notif", blob);
        ret.put("sbnId", baseKey(lsbn));
        ret.put("rank", rank);

        byte[] large;
        byte[] bigLarge;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The cast needs every object insertAnotif builds on M and later to be a
            // PersistNotifM.
            PersistNotifM plsbn = (PersistNotifM) lsbn;
            ret.put("smallIcon", iconToBytes(plsbn.smallIcon));
            large = iconToBytes(plsbn.largeIcon2);
            bigLarge = iconToBytes(plsbn.bigLargeIcon2);
        } else {
            large = ImageUtils.bitmapToBytes(lsbn.largeIcon);
            bigLarge = ImageUtils.bitmapToBytes(lsbn.bigLargeIcon);
        }
        ret.put("largeIcon", large);
        ret.put("bigLargeIcon", bigLarge);
        ret.put("bigPicture", ImageUtils.bitmapToBytes(lsbn.bigPicture));

        return ret;
    }

    /**
     * Reads each image file named after the timestamp, and a missing file yields null bytes. An
     * object that is not a PersistNotifM takes the bitmap branch even on M and later.
     */
    private void readBitmapsFromDisk(final PersistNotifBase lsbn) {
        File imgDir = context.getDir("img", Context.MODE_PRIVATE);
        if (imgDir.exists()) {
            long timestamp = lsbn.getTimestamp();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && lsbn instanceof PersistNotifM) {
                PersistNotifM plsbn = (PersistNotifM) lsbn;
                plsbn.smallIcon = bytesToIcon(readBitmapFile(timestamp, "si"));
                plsbn.largeIcon2 = bytesToIcon(readBitmapFile(timestamp, "li"));
                plsbn.bigLargeIcon2 = bytesToIcon(readBitmapFile(timestamp, "bli"));
            } else {
                lsbn.largeIcon = ImageUtils.bytesToBitmap(readBitmapFile(timestamp, "li"));
                lsbn.bigLargeIcon = ImageUtils.bytesToBitmap(readBitmapFile(timestamp, "bli"));
            }
            lsbn.bigPicture = ImageUtils.bytesToBitmap(readBitmapFile(timestamp, "bp"));
            lsbn.customViewBitmap = ImageUtils.bytesToBitmap(readBitmapFile(timestamp, "cv"));
        }
    }

    /**
     * Writes one file per image kind, named timestamp.kind.jpg. writeBitmapFile skips null bytes,
     * so an image that converts to null leaves no file.
     */
    private void writeBitmaps(final long timestamp, final PersistNotifBase lsbn) {
        File imgDir = context.getDir("img", Context.MODE_PRIVATE);
        if (!imgDir.exists()) {
            imgDir.mkdirs();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && lsbn instanceof PersistNotifM) {
            PersistNotifM plsbn = (PersistNotifM) lsbn;
            writeBitmapFile(timestamp, "si", iconToBytes(plsbn.smallIcon));
            writeBitmapFile(timestamp, "li", iconToBytes(plsbn.largeIcon2));
            writeBitmapFile(timestamp, "bli", iconToBytes(plsbn.bigLargeIcon2));
        } else {
            writeBitmapFile(timestamp, "si", ImageUtils.bitmapToBytes(lsbn.appIcon));
            writeBitmapFile(timestamp, "li", ImageUtils.bitmapToBytes(lsbn.largeIcon));
            writeBitmapFile(timestamp, "bli", ImageUtils.bitmapToBytes(lsbn.bigLargeIcon));
        }
        writeBitmapFile(timestamp, "bp", ImageUtils.bitmapToBytes(lsbn.bigPicture));
        writeBitmapFile(timestamp, "cv", ImageUtils.bitmapToBytes(lsbn.customViewBitmap));
    }

    /**
     * Removes the five files a row may have, skipping any that are absent.
     */
    private void deleteBitmaps(final long timestamp) {
        File imgDir = context.getDir("img", Context.MODE_PRIVATE);

        if (imgDir.exists()) {
            deleteBitmapFile(timestamp, "si");
            deleteBitmapFile(timestamp, "li");
            deleteBitmapFile(timestamp, "bli");
            deleteBitmapFile(timestamp, "bp");
            deleteBitmapFile(timestamp, "cv");
        }
    }

    /**
     * Returns null when the file is missing or cannot be read; a read error is only logged.
     */
    private byte[] readBitmapFile(final long timestamp, final String type) {
        byte[] b = null;
        File imgDir = context.getDir("img", Context.MODE_PRIVATE);
        File bpFile = new File(imgDir, bitmapFileName(timestamp, type));

        if (bpFile.exists()) {
            try {
                b = FileUtils.readFileToByteArray(bpFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return b;
    }

    /**
     * Null bytes write nothing; otherwise the file is replaced, and a write error is only logged.
     */
    private void writeBitmapFile(final long timestamp, final String type, byte[] b) {
        if (b != null) {
            File imgDir = context.getDir("img", Context.MODE_PRIVATE);
            File bpFile = new File(imgDir, bitmapFileName(timestamp, type));

            try {
                FileUtils.writeByteArrayToFile(bpFile, b);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The timestamp here is the row id. Id 42 with kind si gives 42.si.jpg, which
     * cleanupBitmapsOnDisk parses back to 42.
     */
    private String bitmapFileName(long timestamp, String type) {
        return joinFileName(String.valueOf(timestamp), type);
    }

    private String joinFileName(String timestamp, String type) {
        StringBuilder sb = new StringBuilder();
        sb.append(timestamp).append(".").append(type).append("." + "jpg");
        return sb.toString();
    }

    private void deleteBitmapFile(long timestamp, String type) {
        File imgDir = context.getDir("img", Context.MODE_PRIVATE);
        File bpFile = new File(imgDir, bitmapFileName(timestamp, type));

        if (bpFile.exists()) {
            bpFile.delete();
        }
    }

    /**
     * Columns read from notif; readNext uses only _id and notif.
     */
    private String[] notifColumns() {
        return new String[]{"_id", "notif", "time", "rank", "smallIcon", "largeIcon", "bigLargeIcon", "bigPicture"};
    }

    /**
     * Concatenates package name, id, tag and, from Lollipop on, the key, with no separator, the
     * same recipe baseKey applies to stored objects. A lookup therefore matches stored sbnId
     * values. A null tag is appended as the text null.
     */
    private String notifKey(StatusBarNotification sbn) {
        StringBuilder sb = new StringBuilder(sbn.getPackageName());
        sb.append(sbn.getId());
        sb.append(sbn.getTag());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sb.append(sbn.getKey());
        }
        return sb.toString();
    }

    /**
     * Must stay in step with notifKey, since stored sbnId values are compared with its result.
     */
    private String baseKey(PersistNotifBase lsbn) {
        StringBuilder sb = new StringBuilder(lsbn.packageName);
        sb.append(lsbn.notificationId);
        sb.append(lsbn.tag);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sb.append(lsbn.key);
        }
        return sb.toString();
    }

    /**
     * Maps a bucket to its stored type code, HISTORY to 0 and RECENT to 1. Any other bucket
     * throws, so only these two can be stored or queried.
     */
    private String typeToString(NotifManager.NotifBucket type) {
        int intType;
        switch (type) {
            case RECENT:
                intType = 1;
                break;
            case HISTORY:
                intType = 0;
                break;
            default:
                throw new IllegalArgumentException("Unknown type " + type);
        }
        return String.valueOf(intType);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private byte[] iconToBytes(Icon icon) {
        return icon == null ? null : ImageUtils.bitmapToBytes(IconUtils2.lgIconToBitmap(context, icon));
    }

    @TargetApi(Build.VERSION_CODES.M)
    private Icon bytesToIcon(byte[] b) {
        if (b != null) {
            Bitmap bitmap = ImageUtils.bytesToBitmap(b);
            if (bitmap != null) {
                return Icon.createWithBitmap(bitmap);
            }
        }
        return null;
    }

    /**
     * The finally blocks call this so an exception still ends the current transaction. It ends
     * unsuccessful unless setTransactionSuccessful already ran.
     */
    private void endTransactionIfOpen(SQLiteDatabase db) {
        if (db.inTransaction()) {
            db.endTransaction();
        }
    }
}
