/*
 * Writes batches of records to three SQLite tables on a background thread, one batch per thread,
 * choosing the operation from the mode given at construction. Modes 0 and 1 insert into or delete
 * from the books table through AppUtils, and mode 2 inserts into the hosts table through
 * HostDatabase. Mode 3 inserts into the links table, and any other mode deletes links rows, both
 * through AppHelpers. Each insert stores the new row id back on the item, and the matching delete
 * later reads that same field as the _id to remove. Every path locks the class that owns the
 * database, opens it, runs the whole batch in one transaction and closes it again.
 */
package app.download2;

import android.content.ContentValues;

import java.util.ArrayList;

import app.insets.HostDatabase;

public final class DatabaseWriteThread extends Thread {

    /**
     * The batch to write. The loops cast every non-null element, so it must be a LineRecord for
     * modes 0 and 1, a SiteRule for mode 2, and a DownloadTask otherwise. Null elements are
     * skipped, and an empty list still opens and closes the database around an empty transaction.
     */
    public final ArrayList items;

    /**
     * Chooses the operation in run(): 0 inserts books, 1 deletes books, 2 inserts hosts, 3 inserts
     * links, and anything else deletes links.
     */
    public final int mode;

    /**
     * Only stores its arguments; the work happens when start() runs run() on the new thread.
     */
    public DatabaseWriteThread(ArrayList items, int mode) {
        super();
        this.items = items;
        this.mode = mode;
    }

    /**
     * Inserts each record's toLine() text into books and saves the returned row id in rowId. One
     * ContentValues is reused and cleared after each row, so only the single "line" column is sent
     * each time.
     */
    private void insertBooks() {
        ArrayList arrayList = this.items;
        // Holding the class monitor serialises this work with any other code that locks
        // AppUtils.class. The second lock is reentrant and adds nothing.
        synchronized (AppUtils.class) {
            synchronized (AppUtils.class) {
                try {
                    // When openDatabase() returns false the batch is dropped and no record is
                    // touched.
                    if (AppUtils.openDatabase()) {
                        ContentValues contentValues = new ContentValues();
                        try {
                            try {
                                AppUtils.database.beginTransaction();
                                int size = arrayList.size();
                                for (int i = 0; i < size; i++) {
                                    // An element that is not a LineRecord throws
                                    // ClassCastException here, which takes the rollback path
                                    // below.
                                    LineRecord lineRecord = (LineRecord) arrayList.get(i);
                                    if (lineRecord != null) {
                                        contentValues.put("line", lineRecord.toLine());
                                        // SQLiteDatabase.insert returns -1 rather than throwing
                                        // when a row fails, so that record gets -1 while the rest
                                        // of the batch still commits.
                                        lineRecord.rowId = AppUtils.database.insert("books", null, contentValues);
                                        contentValues.clear();
                                    }
                                }
                                // Marking success before endTransaction is what makes
                                // endTransaction commit; reaching endTransaction without it rolls
                                // every insert back.
                                AppUtils.database.setTransactionSuccessful();
                                try {
                                    AppUtils.database.endTransaction();
                                } catch (Throwable ignored) {
                                }
                            } catch (Throwable th) {
                                // The transaction was never marked successful, so ending it here
                                // rolls it back.
                                try {
                                    AppUtils.database.endTransaction();
                                } catch (Throwable ignored) {
                                }
                                // After the rollback none of the ids handed out earlier in the
                                // loop exist, so every record in the batch goes back to -1,
                                // including those inserted before the failure.
                                for (Object item : arrayList) {
                                    if (item instanceof LineRecord) {
                                        ((LineRecord) item).rowId = -1;
                                    }
                                }
                                // The rethrow is caught and dropped by the next catch, so the
                                // thread ends normally and the database is still closed below.
                                throw th;
                            }
                        } catch (Throwable ignored) {
                        }
                        try {
                            // Reached on both the success and the failure path, so each batch
                            // opens and closes its own connection.
                            AppUtils.database.close();
                        } catch (Throwable ignored) {
                        }
                    }
                } catch (Throwable th) {
                    throw th;
                }
            }
        }
    }

