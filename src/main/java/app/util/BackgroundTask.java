/*
 * Runs one short job on its own thread, chosen by mode. The jobs are: launching an activity after
 * a short pause, starting a download from an editor and announcing it, loading embedded cover art
 * into the audio player, or deleting one site row from the hosts table. Each job ends inside run
 * and swallows or logs its own failures. Only the cover-art job touches views, and it hands that
 * work to the UI thread through runOnUiThread.
 */
package app.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.AudioPlayerActivity;
import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.setting.SettingsPref;

import app.insets.HostDatabase;

import app.download2.SiteRule;

/**
 * Thread running one job chosen by mode. target is an Intent for 0, a DownloadEditor for 1, an
 * AudioPlayerActivity for 25 and a SiteRule otherwise.
 */
public final class BackgroundTask extends Thread {
    public final Object target;
    public final int mode;

    public BackgroundTask(Object target, int mode) {
        super();
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Waits 100 ms before launching. A failure to start the activity is swallowed, so
                // the caller never learns of it.
                AppUtils.sleep(100L);
                try {
                    AppUtils.appContext.startActivity(((Intent) target).addFlags(268435456));
                } catch (Throwable ignored) {
                }
                return;
            case 1:
                AppUtils.sleep(1000L);
                DownloadEditor editor = (DownloadEditor) target;
                // Autostart is forced when the global setting asks for it or when the editor is in
                // editMode 1; otherwise startDownload is passed false.
                final boolean add = SettingsPref.autostartDownloadOnAdd || editor.editMode == 1;
                // The message is sent only when startDownload reports success. Its text reads
                // "added" when DownloadEditor.existingItem is null and "updated" otherwise,
                // followed by a space and DownloadEditor.currentName.
                if (editor.startDownload(add)) {
                    try {
                        AppUtils.sendMessage(
                                AppUtils.getStringSafe(DownloadEditor.existingItem == null ? R.string.added_to_list
                                        : R.string.link_updated) + " " + DownloadEditor.currentName,
                                true);
                    } catch (Throwable ignored) {
                    }
                }
                return;
            case 25: {
                // The audio player's icon: the file's embedded cover art, when it has one.
                AudioPlayerActivity activity = (AudioPlayerActivity) target;
                // The retriever is released in finally whether the read succeeds, finds no picture
                // or throws, so its resources are never kept past this job.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(activity.audioPath);
                    byte[] art = retriever.getEmbeddedPicture();
                    // A file without art, or art that BitmapFactory cannot decode, leaves cover
                    // null and the icon untouched.
                    Bitmap cover = art != null ? BitmapFactory.decodeByteArray(art, 0, art.length) : null;
                    if (cover != null) {
                        activity.runOnUiThread(() -> {
                            // Checked on the UI thread because the activity may have finished, or
                            // its view gone, while the file was being read here.
                            if (!activity.isFinishing() && activity.audioIconView != null) {
                                activity.audioIconView.setImageBitmap(cover);
                            }
                        });
                    }
                } catch (Exception ignored) {
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
                return;
            }
            default:
                SiteRule siteRule = (SiteRule) target;
                // The class lock serialises this delete with other users of the shared database. A
                // database that cannot be opened means there is nothing to do.
                synchronized (HostDatabase.class) {
                    if (!HostDatabase.openDatabase()) {
                        return;
                    }

                    try {
                        // With a null siteRule the transaction still opens and commits, but
                        // nothing is deleted.
                        HostDatabase.database.beginTransaction();
                        if (siteRule != null) {
                            HostDatabase.database.delete("hosts", "_id=?",
                                    new String[]{String.valueOf(siteRule.id)});
                        }
                        // Reached only when the delete did not throw; without this mark,
                        // endTransaction rolls the delete back.
                        HostDatabase.database.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // endTransaction and closeDatabase run even after a failure, so the shared
                        // database is never left open or stuck inside a transaction.
                        try {
                            HostDatabase.database.endTransaction();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        HostDatabase.closeDatabase();
                    }
                }
        }
    }
}
