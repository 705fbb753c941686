/*
 * Keeps training counts for a text-style classifier in a local SQLite database, organised as named
 * groups, categories within a group, features (a text plus optional sub-feature) within a group,
 * and per-category feature counts. A caller first gets a Group from getGroupInsertIfNotExist, then
 * gets categories and features under it, and then trains with incrementCategory/incrementFeature
 * or untrains with the decrement methods. The count getters read back the totals for later
 * scoring. The increment and decrement methods also update the count field of the Category or
 * Feature object passed in, so those objects stay in step with their rows. Foreign keys, switched
 * on in onConfigure, make removing a group, category or feature cascade to the rows that point at
 * it.
 */
package org.solveto.bayes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.solveto.bayes.model.Category;
import org.solveto.bayes.model.Feature;
import org.solveto.bayes.model.Group;

/**
 * Each public method fetches the database from the inherited helper on every call and closes any
 * cursor it opens in a finally block, so no cursor outlives its call.
 */
public class ClassifierSqliteOpenHelper extends SQLiteOpenHelper {
    public static final String TAG = "ClassifierSqliteOpenHelper";

    /**
     * File name handed to the helper; a different name opens a separate, empty database.
     */
    public static final String DATABASE_NAME = "class.db";

    /**
     * Stored in the database file; raising it makes the helper call onUpgrade with the old and new
     * numbers on the next open.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_GROUP = "grp";
    /**
     * Every table uses this same name for its autoincrement primary key, which is why lookups by
     * row id can use GENERIC_COLUMN_ID for any table.
     */
    public static final String GENERIC_COLUMN_ID = "_id";
    public static final String GROUP_COLUMN_ID = GENERIC_COLUMN_ID;
    public static final String GROUP_COLUMN_GROUP = "grp";
    /**
     * Backed by a unique index, so at most one row exists per group name.
     */
    public static final String GROUP_INDEX_GROUP = "g_idx_g";

    /**
     * Category rows hold a training count plus three integer settings; the defaults of 100, 100
     * and 0 apply only when an insert leaves those columns out.
     */
    public static final String TABLE_CATEGORY = "cat";
    public static final String CATEGORY_COLUMN_ID = GENERIC_COLUMN_ID;
    public static final String CATEGORY_COLUMN_GROUP_ID = "gid";
    public static final String CATEGORY_COLUMN_CATEGORY = "cat";
    public static final String CATEGORY_COLUMN_COUNT = "count";
    public static final String CATEGORY_COLUMN_FC_BIAS = "fc_bias";
    public static final String CATEGORY_COLUMN_UNKNOWN_FEATURE_BIAS = "uf_bias";
    public static final String CATEGORY_COLUMN_PROB_THRESHOLD = "threshold";
    /**
     * Unique over (group id, category name), so a name may repeat across groups but not inside one
     * group.
     */
    public static final String CATEGORY_INDEX_GROUP_CATEGORY = "c_idx_gc";

    /**
     * Features are unique per (group id, feature, sub-feature); under SQLite's rules NULLs in a
     * unique index count as distinct, so rows whose sub-feature is NULL are not held to one per
     * feature text.
     */
    public static final String TABLE_FEATURE = "feat";
    public static final String FEATURE_COLUMN_ID = GENERIC_COLUMN_ID;
    public static final String FEATURE_COLUMN_GROUP_ID = "gid";
    public static final String FEATURE_COLUMN_FEATURE = "feat";
    public static final String FEATURE_COLUMN_SUBFEATURE = "subf";
    public static final String FEATURE_COLUMN_COUNT = "count";
    public static final String FEATURE_INDEX_GROUP_FEATURE_SUB_FEATURE = "f_idx_gfs";

    /**
     * One row per (group, category, feature) triple, holding how often that feature was counted
     * under that category.
     */
    public static final String TABLE_FEATURE_CAT = "fcat";
    public static final String FEATURE_CAT_COLUMN_ID = GENERIC_COLUMN_ID;
    public static final String FEATURE_CAT_COLUMN_GROUP_ID = "gid";
    public static final String FEATURE_CAT_COLUMN_CATEGORY_ID = "cid";
    public static final String FEATURE_CAT_COLUMN_FEATURE_ID = "fid";
    public static final String FEATURE_CAT_COLUMN_COUNT = "count";
    /**
     * Unique, so incrementFeature and decrementFeature find at most one row per triple.
     */
    public static final String FEATURE_CAT_INDEX_GROUP_CATEGORY_FEATURE = "fcat_idx_gcf";
    /**
     * Non-unique index for lookups by group and feature that leave the category open.
     */
    public static final String FEATURE_CAT_INDEX_GROUP_FEATURE = "fcat_idx_gf";

