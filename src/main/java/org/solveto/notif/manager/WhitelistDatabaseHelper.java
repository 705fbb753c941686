/*
 * Saves whitelisted package names in a SQLite table whose unique index stores each name at most
 * once. add, addOrUpdate and remove skip null or empty names with a logged warning and return
 * false; otherwise they return whether the table changed. getAll returns every stored name in one
 * list.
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

public class WhitelistDatabaseHelper extends SQLiteOpenHelper {

    public WhitelistDatabaseHelper(Context context) {
        // Opens the database file "rule.db" at schema version 1; onCreate runs only when the file
        // is first created.
        super(context, "rule.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table whitelist(_id integer primary key autoincrement, package text not null);");
        // Because of this index, a plain insert of a name that is already stored is rejected.
        db.execSQL("CREATE UNIQUE INDEX index_whitelist_package ON whitelist(package);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public List<String> getAll() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        String[] columns = getColumns();
        try {
            cursor = db.query("whitelist", columns, null, null,
                    null, null, null);
            // The list is complete before the finally block closes the cursor, and the cursor is
            // also closed when reading throws.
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
            Log.w("WhitelistDatabaseHelper", "addWhitelist empty packageName");
        } else {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("package", packageName);
            // insert returns -1 for a rejected row such as a duplicate, and a positive row id
            // otherwise, so a duplicate makes add return false.
            result = db.insert("whitelist", null, values) > 0;
        }
        return result;
    }

    public boolean addOrUpdate(String packageName) {
        boolean result = false;
        if (TextUtils.isEmpty(packageName)) {
            Log.w("WhitelistDatabaseHelper", "updateOrAddWhitelist empty packageName");
        } else {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("package", packageName);
            // CONFLICT_IGNORE keeps an existing row for the same package and throws nothing, so
            // repeating the call leaves the table unchanged.
            result = db.insertWithOnConflict("whitelist", null, values, SQLiteDatabase.CONFLICT_IGNORE) > 0;
        }
        return result;
    }

    public boolean remove(String packageName) {
        boolean result = false;
        if (TextUtils.isEmpty(packageName)) {
            Log.w("WhitelistDatabaseHelper", "deleteWhitelist empty packageName");
        } else {
            SQLiteDatabase db = getWritableDatabase();
            // With the unique index, delete removes 0 or 1 rows; the result is true only when the
            // name was stored.
            result = db.delete("whitelist", "package=?", new String[] { packageName }) > 0;
        }
        return result;
    }

    /**
     * Overrides must keep "package" in the projection, because readPackages looks that column up
     * by name.
     */
    protected String[] getColumns() {
        return new String[] {
                "package"
        };
    }

    protected List<String> readPackages(Cursor cursor) {
        List<String> list = new ArrayList<String>();
        while (cursor.moveToNext()) {
            // No ORDER BY is given, so the list follows the row order SQLite returns.
            list.add(cursor.getString(cursor.getColumnIndex("package")));
        }
        return list;
    }
}
