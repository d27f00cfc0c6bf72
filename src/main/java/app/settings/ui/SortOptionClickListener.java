/*
 * Runs once on its own thread. It resolves the import file, reads a single map through a
 * type-restricted ObjectInputStream and rewrites the default SharedPreferences with it. Only when
 * that commit succeeds does it refresh SettingsPref, report success and restart the host screen on
 * its UI thread. Every other outcome ends with the error status.
 */
package app.settings.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.util.AppUtils;

import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Background thread for "load settings": reads the preference map written by
 * AbstractEncoder.exportPrefsToFile, puts it in place of the current settings, and restarts the
 * settings screen so it shows them.
 */
public final class SortOptionClickListener extends Thread {
  /**
   * These are exact class names checked by resolveClass, so a subclass or any other type anywhere
   * in the stream aborts the read. The abort is an InvalidClassException, which the catch below
   * turns into the error status.
   */
  private static final Set<String> ALLOWED_CLASSES = new HashSet<>(Arrays.asList(
      "java.util.HashMap", "java.util.LinkedHashMap", "java.util.HashSet", "java.util.LinkedHashSet",
      "java.lang.Number", "java.lang.Boolean", "java.lang.Integer", "java.lang.Long",
      "java.lang.Float", "java.lang.String"));

  public final ArchiveUriClickListener listener;
  public final SettingsPref settings;
  public final SettingsPref host;

  public SortOptionClickListener(ArchiveUriClickListener listener, SettingsPref settingsPref, SettingsPref host) {
    this.listener = listener;
    this.settings = settingsPref;
    this.host = host;
  }

  @Override
  public final void run() {
    // This stays false unless the commit returns true. A missing source, a rejected or corrupt
    // stream and a failed write all end at error_loading.
    boolean loaded = false;
    // A null result means there is nothing to read, so the stream and the delete are skipped and
    // the run reports the error.
    File source = ArchiveUriThread.resolveSource(settings, listener.helper, "temp_import.xml");
    if (source != null) {
      // The anonymous subclass overrides resolveClass, so every class descriptor in the file is
      // checked before it is loaded.
      try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(source)) {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          if (!ALLOWED_CLASSES.contains(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "Unsupported class in settings file");
          }
          return super.resolveClass(desc);
        }
      }) {
        Map<?, ?> map = (Map<?, ?>) in.readObject();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(settings).edit();
        // Clearing first makes the result match the file exactly. Keys that exist now but not in
        // the file are removed, not kept alongside.
        editor.clear();
        // Values of other types are skipped without notice. A key that is not a String throws
        // ClassCastException before the commit, so nothing at all is written.
        for (Map.Entry<?, ?> entry : map.entrySet()) {
          String key = (String) entry.getKey();
          Object value = entry.getValue();
          if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
          else if (value instanceof Integer) editor.putInt(key, (Integer) value);
          else if (value instanceof Long) editor.putLong(key, (Long) value);
          else if (value instanceof Float) editor.putFloat(key, (Float) value);
          else if (value instanceof String) editor.putString(key, (String) value);
          else if (value instanceof Set) editor.putStringSet(key, (Set<String>) value);
        }
        // commit writes synchronously and returns whether the write succeeded, and that result
        // alone decides success.
        loaded = editor.commit();
      } catch (Exception e) {
        Log.e("Archive", "loadPrefsFromFile error: " + e.getMessage(), e);
      }
      // When the saved path is a SAF path, the resolved file is deleted after the attempt, whether
      // or not the load worked.
      if (app.preference.PathPreference.isSafPath(listener.helper.savedPath)) {
        source.delete();
      }
    }
    if (loaded) {
      // SettingsPref's static values are reloaded from the new preferences before the screen
      // restarts.
      SettingsPref.refreshAll();
      AppUtils.showStatusRes(R.string.successfully_loaded);
      // restartActivity works on the activity, so it is posted to the host's UI thread instead of
      // running on this worker thread.
      host.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          SettingsPref.restartActivity(host);
        }
      });
    } else {
      AppUtils.showStatusRes(R.string.error_loading);
    }
  }
}