    private static final String DATABASE_CREATE_TABLE_GROUP =
            "create table " + TABLE_GROUP + "("
                    + GROUP_COLUMN_ID + " integer primary key autoincrement, "
                    + GROUP_COLUMN_GROUP + " text not null);";

    /**
     * Category rows point at their group; with foreign keys on, deleting or renumbering a group
     * deletes or renumbers its categories too.
     */
    private static final String DATABASE_CREATE_TABLE_CATEGORY =
            "create table " + TABLE_CATEGORY + "("
                    + CATEGORY_COLUMN_ID + " integer primary key autoincrement,"
                    + CATEGORY_COLUMN_GROUP_ID + " integer REFERENCES " + TABLE_GROUP + "(" + GROUP_COLUMN_ID + ")"
                    + " ON DELETE CASCADE ON UPDATE CASCADE,"
                    + CATEGORY_COLUMN_CATEGORY + " text not null,"
                    + CATEGORY_COLUMN_COUNT + " integer default 0,"
                    + CATEGORY_COLUMN_FC_BIAS + " integer default 100,"
                    + CATEGORY_COLUMN_UNKNOWN_FEATURE_BIAS + " integer default 100,"
                    + CATEGORY_COLUMN_PROB_THRESHOLD + " integer default 0"
                    + ");";

    private static final String DATABASE_CREATE_TABLE_FEATURE =
            "create table " + TABLE_FEATURE + "("
                    + FEATURE_COLUMN_ID + " integer primary key autoincrement,"
                    + FEATURE_COLUMN_GROUP_ID + " integer REFERENCES " + TABLE_GROUP + "(" + GROUP_COLUMN_ID + ")"
                    + "ON DELETE CASCADE ON UPDATE CASCADE,"
                    + FEATURE_COLUMN_FEATURE + " text not null,"
                    + FEATURE_COLUMN_SUBFEATURE + " text default null,"
                    + FEATURE_COLUMN_COUNT + " int default 0"
                    + ");";

    /**
     * Each row references its group, category and feature, so deleting any one of the three also
     * deletes the counting rows that point at it.
     */
    private static final String DATABASE_CREATE_TABLE_FEATURE_CAT =
            "create table " + TABLE_FEATURE_CAT + "("
                    + FEATURE_CAT_COLUMN_ID + " integer primary key autoincrement,"
                    + FEATURE_CAT_COLUMN_GROUP_ID + " integer REFERENCES " + TABLE_GROUP + "(" + GROUP_COLUMN_ID + ") "
                    + "ON DELETE CASCADE ON UPDATE CASCADE,"
                    + FEATURE_CAT_COLUMN_CATEGORY_ID + " integer REFERENCES " + TABLE_CATEGORY + "(" + CATEGORY_COLUMN_ID + ") "
                    + "ON DELETE CASCADE ON UPDATE CASCADE,"
                    + FEATURE_CAT_COLUMN_FEATURE_ID + " integer REFERENCES " + TABLE_FEATURE + "(" + FEATURE_COLUMN_ID + ") "
                    + "ON DELETE CASCADE ON UPDATE CASCADE,"
                    + FEATURE_CAT_COLUMN_COUNT + " integer default 0"
                    + ");";

    private static final String DATABASE_CREATE_INDEX_GROUP_G =
            "CREATE UNIQUE INDEX " + GROUP_INDEX_GROUP + " ON "
                    + TABLE_GROUP + "(" + GROUP_COLUMN_GROUP + ");";

    private static final String DATABASE_CREATE_INDEX_FEATURE_GFS =
            "CREATE UNIQUE INDEX " + FEATURE_INDEX_GROUP_FEATURE_SUB_FEATURE + " ON "
                    + TABLE_FEATURE + "(" + FEATURE_COLUMN_GROUP_ID + "," + FEATURE_COLUMN_FEATURE
                    + "," + FEATURE_COLUMN_SUBFEATURE + ");";

    private static final String DATABASE_CREATE_INDEX_CATEGORY_GC =
            "CREATE UNIQUE INDEX " + CATEGORY_INDEX_GROUP_CATEGORY + " ON "
                    + TABLE_CATEGORY + "(" + CATEGORY_COLUMN_GROUP_ID + "," + CATEGORY_COLUMN_CATEGORY + ");";