    /**
     * Hosts version of insertBooks, storing each serialize() result and the new row id in
     * SiteRule.id. Its error handling differs. An Exception is printed, resets every id to -1 and
     * is not rethrown. Anything else reaches the outer catch, which ends the transaction, closes
     * the database and rethrows out of run().
     */
    private void insertHosts() {
        ArrayList arrayList = this.items;
        synchronized (HostDatabase.class) {
            synchronized (HostDatabase.class) {
                if (HostDatabase.openDatabase()) {
                    try {
                        try {
                            HostDatabase.database.beginTransaction();
                            ContentValues contentValues = new ContentValues();
                            int size = arrayList.size();
                            for (int i = 0; i < size; i++) {
                                SiteRule siteRule = (SiteRule) arrayList.get(i);
                                if (siteRule != null) {
                                    contentValues.put("line", siteRule.serialize());
                                    siteRule.id = HostDatabase.database.insert("hosts", null, contentValues);
                                    contentValues.clear();
                                }
                            }
                            // Skipped when an Exception is caught below, so the endTransaction
                            // that follows rolls the batch back.
                            HostDatabase.database.setTransactionSuccessful();
                        } catch (Exception e) {
                            e.printStackTrace();
                            for (Object item : arrayList) {
                                if (item instanceof SiteRule) {
                                    ((SiteRule) item).id = -1;
                                }
                            }
                        }
                    } catch (Throwable th) {
                        try {
                            HostDatabase.database.endTransaction();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        HostDatabase.closeDatabase();
                        throw th;
                    }
                    try {
                        // Runs after success and after a caught Exception alike; whether it
                        // commits depends only on whether setTransactionSuccessful was reached.
                        HostDatabase.database.endTransaction();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    HostDatabase.closeDatabase();
                }
            }
        }
    }

    /**
     * Links version of insertBooks. It writes each task's serialize() text and keeps the returned
     * row id in resumeOffset, which the default branch of run() reads back as the _id to delete.
     */
    private void insertLinks() {
        ArrayList arrayList = this.items;
        synchronized (AppHelpers.class) {
            synchronized (AppHelpers.class) {
                try {
                    if (AppHelpers.openDatabase()) {
                        ContentValues contentValues = new ContentValues();
                        try {
                            try {
                                AppHelpers.database.beginTransaction();
                                int size = arrayList.size();
                                for (int i = 0; i < size; i++) {
                                    DownloadTask downloadTask = (DownloadTask) arrayList.get(i);
                                    if (downloadTask != null) {
                                        contentValues.put("line", downloadTask.serialize());
                                        downloadTask.resumeOffset = AppHelpers.database.insert("links", null, contentValues);
                                        contentValues.clear();
                                    }
                                }
                                AppHelpers.database.setTransactionSuccessful();
                                try {
                                    AppHelpers.database.endTransaction();
                                } catch (Throwable ignored) {
                                }
                            } catch (Throwable th) {
                                try {
                                    AppHelpers.database.endTransaction();
                                } catch (Throwable ignored) {
                                }
                                // As with books, the rollback leaves no inserted rows, so each
                                // task's resumeOffset goes back to -1.
                                for (Object item : arrayList) {
                                    if (item instanceof DownloadTask) {
                                        ((DownloadTask) item).resumeOffset = -1;
                                    }
                                }
                                throw th;
                            }
                        } catch (Throwable ignored) {
                        }
                        try {
                            AppHelpers.database.close();
                        } catch (Throwable ignored) {
                        }
                    }
                } catch (Throwable th) {
                    throw th;
                }
            }
        }
    }

    @Override
    public final void run() {
        // Mode 4, which LinkDeleteThread passes, falls to the default branch along with any other
        // unlisted value.
        switch (this.mode) {
            case 0:
                insertBooks();
                break;
            case 1:
                deleteBooks();
                break;
            case 2:
                insertHosts();
                break;
            case 3:
                insertLinks();
                break;
            default:
                // Deletes each task's links row in one transaction, matching _id against the
                // string form of resumeOffset. Example: a task whose insert returned 7 deletes the
                // row with _id 7, while one still holding -1 matches no AUTOINCREMENT row and
                // removes nothing.
                ArrayList arrayList = this.items;
                synchronized (AppHelpers.class) {
                    synchronized (AppHelpers.class) {
                        try {
                            if (AppHelpers.openDatabase()) {
                                try {
                                    try {
                                        AppHelpers.database.beginTransaction();
                                        int size = arrayList.size();
                                        for (int i = 0; i < size; i++) {
                                            DownloadTask downloadTask = (DownloadTask) arrayList.get(i);
                                            if (downloadTask != null) {
                                                AppHelpers.database.delete("links", "_id=?", new String[]{String.valueOf(downloadTask.resumeOffset)});
                                            }
                                        }
                                        AppHelpers.database.setTransactionSuccessful();
                                        try {
                                            AppHelpers.database.endTransaction();
                                        } catch (Throwable ignored) {
                                        }
                                    } catch (Throwable th) {
                                        try {
                                            AppHelpers.database.endTransaction();
                                        } catch (Throwable ignored) {
                                        }
                                        // Rolled back and rethrown only to reach the catch below
                                        // that drops it; no task field changes on failure.
                                        throw th;
                                    }
                                } catch (Throwable ignored) {
                                }
                                try {
                                    AppHelpers.database.close();
                                } catch (Throwable ignored) {
                                }
                            }
                        } catch (Throwable th) {
                            throw th;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Deletes the books row whose _id equals each record's rowId, all in one transaction. A record
     * whose rowId is still -1, from a failed or unfinished insert, matches no row.
     */
    private void deleteBooks() {
        ArrayList arrayList = this.items;
        synchronized (AppUtils.class) {
            synchronized (AppUtils.class) {
                try {
                    if (AppUtils.openDatabase()) {
                        try {
                            try {
                                AppUtils.database.beginTransaction();
                                int size = arrayList.size();
                                for (int i = 0; i < size; i++) {
                                    LineRecord lineRecord = (LineRecord) arrayList.get(i);
                                    if (lineRecord != null) {
                                        AppUtils.database.delete("books", "_id=?", new String[]{String.valueOf(lineRecord.rowId)});
                                    }
                                }
                                AppUtils.database.setTransactionSuccessful();
                                try {
                                    AppUtils.database.endTransaction();
                                } catch (Throwable ignored) {
                                }
                            } catch (Throwable th) {
                                try {
                                    AppUtils.database.endTransaction();
                                } catch (Throwable ignored) {
                                }
                                throw th;
                            }
                        } catch (Throwable ignored) {
                        }
                        try {
                            AppUtils.database.close();
                        } catch (Throwable ignored) {
                        }
                    }
                } catch (Throwable th) {
                    throw th;
                }
            }
        }
    }
}
