/*
 * Stores ignored app package names in a SQLite table with a unique index on the package column, so
 * each name is stored at most once. add, addOrUpdate and remove reject null or empty names with a
 * logged warning and return false; otherwise they return whether a row was written or deleted.
 * getAll reads every stored name back, so a caller can keep its own copy in memory.
 */
package org.solveto.notif.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IgnoredAppDatabaseHelper extends SQLiteOpenHelper {

    public IgnoredAppDatabaseHelper(Context context) {
        // Opens the database file "ignored_apps.db" at schema version 1; SQLiteOpenHelper runs
        // onCreate only the first time the file is created.
        super(context, "ignored_apps.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table ignoredapp(_id integer primary key autoincrement, package text not null);");
        // Because of this unique index, a plain insert of a package that is already stored is
        // rejected, and add then returns false for that duplicate.
        db.execSQL("CREATE UNIQUE INDEX index_ignored_app_package ON ignoredapp(package);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public List<String> getAll() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        String[] columns = getColumns();
        try {
            cursor = db.query("ignoredapp", columns, null, null,
                    null, null, null);
            // The whole list is built before the finally block closes the cursor. The result
            // therefore does not depend on the cursor, and the cursor is still closed if reading
            // throws.
            return readPackages(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean add(String packageName) {
        boolean result = false;
        if (TextUtils.isEmpty(packageName)) {
            Log.w("IgnoredAppDBHelper", "addWhitelist empty packageName");
        } else {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("package", packageName);
            // insert returns the new row id, or -1 when the row is rejected (for example a
            // duplicate package). Autoincrement ids start at 1, so "> 0" holds only when a row was
            // really added.
            result = db.insert("ignoredapp", null, values) > 0;
        }
        return result;
    }

    public boolean addOrUpdate(String packageName) {
        boolean result = false;
        if (TextUtils.isEmpty(packageName)) {
            Log.w("IgnoredAppDBHelper", "updateOrAddWhitelist empty packageName");
        } else {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("package", packageName);
            // CONFLICT_IGNORE leaves an existing row for the same package as it is and throws no
            // exception, so repeating the call for a stored name does not change the table.
            result = db.insertWithOnConflict("ignoredapp", null, values, SQLiteDatabase.CONFLICT_IGNORE) > 0;
        }
        return result;
    }

    public boolean remove(String packageName) {
        boolean result = false;
        if (TextUtils.isEmpty(packageName)) {
            Log.w("IgnoredAppDBHelper", "deleteWhitelist empty packageName");
        } else {
            SQLiteDatabase db = getWritableDatabase();
            // delete returns the number of rows removed. With the unique index this is 0 or 1, so
            // the result is true only if the name was stored.
            result = db.delete("ignoredapp", "package=?", new String[] { packageName }) > 0;
        }
        return result;
    }

    /**
     * Subclasses that override this must keep "package" in the projection, because readPackages
     * looks that column up by name.
     */
    protected String[] getColumns() {
        return new String[] {
                "package"
        };
    }

    protected List<String> readPackages(Cursor cursor) {
        List<String> list = new ArrayList<String>();
        // No ORDER BY is given to the query, so the list follows whatever row order SQLite
        // returns.
        while (cursor.moveToNext()) {
            list.add(cursor.getString(cursor.getColumnIndex("package")));
        }
        return list;
    }
}