    private static final String DATABASE_CREATE_INDEX_FEATURE_CAT_GCF =
            "CREATE UNIQUE INDEX " + FEATURE_CAT_INDEX_GROUP_CATEGORY_FEATURE + " ON "
                    + TABLE_FEATURE_CAT + "(" + FEATURE_CAT_COLUMN_GROUP_ID + "," + FEATURE_CAT_COLUMN_CATEGORY_ID + "," + FEATURE_CAT_COLUMN_FEATURE_ID + ");";

    private static final String DATABASE_CREATE_INDEX_FEATURE_CAT_GF =
            "CREATE INDEX " + FEATURE_CAT_INDEX_GROUP_FEATURE + " ON "
                    + TABLE_FEATURE_CAT + "(" + FEATURE_CAT_COLUMN_GROUP_ID + "," + FEATURE_CAT_COLUMN_FEATURE_ID + ");";

    /**
     * The helper only records the name and version here; the file is opened or created on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    public ClassifierSqliteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once, when the database file has no schema yet; the counting table is created after the
     * three tables it references, and the indexes follow the tables they index.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_TABLE_GROUP);
        db.execSQL(DATABASE_CREATE_TABLE_FEATURE);
        db.execSQL(DATABASE_CREATE_TABLE_CATEGORY);
        db.execSQL(DATABASE_CREATE_TABLE_FEATURE_CAT);

        db.execSQL(DATABASE_CREATE_INDEX_GROUP_G);
        db.execSQL(DATABASE_CREATE_INDEX_FEATURE_GFS);
        db.execSQL(DATABASE_CREATE_INDEX_CATEGORY_GC);
        db.execSQL(DATABASE_CREATE_INDEX_FEATURE_CAT_GCF);
        db.execSQL(DATABASE_CREATE_INDEX_FEATURE_CAT_GF);
    }

    /**
     * Called only when DATABASE_VERSION is higher than the version stored in the file; the body
     * leaves the existing schema as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // do nothing
    }

    /**
     * Runs on each open before onCreate or onUpgrade; SQLite leaves foreign key enforcement off on
     * each connection unless it is switched on, so the ON DELETE and ON UPDATE CASCADE clauses
     * depend on this line.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * Returns every group row with no filter or ordering; an empty table gives an empty list.
     */
    public List<Group> getGroups() {
        SQLiteDatabase db = getReadableDatabase();
        String[] col = getGroupColumns();

        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_GROUP, col, null, null, null, null, null);

