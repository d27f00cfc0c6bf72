/*
 * Runs one import or export job off the UI thread, chosen by the mode given to the constructor:
 * mode 0 imports download links from a text source, mode 1 exports the link database, and any
 * other mode exports the app's preferences. Each job does its file work while holding the
 * AbstractEncoder class lock, so jobs started from this class never overlap. Exports are first
 * written to a file in the cache directory and then copied into Downloads/TDM, by direct file
 * access below API 29 or through MediaStore from API 29 on. Every job ends by showing a success or
 * error status.
 */
package app.settings.ui;

import app.download2.AbstractEncoder;
import app.download2.DatabaseWriteThread;
import app.download2.DownloadTask;
import app.download2.DownloadQuery;
import app.preference.PathPreference;
import app.util.AppUtils;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public final class ArchiveTask extends Thread {
  public final int mode; // 0=load, 1=save, 2=savePrefs
  public final Context context;

  /**
   * Nothing runs until start() is called; the context supplies the content resolver and the cache
   * directory.
   */
  public ArchiveTask(Context context, int i) {
    this.mode = i;
    this.context = context;
  }

  /**
   * Imports links from the location saved under DATA_IMP0. A SAF URI is read line by line here,
   * and a file path is handed to AbstractEncoder.importLinksFromText.
   */
  private void loadTexts() {
    String uriString = SettingsPref.prefs.getString("DATA_IMP0", "");
    boolean loaded;

    // SAF strings are opened through the content resolver; any other value is treated as a file
    // system path.
    if (PathPreference.isSafPath(uriString)) {
      Uri treeUri = PathPreference.parseSafUri(uriString);
      // Takes the same lock as both export jobs, so an import never runs while an export is
      // writing.
      synchronized (AbstractEncoder.class) {
        loaded = false;
        BufferedReader reader = null;
        try {
          ArrayList<DownloadTask> tasks = new ArrayList<>();
          InputStream stream = context.getContentResolver().openInputStream(treeUri);
          // A null stream leaves loaded false. Once the stream is open, loaded becomes true even
          // if every line is skipped and nothing is added.
          if (stream != null) {
            reader = new BufferedReader(new InputStreamReader(stream));
            int count = 0;
            String line;
            while ((line = reader.readLine()) != null) {
              // Blank lines are skipped; any other line is trimmed and used as the URL.
              if (line.isEmpty()) {
                continue;
              }
              String url = line.trim();
              String name = AppUtils.extractFileName(url);
              // A line is dropped when no file name comes out of it, or when an existing task
              // already has the same URL or the same file name. The count grows only for lines
              // that are kept.
              if (!name.isEmpty() && DownloadQuery.findByUrl(url) == null && DownloadQuery.findByName(name) == null) {
                count++;
                // A name already taken in this batch gets the running count as prefix
                for (DownloadTask existing : tasks) {
                  // For example, lines ending a/x.zip and b/x.zip give count 1 with name x.zip,
                  // then count 2 with name 2_x.zip. The match ignores case, stops at the first
                  // hit, and the prefixed name is not checked again.
                  if (name.compareToIgnoreCase(existing.fileName) == 0) {
                    name = count + "_" + name;
                    break;
                  }
                }
                DownloadTask task = new DownloadTask();
                task.setUrlAndName(url, name);
                tasks.add(task);
              }
            }
            // The batch goes to DownloadQuery before a DatabaseWriteThread is started with the
            // same list. An empty batch skips both calls.
            if (!tasks.isEmpty()) {
              DownloadQuery.addItems(tasks);
              new DatabaseWriteThread(tasks, 3).start();
            }
            loaded = true;
          }
        } catch (SecurityException e) {
          // Errors are only logged; loaded stays false, so the error status is shown.
          Log.e("Archive", "loadTextsFromUri SecurityException - URI permission expired: " + e.getMessage(), e);
        } catch (IOException e) {
          Log.e("Archive", "loadTextsFromUri error: " + e.getMessage(), e);
        } finally {
          if (reader != null) {
            try {
              reader.close();
            } catch (IOException e) {}
          }
        }
      }
    } else {
      // A path that does not exist is taken as a folder, and the file name is appended inside it,
      // so "X" becomes "X/" + app_main + ".txt".
      loaded = AbstractEncoder.importLinksFromText(!new File(uriString).exists()
          ? new StringBuilder(uriString).append("/").append(AppUtils.getStringSafe(R.string.app_main)).append(".txt").toString()
          : uriString);
    }

    if (loaded) AppUtils.showStatusRes(R.string.successfully_loaded);
    else AppUtils.showStatusRes(R.string.error_loading);
  }

  /**
   * Exports the link database under the name app_main + ".db", using the temp-file-then-copy path
   * described above.
   */
  private void saveLinks() {
    String fileName = AppUtils.getStringSafe(R.string.app_main) + ".db";
    boolean saved = false;
    synchronized (AbstractEncoder.class) {
      File tempFile = null;
      try {
        tempFile = new File(context.getCacheDir(), "temp_export.db");
        Log.d("Archive", "saveLinksToDownloads: Saving to temp file: " + tempFile.getAbsolutePath());
        // If the temp export fails, saved stays false and nothing is copied to Downloads.
        if (!AbstractEncoder.exportLinksToDatabase(tempFile.getAbsolutePath())) {
          Log.e("Archive", "saveLinksToDownloads: Failed to save to temp file");
        } else {
          Log.d("Archive", "saveLinksToDownloads: Temp file saved, size: " + tempFile.length());
          // Below API 29, the public Downloads/TDM folder is written directly, and copyFile's
          // result decides saved.
          if (Build.VERSION.SDK_INT < 29) {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "TDM");
            if (!dir.exists()) {
              dir.mkdirs();
            }
            File target = new File(dir, fileName);
            Log.d("Archive", "saveLinksToDownloads: Using direct file access: " + target.getAbsolutePath());
            saved = AbstractEncoder.copyFile(tempFile, target);
          } else {
            String relativePath = Environment.DIRECTORY_DOWNLOADS + File.separator + "TDM";
            Log.d("Archive", "saveLinksToDownloads: Using MediaStore, relativePath: " + relativePath);
            ContentValues values = new ContentValues();
            values.put("_display_name", fileName);
            values.put("mime_type", "application/x-sqlite3");
            values.put("relative_path", relativePath);
            try {
              // First removes any earlier entry with this display name whose relative path
              // contains TDM, so the new entry does not sit beside an older copy. A failed delete
              // is only logged, and the export continues.
              String[] args = {fileName, "%TDM%"};
              Log.d("Archive", "saveLinksToDownloads: Deleted "
                  + context.getContentResolver().delete(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                  "_display_name=? AND relative_path LIKE ?", args)
                  + " existing files");
            } catch (Exception e) {
              Log.w("Archive", "saveLinksToDownloads: Could not delete existing file: " + e.getMessage());
            }
            Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            Log.d("Archive", "saveLinksToDownloads: Inserted URI: " + uri);
            // A null URI or a null output stream leaves saved false; the temp file is still
            // removed in finally.
            if (uri == null) {
              Log.e("Archive", "saveLinksToDownloads: Insert returned null URI");
            } else {
              OutputStream out = context.getContentResolver().openOutputStream(uri);
              if (out == null) {
                Log.e("Archive", "saveLinksToDownloads: Could not open output stream");
              } else {
                // try-with-resources closes both streams even if the 4096-byte copy loop throws.
                try (OutputStream dest = out; FileInputStream in = new FileInputStream(tempFile)) {
                  byte[] buffer = new byte[4096];
                  int read;
                  while ((read = in.read(buffer)) != -1) {
                    dest.write(buffer, 0, read);
                  }
                }
                Log.d("Archive", "saveLinksToDownloads: Successfully saved to Downloads/TDM/" + fileName);
                saved = true;
              }
            }
          }
        }
      } catch (Exception e) {
        Log.e("Archive", "saveLinksToDownloads error: " + e.getMessage(), e);
      } finally {
        // The cache copy is deleted whether the export succeeded or failed.
        if (tempFile != null && tempFile.exists()) {
          tempFile.delete();
        }
      }
    }

    if (saved) AppUtils.showStatusRes(R.string.successfully_saved);
    else AppUtils.showStatusRes(R.string.error_saving);
  }

  @Override
  public final void run() {
    // Mode 0 loads and mode 1 saves links. The default branch exports preferences for mode 2 and
    // for any other value.
    switch (this.mode) {
      case 0:
        loadTexts();
        return;
      case 1:
        saveLinks();
        return;
      default: {
        String fileName = AppUtils.getStringSafe(R.string.app_main) + ".xml";
        boolean saved = false;
        synchronized (AbstractEncoder.class) {
          File tempFile = null;
          try {
            tempFile = new File(context.getCacheDir(), "temp_export.xml");
            if (AbstractEncoder.exportPrefsToFile(context, tempFile.getAbsolutePath())) {
              if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put("_display_name", fileName);
                values.put("mime_type", "text/xml");
                values.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/TDM");
                // Unlike the link export, the old entry is matched on the exact relative path
                // "Download/TDM/" with a trailing slash. This delete has no try of its own, so if
                // it throws, control jumps to the outer catch and nothing is saved.
                String[] args = {fileName, Environment.DIRECTORY_DOWNLOADS + "/TDM/"};
                context.getContentResolver().delete(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    "_display_name=? AND relative_path=?", args);
                Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                  OutputStream out = context.getContentResolver().openOutputStream(uri);
                  if (out != null) {
                    try (OutputStream dest = out; FileInputStream in = new FileInputStream(tempFile)) {
                      byte[] buffer = new byte[4096];
                      int read;
                      while ((read = in.read(buffer)) != -1) {
                        dest.write(buffer, 0, read);
                      }
                    }
                    saved = true;
                  }
                }
              } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "TDM");
                if (!dir.exists()) {
                  dir.mkdirs();
                }
                saved = AbstractEncoder.copyFile(tempFile, new File(dir, fileName));
              }
            }
          } catch (Exception e) {
            Log.e("Archive", "savePrefsToDownloads error: " + e.getMessage(), e);
          } finally {
            if (tempFile != null && tempFile.exists()) {
              tempFile.delete();
            }
          }
        }

        if (saved) AppUtils.showStatusRes(R.string.successfully_saved);
        else AppUtils.showStatusRes(R.string.error_saving);
        return;
      }
    }
  }
}
