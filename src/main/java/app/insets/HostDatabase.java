package app.insets;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;

import app.download2.SiteRule;
import app.download2.SiteRules;
import app.download2.StorageDbHelper;
import app.util.AppUtils;

/**
 * The hosts table (one SiteRule line per row) in hosts.sqlite3. Callers lock on this class, open
 * the database, run one batch and close it again.
 */
public final class HostDatabase {

    public static SQLiteDatabase database;

    public static StorageDbHelper dbHelper;

    public static boolean openDatabase() {
        try {
            // The helper is created once and reused; the database handle is fetched on each call.
            if (dbHelper == null) {
                dbHelper = new StorageDbHelper(AppUtils.appContext, "hosts.sqlite3", null, 1, 1);
            }
            database = dbHelper.getWritableDatabase();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static void closeDatabase() {
        try {
            if (database != null) {
                database.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads every stored rule back into SiteRules, in their saved order. A row that does not parse
     * is skipped.
     */
    public static void loadHosts() {
        synchronized (HostDatabase.class) {
            if (!openDatabase()) {
                return;
            }
            ArrayList<SiteRule> list = new ArrayList<>();
            try {
                Cursor cursor = database.query("hosts", new String[]{"_id", "line"}, null, null, null, null, "_id");
                while (cursor.moveToNext()) {
                    SiteRule rule = new SiteRule();
                    try {
                        rule.parse(cursor.getString(1));
                        rule.id = cursor.getLong(0);
                        list.add(rule);
                    } catch (Exception ignored) {
                    }
                }
                cursor.close();
            } catch (Throwable ignored) {
            }
            closeDatabase();
            Collections.sort(list);
            SiteRules.clearRules();
            SiteRules.addRules(list);
        }
    }

    /**
     * Reads one column of a document row, or null when it is missing or the query fails.
     */
    public static String queryString(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static long queryLong(Context context, Uri uri, String column, long defaultValue) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
            return defaultValue;
        } catch (Exception e) {
            return defaultValue;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