            return readGroups(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Looks the name up first and inserts only when nothing matched, building the new Group from
     * the row id returned by insert; unlike the category and feature variants, these steps do not
     * run inside a transaction.
     */
    public Group getGroupInsertIfNotExist(String group) {
        SQLiteDatabase db = getWritableDatabase();

        String[] col = getGroupColumns();
        String s = GROUP_COLUMN_GROUP + "=?";
        String[] whereArgs = new String[]{group};

        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_GROUP, col, s, whereArgs, null, null, null);
            // getCount runs the query; zero rows means the group name is new.
            if (cursor.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put(GROUP_COLUMN_GROUP, group);

                long id = db.insert(TABLE_GROUP, null, values);
                return new Group(id, group);
            } else {
                // readGroup moves the still-unread cursor onto the first row itself; the unique
                // index on the name leaves at most one match.
                return readGroup(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * All categories whose group id matches, read from their stored rows, so each carries its
     * current count and settings.
     */
    public List<Category> getCategories(Group group) {
        SQLiteDatabase db = getReadableDatabase();
        String[] col = getCategoryColumns();
        String s = CATEGORY_COLUMN_GROUP_ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(group.id)};

        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_CATEGORY, col, s, whereArgs, null, null, null);

            return readCategories(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The three settings are written only when the category is created; for an existing category
     * the stored values are returned and the arguments are ignored, e.g. asking for bias 50 on a
     * category created with 100 still gives fcBias 100.
     */
    public Category getCategoryInsertIfNotExist(Group group, String category, int bias, int ufBias, int threshold) {
        Category cat = null;

        SQLiteDatabase db = getWritableDatabase();
        String[] col = getCategoryColumns();
        String s = CATEGORY_COLUMN_GROUP_ID + "=? AND " + CATEGORY_COLUMN_CATEGORY + "=?";
        String[] whereArgs = new String[]{String.valueOf(group.id), category};

        Cursor cursor = null;

        try {
            // The lookup and possible insert share one transaction; endTransaction in the finally
            // block commits only if setTransactionSuccessful was reached and rolls back otherwise.
            db.beginTransaction();
            cursor = db.query(TABLE_CATEGORY, col, s, whereArgs, null, null, null);
            if (cursor.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put(CATEGORY_COLUMN_GROUP_ID, group.id);
                values.put(CATEGORY_COLUMN_CATEGORY, category);
                values.put(CATEGORY_COLUMN_FC_BIAS, bias);
                values.put(CATEGORY_COLUMN_UNKNOWN_FEATURE_BIAS, ufBias);
                values.put(CATEGORY_COLUMN_PROB_THRESHOLD, threshold);
                long id = db.insert(TABLE_CATEGORY, null, values);
                // A fresh row starts with count 0 from the column default, so the object is built
                // with 0 to match.
                cat = new Category(id, group.id, category, 0, bias, ufBias, threshold);
            } else {
                cat = readCategory(cursor);
            }

            db.setTransactionSuccessful();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.endTransaction();
        }

        return cat;
    }

    /**
     * Existence check only: it fetches just the id column and at most one row.
     */
    public boolean hasCategory(Group group, String category) {
        SQLiteDatabase db = getReadableDatabase();
        String[] col = new String[]{GENERIC_COLUMN_ID};
        String s = CATEGORY_COLUMN_GROUP_ID + "=? AND " + CATEGORY_COLUMN_CATEGORY + "=?";
        String[] whereArgs = new String[]{String.valueOf(group.id), category};
        String limit = "1";

        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_CATEGORY, col, s, whereArgs, null, null, null, limit);

            return cursor.getCount() != 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds up the count column of every category in the group in Java, e.g. categories with counts
     * 3 and 5 give 8; a group with no categories gives 0.
     */
    public int getCategoriesCountTotal(Group group) {
        SQLiteDatabase db = getReadableDatabase();
        String[] col = new String[]{CATEGORY_COLUMN_COUNT};
        String s = CATEGORY_COLUMN_GROUP_ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(group.id)};

        Cursor c = null;
        try {
            c = db.query(TABLE_CATEGORY, col, s, whereArgs, null, null, null);

            int count = 0;
            while (c.moveToNext()) {
                int columnIndex = c.getColumnIndex(CATEGORY_COLUMN_COUNT);
                count += c.getInt(columnIndex);
            }

            return count;

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Selects the row by category id alone, since _id is unique across the whole table; a missing
     * row gives 0.
     */
    public int getCategoriesCount(Group group, Category category) {
        SQLiteDatabase db = getReadableDatabase();
        String[] col = new String[]{CATEGORY_COLUMN_COUNT};
        String s = GENERIC_COLUMN_ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(category.id)};

        Cursor c = null;
        try {
            c = db.query(TABLE_CATEGORY, col, s, whereArgs, null, null, null);
            if (!c.moveToFirst()) {
                return 0;
            }

            int columnIndex = c.getColumnIndex(CATEGORY_COLUMN_COUNT);
            return c.getInt(columnIndex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The increment is done inside SQL so no read-modify-write round trip is needed; the object's
     * count is bumped only after execSQL returns, so on an SQLException the method prints the
     * trace, returns false and the object keeps its old count.
     */
    public boolean incrementCategory(Group group, Category category) {
        SQLiteDatabase db = getWritableDatabase();

        String[] whereArgs = new String[]{String.valueOf(category.id)};

        try {
            db.execSQL("UPDATE " + TABLE_CATEGORY + " SET " + CATEGORY_COLUMN_COUNT + "=" + CATEGORY_COLUMN_COUNT + "+1 WHERE " + GENERIC_COLUMN_ID + "=?", whereArgs);
            ++category.count;

            return true;
        } catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * The count>0 condition keeps the stored count from going below zero, e.g. a row already at 0
     * stays at 0, and the object's count is clamped the same way.
     */
    public boolean decrementCategory(Group group, Category category) {
        SQLiteDatabase db = getWritableDatabase();

        String[] whereArgs = new String[]{String.valueOf(category.id)};

        try {
            db.execSQL("UPDATE " + TABLE_CATEGORY + " SET " + CATEGORY_COLUMN_COUNT + "=" + CATEGORY_COLUMN_COUNT + "-1 WHERE " + CATEGORY_COLUMN_COUNT + ">0 AND " + GENERIC_COLUMN_ID + "=?", whereArgs);
            --category.count;
            if (category.count < 0) {
                category.count = 0;
            }

            return true;
        } catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Every feature row of the group, each with its sub-feature and overall count.
     */
    public List<Feature> getFeatures(Group group) {
        SQLiteDatabase db = getReadableDatabase();
        String[] col = getFeatureColumns();
        String s = FEATURE_COLUMN_GROUP_ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(group.id)};

        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_FEATURE, col, s, whereArgs, null, null, null);

            return readFeatures(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same find-or-insert pattern as categories: one transaction, all three of group, feature and
     * sub-feature must match, and a new Feature starts at count 0 like its row.
     */
    public Feature getFeatureInsertIfNotExist(Group group, String feature, String sub) {
        Feature feat = null;

        SQLiteDatabase db = getWritableDatabase();
        String[] col = getFeatureColumns();
        String s = FEATURE_COLUMN_GROUP_ID + "=? AND " + FEATURE_COLUMN_FEATURE + "=? AND " + FEATURE_COLUMN_SUBFEATURE + "=?";
        String[] whereArgs = new String[]{String.valueOf(group.id), feature, sub};

        Cursor cursor = null;

        try {
            db.beginTransaction();
            cursor = db.query(TABLE_FEATURE, col, s, whereArgs, null, null, null);
            if (cursor.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put(FEATURE_COLUMN_GROUP_ID, group.id);
                values.put(FEATURE_COLUMN_FEATURE, feature);
                values.put(FEATURE_COLUMN_SUBFEATURE, sub);
                long id = db.insert(TABLE_FEATURE, null, values);
                feat = new Feature(id, group.id, feature, sub, 0);
            } else {
                feat = readFeature(cursor);
            }

            db.setTransactionSuccessful();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.endTransaction();
        }

        return feat;
    }

    /**
     * Finds or creates the counting row for the (group, category, feature) triple, then adds one
     * to it and to the feature's overall count in one transaction; the category's own count is not
     * touched here, that is incrementCategory's job.
     */
    public boolean incrementFeature(Group group, Category category, Feature feature) {
        SQLiteDatabase db = getWritableDatabase();

        String[] featWhereArgs = new String[]{String.valueOf(feature.id)};

        try {
            db.beginTransaction();

            String[] col = new String[]{GENERIC_COLUMN_ID};
            String s = FEATURE_CAT_COLUMN_GROUP_ID + "=? AND " + FEATURE_CAT_COLUMN_CATEGORY_ID + "=? AND " + FEATURE_CAT_COLUMN_FEATURE_ID + "=?";
            String[] whereArgs = new String[]{String.valueOf(group.id), String.valueOf(category.id), String.valueOf(feature.id)};

            long id;
            // Only the id column is requested, so column 0 is the row id; the unique index leaves
            // at most one match.
            Cursor c = db.query(TABLE_FEATURE_CAT, col, s, whereArgs, null, null, null);
            try {
                if (c.moveToNext()) {
                    id = c.getLong(0);
                } else {
                    ContentValues values = new ContentValues();
                    values.put(FEATURE_CAT_COLUMN_GROUP_ID, group.id);
                    values.put(FEATURE_CAT_COLUMN_CATEGORY_ID, category.id);
                    values.put(FEATURE_CAT_COLUMN_FEATURE_ID, feature.id);
                    // A new counting row starts at 0 by column default, so the UPDATE below brings
                    // it to 1 just like an existing row gains one.
                    id = db.insert(TABLE_FEATURE_CAT, null, values);
                }
            } finally {
                // Closed before the updates so the cursor does not stay open over the rest of the
                // transaction.
                c.close();
            }

            String[] featCatWhereArgs = new String[]{String.valueOf(id)};
            db.execSQL("UPDATE " + TABLE_FEATURE_CAT + " SET " + FEATURE_CAT_COLUMN_COUNT + "="
                    + FEATURE_CAT_COLUMN_COUNT + "+1 WHERE " + GENERIC_COLUMN_ID + "=?", featCatWhereArgs);

            db.execSQL("UPDATE " + TABLE_FEATURE + " SET " + FEATURE_COLUMN_COUNT
                    + "=" + FEATURE_COLUMN_COUNT + "+1 WHERE " + GENERIC_COLUMN_ID + "=?", featWhereArgs);
            // Reached only after both updates succeed; an SQLException skips this line and
            // setTransactionSuccessful, so the rows roll back and the object keeps its count.
            ++feature.count;

            db.setTransactionSuccessful();
            return true;
        } catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reverses incrementFeature one step at a time: a row whose count is above zero loses one, and
     * a row already at zero is deleted, e.g. a counting row at 1 drops to 0 and stays, and the
     * next call removes it. A missing row is skipped. Both tables are handled in one transaction.
     */
    public boolean decrementFeature(Group group, Category category, Feature feature) {
        SQLiteDatabase db = getWritableDatabase();

        String[] cols = new String[]{
                FEATURE_CAT_COLUMN_ID,
                FEATURE_CAT_COLUMN_COUNT};
        String s = FEATURE_CAT_COLUMN_GROUP_ID + "=? AND "
                + FEATURE_CAT_COLUMN_CATEGORY_ID + "=? AND "
                + FEATURE_CAT_COLUMN_FEATURE_ID + "=?";
        String[] whereArgs = new String[]{
                String.valueOf(group.id),
                String.valueOf(category.id),
                String.valueOf(feature.id)};

        String[] featCols = new String[]{
                FEATURE_COLUMN_COUNT
        };
        String featWhereClause = GENERIC_COLUMN_ID + "=?";
        String[] featWhereArgs = new String[]{String.valueOf(feature.id)};

        Cursor c1 = null;
        Cursor c2 = null;

        try {
            db.beginTransaction();

            c1 = db.query(TABLE_FEATURE_CAT, cols, s, whereArgs, null, null, null, null);
            if (c1.moveToNext()) {
                int id = c1.getInt(0);
                int count = c1.getInt(1);

                String featCatWhereClause = GENERIC_COLUMN_ID + "=?";
                String[] featCatWhereArgs = new String[]{String.valueOf(id)};
                // The count>0 condition in the UPDATE repeats this check inside SQL.
                if (count > 0) {
                    db.execSQL("UPDATE " + TABLE_FEATURE_CAT + " SET " + FEATURE_CAT_COLUMN_COUNT + "="
                            + FEATURE_CAT_COLUMN_COUNT + "-1 WHERE " + FEATURE_CAT_COLUMN_COUNT
                            + ">0 AND " + featCatWhereClause, featCatWhereArgs);
                } else {
                    // Removes a counting row whose count has already reached zero.
                    String featCatTableWhereClause = FEATURE_CAT_COLUMN_ID + "=?";
                    db.delete(TABLE_FEATURE_CAT, featCatTableWhereClause, featCatWhereArgs);
                }
            }

            // The feature's own row is read after the counting row has been handled, inside the
            // same transaction.
            c2 = db.query(TABLE_FEATURE, featCols, featWhereClause, featWhereArgs, null, null, null);
            if (c2.moveToNext()) {
                int count = c2.getInt(0);
                if (count > 0) {
                    db.execSQL("UPDATE " + TABLE_FEATURE + " SET " + FEATURE_COLUMN_COUNT + "="
                            + FEATURE_COLUMN_COUNT + "-1 WHERE " + FEATURE_COLUMN_COUNT
                            + ">0 AND " + featWhereClause, featWhereArgs);

                } else {
                    // Deleting the feature row cascades to its counting rows in every category of
                    // the group, not only the one passed in.
                    db.delete(TABLE_FEATURE, featWhereClause, featWhereArgs);
                }
            }

            // The object's count is lowered and clamped at zero whichever branch ran above.
            --feature.count;
            if (feature.count < 0) {
                feature.count = 0;
            }

            db.setTransactionSuccessful();
            return true;

        } catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        } finally {
            // Both cursors are closed before endTransaction commits or rolls back.
            if (c1 != null) {
                c1.close();
            }
            if (c2 != null) {
                c2.close();
            }

            db.endTransaction();
        }
    }

    /**
     * Count for one exact feature row in one category; the unique index gives at most one row, and
     * none gives 0.
     */
    public int getFeatureCatCount(Group group, Category category, Feature feature) {
        SQLiteDatabase db = getReadableDatabase();
        String[] col = new String[]{FEATURE_CAT_COLUMN_COUNT};
        String s = FEATURE_CAT_COLUMN_GROUP_ID + "=? AND "
                + FEATURE_CAT_COLUMN_CATEGORY_ID + "=? AND "
                + FEATURE_CAT_COLUMN_FEATURE_ID + "=?";
        String[] whereArgs = new String[]{
                String.valueOf(group.id),
                String.valueOf(category.id),
                String.valueOf(feature.id)};

        Cursor c = null;
        try {
            c = db.query(TABLE_FEATURE_CAT, col, s, whereArgs, null, null, null);
            if (!c.moveToNext()) {
                return 0;
            }
            return c.getInt(0);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Matches by feature text instead of row id, so it adds up the counts of every sub-feature
     * stored under that text, e.g. sub-features counted 2 and 3 under the same text in this
     * category give 5; no match gives 0.
     */
    public int getFeatureCatCount(Group group, Category category, String feature) {
        SQLiteDatabase db = getReadableDatabase();

        String query = "SELECT a." + FEATURE_CAT_COLUMN_COUNT + " FROM "
                + TABLE_FEATURE_CAT + " a INNER JOIN " + TABLE_FEATURE + " b ON "
                + "a." + FEATURE_CAT_COLUMN_FEATURE_ID + "=b."
                + FEATURE_COLUMN_ID + " WHERE " + "b." + FEATURE_COLUMN_GROUP_ID
                + "=? AND " + "b." + FEATURE_COLUMN_FEATURE + "=? AND " + "a."
                + FEATURE_CAT_COLUMN_GROUP_ID + "=? AND " + "a."
                + FEATURE_CAT_COLUMN_CATEGORY_ID + "=?";
        // Argument order follows the placeholders: feature group id, feature text, counting-row
        // group id, category id.
        String[] whereArgs = new String[]{
                String.valueOf(group.id),
                feature,
                String.valueOf(group.id),
                String.valueOf(category.id)
        };

        Cursor c = null;
        try {
            c = db.rawQuery(query, whereArgs);
            int count = 0;
            while (c.moveToNext()) {
                int snippetCount = c.getInt(0);
                count += snippetCount;
            }

            return count;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Sums the counting rows of one category inside SQL; an aggregate with no GROUP BY returns a
     * single row, and when nothing matches that row holds a NULL sum.
     */
    public int getTotalFeatureCatCount(Group group, Category category) {
        SQLiteDatabase db = getReadableDatabase();
        String[] col = new String[]{"sum(" + FEATURE_CAT_COLUMN_COUNT + ")"};
        String s = FEATURE_CAT_COLUMN_GROUP_ID + "=? AND "
                + FEATURE_CAT_COLUMN_CATEGORY_ID + "=?";
        String[] whereArgs = new String[]{
                String.valueOf(group.id),
                String.valueOf(category.id)};

        Cursor c = null;
        try {
            c = db.query(TABLE_FEATURE_CAT, col, s, whereArgs, null, null, null);
            if (!c.moveToNext()) {
                return 0;
            }
            return c.getInt(0);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Same SUM as above, taken over every category of the group at once.
     */
    public int getAllTotalFeatureCatCount(Group group) {
        SQLiteDatabase db = getReadableDatabase();
        String[] col = new String[]{"sum(" + FEATURE_CAT_COLUMN_COUNT + ")"};
        String s = FEATURE_CAT_COLUMN_GROUP_ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(group.id)};
        Cursor c = null;
        try {
            c = db.query(TABLE_FEATURE_CAT, col, s, whereArgs, null, null, null);
            if (!c.moveToNext()) {
                return 0;
            }
            return c.getInt(0);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * A feature counted in two categories has two rows and so adds 2, and rows sitting at zero
     * still count until decrementFeature deletes them.
     */
    public int getFeatureVocabSize(Group group) {
        // number of feature-category rows stored for the group
        SQLiteDatabase db = getReadableDatabase();
        String[] col = new String[]{"count(*)"};
        String s = FEATURE_CAT_COLUMN_GROUP_ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(group.id)};
        Cursor c = null;
        try {
            c = db.query(TABLE_FEATURE_CAT, col, s, whereArgs, null, null, null);
            if (!c.moveToNext()) {
                return 0;
            }
            return c.getInt(0);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Reads the feature's overall count; both the group id and the row id must match, and no match
     * gives 0.
     */
    public int getFeatureCount(Group group, Feature feature) {
        SQLiteDatabase db = getReadableDatabase();
        String[] col = new String[]{FEATURE_COLUMN_COUNT};
        String s = FEATURE_COLUMN_GROUP_ID + "=? AND " + GENERIC_COLUMN_ID + "=?";
        String[] whereArgs = new String[]{
                String.valueOf(group.id), String.valueOf(feature.id)
        };
        Cursor c = null;
        try {
            c = db.query(TABLE_FEATURE, col, s, whereArgs, null, null, null);
            if (!c.moveToNext()) {
                return 0;
            }
            return c.getInt(0);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }


    /**
     * Keeps calling readGroup, which advances the cursor one row each time, until it returns null
     * past the last row; rows already passed before the call are not included.
     */
    private List<Group> readGroups(Cursor c) {
        ArrayList<Group> result = new ArrayList<Group>();
        while (true) {
            Group cur = readGroup(c);
            if (cur == null) {
                break;
            }

            result.add(cur);
        }

        return result;
    }

    /**
     * Moves the cursor forward one row and reads that row, returning null when no row is left;
     * columns are found by name, so their order in the projection does not matter.
     */
    private Group readGroup(Cursor c) {
        if (!c.moveToNext()) {
            return null;
        }

        int columnIndex = c.getColumnIndex(GROUP_COLUMN_ID);
        int id = c.getInt(columnIndex);

        columnIndex = c.getColumnIndex(GROUP_COLUMN_GROUP);
        String g = c.getString(columnIndex);

        return new Group(id, g);
    }

    private List<Category> readCategories(Cursor c) {
        ArrayList<Category> result = new ArrayList<Category>();
        while (true) {
            Category cur = readCategory(c);
            if (cur == null) {
                break;
            }

            result.add(cur);
        }

        return result;
    }

    /**
     * Reads all seven category columns by name, so the query's projection must include each of
     * them; getColumnIndex returns -1 for any that are left out.
     */
    private Category readCategory(Cursor c) {
        if (!c.moveToNext()) {
            return null;
        }

        int columnIndex = c.getColumnIndex(CATEGORY_COLUMN_ID);
        int id = c.getInt(columnIndex);
        columnIndex = c.getColumnIndex(CATEGORY_COLUMN_GROUP_ID);
        int gid = c.getInt(columnIndex);
        columnIndex = c.getColumnIndex(CATEGORY_COLUMN_CATEGORY);
        String cat = c.getString(columnIndex);
        columnIndex = c.getColumnIndex(CATEGORY_COLUMN_COUNT);
        int count = c.getInt(columnIndex);
        columnIndex = c.getColumnIndex(CATEGORY_COLUMN_FC_BIAS);
        int fcbias = c.getInt(columnIndex);
        columnIndex = c.getColumnIndex(CATEGORY_COLUMN_UNKNOWN_FEATURE_BIAS);
        int ufbias = c.getInt(columnIndex);
        columnIndex = c.getColumnIndex(CATEGORY_COLUMN_PROB_THRESHOLD);
        int threshold = c.getInt(columnIndex);

        return new Category(id, gid, cat, count, fcbias, ufbias, threshold);
    }

    private List<Feature> readFeatures(Cursor c) {
        ArrayList<Feature> result = new ArrayList<Feature>();
        while (true) {
            Feature cur = readFeature(c);
            if (cur == null) {
                break;
            }

            result.add(cur);
        }

        return result;
    }

    /**
     * The sub-feature may come back null, since that column defaults to NULL when left out of the
     * insert.
     */
    private Feature readFeature(Cursor c) {
        if (!c.moveToNext()) {
            return null;
        }

        int columnIndex = c.getColumnIndex(FEATURE_COLUMN_ID);
        int id = c.getInt(columnIndex);
        columnIndex = c.getColumnIndex(FEATURE_COLUMN_GROUP_ID);
        int gid = c.getInt(columnIndex);
        columnIndex = c.getColumnIndex(FEATURE_COLUMN_FEATURE);
        String f = c.getString(columnIndex);
        columnIndex = c.getColumnIndex(FEATURE_COLUMN_SUBFEATURE);
        String s = c.getString(columnIndex);
        columnIndex = c.getColumnIndex(FEATURE_COLUMN_COUNT);
        int count = c.getInt(columnIndex);

        return new Feature(id, gid, f, s, count);
    }

    /**
     * The projection readGroup expects.
     */
    private String[] getGroupColumns() {
        return new String[]{GROUP_COLUMN_ID, GROUP_COLUMN_GROUP};
    }

    /**
     * Must list every column readCategory reads.
     */
    private String[] getCategoryColumns() {
        return new String[]{
                CATEGORY_COLUMN_ID,
                CATEGORY_COLUMN_GROUP_ID,
                CATEGORY_COLUMN_CATEGORY,
                CATEGORY_COLUMN_COUNT,
                CATEGORY_COLUMN_FC_BIAS,
                CATEGORY_COLUMN_UNKNOWN_FEATURE_BIAS,
                CATEGORY_COLUMN_PROB_THRESHOLD};
    }

    /**
     * Must list every column readFeature reads.
     */
    private String[] getFeatureColumns() {
        return new String[]{FEATURE_COLUMN_ID, FEATURE_COLUMN_GROUP_ID, FEATURE_COLUMN_FEATURE, FEATURE_COLUMN_SUBFEATURE, FEATURE_COLUMN_COUNT};
    }
}
