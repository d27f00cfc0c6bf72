package app.settings.ui;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.download2.AbstractEncoder;
import app.preference.PathPreference;
import app.util.AppUtils;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.setting.SettingsPref;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Background thread for "load downloads list": mode 0 imports the links, hosts and books of the
 * exported database the path preference points at, then refreshes the lists.
 */
public final class ArchiveUriThread extends Thread {
  public final int mode;
  public final ArchiveUriClickListener listener;
  public final SettingsPref settings;

  public ArchiveUriThread(int mode, ArchiveUriClickListener listener, SettingsPref settingsPref) {
    this.mode = mode;
    this.listener = listener;
    this.settings = settingsPref;
  }

  /**
   * A plain file path is used as it is, a folder gets the preference's default file name, and a
   * "SAF:" document is first copied to a cache file. Returns null when nothing can be read.
   */
  public static File resolveSource(Context context, PathPreference preference, String tempName) {
    String path = preference.savedPath;
    if (path == null || path.isEmpty()) {
      return null;
    }
    if (PathPreference.isSafPath(path)) {
      Uri uri = PathPreference.parseSafUri(path);
      File temp = new File(context.getCacheDir(), tempName);
      try (InputStream in = context.getContentResolver().openInputStream(uri);
           OutputStream out = new FileOutputStream(temp)) {
        if (in == null) {
          return null;
        }
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }
        return temp;
      } catch (Exception e) {
        Log.e("Archive", "copy from " + uri + " failed: " + e.getMessage(), e);
        return null;
      }
    }
    File file = new File(path);
    return file.isDirectory() ? new File(file, preference.filterExtension) : file;
  }

  @Override
  public final void run() {
    boolean loaded = false;
    File source = resolveSource(settings, listener.helper, "temp_import.db");
    if (source != null) {
      loaded = AbstractEncoder.importFromDatabase(source.getAbsolutePath());
      if (PathPreference.isSafPath(listener.helper.savedPath)) {
        source.delete();
      }
    }
    if (loaded) {
      MainActivity activity = MainActivity.instance;
      if (activity != null) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            MainActivity.refreshAdapters();
          }
        });
      }
      AppUtils.showStatusRes(R.string.successfully_loaded);
    } else {
      AppUtils.showStatusRes(R.string.error_loading);
    }
  }
}
