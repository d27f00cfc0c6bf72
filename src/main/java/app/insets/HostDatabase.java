package app.insets;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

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
