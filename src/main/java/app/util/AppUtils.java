/*
 * Static helpers shared across a download manager: file-name extraction and sanitizing, URL
 * encoding and decoding, turning file paths into content URIs, network checks, and formatting of
 * sizes, speeds, durations and dates. Almost every method reads the static appContext, which init
 * or startDownloadService must set before other calls, and many read SettingsPref values so they
 * follow the current settings. System services such as the connectivity manager and vibrator are
 * fetched lazily into static fields and reused across calls. Path and URI work falls through
 * ordered strategies (plain File, FileProvider, MediaStore, then SAF tree permissions via
 * DownloadUtils), returning the first result that works and null otherwise.
 */
package app.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.service.DownloadService;
import com.obdefen.manager.setting.SettingsPref;
import com.obdefen.manager.widget.VdpWidget;

import androidx.documentfile.provider.DocumentFile;
import app.download2.DownloadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public abstract class AppUtils {
    public final static HashMap cache;
    /**
     * These two values define a logarithmic scale for speedFromLevel: logMin is ln(49152), and
     * logStep divides the log span from there up to 9840640 into 913 equal steps.
     */
    public static final double logMin, logStep;
    /**
     * Volatile, like logLevel, so a value written on one thread is seen by readers on others; the
     * static block starts it at 999999999 and logLevel at 2.
     */
    public static volatile int maxValue;
    public static volatile int logLevel;
    /**
     * Receives the Message objects built by sendMessage, each carrying its text in a Bundle under
     * the key "text".
     */
    public final static MessageHandler handler;
    /**
     * Filled lazily, together with launcherIntent, by initNotification.
     */
    public static NotificationManager notificationManager;
    /**
     * Substrings that sanitizeFileName deletes outright, after it has already turned "+" and
     * spaces into underscores.
     */
    public static final String[] illegalFileChars;
    /**
     * Used as regular expressions by String.split in extractFileName, which is why the question
     * mark is escaped; the other entries have no special regex meaning.
     */
    public static final String[] urlParamSeparators;
    /**
     * sanitizeName replaces each of these with an underscore.
     */
    public static final String[] unsafeNameChars;
    /**
     * Endings that mark a URL piece as a page or script name; extractFileName keeps such a piece
     * only as a fallback name.
     */
    public static final String[] htmlExtensions;
    /**
     * Query parameters searched in this order, against the lowercased URL, when no path piece
     * carries a known file extension.
     */
    public static final String[] fileParamPrefixes;
    public static PendingIntent launcherIntent;
    /**
     * Application context shared by nearly every method; it is null until init or
     * startDownloadService runs, and methods that use it without a check throw before then.
     */
    public static Context appContext;
    /**
     * When set, getUserAgent returns this in place of the built-in string for agent index 0.
     */
    public static String cachedUserAgent;
    public static final String[] userAgents;
    /**
     * Locale.ENGLISH keeps the digits ASCII whatever the device language; fileTimeFormat produces
     * suffixes like "_14-05-09".
     */
    public static final SimpleDateFormat timeFormat;
    public static final SimpleDateFormat fileTimeFormat;
    public static AlarmManager alarmManager;
    public static PendingIntent alarmIntent;
    /**
     * Fetched lazily by isVpnActive, isNetworkAvailable and isMobileNetwork and reused afterwards.
     */
    public static ConnectivityManager connectivityManager;
    public static Vibrator vibrator;
    /**
     * Overwritten by every isNetworkAvailable and isMobileNetwork call with the latest active
     * network info.
     */
    public static NetworkInfo activeNetworkInfo;
    /**
     * Non-null once scheduleWidgetUpdates has registered its repeating alarm, which keeps that
     * alarm from being registered a second time.
     */
    public static AlarmManager widgetAlarmManager;
    public static PendingIntent widgetPendingIntent;

    /**
     * Builds the launcher PendingIntent and the notification manager once; the check rebuilds both
     * if either is still null. Request code 0 with extra stat=0 keeps it separate from
     * getLauncherPendingIntent, which uses request code 1: PendingIntents whose intents differ
     * only in extras count as the same, so a shared request code would let FLAG_UPDATE_CURRENT
     * overwrite the other's extra.
     */
    public static void initNotification() {
        if (notificationManager == null || launcherIntent == null) {
            Intent intent = new Intent(appContext, MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("stat", 0);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Android 12 requires every PendingIntent to declare its mutability;
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent
            // instead of keeping the old ones.
            launcherIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    /**
     * Creates a new PendingIntent on each call. Its extra is stat=1, where initNotification's is
     * 0, and its request code 1 stops the two from replacing each other.
     */
    public static PendingIntent getLauncherPendingIntent() {
        Intent i = new Intent(appContext, MainActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.putExtra("stat", 1);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(appContext, 1, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Empty input is returned as is. "+" and spaces become underscores, each illegalFileChars
     * entry is deleted, and a result over 96 chars is cut to 96 while keeping an extension of up
     * to 8 chars, dot included. Example: a 100-char name ending ".mp4" has extIdx 96, so the stem
     * is cut to 92 chars and ".mp4" is put back, giving 96. Null input throws.
     */
    public static String sanitizeFileName(String name) {
        if (name.length() == 0) return name;
        String sanitized = name.replace("+", "_").replace(" ", "_");
        for (String ch : illegalFileChars) {
            sanitized = sanitized.replace(ch, "");
        }
        int maxLen = 96;
        if (sanitized.length() > maxLen) {
            String ext = null;
            int extIdx = sanitized.lastIndexOf(".");
            // A last dot that sits 9 or more chars from the end is not treated as an extension, so
            // the name is cut straight at 96 and everything after that point is lost.
            if (extIdx != -1 && sanitized.length() - extIdx < 9) {
                ext = sanitized.substring(extIdx);
                sanitized = sanitized.substring(0, maxLen - (sanitized.length() - extIdx));
            } else {
                sanitized = sanitized.substring(0, maxLen);
            }
            if (ext != null) sanitized += ext;
        }
        return sanitized;
    }

    /**
     * Replaces every unsafeNameChars entry with "_", then collapses "__" in one pass. Example: "a
     * (b)" becomes "a__b_" and then "a_b_". Three underscores in a row end up as two, because
     * String.replace does not rescan its own output.
     */
    public static String sanitizeName(String name) {
        for (String ch : unsafeNameChars) {
            name = name.replace(ch, "_");
        }
        return name.replace("__", "_");
    }

    /**
     * Resets the start counter and records the application context, then returns false if the
     * service is already up. Otherwise it refreshes settings, marks selection as active and
     * requests a start. True means a start call was accepted, not that the service is running yet.
     */
    public static boolean startDownloadService(Context context) {
        DownloadService.startAttempts = 0;
        // Set before the early return so that appContext is usable even when the method returns
        // false.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        // A service intent alone is not enough; the running flag must be set too, so a leftover
        // intent from a stopped service does not block a restart.
        if (DownloadService.serviceIntent != null && DownloadService.running) return false;
        appContext = context.getApplicationContext();
        SettingsPref.refreshAll();
        MainActivity.isSelectionActive = true;
        DownloadService.serviceIntent = new Intent(context, DownloadService.class);
        try {
            // From Android 12 a foreground start from the background throws
            // ForegroundServiceStartNotAllowedException, and the plain startService call is tried
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    androidx.core.content.ContextCompat.startForegroundService(context, DownloadService.serviceIntent);
                } catch (ForegroundServiceStartNotAllowedException e) {
                    context.startService(DownloadService.serviceIntent);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                androidx.core.content.ContextCompat.startForegroundService(context, DownloadService.serviceIntent);
            } else {
                context.startService(DownloadService.serviceIntent);
            }
        } catch (Exception e) {
            try {
                context.startService(DownloadService.serviceIntent);
            } catch (Exception e2) {
                return false;
            }
        }
        return true;
    }

    /**
     * A zero wait skips the call. An interrupt ends the sleep early and is swallowed, and
     * Thread.sleep clears the thread's interrupted flag when it throws.
     */
    public static void sleep(long ms) {
        if (ms != 0) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
    }

    /**
     * Any Throwable, including a null appContext or an unknown resource id, yields the empty
     * string.
     */
    public static String getStringSafe(int resId) {
        try {
            return appContext.getString(resId);
        } catch (Throwable th) {
            return "";
        }
    }

    /**
     * Applies the saved theme first so that resolveThemeMode sees the current settings; mode 0
     * selects the light dialog style and every other mode selects the dark one.
     */
    public static int getDialogTheme() {
        SettingsPref.applyTheme();
        if (SettingsPref.resolveThemeMode(appContext) == 0) {
            return R.style.DialogLight;
        } else {
            return R.style.DialogBlack;
        }
    }

    /**
     * Copies a raw audio resource into the shared notification sounds once per display name, and
     * records success with a SharedPreferences flag in "tones_pref" keyed by that name. Android
     * 10+ inserts a MediaStore row with RELATIVE_PATH and streams into its URI. Older versions
     * write a file under the public notifications directory, insert a row with its DATA path and
     * request a media scan.
     */
    public static void addTuneRingtone(int rawResId, int titleResId) {
        Log.d("Utils.Tune", "Adding tune: " + androidx.core.content.ContextCompat.getString(appContext, titleResId));
        String title = androidx.core.content.ContextCompat.getString(appContext, titleResId);
        String displayName = android.support.v4.media.e_2.l(title, ".mp3");

        SharedPreferences prefs = appContext.getSharedPreferences("tones_pref", 0);
        // The flag is written only after the branch finishes without throwing, so a failed copy is
        // retried on the next call. On Android 10+ a null insert URI copies nothing but still sets
        // the flag.
        if (prefs.getBoolean(displayName, false)) return;

        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                values.put(MediaStore.MediaColumns.TITLE, title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, 1);
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, 0);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, 0);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 0);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_NOTIFICATIONS);

                Uri uri = appContext.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (InputStream is = appContext.getResources().openRawResource(rawResId);
                         OutputStream os = appContext.getContentResolver().openOutputStream(uri)) {
                        // Copies in 8 KB chunks; read returns -1 at end of stream, and only length
                        // bytes are written each time because the last read may fill the buffer
                        // only partly.
                        byte[] buffer = new byte[8192];
                        int length;
                        while ((length = is.read(buffer)) != -1) {
                            os.write(buffer, 0, length);
                        }
                    }
                }
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                File file = new File(directory, displayName);
                try (InputStream is = appContext.getResources().openRawResource(rawResId);
                     FileOutputStream os = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = is.read(buffer)) != -1) {
                        os.write(buffer, 0, length);
                    }
                }

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, title);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, 1);
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, 0);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, 0);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 0);

                appContext.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                MediaScannerConnection.scanFile(appContext, new String[]{file.getAbsolutePath()}, null, null);
            }
            prefs.edit().putBoolean(displayName, true).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks an index into getUserAgents. With profiles enabled, mobile and Wi-Fi each have their
     * own setting; otherwise one shared setting applies. Index 0 returns cachedUserAgent when one
     * is set, index 6 returns the custom string from settings, and other indexes read the built-in
     * table. An index outside 0..6 throws ArrayIndexOutOfBoundsException.
     */
    public static String getUserAgent() {
        int agentIndex;
        if (SettingsPref.useProfiles) {
            if (isMobileNetwork()) agentIndex = SettingsPref.userAgent3G;
            else agentIndex = SettingsPref.userAgentWf;
        } else {
            agentIndex = SettingsPref.userAgent3GWf;
        }
        if (agentIndex == 0 && cachedUserAgent != null) {
            return cachedUserAgent;
        }
        if (agentIndex == 6) {
            return SettingsPref.customUserAgent;
        }
        return getUserAgents()[agentIndex];
    }

    /**
     * The first call registers a repeating alarm that broadcasts the widget update action every
     * 1000 ms, starting 100 ms from now; later calls skip that step because widgetAlarmManager is
     * already set. ELAPSED_REALTIME alarms do not wake a sleeping device. Every call also
     * broadcasts APPWIDGET_UPDATE with all current widget ids so the widgets refresh at once;
     * failures there are ignored.
     */
    public static void scheduleWidgetUpdates() {
        if (widgetAlarmManager == null) {
            widgetAlarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(appContext, VdpWidget.class).setAction("com.obdefen.manager.ACTION_WIDGET_UPDATE");
            widgetPendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, 67108864); // PendingIntent.FLAG_IMMUTABLE
            widgetAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 100L, 1000L, widgetPendingIntent);
        }
        try {
            Intent update = new Intent(appContext, VdpWidget.class);
            update.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            update.putExtra("appWidgetIds", AppWidgetManager.getInstance(appContext).getAppWidgetIds(new ComponentName(appContext, VdpWidget.class)));
            appContext.sendBroadcast(update);
        } catch (Throwable e) {
            // Ignore
        }
    }

    /**
     * Falls back to "X.X.x" on any failure, such as a null appContext.
     */
    public static String getAppVersion() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Throwable e) {
            return "X.X.x";
        }
    }

    /**
     * A zero duration skips vibration. The service is fetched once, and any failure, including a
     * device without a vibrator, is ignored.
     */
    public static void vibrate(int ms) {
        if (ms != 0) {
            try {
                if (vibrator == null) {
                    vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
                }
                vibrator.vibrate(ms);
            } catch (Throwable e) {
                // Ignore
            }
        }
    }

    /**
     * Errors are swallowed, so callers get no sign of whether the radio state actually changed.
     */
    public static void setWifiEnabled2(boolean enabled) {
        try {
            ((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(enabled);
        } catch (Throwable e) {
            // Ignore
        }
    }

    // تنسيق التاريخ والوقت حسب اللغة الافتراضية
    public static String formatDateTime(long timestamp) {
        // A zero timestamp is treated as no time and gives an empty string; any formatting error
        // also returns an empty string.
        if (timestamp == 0) return "";
        try {
            java.util.Date date = new java.util.Date(timestamp);
            Locale locale = Locale.getDefault();
            // مثال للتنسيق: "21 ديسمبر • 12:00 PM"
            SimpleDateFormat datePart = new SimpleDateFormat("dd MMMM", locale);
            SimpleDateFormat timePart = new SimpleDateFormat("h:mm a", locale);

            String result = datePart.format(date) + " • " + timePart.format(date);

            // تحويل الأرقام العربية والفارسية إلى أرقام لاتينية
            if (result == null) return "";
            char[] arabicChars = {0x0660, 0x0661, 0x0662, 0x0663, 0x0664, 0x0665, 0x0666, 0x0667, 0x0668, 0x0669};
            char[] persianChars = {0x06F0, 0x06F1, 0x06F2, 0x06F3, 0x06F4, 0x06F5, 0x06F6, 0x06F7, 0x06F8, 0x06F9};
            StringBuilder out = new StringBuilder(result.length());
            for (char c : result.toCharArray()) {
                // Each digit is mapped by its offset: U+0663 minus 0x0660 plus '0' gives '3'. The
                // extended range that starts at 0x06F0 is handled the same way, and all other
                // chars pass through unchanged.
                if (c >= arabicChars[0] && c <= arabicChars[9])
                    out.append((char) (c - 0x0660 + '0'));
                else if (c >= persianChars[0] && c <= persianChars[9])
                    out.append((char) (c - 0x06F0 + '0'));
                else
                    out.append(c);
            }
            return out.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * الحصول على Uri للملف
     */
    public static Uri getFileUri(String filePath) {
        // Returns null for a missing context or path. Otherwise it tries each strategy in order
        // and returns the first non-null URI. SAF-style paths are parsed directly, readable local
        // files go through FileProvider, removable-storage paths try the SD card lookup in
        // DownloadUtils, and Android 11+ tries SAF tree permissions last.
        if (appContext == null || filePath == null) {
            return null;
        }

        // ============================================
        // 0. Handle SAF/Virtual paths
        // ============================================
        if (DownloadUtils.isSafPath(filePath)) {
            return DownloadUtils.parseSafUri(filePath);
        }
        
        File file = new File(filePath);

        // ============================================
        // 1. FileProvider for readable local files
        // ============================================
        try {
            // Opening a stream tests real read access, which File.exists alone does not. A file
            // that exists but cannot be opened falls through to the SAF routes.
            if (file.exists()) {
                boolean readable;
                try {
                    FileInputStream fis = new FileInputStream(file);
                    fis.close();
                    readable = true;
                } catch (Exception e) {
                    readable = false;
                }

                if (readable) {
                    // The authority must match the one the FileProvider is declared with, and
                    // getUriForFile throws IllegalArgumentException for a file outside its
                    // configured paths; the catch below logs that and moves on.
                    Uri uri = FileProvider.getUriForFile(appContext,
                        appContext.getPackageName() + ".fileprovider", file);
                    Log.d("Utils", "getFileUri: FileProvider SUCCESS");
                    return uri;
                }
            }
        } catch (Exception e) {
            app.log.AppLog.logError(e, new StringBuilder("FileProvider failed: "), "Utils");
        }

        // ============================================
        // 2. SD card paths via SAF
        // ============================================
        boolean isSdCardPath = filePath.startsWith("/storage/") && !filePath.startsWith("/storage/emulated/");

        // Paths under /storage/ but outside /storage/emulated/ are treated as removable volumes,
        // for example /storage/ABCD-1234/Movies/a.mp4.
        if (isSdCardPath) {
            try {
                Uri sdCardUri = DownloadUtils.getSdCardFileUri(appContext, filePath);
                if (sdCardUri != null) {
                    Log.d("Utils", "getFileUri: Found via SAF for SD Card: " + sdCardUri);
                    return sdCardUri;
                }
            } catch (Exception e) {
                app.log.AppLog.logError(e, new StringBuilder("SAF for SD Card failed: "), "Utils");
            }
        }

        // ============================================
        // 3. SAF (Storage Access Framework) for Android 11+ (Internal)
        // ============================================
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // This step is reached for emulated-storage paths, or when the SD card lookup found
            // nothing; an exception is logged and the method ends with null.
            try {
                Uri safUri = DownloadUtils.getFileUriWithSaf(appContext, filePath);
                if (safUri != null) {
                    Log.d("Utils", "getFileUri: Found via SAF Legacy: " + safUri);
                    return safUri;
                }
            } catch (Exception e) {
                app.log.AppLog.logError(e, new StringBuilder("SAF Legacy failed: "), "Utils");
            }
        }

        Log.d("Utils", "getFileUri: All methods failed for: " + filePath);
        return null;
    }

    /**
     * Alternative method using MediaStore.
     */
    public static Uri getMediaStoreUri(String filePath) {
        // Works only on Android 10+ and only for paths that contain /Download/. It first looks up
        // the Downloads row whose DATA equals the absolute path, then falls back to matching the
        // display name plus the relative path. Returns that row's content URI, or null.
        if (appContext == null) {
            return null;
        }

        if (filePath == null || filePath.isEmpty()) {
            return null;
        }

        // MediaStore is only used on Android 10+ 
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Only paths inside a Download folder are looked up
            if (filePath.contains("/Download/")) {
                try {
                    ContentResolver resolver = appContext.getContentResolver();

                    Uri downloadsCollection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    // Example: /storage/emulated/0/Download/Movies/a.mp4 gives the display name
                    // a.mp4.
                    String displayName = filePath.substring(filePath.lastIndexOf("/") + 1);

                    // Extract subdirectory from path
                    String relativePath = "";
                    int downloadIndex = filePath.indexOf("/Download/");
                    if (downloadIndex >= 0) {
                        // Continuing the example, afterDownload is "Download/Movies/a.mp4", and
                        // cutting it after the last slash gives "Download/Movies/", the form
                        // MediaStore keeps in RELATIVE_PATH, with its trailing slash.
                        String afterDownload = filePath.substring(downloadIndex + 1); // skip leading /
                        // Extract RELATIVE_PATH: e.g. "Download/Movies/"
                        int lastSlash = afterDownload.lastIndexOf("/");
                        if (lastSlash > 0) {
                            relativePath = afterDownload.substring(0, lastSlash + 1);
                        } else {
                            relativePath = "Download/";
                        }
                    }

                    // Primary method: query by DATA column (Absolute path)
                    String[] projection = {MediaStore.Downloads._ID};
                    String selection = MediaStore.Downloads.DATA + "=?";
                    String[] selectionArgs = {filePath};

                    Cursor cursor = resolver.query(downloadsCollection, projection, selection, selectionArgs, null);
                    if (cursor != null) {
                        // The finally closes the cursor both on the early return and when no row
                        // is found.
                        try {
                            if (cursor.moveToFirst()) {
                                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID));
                                Uri contentUri = Uri.withAppendedPath(downloadsCollection, String.valueOf(id));
                                return contentUri;
                            }
                        } finally {
                            cursor.close();
                        }
                    }

                    // Fallback: query by DISPLAY_NAME and RELATIVE_PATH
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        selection = MediaStore.Downloads.DISPLAY_NAME + "=?";
                        selectionArgs = new String[]{displayName};

                        // RELATIVE_PATH narrows the match so that a file with the same name in
                        // another Download subfolder is not returned.
                        if (!relativePath.isEmpty()) {
                            selection += " AND " + MediaStore.Downloads.RELATIVE_PATH + "=?";
                            selectionArgs = new String[]{displayName, relativePath};
                        }

                        cursor = resolver.query(downloadsCollection, projection, selection, selectionArgs, null);
                        if (cursor != null) {
                            try {
                                if (cursor.moveToFirst()) {
                                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID));
                                    Uri contentUri = Uri.withAppendedPath(downloadsCollection, String.valueOf(id));
                                    return contentUri;
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                    } // End if Q+

                } catch (Exception e) {
                    app.log.AppLog.logError(e, new StringBuilder("getMediaStoreUri error: "), "Utils");
                }
            }
        }

        return null;
    }

    /**
     * True only when the UI mode manager reports television mode; a null context, a missing
     * service or an exception gives false.
     */
    public static boolean isTelevision(Context context) {
        if (context == null) return false;
        try {
            android.app.UiModeManager uiModeManager = (android.app.UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Below API 23, where getActiveNetwork is not available, it scans the network interfaces for
     * one that is up and has a tun or ppp name prefix. On API 23+ it asks whether the active
     * network carries the VPN transport. No active network, or any exception, reports false.
     */
    public static boolean isVpnActive() {
        try {
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            if (Build.VERSION.SDK_INT < 23) {
                // Older devices: look for an active tunnel interface
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces != null && interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    String name = networkInterface.getName();
                    if (networkInterface.isUp() && (name.startsWith("tun") || name.startsWith("ppp"))) {
                        return true;
                    }
                }
                return false;
            }
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                return false;
            }
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a fresh array on each call. Its strings differ from the userAgents field set in the
     * static block, and getUserAgent reads this method, not the field. getUserAgent never reads
     * the empty last entry, because for index 6 it returns the custom setting instead.
     */
    public static String[] getUserAgents() {
        return new String[]{"Mozilla/5.0 (Linux; U; Android 4.1; en-us; DV Build/Donut)"
                , "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.1; Trident/6.0)"
                , "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/88.0.4298.5 Safari/537.36"
                , "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:54.0) Gecko/20100101 Firefox/54.0"
                , "Opera/9.80 (Windows NT 6.1) Presto/2.12.388 Version/12.17"
                , "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6) AppleWebKit/603.3.8 (KHTML, like Gecko) Version/10.1.2 Safari/603.3.8", ""}; //6 - Custom
    }

    /**
     * Labels in the same order as getUserAgents, so one settings index selects both the label and
     * the agent string.
     */
    public static String[] getUserAgentNames() {
        return new String[]{"Android Stock"
                , "Desktop Internet Explorer"
                , "Desktop Google Chrome"
                , "Desktop Mozilla Firefox"
                , "Desktop Opera 9.80"
                , "Desktop Safari"
                , "Custom"};
    }

    /**
     * Re-encodes a URL piece by piece. Android's Uri getters return the path and query already
     * decoded, so encoded input is decoded and then encoded once more rather than double-encoded.
     * Example: the path "/a b/c" becomes "/a%20b/c" and the query "x=1 2" becomes "x=1%202". Null
     * or empty input is returned unchanged, and if anything throws only spaces are replaced with
     * %20.
     */
    public static String encodeUrl(String url) {
        if (url != null && !url.isEmpty()) {
            try {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                String encodedAuthority = uri.getEncodedAuthority();
                String path = uri.getPath();
                String query = uri.getQuery();
                String fragment = uri.getFragment();
                StringBuilder encodedPath = new StringBuilder();
                if (path != null) {
                    // Empty segments are dropped, so "//" collapses to "/" and a trailing slash is
                    // lost; the leading "/" is added back after the loop.
                    for (String segment : path.split("/")) {
                        if (!segment.isEmpty()) {
                            if (encodedPath.length() > 0) {
                                encodedPath.append("/");
                            }
                            encodedPath.append(Uri.encode(segment, "-._~!$&'()*+,;=:@"));
                        }
                    }
                    encodedPath.insert(0, "/");
                }
                String encodedQuery;
                if (query != null) {
                    StringBuilder queryBuilder = new StringBuilder();
                    String[] pairs = query.split("&");
                    for (int i = 0; i < pairs.length; i++) {
                        // Limit 2 keeps any later "=" in the value, where it is percent-encoded
                        // because "=" is not in the allowed set; for example a=b=c becomes
                        // a=b%3Dc.
                        String[] pair = pairs[i].split("=", 2);
                        if (i > 0) {
                            queryBuilder.append("&");
                        }
                        queryBuilder.append(Uri.encode(pair[0], "-._~!$'()*+,;:@/?"));
                        if (pair.length > 1) {
                            queryBuilder.append("=");
                            queryBuilder.append(Uri.encode(pair[1], "-._~!$'()*+,;:@/?"));
                        }
                    }
                    encodedQuery = queryBuilder.toString();
                } else {
                    encodedQuery = null;
                }
                Uri.Builder builder = new Uri.Builder().scheme(scheme).encodedAuthority(encodedAuthority);
                builder.encodedPath(encodedPath.toString());
                if (encodedQuery != null) {
                    builder.encodedQuery(encodedQuery);
                }
                if (fragment != null) {
                    builder.encodedFragment(fragment);
                }
                return builder.build().toString();
            } catch (Exception e) {
                url = url.replace(" ", "%20");
                return url;
            }
        }
        return url;
    }

    /**
     * Tries three routes in order and returns the first success. First File.renameTo, when the
     * file exists and is writable; then, on Android 10+, an update of the MediaStore display name;
     * then, on Android 11+, a rename through a persisted writable SAF tree that covers the file's
     * folder. SAF-style paths, null arguments and a path without a parent give null.
     */
    public static Uri renameFile(String path, String newName) {
        if (path != null && newName != null && !DownloadUtils.isSafPath(path)) {
            File file = new File(path);
            String parent = file.getParent();
            if (parent != null) {
                File target = new File(parent, newName);
                if (file.exists() && file.canWrite() && file.renameTo(target)) {
                    return Uri.fromFile(target);
                }
                // Android 10+: rename through MediaStore
                if (Build.VERSION.SDK_INT >= 29 && appContext != null) {
                    try {
                        Uri uri = getMediaStoreUri(path);
                        if (uri != null) {
                            ContentValues values = new ContentValues();
                            values.put("_display_name", newName);
                            // update returns the number of rows changed. The returned file URI is
                            // built from the target path and is not checked against the renamed
                            // row.
                            if (appContext.getContentResolver().update(uri, values, null, null) > 0) {
                                return Uri.fromFile(target);
                            }
                        }
                    } catch (Exception e) {
                        app.log.AppLog.logError(e,
                                new StringBuilder("renameFileMediaStore error: "), "Utils");
                    }
                }
                // Android 11+: rename through a persisted SAF tree permission
                if (Build.VERSION.SDK_INT >= 30) {
                    Context context = appContext;
                    if (context != null) {
                        String storageRoot = DownloadUtils.getParentFolderPath(path);
                        Iterator iterator = DownloadUtils.getPersistedPermissions(context).iterator();
                        while (iterator.hasNext()) {
                            UriPermission permission = (UriPermission) iterator.next();
                            // Skips read-only grants and trees whose path does not contain the
                            // file's folder.
                            if (!permission.isWritePermission()
                                    || !DownloadUtils.isSameOrSubPath(DownloadUtils.getUriPathSuffix(permission.getUri()), storageRoot)) {
                                continue;
                            }
                            try {
                                DocumentFile tree = DocumentFile.fromTreeUri(context, permission.getUri());
                                if (!tree.exists()) {
                                    continue;
                                }
                                DocumentFile document = DownloadUtils.findFileInFolder(tree, path);
                                if (document == null || !document.exists() || !document.renameTo(newName)) {
                                    continue;
                                }
                                // The document is looked up again by its new name so the returned
                                // URI belongs to the renamed entry. Any failure moves on to the
                                // next permission, and null is returned once all have been tried.
                                DocumentFile renamed = DownloadUtils.findChildByName(tree, newName);
                                if (renamed == null) {
                                    continue;
                                }
                                return renamed.getUri();
                            } catch (Exception e) {
                                continue;
                            }
                        }
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Handles video, audio and image tasks (categories 3 to 5) outside SAF paths. It broadcasts a
     * media scan of the file, then inserts a MediaStore row, or, when add is false, deletes rows
     * whose _data equals the path. Nothing happens when the configured download directory string
     * contains a dot, and every failure is swallowed.
     */
    public static void scanMediaFile(DownloadTask task, boolean add) {
        int type = task.category;
        if (DownloadUtils.isSafPath(task.filePath)) {
            Log.d("Utils", "Skipping media scan for SAF path");
            return;
        }
        // 3 = video, 4 = audio, 5 = image
        if ((type == 3 || type == 4 || type == 5) && !SettingsPref.downloadDirs.contains(".")) {
            ContentValues values = new ContentValues();
            values.put("_data", task.filePath);
            Uri uri;
            if (type == 3) {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                if (add) {
                    values.put("mime_type", "video/*");
                }
            } else if (type == 4) {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                if (add) {
                    values.put("mime_type", "audio/*");
                    values.put("is_music", Boolean.TRUE);
                }
            } else if (type == 5) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                if (add) {
                    values.put("mime_type", "image/*");
                }
            } else {
                uri = null;
            }
            try {
                Context context = appContext;
                // The scan broadcast is sent before the insert or delete, both when adding and
                // when removing.
                context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                        Uri.parse("file://" + task.filePath)));
                ContentResolver resolver = context.getContentResolver();
                if (!add) {
                    resolver.delete(uri, "_data=?", new String[]{task.filePath});
                    return;
                }
                resolver.insert(uri, values);
            } catch (Throwable e) {
                // Ignore
            }
        }
    }

    /**
     * A null context falls back to appContext. Resource lookup errors are swallowed, and the
     * String overload shows the toast.
     */
    public static void showToast(Context context, int resId) {
        if (context == null) {
            context = appContext;
        }
        if (context != null) {
            try {
                showToast(context, context.getString(resId));
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * A finishing or destroyed Activity is swapped for appContext so the toast still appears. Any
     * exception from makeText, such as a call from a thread without a Looper, is ignored.
     */
    public static void showToast(Context context, String text) {
        if (context == null) {
            context = appContext;
        }
        if (context != null) {
            try {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    boolean destroyed = activity.isDestroyed();
                    if (activity.isFinishing() || destroyed) {
                        context = appContext;
                    }
                }
                if (context != null) {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    static {
        maxValue = 999999999;
        logLevel = 2;
        cache = new HashMap();
        // logStep splits ln(9840640) minus ln(49152) into 913 steps, so speedFromLevel gives 49152
        // at level 48 and about 9840640 at level 961.
        double log2 = Math.log(49152.0d);
        logMin = log2;
        logStep = (Math.log(9840640.0d) - log2) / 913.0d;
        handler = new MessageHandler(0);
        timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        fileTimeFormat = new SimpleDateFormat("_HH-mm-ss", Locale.ENGLISH);
        alarmManager = null;
        alarmIntent = null;
        connectivityManager = null;
        vibrator = null;
        activeNetworkInfo = null;
        widgetAlarmManager = null;
        widgetPendingIntent = null;
        notificationManager = null;
        illegalFileChars = new String[]{"/", "|", "\\", "<", ">", "\"", "\r", "\n", "\t", ":", ";", ",", "=", "~", "*", "`", "'", "^", "!", "$", "&", "?", "{", "}"};
        urlParamSeparators = new String[]{"\\?", "&", "#", ";", ":", "="};
        unsafeNameChars = new String[]{"%", "@", "№", "#", "(", ")", "[", "]", " "};
        htmlExtensions = new String[]{".htm", ".html", ".shtm", ".xhtml", ".shtml", ".phtml", ".yhtml", ".php", ".mht", ".nhn", ".cms", ".cgi", ".mcgi", ".axdx", ".ashx", ".aspx", ".asp", ".ash", ".axd", ".gne", ".pwml", ".wiml", ".wml", ".jsf", ".jsp", ".js", ".do", ".pl"};
        fileParamPrefixes = new String[]{"&filename=", "&title=", "&file=", "&name=", "&f="};
        launcherIntent = null;
        appContext = null;
        cachedUserAgent = null;
        userAgents = new String[]{"Mozilla/5.0 (Linux; U; Android 4.1; en-us; DV Build/Donut)",
                "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)",
                "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.1 Chrome/22.0",
                "Mozilla/5.0 (Windows; I; Windows NT 5.1) Gecko/20100101 Firefox/4.0",
                "Opera/9.80 (Windows NT 6.1) Presto/2.12 Version/12.16",
                "Mozilla/5.0 (Macintosh; I; Intel Mac OS X 10_6_7) AppleWebKit/537.1 Safari/533.21", ""};
    }

    public static void startIntentThread(Intent intent) {
        new BackgroundTask(intent, 0).start();
    }

    public static int idCounter;

    /**
     * Stores the application context rather than the one passed in, so the static field holds no
     * Activity.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Null counts as zero, and surrounding whitespace is not counted, so "  a " gives 1.
     */
    public static int nameLength(String name) {
        return name == null ? 0 : name.trim().length();
    }

    public static boolean isAbsoluteUrl(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * Headers are a flat token list in which each value follows its name token. True when
     * "Content-Disposition:" is followed by a token that starts with attachment in any case. The
     * bounds check stops a name in the last slot from reading past the end.
     */
    public static boolean hasAttachmentHeader(ArrayList<String> headers) {
        int idx = headers.indexOf("Content-Disposition:");
        return idx != -1 && idx < headers.size() - 1 && headers.get(idx + 1).toLowerCase().startsWith("attachment");
    }

    public static boolean isHttpEngineEnabled() {
        // Algorithm 1 ("smart") sizes files with HTTP HEAD requests; 0 ("classic") uses the socket engine.
        return SettingsPref.currentAlgorithm() == 1;
    }

    public static void copyText(String text, boolean notify) {
        ((android.content.ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(android.content.ClipData.newPlainText(null, text));
        if (notify) showToast(appContext, text);
    }

    /**
     * Refreshes activeNetworkInfo. No active network gives false; without the Wi-Fi-only setting
     * any network gives true; with it, only network type 1 passes. Errors count as available.
     */
    public static boolean isNetworkAvailable() {
        try {
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo == null) {
                return false;
            } else if (!SettingsPref.wifiOnly) {
                return true;
            } else {
                return SettingsPref.wifiOnly && activeNetworkInfo.getType() == 1;
            }
        } catch (Throwable th) {
            return true;
        }
    }

    /**
     * Anything other than network type 1 counts as mobile, including no network at all and any
     * exception; getUserAgent uses this result to pick the mobile profile.
     */
    public static boolean isMobileNetwork() {
        try {
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo == null || activeNetworkInfo.getType() != 1) {
                return true;
            }
            return false;
        } catch (Throwable th) {
            return true;
        }
    }

    /**
     * Decodes twice, so doubly escaped text such as %2520 ends as a space, which the replacements
     * then turn into "_". If decoding throws, the input is kept and only the replacements apply;
     * null input then throws at replace. The HTML entities for quotes and the ampersand are
     * unescaped last.
     */
    public static String decodeUrl(String url) {
        try {
            url = URLDecoder.decode(URLDecoder.decode(url, "UTF-8"), "UTF-8");
        } catch (Throwable th) {
        }
        return url.replace("+", "_").replace(" ", "_").replace("%23", "#").replace("&#39;", "'").replace("&#039;", "'").replace("&quot;", "\"").replace("&amp;", "&");
    }

    /**
     * Drops the last path component. With checkSite set and removeFlag off, it also checks the
     * eight site rows. If the parent equals a row's path, the parent is kept; if the parent's own
     * folder name equals a row's folder name, that folder is removed too. Example: with a music
     * folder name of Music, /x/Download/Music/a.mp3 gives /x/Download. A path without "/" throws.
     */
    public static String getParentPath(String path, boolean checkSite) {
        String path2 = path.substring(0, path.lastIndexOf("/"));
        if (checkSite && !SettingsPref.removeFlag) {
            int prevIndex = path2.lastIndexOf("/");
            String prevName = null;
            if (prevIndex != -1) {
                prevName = path2.substring(prevIndex + 1);
            }
            String[][] sites = getSiteTable();
            // Exactly eight rows, matching the size of getSiteTable; the first matching row in
            // table order decides the result.
            for (int i = 0; i < 8; i++) {
                String[] site = sites[i];
                if (path2.compareToIgnoreCase(site[1]) == 0) {
                    return path2;
                }
                if (prevName != null && prevName.compareToIgnoreCase(site[0]) == 0) {
                    return path2.substring(0, prevIndex);
                }
            }
        }
        return path2;
    }

    /**
     * Returns 1 plus the index of the first extension list that contains the lowercased extension,
     * or 0. The name needs a dot with at least two chars after it, there must be more than three
     * lists, and null lists are skipped. Example: if "mp3" is in list 2, "song.MP3" gives 3.
     */
    public static int getFileTypeIndex(String name) {
        int extIndex;
        int idx = name.lastIndexOf(".");
        if (idx != -1 && idx < name.length() - 2 && SettingsPref.extensionLists.size() > 3) {
            String ext = name.substring(idx + 1).toLowerCase();
            int i = 0;
            while (true) {
                if (i >= SettingsPref.extensionLists.size()) {
                    extIndex = 0;
                    break;
                }
                if (SettingsPref.extensionLists.get(i) != null) {
                    String[] extensions = (String[]) SettingsPref.extensionLists.get(i);
                    for (String e : extensions) {
                        if (e.compareTo(ext) == 0) {
                            return i + 1;
                        }
                    }
                }
                i++;
            }
            return extIndex;
        }
        return 0;
    }

    /**
     * Empty text gives false. Otherwise it is true when the text has a dot, hyphen, underscore or
     * space, the same test extractFileName uses to accept a candidate name.
     */
    public static boolean containsSeparator(String text) {
        return text.length() != 0 && (text.contains(".") || text.contains("-") || text.contains("_") || text.contains(" "));
    }

    /**
     * An explicit http or https prefix passes at once; anything else must match the platform's
     * WEB_URL pattern over the whole string.
     */
    public static boolean isUrl(String text) {
        if (text.startsWith("http://") || text.startsWith("https://")) {
            return true;
        }
        return Patterns.WEB_URL.matcher(text).matches();
    }

    public static boolean isLargeRangeResponse(ArrayList<String> headers) {
        long contentLength = 0;
        int rangeIdx = headers.indexOf("Content-Range:");
        if (rangeIdx != -1) {
            try {
                String range = headers.get(rangeIdx + (headers.get(rangeIdx + 1).compareTo("bytes") != 0 ? 1 : 2));
                String[] parts = range.split("/");
                if (parts.length > 1) {
                    contentLength = parts[1].charAt(0) != '*' ? Long.parseLong(parts[1]) : Long.parseLong(parts[0].split("-")[1]) + 1;
                }
            } catch (Throwable th) {
            }
        }
        return contentLength > 2097151L;
    }

    /**
     * A plain substring test, so a match anywhere in the string counts, including inside a query
     * parameter.
     */
    public static boolean isYoutubeUrl(String url) {
        return url.contains("youtube.com") || url.contains("youtu.be");
    }

    /**
     * Same substring rule as the check above, against four fixed host fragments.
     */
    public static boolean isVkUrl(String url) {
        return url.contains("vk.me") || url.contains("vk.com") || url.contains("userapi.com") || url.contains("vkontakte.ru");
    }

    /**
     * Multiplies the available blocks by the block size, with both widened to long first so large
     * volumes do not overflow int. An unreadable path gives Long.MAX_VALUE, which makes any space
     * check pass.
     */
    public static Long getAvailableSpace(String path) {
        try {
            StatFs stat = new StatFs(path);
            return Long.valueOf(((long) stat.getAvailableBlocks()) * ((long) stat.getBlockSize()));
        } catch (Throwable th) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Without checkMode, or with removeFlag on, returns basePath. Otherwise it returns the site
     * row's path, unless that path is empty or equals the download directory setting. In that case
     * the result is basePath, fileName and the row's folder name joined with nothing between them.
     */
    public static String resolveSiteName(int siteIndex, String basePath, String fileName, boolean checkMode) {
        if (!checkMode || SettingsPref.removeFlag) {
            return basePath;
        }
        String[] site = getSiteTable()[siteIndex];
        if (site[1].length() == 0 || site[1].compareToIgnoreCase(SettingsPref.downloadDirs) == 0) {
            return new StringBuilder(basePath).append(fileName).append(site[0]).toString();
        }
        return site[1];
    }

    /**
     * Builds [HH:]MM:SS. Hours appear only when non-zero, and each field below 10 gets a leading
     * zero. Example: 3725000 ms is 3725 s, which gives 1 h, 2 min, 5 s and "01:02:05"; 59000 ms
     * gives "00:59". Hours above 99 print in full, and leftover milliseconds are truncated.
     */
    public static StringBuilder formatDuration(long durationMs) {
        StringBuilder sb = new StringBuilder();
        long seconds = durationMs / 1000;
        long secs = seconds % 60;
        long minutes = (seconds / 60) % 60;
        long hours = (seconds / 60) / 60;
        if (hours > 0) {
            if (hours > 9) {
                sb.append(hours);
            } else if (hours > 0) {
                sb.append("0");
                sb.append(hours);
            }
            sb.append(":");
        }
        if (minutes > 9) {
            sb.append(minutes);
        } else if (minutes > 0) {
            sb.append("0");
            sb.append(minutes);
        } else {
            sb.append("00");
        }
        sb.append(":");
        if (secs > 9) {
            sb.append(secs);
        } else if (secs > 0) {
            sb.append("0");
            sb.append(secs);
        } else {
            sb.append("00");
        }
        return sb;
    }

    public static String extractHost(String url) {
        String host = url.toLowerCase();
        if (host.startsWith("http://")) {
            host = host.substring(7);
        } else if (host.startsWith("https://")) {
            host = host.substring(8);
        }
        int slashIndex = host.indexOf("/");
        if (slashIndex != -1) {
            host = host.substring(0, slashIndex);
        }
        int portIndex = host.indexOf(":");
        if (portIndex != -1) {
            return host.substring(0, portIndex);
        }
        return host;
    }

    public static String extractUrl(String url) {
        String lower = url.toLowerCase();
        int idx = lower.indexOf("http://");
        if (idx == -1) {
            idx = lower.indexOf("https://");
        }
        if (idx <= 0) {
            return url;
        }
        String result = url.substring(idx);
        int spaceIdx = result.indexOf(" ");
        if (spaceIdx != -1) {
            return result.substring(0, spaceIdx);
        }
        return result;
    }

    /**
     * Maps a slider level to bytes per second on a log scale and truncates to int. Level 48 gives
     * 49152, each further level multiplies by about 1.0058, and lower levels give less than 49152.
     */
    public static int speedFromLevel(int level) {
        return (int) Math.exp(logMin + (logStep * ((double) (level - 48))));
    }

    public static String formatSpeedFromLevel(int level) {
        return formatSpeed((long) speedFromLevel(level));
    }

    public static void showStatus(String message) {
        sendMessage(message, SettingsPref.notifyPopups);
    }

    /**
     * Does nothing unless showToast is true. Otherwise it posts a new Message with the text under
     * the key "text" to the shared handler; posting to a Handler may be done from any thread.
     */
    public static void sendMessage(String message, boolean showToast) {
        if (showToast) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("text", message);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * Always posts, whatever the popup setting; an unreadable resource posts an empty string.
     */
    public static void showStatusRes(int resId) {
        sendMessage(getStringSafe(resId), true);
    }

    /**
     * With byte units on, the rate is shown as is with B/s; otherwise it is multiplied by 8 and
     * shown with b/s. Example: 1048576 gives "1.00MB/s" or "8.00Mb/s".
     */
    public static String formatSpeed(long bytesPerSec) {
        if (SettingsPref.showByteUnits) {
            return formatSize(bytesPerSec) + "B/s";
        }
        return formatSize(bytesPerSec * 8) + "b/s";
    }

    /**
     * Divides by 1024 at each step and prints two decimals with Locale.US, so the decimal
     * separator is a dot. Example: 1536 gives "1.50K" and 5368709120 gives "5.00G". Zero gives
     * "0K", and anything from 1024 G up gives ">1T". Values under 1024 bytes still show in K, so
     * 512 gives "0.50K".
     */
    public static String formatSize(long bytes) {
        if (bytes == 0) {
            return "0K";
        }
        double size = ((double) bytes) / 1024.0d;
        if (size < 1024.0d) {
            return String.format(Locale.US, "%.2f", new Object[]{Double.valueOf(size)}) + "K";
        }
        double size2 = size / 1024.0d;
        if (size2 < 1024.0d) {
            return String.format(Locale.US, "%.2f", new Object[]{Double.valueOf(size2)}) + "M";
        }
        double size3 = size2 / 1024.0d;
        if (size3 < 1024.0d) {
            return String.format(Locale.US, "%.2f", new Object[]{Double.valueOf(size3)}) + "G";
        }
        return ">1T";
    }

    /**
     * Reads the hidden mService field of the connectivity manager through reflection and invokes
     * its setMobileDataEnabled method. Every failure, including a missing field or method, is
     * swallowed, so callers cannot tell whether it worked.
     */
    public static void setMobileDataEnabled(boolean enabled) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            Field connectivityManagerField = null;
            try {
                connectivityManagerField = connectivityManager.getClass().getDeclaredField("mService");
                connectivityManagerField.setAccessible(true);
                Object connectivityManagerObject = connectivityManagerField.get(connectivityManager);
                Class<?> connectivityManagerClazz = connectivityManagerObject.getClass();
                Method setMobileDataEnabledMethod = connectivityManagerClazz.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
                setMobileDataEnabledMethod.setAccessible(true);
                setMobileDataEnabledMethod.invoke(connectivityManagerObject, Boolean.valueOf(enabled));
            } catch (Exception e) {
            }
        } catch (Throwable e2) {
        }
    }

    /**
     * Derives a file name from a URL. The decoded URL loses a scheme marker found within its first
     * nine chars, then its first segment. The remaining segments are scanned from last to first,
     * and each is split on every separator. A piece with a known extension becomes the candidate,
     * keeping only the text after a "=" when at least two chars follow it, and each such match
     * replaces the previous one. The first piece ending in a page extension is kept as a fallback.
     */
    public static String extractFileName(String url) {
        String result = decodeUrl(url);
        int idx = result.indexOf("://");
        if (idx != -1 && idx < 9) {
            result = result.substring(idx + 3);
        }
        // Removing index 0 drops the host; a URL without a slash keeps its only part.
        ArrayList<String> parts = new ArrayList<>(Arrays.asList(result.split("/")));
        if (parts.size() > 1) {
            parts.remove(0);
        }
        Collections.reverse(parts);
        String fileNameWithExt = "";
        String fileNameWithoutExt = "";
        for (String part : parts) {
            if (part.length() != 0) {
                for (String separator : urlParamSeparators) {
                    for (String splitNamePart : part.split(separator)) {
                        if (splitNamePart.length() != 0) {
                            String trimmedPart = splitNamePart.trim();
                            if (getFileTypeIndex(trimmedPart) != 0) {
                                int eqIndex = trimmedPart.indexOf("=");
                                if (eqIndex != -1 && eqIndex < trimmedPart.length() - 2) {
                                    trimmedPart = trimmedPart.substring(eqIndex + 1);
                                }
                                fileNameWithExt = trimmedPart;
                            } else if (fileNameWithoutExt.length() == 0) {
                                for (String ext : htmlExtensions) {
                                    if (trimmedPart.endsWith(ext)) {
                                        fileNameWithoutExt = trimmedPart;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // With no extension match, the first fileParamPrefixes entry found in the lowercased text
        // supplies its value up to the next "&", if that value is longer than two chars. Example:
        // "...&name=clip.mp4&x=1" gives "clip.mp4". The search ignores case, but the value keeps
        // its original case.
        if (fileNameWithExt.length() == 0) {
            String lowerResult = result.toLowerCase();
            for (String param : fileParamPrefixes) {
                int pIndex = lowerResult.indexOf(param);
                if (pIndex != -1) {
                    int start = pIndex + param.length();
                    int end = result.indexOf("&", start);
                    if (end == -1) {
                        end = result.length();
                    }
                    if (start < end - 2) {
                        fileNameWithExt = result.substring(start, end).trim();
                        break;
                    }
                }
            }
        }
        // A candidate without a dot, hyphen, underscore or space is rejected. The page-name
        // fallback is used instead, or else the text after the last slash with any query handled:
        // "a?b" gives "a", "?b" gives "b", and "?" alone gives an empty name.
        if (fileNameWithExt.length() == 0 || (!fileNameWithExt.contains(".") && !fileNameWithExt.contains("-") && !fileNameWithExt.contains("_") && !fileNameWithExt.contains(" "))) {
            if (fileNameWithoutExt.length() == 0) {
                String defaultName = result.substring(result.lastIndexOf("/") + 1).trim();
                if (defaultName.length() == 0) {
                    return "";
                }
                int qMarkIndex = defaultName.indexOf("?");
                if (qMarkIndex != -1) {
                    if (qMarkIndex != 0 || defaultName.length() <= 1) {
                        if (qMarkIndex == 0) {
                            return "";
                        }
                        defaultName = defaultName.substring(0, qMarkIndex);
                    } else {
                        defaultName = defaultName.substring(qMarkIndex + 1);
                    }
                }
                fileNameWithoutExt = defaultName;
            }
            fileNameWithExt = fileNameWithoutExt;
        }
        int sepIndex = fileNameWithExt.indexOf("_");
        // For URLs from one fixed host, a numeric prefix before the first underscore is dropped,
        // so "123_clip.mp4" becomes "clip.mp4". A non-numeric prefix makes parseLong throw, and
        // the name is kept.
        if (url.contains("dimonvideo.ru") && sepIndex != -1 && sepIndex < fileNameWithExt.length() - 2) {
            try {
                Long.parseLong(fileNameWithExt.substring(0, sepIndex));
                fileNameWithExt = fileNameWithExt.substring(sepIndex + 1).trim();
            } catch (Throwable th) {
            }
        }
        return sanitizeFileName(fileNameWithExt);
    }

    /**
     * Rebuilt on every call so it reflects the current settings. It has eight rows of folder name
     * and path, in a fixed order that getParentPath and resolveSiteName index into.
     */
    public static String[][] getSiteTable() {
        return new String[][]{new String[]{SettingsPref.otherFolderName, SettingsPref.otherPath}, new String[]{SettingsPref.androidFolderName, SettingsPref.androidPath}, new String[]{SettingsPref.archiveFolderName, SettingsPref.archivePath}, new String[]{SettingsPref.programFolderName, SettingsPref.programPath}, new String[]{SettingsPref.videoFolderName, SettingsPref.videoPath}, new String[]{SettingsPref.musicFolderName, SettingsPref.musicPath}, new String[]{SettingsPref.imageFolderName, SettingsPref.imagePath}, new String[]{SettingsPref.textFolderName, SettingsPref.textPath}};
    }
}
