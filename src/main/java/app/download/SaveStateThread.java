/*
 * Background thread that runs one job picked by its mode. Modes 6 and 7 write each in-memory
 * record's serialized line back to its row in the books or hosts table, in a single transaction
 * held under the owning database class's lock. Mode 8 stores DownloadQuery's snapshot through
 * AppHelpers, and mode 1 resets paused entries and then starts a separate mode 8 thread. The other
 * modes wait and then change a setting, delete the editor's file, or send DownloadService a start
 * intent. Mode 2, mode 3 and any unlisted mode fall through to Thread.run, which runs the
 * constructor's Runnable if one was given.
 */
package app.download;

import android.content.ContentValues;
import android.content.Intent;

import androidx.emoji2.text.p_2;

import app.download2.AppHelpers;
import app.download2.LineRecord;
import app.download2.DownloadQuery;
import app.download2.SiteRule;
import app.download2.SiteRules;
import app.download2.TaskRegistry;
import app.insets.HostDatabase;
import app.util.AppUtils;

import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.service.DownloadService;
import com.obdefen.manager.setting.SettingsPref;

/**
 * The mode selects the job run performs. The String constructors fix it at 2 (okio's timeout
 * watchdog, left out: it needs okio internals) or 3 for running the given Runnable.
 */
public final class SaveStateThread extends Thread {

    public final int mode;

    public SaveStateThread(int pos) {
        this.mode = pos;
    }

    public SaveStateThread(String strVal) {
        super(strVal);
        this.mode = 2;
    }

    public SaveStateThread(String strVal, Runnable cb) {
        super(cb, strVal);
        this.mode = 3;
    }

    private void saveBookLines() {
        // The static database handle is used only while holding the AppUtils class monitor, so two
        // save threads cannot interleave on it.
        synchronized (app.download2.AppUtils.class) {
            synchronized (app.download2.AppUtils.class) {
                // If the database cannot be opened, nothing is written.
                if (app.download2.AppUtils.openDatabase()) {
                    ContentValues values = new ContentValues();
                    try {
                        app.download2.AppUtils.database.beginTransaction();

                        // Each record updates the row matching its rowId, and a record with no
                        // matching row changes nothing.
                        for (LineRecord book : (java.util.ArrayList<LineRecord>) TaskRegistry.snapshot()) {
                            if (book != null) {
                                values.put("line", book.toLine());

                                app.download2.AppUtils.database.update(
                                        "books",
                                        values,
                                        "_id=?",
                                        new String[]{String.valueOf(book.rowId)}
                                );

                                values.clear();
                            }
                        }

                        // Success is marked only after every update has run, so endTransaction
                        // rolls back a partly written batch.
                        app.download2.AppUtils.database.setTransactionSuccessful();
                    } catch (Throwable e) {
                        // errors are reported; the transaction is still ended below
                        e.printStackTrace();
                    }
                    try {
                        // The transaction is ended and the handle closed even after a failure, so
                        // the database is not left open or locked.
                        app.download2.AppUtils.database.endTransaction();
                    } catch (Throwable e) {
                    }
                    try {
                        app.download2.AppUtils.database.close();
                    } catch (Throwable e) {
                    }
                }
            }
        }
    }

    private void saveHostLines() {
        synchronized (HostDatabase.class) {
            synchronized (HostDatabase.class) {
                // Same pattern as saveBookLines, but cleanup sits in finally and the handle is
                // closed through HostDatabase.closeDatabase.
                if (HostDatabase.openDatabase()) {
                    try {
                        HostDatabase.database.beginTransaction();
                        ContentValues values = new ContentValues();

                        for (SiteRule rule : (java.util.ArrayList<SiteRule>) SiteRules.copyRules()) {
                            if (rule != null) {
                                values.put("line", rule.serialize());

                                HostDatabase.database.update(
                                        "hosts",
                                        values,
                                        "_id=?",
                                        new String[]{String.valueOf(rule.id)}
                                );

                                values.clear();
                            }
                        }

                        HostDatabase.database.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            HostDatabase.database.endTransaction();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        HostDatabase.closeDatabase();
                    }
                }
            }
        }
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                AppUtils.sleep(800L);
                SettingsPref.wifiOnly = true;
                break;
            case 1:
                try {
                    DownloadQuery.resetPaused(7);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // The chained save runs on a new thread, and this thread does not wait for it.
                SaveStateThread t = new SaveStateThread(8);
                t.start();
                break;
            case 3:
            default:
                super.run();
                break;
            case 4:
                // The delayed post happens only when the file was actually deleted.
                if (DownloadEditor.existingFile.delete()) {
                    DownloadEditor.nameField.postDelayed(new p_2(14), 100L);
                }
                break;
            case 5:
                AppUtils.sleep(2000L);
                Intent stopIntent = new Intent(AppUtils.appContext, DownloadService.class);
                stopIntent.putExtra("pos", -2);
                // Sending the intent through startService delivers it to onStartCommand of the
                // running instance, or creates one.
                AppUtils.appContext.startService(stopIntent);
                break;
            case 6:
                this.saveBookLines();
                break;
            case 7:
                this.saveHostLines();
                break;
            case 8:
                // This is the save that both DownloadServiceRunnable action 0 and action 1 start.
                AppHelpers.updateLinkLines(DownloadQuery.snapshot());
        }
    }
}
