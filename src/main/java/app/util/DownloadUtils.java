/*
 * Static helpers for a download manager on Android: they decide whether a link is a direct
 * download, resolve redirect pages, and find, measure, delete or create files through persisted
 * Storage Access Framework tree grants. The file methods share one path. A plain file path is cut
 * to a folder path relative to primary storage by getParentFolderPath, compared with the folder
 * suffix of each persisted tree URI, and then looked up as a DocumentFile by findFileInFolder or
 * findFileInSdCard. The folder-access dialogs store the caller's ProgressCallback in the static
 * pendingCallback before showing. The rest covers app language, review preferences, Play Store
 * links and a pinned browser shortcut.
 */
package app.util;

import app.action.LanguageEntry;
import app.analytics.DialogHolder;
import androidx.documentfile.provider.DocumentFile;
import app.insets.HostDatabase;
import app.log.AppLog;
import app.shortcut.ShortcutSpec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.IconCompat;
import androidx.media3.extractor.text.webvtt.a_2;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.browser.BrowserActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class DownloadUtils {
     /**
      * Hosts whose links resolveRedirectLink2 will fetch. isDownloadHost matches them exactly or
      * as a parent domain, so "cdn.alpha.example" also counts as "alpha.example".
      */
     public static final String[] downloadHosts = {
            "alpha.example",
            "bravo.example",
            "charlie.example",
            "delta.example",
            "echo.example"
    };

     /**
      * Host fragments that make isDirectDownloadUrl return true. They are matched by substring
      * containment on the lowercased host, not by domain suffix, so any host containing
      * "yandex.net" anywhere matches.
      */
     public static final String[] yandexHosts = {
            "disk.yandex",
            "downloader.disk.yandex",
            "storage.yandexcloud",
            "publicdisk.yandex.ru",
            "dl.disk.yandex.ru",
            "yandex.ru",
            "yandex.net",
            "yastatic.net",
            "ya.ru"
    };

    /**
     * Substrings that mark a URL as a direct file link. isDirectDownloadUrl looks for them
     * anywhere in the lowercased URL, including the query string.
     */
    public static final String[] attachmentMarkers = {
            "disposition=attachment",
            "filename="
    };
     /**
      * Static slot for the ProgressCallback of the folder-access prompt currently on screen. Both
      * dialog methods overwrite it before showing a dialog, so only the most recent prompt's
      * callback is held.
      */
     public static ProgressCallback pendingCallback = null;
     /**
      * File-name suffixes in lowercase with a leading dot; the compound ".tar.gz" is listed as one
      * entry.
      */
     public static final String[] fileExtensions = {
            ".apk",
            ".apks",
            ".xapk",
            ".zip",
            ".rar",
            ".7z",
            ".tar.gz",
            ".mp4",
            ".mkv",
            ".avi",
            ".webm",
            ".mov",
            ".flv",
            ".mp3",
            ".m4a",
            ".wav",
            ".flac",
            ".ogg",
            ".aac",
            ".pdf",
            ".doc",
            ".docx",
            ".exe"
    };
     /**
      * Hosts accepted by isTrustedHost. matchesDomain compares them exactly or as a parent domain,
      * so subdomains of each entry are accepted too.
      */
     public static final String[] trustedHosts = {
            "foxtrot.example",
            "alpha.example",
            "golf.example",
            "hotel.example",
            "india.example",
            "bravo.example",
            "charlie.example",
            "juliet.example",
            "echo.example",
            "google.com"
    };

     /**
      * Any Context that is not an Activity, such as an application context, counts as alive; an
      * Activity counts only while it is neither finishing nor destroyed.
      */
     public static boolean isActivityAlive(Context context) {
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) return false;}
        return true;}
    /**
     * Shows a short toast from any thread. On the main looper it shows at once; otherwise it posts
     * an ActionRunnable carrying the message id to the main looper. Any exception is printed and
     * swallowed, so callers never see a failure.
     */
    public static void showToast(Context context, int messageResId) {
        if (!isActivityAlive(context)) return;
        try {if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
            } else {new Handler(Looper.getMainLooper()).post(new ActionRunnable(messageResId, 0, context));}
        } catch (Exception e) {e.printStackTrace();}}
    /**
     * Picks which access prompt to show for targetPath and stores callback for it. A destroyed
     * activity or an API level below 30 cancels the callback at once with no dialog. "SAF:" paths
     * and removable volumes under /storage/ (not /storage/emulated/) go to
     * showSdCardPermissionDialog; the two calls differ in the usePathParsing flag. Any other path
     * gets a dialog naming the folder. A null activity still calls callback.onCancelled, so
     * callback must not be null.
     */
    public static void showFolderAccessDialog(final MainActivity activity, final String targetPath, final ProgressCallback callback) {
        if (activity == null || activity.isFinishing()) { callback.onCancelled(); return;}
        if (Build.VERSION.SDK_INT < 30) { callback.onCancelled(); return;}
        if (isSafPath(targetPath)) { showSdCardPermissionDialog(activity, targetPath, callback, false); return;}
        // Removable storage is any /storage/ path outside /storage/emulated/, for example
        // /storage/1234-ABCD/Music/a.mp3; it takes the path-parsing branch.
        if (targetPath != null && targetPath.startsWith("/storage/") && !targetPath.startsWith("/storage/emulated/") ) { showSdCardPermissionDialog(activity, targetPath, callback, true); return;}
        // Folder name shown in the message; it stays "Download" when targetPath is null or has no
        // parent.
        String folderName = "Download";
        if (targetPath != null) {
            File targetFile = new File(targetPath);
            File parentDir = targetFile.getParentFile();
            if (parentDir != null) {
                String parentDirPath = parentDir.getAbsolutePath();
                String primaryPrefix = "/storage/emulated/0/";
                // "/storage/emulated/0/Download/Apps/a.apk" has parent
                // "/storage/emulated/0/Download/Apps", so the message shows "Download/Apps". A
                // parent outside primary storage shows only its last segment.
                int primaryIndex = parentDirPath.indexOf(primaryPrefix);
                if (primaryIndex >= 0) {
                    folderName = parentDirPath.substring(primaryIndex + primaryPrefix.length());
                } else {
                    folderName = parentDir.getName();}}}
        // Stored before the dialog appears, replacing any callback left from an earlier prompt.
        pendingCallback = callback;
        // Not cancelable, so the prompt ends only through one of its two buttons; the listeners
        // receive mode 0 for this primary-storage case.
        new AlertDialog.Builder(activity, AppUtils.getDialogTheme())
                .setTitle(R.string.grant_folder_access).setMessage(activity.getString(R.string.permission_required_message, folderName))
                .setPositiveButton(R.string.grant_access, new FolderAccessListener(activity, targetPath, 0))
                .setNegativeButton(R.string.canc, new DialogClickListener(0)).setCancelable(false).show();}
    /**
     * Shows the access prompt for removable storage or for a stored "SAF:" path. Both branches set
     * pendingCallback and build a non-cancelable dialog. They differ in how the folder label is
     * derived and in the listeners attached: FolderAccessListener with mode 1, or
     * BrowserDialogListener with the primary flag.
     */
    private static void showSdCardPermissionDialog(final MainActivity activity, final String sdCardPath, final ProgressCallback callback, boolean usePathParsing) {
        if (activity.isFinishing()) { callback.onCancelled(); return;}
        if (usePathParsing) {
            // Removable storage path such as /storage/XXXX-XXXX/...
            pendingCallback = callback;
            // Label derivation for /storage/1234-ABCD/Music/a.mp3: the volume is "1234-ABCD",
            // relativePath is "Music/a.mp3", and the label becomes "SD Card/Music". A bare "Music"
            // gives "SD Card/Music"; a bare "a.mp3" contains a dot, so the label stays "SD Card".
            String folderName = "SD Card";
            String sdCardVolume = getSdCardVolumeName(sdCardPath);
            if (sdCardVolume != null) {
                int volumeIndex = sdCardPath.indexOf(sdCardVolume);
                // The +1 skips the slash after the volume name. The check below covers paths that
                // end right at the volume.
                int startIndex = volumeIndex + sdCardVolume.length() + 1;
                if (startIndex < sdCardPath.length()) {
                    String relativePath = sdCardPath.substring(startIndex);
                    int lastSlash = relativePath.lastIndexOf("/");
                    if (lastSlash > 0) {
                        folderName = "SD Card/" + relativePath.substring(0, lastSlash);
                    } else if (!relativePath.contains(".")) {
                        folderName = "SD Card/" + relativePath;}}}
            new AlertDialog.Builder(activity, AppUtils.getDialogTheme())
                    .setTitle(R.string.grant_folder_access).setMessage(activity.getString(R.string.permission_required_message, folderName))
                    .setPositiveButton(R.string.grant_access, new FolderAccessListener(activity, sdCardPath, 1))
                    .setNegativeButton(R.string.canc, new DialogClickListener(1)).setCancelable(false).show();
            return;
        }
        Log.d("LegacyFolderAccess", "showSdCardPermissionDialog: safPath = " + sdCardPath);
        String folderName = "Download";
        boolean isPrimary = false;
        pendingCallback = callback;
        // parseSafUri strips the "SAF:" prefix; a path without that prefix yields null, and the
        // label then stays "Download" with isPrimary false.
        Uri sdCardUri = parseSafUri(sdCardPath);
        if (sdCardUri != null) {
            String uriStr = sdCardUri.toString();
            // The URI is percent-decoded so the "primary:" volume marker can be found; if decoding
            // fails, the raw string is kept.
            try {uriStr = URLDecoder.decode(uriStr, "UTF-8");
            } catch (Exception e) {}
            Log.d("LegacyFolderAccess", "showSdCardPermissionDialog: decoded URI = " + uriStr);
            isPrimary = uriStr.contains("primary:");
            // Label derivation for a document URI whose decoded last segment is
            // "primary:Download/a.apk": the text after the first colon is "Download/a.apk", and
            // cutting at the last slash leaves "Download".
            String lastSegment = sdCardUri.getLastPathSegment();
            if (lastSegment != null) {
                int colonIndex = lastSegment.indexOf(":");
                // A colon at the very end would leave an empty name, so that case keeps the
                // default "Download".
                if (colonIndex >= 0 && colonIndex < lastSegment.length() - 1) {
                    folderName = lastSegment.substring(colonIndex + 1);
                    int lastSlash = folderName.lastIndexOf("/");
                    if (lastSlash > 0) {
                        folderName = folderName.substring(0, lastSlash);
                    } else if (folderName.contains(".")) {
                        int extStart = folderName.lastIndexOf("/");
                        if (extStart > 0) {folderName = folderName.substring(0, extStart);
                        } else {folderName = folderName.substring(0, folderName.length());}}}}}
        Log.d("LegacyFolderAccess", "showSdCardPermissionDialog: folderName = " + folderName + ", isPrimary = " + isPrimary);
        // Volumes other than primary get an "SD Card/" prefix through a_2.i; primary-volume
        // folders are shown by their bare name.
        String locationText = !isPrimary ? a_2.i("SD Card/", folderName) : folderName;
        new AlertDialog.Builder(activity, AppUtils.getDialogTheme())
                .setTitle(R.string.grant_folder_access).setMessage(activity.getString(R.string.permission_required_message, locationText))
                .setPositiveButton(R.string.grant_access, new BrowserDialogListener(isPrimary, activity, sdCardPath))
                .setNegativeButton(R.string.canc, new DialogClickListener(2)).setCancelable(false).show();}

    /**
     * Returns the three languages offered in the picker. Each entry pairs a locale code with the
     * language's own name (given in Unicode escapes), a string resource and a flag drawable.
     */
    public static LanguageEntry[] getLanguageOptions() {
        return new LanguageEntry[]{
                new LanguageEntry("en", "English", R.string.language_english, R.drawable.ic_flag_en),
                new LanguageEntry("ar", "\u0627\u0644\u0639\u0631\u0628\u064a\u0629", R.string.language_arabic, R.drawable.ic_flag_ar),
                new LanguageEntry("fr", "Fran\u00e7ais", R.string.language_french, R.drawable.ic_flag_fr)};}
     /**
      * Switches both the JVM default locale and the resource configuration, layout direction
      * included, so Arabic gives right-to-left layout. The application context is updated too when
      * it is a different object from context, so resources loaded through either one use the new
      * language. Views already inflated are not re-inflated by this method.
      */
     public static void applyLocale(Context context, String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        Context appContext = context.getApplicationContext();
        if (appContext != null && appContext != context) {
            Resources appResources = appContext.getResources();
            Configuration appConfiguration = new Configuration(appResources.getConfiguration());
            appConfiguration.setLocale(locale);
            appConfiguration.setLayoutDirection(locale);
            appResources.updateConfiguration(appConfiguration, appResources.getDisplayMetrics());}}

    /**
     * Records that the review flow ran: it sets the shown flag, stores the current time, and
     * resets the launch counter to 0. apply() writes asynchronously, so a read straight after may
     * still see the old values.
     */
    public static void markReviewShown(@NonNull Activity activity) {
        activity.getSharedPreferences("InAppReviewPrefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("review_flow_shown", true)
                .putLong("last_review_time", System.currentTimeMillis())
                .putInt("app_launch_count", 0)
                .apply();
        Log.d("InAppReview", "Review marked as shown. Counter reset.");
    }

    /**
     * Returns a direct file link for url when one can be found, and url itself otherwise. Only
     * hosts listed in downloadHosts are contacted. The request does not follow redirects, so a
     * Location header can be checked first. If there is none, the response body is scanned line by
     * line and the first URL that isDirectDownloadUrl accepts is returned. Network errors are
     * logged and also return the original url.
     */
    @Nullable
    public static String resolveRedirectLink2(@Nullable String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }

        if (!isDownloadHost(url)) {
            return url;
        }

        HttpURLConnection connection = null;
        BufferedReader reader = null;

        try {
            URL loc = new URL(url);
            connection = (HttpURLConnection) loc.openConnection();

            // With automatic redirects off, a 3xx response leaves its Location header readable
            // instead of being replaced by the target response.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // A desktop browser User-Agent is sent with every request.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");

            connection.connect();
            String location = connection.getHeaderField("Location");
            // A Location value is used only when it passes isDirectDownloadUrl; otherwise the body
            // is still scanned.
            if (location != null && !location.isEmpty() && isDirectDownloadUrl(location)) {
                Log.d("LinkResolver", "Resolved via Location header: " + location);
                return location;
            }

            // For an error status, getInputStream throws, and the catch below returns the original
            // url.
            if (connection.getInputStream() != null) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                // Scanning stops at the first qualifying URL; later lines are not read.
                while ((line = reader.readLine()) != null) {
                    String extracted = extractUrlFromLine(line);
                    if (extracted != null) {
                        Log.d("LinkResolver", "Resolved via HTML parsing: " + extracted);
                        return extracted;
                    }}}
        } catch (Exception e) {
            Log.e("LinkResolver", "Failed to resolve link: " + e.getMessage());
        } finally {
            // The reader and connection are released in finally on every exit, including the early
            // returns inside the try.
            if (reader != null) {
                try {reader.close();
                } catch (Exception ignored) {}}
            if (connection != null) {
                try {connection.disconnect();
                } catch (Exception ignored) {}}}
        return url;}
    
    public static boolean isDirectDownloadUrl(@NonNull String url) {
        if (url == null || url.isEmpty()) return false;

        String host = getHost2(url);
        if (host == null || host.isEmpty()) return false;

        String hostLower = host.toLowerCase();
        for (String yandexHost : yandexHosts) {
            if (hostLower.contains(yandexHost.toLowerCase())) {
                return true;}}

        String urlLower = url.toLowerCase();
        for (String marker : attachmentMarkers) {
            if (urlLower.contains(marker.toLowerCase())) {
                return true;}}

        return false;
    }

    @Nullable
    public static String extractUrlFromLine(@NonNull String line) {
        if (line.isEmpty()) return null;

        try {
            int start = line.indexOf("https://");
            if (start == -1) {
                start = line.indexOf("http://");
            }

            while (start != -1 && start < line.length()) {
                int end = -1;

                try {
                    if (start >= 0 && start < line.length()) {
                        // The URL ends at the nearest quote, apostrophe, space or tag start
                        int quote = line.indexOf("\"", start);
                        int apostrophe = line.indexOf("'", start);
                        int space = line.indexOf(" ", start);
                        int tag = line.indexOf("<", start);

                        // Only delimiters strictly after start count, and the smallest of them
                        // wins; with none, the candidate runs to the end of the line.
                        if (quote > start) end = quote;
                        if (apostrophe > start && (end == -1 || apostrophe < end)) end = apostrophe;
                        if (space > start && (end == -1 || space < end)) end = space;
                        if (tag > start && (end == -1 || tag < end)) end = tag;
                    }
                } catch (Exception e) {
                    end = -1;}

                if (end == -1 || end > line.length()) {
                    end = line.length();}

                if (end <= start) {
                    return null;}

                String extracted = line.substring(start, end);
                // HTML-escaped ampersands are unescaped so query parameters in attribute values
                // form a usable URL.
                extracted = extracted.replace("&amp;", "&");
                if (extracted != null && !extracted.isEmpty() && isDirectDownloadUrl(extracted)) {
                    return extracted;}
                // A rejected candidate that reached the line end leaves nothing more to scan.
                if (end >= line.length()) {
                    return null;}
                start = line.indexOf("http", end);
            }
            return null;
        } catch (Exception e) {
            AppLog.logError(e, new StringBuilder("Error extracting URL from line: "), "LinkResolver");}
        return null;}

    /**
     * True when the URL's host, lowercased, equals a trustedHosts entry or is a subdomain of one.
     * Null, empty or unparseable URLs give false.
     */
    public static boolean isTrustedHost(@NonNull String url) {
        if (url == null || url.isEmpty()) return false;
        final String host = getHost2(url);
        if (host == null || host.isEmpty()) return false;
        final String loweredHost = host.toLowerCase();
        for (String trusted : trustedHosts) {
            if (matchesDomain(loweredHost, trusted.toLowerCase())) return true;}
        return false;}

    /**
     * The dot in the suffix test keeps look-alikes out: "cdn.alpha.example" matches
     * "alpha.example" but "xalpha.example" does not.
     */
    private static boolean matchesDomain(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Returns the path part of url via java.net.URL. If parsing fails, it falls back to manual
     * slicing: from the first "/" after "://" up to any "?". For that fallback, a URL with no path
     * returns "" and a URL without "://" returns null.
     */
    @Nullable
    public static String getUrlPath(@Nullable String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }

        try {
            URL parsedUrl = new URL(url);
            return parsedUrl.getPath();
        } catch (Exception e) {
            try {
                String hostSep = "://";
                int hostSepIndex = url.indexOf(hostSep);
                if (hostSepIndex == -1) {
                    return null;
                }

                String afterHost = "/";
                int pathStart = url.indexOf(afterHost, hostSepIndex + hostSep.length());
                if (pathStart == -1) {
                    return "";
                }

                int questionMark = url.indexOf("?", pathStart);

                if (questionMark == -1) {
                    return url.substring(pathStart);
                } else {
                    return url.substring(pathStart, questionMark);}
            } catch (Exception ex) {
                return null;
            }
        }}

    /**
     * Compares folder paths by whole segments: "Download" covers "Download" and "Download/Apps",
     * but not "Downloads". An empty or null argument on either side gives false.
     */
    public static boolean isSameOrSubPath(@Nullable String sIRI, @Nullable String sIRIOfChild) {
        if (sIRI == null || sIRI.isEmpty() || sIRIOfChild == null || sIRIOfChild.isEmpty()) return false;
        if (sIRI.equals(sIRIOfChild)) return true;
        if (sIRIOfChild.startsWith(sIRI + "/")) return true;
        return false;}

    /**
     * Turns a tree URI into the folder path used by the other helpers. The URI is decoded and the
     * text after its last colon is returned. ".../tree/primary%3ADownload" decodes to
     * ".../tree/primary:Download" and yields "Download". If nothing follows a colon, or there is
     * no colon, the result is "".
     */
    @NonNull
    public static String getUriPathSuffix(@Nullable Uri uri) {
        if (uri == null) return "";
        String uriStr = uri.toString();
        try {uriStr = URLDecoder.decode(uriStr, "UTF-8");
        } catch (Exception e) {}
        int colonIndex = uriStr.lastIndexOf(":");
        if (colonIndex >= 0 && colonIndex < uriStr.length() - 1) {
            return uriStr.substring(colonIndex + 1);}
        return "";}
    /**
     * Finds a content URI for a plain file path using persisted read grants. The file's folder,
     * relative to primary storage, is compared with each grant's folder suffix. A matching grant's
     * tree is searched with findFileInFolder; if that fails, a document URI is built directly and
     * probed by opening it. Failures inside one grant are logged and the loop moves on to the next
     * grant. Null means no grant produced a readable file.
     */
    @Nullable
    public static Uri getFileUriWithSaf(@NonNull final Context context, @NonNull final String filePath) {
        if(context == null || filePath == null) return null;
        // "/storage/emulated/0/Download/Apps/a.apk" gives "Download/Apps", which a grant for
        // "Download" covers through isSameOrSubPath.
        String folderPath = getParentFolderPath(filePath);
        Log.d("LegacyFolderAccess", "getFileUriWithSaf: Looking for file in folder: " + folderPath);
        List<UriPermission> permissions = getPersistedPermissions(context);
        for (UriPermission permission : permissions) {if (permission.isReadPermission()) {
                String uriPath = getUriPathSuffix(permission.getUri());
                Log.d("LegacyFolderAccess", "getFileUriWithSaf: Checking permission for: " + uriPath);
                if (isSameOrSubPath(uriPath, folderPath)) {
                    try {Log.d("LegacyFolderAccess", "getFileUriWithSaf: Permission matches, trying to access...");
                        DocumentFile tree = DocumentFile.fromTreeUri(context, permission.getUri());
                        boolean exists = false;
                        // exists() on a revoked or unavailable tree may throw; such a grant is
                        // skipped rather than ending the search.
                        try {exists = tree.exists();
                        } catch (Exception e){ Log.d("LegacyFolderAccess", "getFileUriWithSaf: folder.exists() exception: " + e.getMessage());
                            continue;}
                        if (exists) {DocumentFile file = findFileInFolder(tree, filePath);
                            boolean fileExists = false;
                            if(file != null) {
                                try {fileExists = file.exists();
                                } catch (Exception e){ Log.d("LegacyFolderAccess", "getFileUriWithSaf: file.exists() exception: " + e.getMessage());
                                    continue;}}
                            if (fileExists) {
                                Log.d("LegacyFolderAccess", "getFileUriWithSaf: Found file: " + file.getUri());
                                return file.getUri();}
                            // A path ending in "/" has no file name to build from, so the
                            // direct-URI attempt is skipped for it.
                            int lastSlash = filePath.lastIndexOf("/");
                            if (lastSlash >= 0 && lastSlash < filePath.length() - 1) {
                                String relativeFileName = filePath.substring(lastSlash + 1);
                                Uri directUri = buildDocumentUri(permission.getUri(), uriPath, folderPath, relativeFileName);
                                if(directUri != null) {
                                    Log.d("LegacyFolderAccess", "getFileUriWithSaf: Trying direct URI: " + directUri);
                                    // The URI is returned only if a stream actually opens. The
                                    // stream is closed right away because it is used only as a
                                    // probe.
                                    try {InputStream stream = context.getContentResolver().openInputStream(directUri);
                                        if (stream != null) {stream.close();
                                            Log.d("LegacyFolderAccess", "getFileUriWithSaf: Direct URI works!");
                                            return directUri;}
                                    } catch (Exception e) {Log.d("LegacyFolderAccess", "getFileUriWithSaf: Direct URI failed: " + e.getMessage());}}}
                    } else {Log.d("LegacyFolderAccess", "getFileUriWithSaf: folder doesn't exist");}
                    } catch (Exception e) {AppLog.logError(e, new StringBuilder("Error getting file URI: "), "LegacyFolderAccess");}}
                    else {Log.d("LegacyFolderAccess", "getFileUriWithSaf: Permission doesn't match, skipping");
        } } }return null;}

    /**
     * Builds a document URI inside a granted tree without listing the tree's contents. The new
     * document id is the tree's document id plus the relative folder path and the file name. With
     * tree id "primary:Download", treePath "Download", folderPath "Download/Apps" and "a.apk", the
     * id becomes "primary:Download/Apps/a.apk". A folder outside the tree gives null.
     */
    @Nullable
    public static Uri buildDocumentUri(@NonNull Uri treeUri, @NonNull String treePath, @NonNull String folderPath, @NonNull String fileName) {
        if(treeUri == null || treePath == null || folderPath == null || fileName == null || fileName.isEmpty()) return null;
        try {String docId = DocumentsContract.getTreeDocumentId(treeUri);
            if (docId == null) {
                return null;}
            String newDocId;
            if (treePath.equals(folderPath)) {newDocId = docId + "/" + fileName;
            } else if (folderPath.startsWith(treePath + "/")) {
                String relativePath = folderPath.substring(treePath.length() + 1);
                newDocId = docId + "/" + relativePath + "/" + fileName;
            } else return null;
            Log.d("LegacyFolderAccess", "buildDocumentUriFromTreeAndPath: treeId=" + docId + ", documentId=" + newDocId);
            return DocumentsContract.buildDocumentUriUsingTree(treeUri, newDocId);
        } catch (Exception e) {AppLog.logError(e, new StringBuilder("buildDocumentUriFromTreeAndPath error: "), "LegacyFolderAccess");
            return null;}}

    /**
     * Looks for the file named by the last segment of targetPath inside a granted folder, trying
     * three ways in order. First it checks the folder's direct child. Next it walks the subfolders
     * named in targetPath after "/<folder name>/". Last it runs a depth-limited recursive search.
     * Null means no way found it.
     */
    @Nullable
    public static DocumentFile findFileInFolder(@NonNull DocumentFile folder, @NonNull String targetPath) {
        if(targetPath == null) return null;
        String targetFileName = targetPath;
        int lastSlash = targetPath.lastIndexOf("/");
        if (lastSlash >= 0 && lastSlash < targetPath.length() - 1) {targetFileName = targetPath.substring(lastSlash + 1);}
        Log.d("LegacyFolderAccess", android.support.v4.media.e_2.u("findFile: Looking for '", targetFileName, "' in folder: ").append(folder.getName()).toString());
        DocumentFile file = folder.findFile(targetFileName);
        if (file != null && file.exists()) {
            Log.d("LegacyFolderAccess", "findFile: Found directly in folder");
            return file;}
        String folderName = folder.getName();
        if(folderName != null) {int folderIndex = targetPath.lastIndexOf("/" + folderName + "/");
            // For "/storage/emulated/0/Download/Apps/x.apk" in a folder named "Download",
            // afterFolder is "Apps/x.apk"; the +2 skips both slashes around the folder name.
            if (folderIndex >= 0) {String afterFolder = targetPath.substring(folderIndex + folderName.length() + 2);
                Log.d("LegacyFolderAccess", "findFile: Relative path = " + afterFolder);
                String[] subPathParts = afterFolder.split("/");
                DocumentFile currentFolder = folder;
                // The last part is the file name itself, so only the parts before it are walked. A
                // missing subfolder stops the walk, and the lookup then happens in the deepest
                // folder reached.
                for (int i = 0; i < subPathParts.length - 1; i++) {String subPart = subPathParts[i];
                    if (subPart.isEmpty()) continue;
                    DocumentFile subFolder = currentFolder.findFile(subPart);
                    if (subFolder != null && subFolder.isDirectory()) { currentFolder = subFolder;
                    } else { Log.d("LegacyFolderAccess", "findFile: Subdirectory not found: " + subPart);
                        break;}}
                file = currentFolder.findFile(targetFileName);
                if (file != null && file.exists()) {
                    Log.d("LegacyFolderAccess", "findFile: Found via relative path");
                    return file;}}}
        Log.d("LegacyFolderAccess", "findFile: Searching recursively...");
        // Fallback: files directly in the folder are compared by name, and each subfolder is
        // searched up to three levels deep.
        DocumentFile[] files = folder.listFiles();
        for (DocumentFile f : files) {if (f.isDirectory()) {DocumentFile innerFile = findFileRecursive(f, targetFileName, 3);
                if (innerFile != null) {Log.d("LegacyFolderAccess", "findFile: Found via recursive search");
                    return innerFile;}} else {
                String fileName = f.getName();
                if (fileName != null && fileName.equals(targetFileName)) {return f;}}}
        Log.d("LegacyFolderAccess", "findFile: File not found");
        return null;}

    /**
     * Returns the URI grants this app has persisted, or an empty list when context is null or the
     * resolver throws, so callers can loop without null checks.
     */
    @NonNull
    public static List getPersistedPermissions(@Nullable Context context) {
        if(context == null) return Collections.emptyList();
        try {android.content.ContentResolver resolver = context.getContentResolver();
            return resolver.getPersistedUriPermissions();
        } catch (Exception e) {
            AppLog.logError(e, new StringBuilder("Error getting persisted permissions: "), "LegacyFolderAccess");
            return Collections.emptyList();}}

    /**
     * Returns the size of the file at filePath as seen through a matching persisted read grant. It
     * returns 0 when no grant covers the folder or no grant finds the file, so a missing file and
     * an empty file give the same result. Lookup follows getFileUriWithSaf but without the
     * direct-URI fallback.
     */
    public static long getFileLength(@NonNull Context context, @NonNull String filePath) {
        if(context == null || filePath == null) return 0;
        String folderPath = getParentFolderPath(filePath);
        List<UriPermission> permissions = getPersistedPermissions(context);
        for (UriPermission permission : permissions) {if (permission.isReadPermission() && isSameOrSubPath(getUriPathSuffix(permission.getUri()), folderPath)) {
                    try {DocumentFile tree = DocumentFile.fromTreeUri(context, permission.getUri());
                        boolean exists;
                        try {exists = tree.exists();
                        } catch (Exception e) {continue;}
                        if (exists) {
                            DocumentFile file = findFileInFolder(tree, filePath);
                            if (file != null) {
                                boolean fileExists;
                                try {fileExists = file.exists();
                                } catch (Exception e) {continue;}
                                if (fileExists) {
                                    return file.length();}}}
                    } catch (Exception e) {AppLog.logError(e, new StringBuilder("Error getting file length: "), "LegacyFolderAccess");}}}
        return 0;}

    /**
     * Returns the parent folder of filePath, relative to primary storage when the path lies there.
     * "/storage/emulated/0/Download/a.apk" gives "Download"; "/storage/1234-ABCD/Music/a.mp3"
     * keeps its absolute form "/storage/1234-ABCD/Music"; a bare name with no parent gives "".
     */
    public static String getParentFolderPath(@Nullable String filePath) {
        if(filePath == null) return "";
        File file = new File(filePath);
        File parentFile = file.getParentFile();
        if (parentFile == null) {return "";}
        String parentPath = parentFile.getAbsolutePath();
        String primaryPrefix = "/storage/emulated/0/";
        int primaryIndex = parentPath.indexOf(primaryPrefix);
        if (primaryIndex >= 0) return parentPath.substring(primaryIndex + primaryPrefix.length());
        return parentPath;}

    /**
     * Decides whether resolveRedirectLink2 should contact the URL's server: its lowercased host
     * must equal a downloadHosts entry or be a subdomain of one.
     */
    public static boolean isDownloadHost(String url) {
        if (url == null || url.isEmpty()) return false;
        String host = getHost2(url);
        if (host == null || host.isEmpty()) return false;
        String hostLower = host.toLowerCase();
        for (String downloadHost : downloadHosts) {
            if (matchesDomain(hostLower, downloadHost.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public static String getHost2(@Nullable String url) {
        if(url == null || url.isEmpty()) return null;
        try {URL u = new URL(url);
            return u.getHost();
        } catch (Exception e) {
            try{String urlLower = url.toLowerCase();
                String searchStr = "://";
                int schemeEnd = urlLower.indexOf(searchStr);
                if(schemeEnd == -1) return null;
                int hostStart = schemeEnd + searchStr.length();
                int hostEnd = urlLower.indexOf("/", hostStart);
                if(hostEnd == -1) hostEnd = urlLower.indexOf("?", hostStart);
                if(hostEnd == -1) hostEnd = urlLower.length();
                return urlLower.substring(hostStart, hostEnd);
            } catch (Exception e2){return null;}}}

    /**
     * Stored paths that begin with "SAF:" carry a content URI after that prefix rather than a
     * file-system path.
     */
    public static boolean isSafPath(@Nullable String path) {
        return path != null && path.startsWith("SAF:");
    }

    /**
     * Returns the first segment after "/storage/", for example "1234-ABCD" from
     * "/storage/1234-ABCD/Music/a.mp3". Note that "/storage/emulated/0/x" gives "emulated". A path
     * with nothing after that segment, such as "/storage/1234-ABCD", gives null because no slash
     * follows.
     */
    @Nullable
    public static String getSdCardVolumeName(@Nullable String path) {
        if(path == null) return null;
        if (path.startsWith("/storage/")) {
            String afterStorage = path.substring("/storage/".length());
            int slashIndex = afterStorage.indexOf("/");
            if (slashIndex > 0) {
                return afterStorage.substring(0, slashIndex);
            }}
        return null;}

    /**
     * Strips the "SAF:" prefix and parses the rest as a Uri; any other path gives null.
     */
    @Nullable
    public static Uri parseSafUri(@Nullable String safPath) {
        if (!isSafPath(safPath)) return null;
        try {String uriString = safPath.substring("SAF:".length());
            return Uri.parse(uriString);
        } catch (Exception e) {
            AppLog.logError(e, new StringBuilder("Error parsing SAF URI: "), "SdCardHelper");
            return null;}}

    /**
     * Returns the tree part of a stored SAF document URI: everything before "/document/", provided
     * "/tree/" appears earlier. A URI without both parts gives null.
     */
    @Nullable
    public static Uri getSafTreeUri(@Nullable String safPath) {
        Uri safUri = parseSafUri(safPath);
        if (safUri == null) return null;
        String uriStr = safUri.toString();
        int treeIndex = uriStr.indexOf("/tree/");
        int docIndex = uriStr.indexOf("/document/");
        if (treeIndex >= 0 && docIndex > treeIndex) {
            return Uri.parse(uriStr.substring(0, docIndex));}
        return null;}

    /**
     * Finds a content URI for a file on removable storage. Any persisted read grant whose URI
     * string contains the volume name is searched with findFileInSdCard. Paths outside
     * /storage/<volume>/ and paths ending in "/" give null at once.
     */
    @Nullable
    public static Uri getSdCardFileUri(@NonNull Context context, @NonNull String sdCardPath) {
        if (context == null || sdCardPath == null) return null;
        String sdCardVolume = getSdCardVolumeName(sdCardPath);
        if (sdCardVolume == null) return null;
        int lastSlash = sdCardPath.lastIndexOf("/");
        if (lastSlash < 0 || lastSlash >= sdCardPath.length() - 1) return null;
        String targetFileName = sdCardPath.substring(lastSlash + 1);
        List<UriPermission> permissions = getPersistedPermissions(context);
        for (UriPermission permission : permissions) {if (permission.isReadPermission()) {
                String uriStr = permission.getUri().toString();
                if (uriStr.contains(sdCardVolume)) {
                    try {DocumentFile tree = DocumentFile.fromTreeUri(context, permission.getUri());
                        boolean exists;
                        try {exists = tree.exists();
                        } catch (Exception e) {
                            Log.d("LegacyFolderAccess", "getFileUriWithSafForSdCard: folder.exists() exception: " + e.getMessage());
                            continue;}
                        if (exists) {DocumentFile file = findFileInSdCard(tree, sdCardPath);
                            if (file != null) {
                                boolean fileExists;
                                try {fileExists = file.exists();
                                } catch (Exception e) {continue;}
                                if (fileExists) {
                                    return file.getUri();}}}
                    } catch (Exception e) {AppLog.logError(e, new StringBuilder("Error getting SD Card file URI: "), "LegacyFolderAccess");}}}}
        return null;}

    /**
     * Opens the app's store page through the market: scheme. If no activity handles that scheme,
     * it falls back to the web page of the same listing.
     */
    public static void openInPlayStore(Context context, String packageName) {
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe){
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);}}

    /**
     * Locates a file on removable storage inside a granted folder. It checks the folder's direct
     * child, then walks the path below the volume, then runs a three-level recursive search. For
     * "/storage/1234-ABCD/Music/Rock/a.mp3" in a folder named "Music", the parts are ["Music",
     * "Rock", "a.mp3"]. The walk starts after "Music", enters "Rock" and finds "a.mp3" there.
     */
    @Nullable
    public static DocumentFile findFileInSdCard(@NonNull DocumentFile folder, @NonNull String sdCardPath) {
        if(sdCardPath == null) return null;
        String targetFileName = sdCardPath;
        int lastSlash = sdCardPath.lastIndexOf("/");
        if (lastSlash >= 0 && lastSlash < sdCardPath.length() - 1) {
            targetFileName = sdCardPath.substring(lastSlash + 1);}
        DocumentFile file = folder.findFile(targetFileName);
        if (file != null && file.exists()) {return file;}
        String sdCardVolume = getSdCardVolumeName(sdCardPath);
        if(sdCardVolume == null) return findFileRecursive(folder, targetFileName, 3);
        int volumeIndex = sdCardPath.indexOf(sdCardVolume);
        int pathStart = volumeIndex + sdCardVolume.length() + 1;
        if(pathStart < sdCardPath.length()) {String remainingPath = sdCardPath.substring(pathStart);
            String[] pathParts = remainingPath.split("/");
            DocumentFile currentFolder = folder;
            int startIndex = 0;
            String folderName = folder.getName();
            // Skip the path parts up to and including the granted folder itself
            for (int i = 0; i < pathParts.length; i++) {if (pathParts[i].equals(folderName)) {
                    startIndex = i + 1;
                    break;}}
            for (int i = startIndex; i < pathParts.length - 1; i++) {String part = pathParts[i];
                if (part.isEmpty()) continue;
                DocumentFile subFolder = currentFolder.findFile(part);
                if (subFolder != null && subFolder.isDirectory()) {
                    currentFolder = subFolder;
                } else { AppLog.appendAndLog(new StringBuilder("findFileInSdCardFolder: Subdirectory not found: "), part, "LegacyFolderAccess");
                    break;
                }}
            file = currentFolder.findFile(targetFileName);
            if (file != null && file.exists()) {
                return file;}}
        return findFileRecursive(folder, targetFileName, 3);}

    /**
     * Depth-first search for the first file or folder named targetName at any depth, with no depth
     * limit. A name match is checked before a folder is entered, so a matching folder itself is
     * returned. Any exception during the walk makes the whole search return null.
     */
    @Nullable
    public static DocumentFile findChildByName(@NonNull DocumentFile folder, @Nullable String targetName) {
        if(targetName == null) return null;
        try{DocumentFile[] children = folder.listFiles();
            for(DocumentFile child : children){String name = child.getName();
                if(targetName.equals(name)){return child;}
                if(child.isDirectory()){DocumentFile found = findChildByName(child, targetName);
                    if(found != null) return found;}}}
        catch(Exception e){return null;}
        return null;}

    /**
     * Depth-limited search that looks only at files, never at folder names. With maxDepth 3, it
     * lists the folder, its subfolders and their subfolders; a call with maxDepth 0 or less
     * returns null without listing.
     */
    @Nullable
    public static DocumentFile findFileRecursive(@NonNull DocumentFile folder, @NonNull String targetFileName, int maxDepth) {
        if(maxDepth <= 0) return null;
        DocumentFile[] files = folder.listFiles();
        for (DocumentFile f : files) {if (f.isDirectory()) {
                DocumentFile innerFile = findFileRecursive(f, targetFileName, maxDepth - 1);
                if (innerFile != null) {return innerFile;}
            } else {String fileName = f.getName();
                if (fileName != null && fileName.equals(targetFileName)) {return f;}}}
        return null;}
    
    /**
     * For URLs whose host contains "foxtrot.example" or "alpha.example", it percent-encodes
     * brackets and spaces and leaves everything else unchanged. "a b[1].apk" becomes
     * "a%20b%5B1%5D.apk". A literal "%" is not encoded.
     */
    public static String encodeUrlForTrustedHost(@NonNull String url) {
        if(url == null || url.isEmpty()) return url;
        String host = getHost2(url);
        if (host == null) return url;
        String hostLower = host.toLowerCase();
        if (hostLower.contains("foxtrot.example") || hostLower.contains("alpha.example")) {
            String encoded = url.replace("[", "%5B")
                    .replace("]", "%5D")
                    .replace(" ", "%20");
            return encoded;
        }
        return url;}

     /**
      * Deletes the file at filePath through the first persisted write grant whose folder covers it
      * and whose tree finds it. It returns the result of DocumentFile.delete. It returns false
      * when context is null, when no grant covers the folder, or when no grant finds the file.
      */
     public static boolean deleteFile(@NonNull Context context, @NonNull String filePath) {
        if (context != null) {
             String folderPath = getParentFolderPath(filePath);
            List<UriPermission> permissions = getPersistedPermissions(context);
            for (UriPermission permission : permissions) {if (permission.isWritePermission() && isSameOrSubPath(getUriPathSuffix(permission.getUri()), folderPath)) {
                    try {DocumentFile tree = DocumentFile.fromTreeUri(context, permission.getUri());
                        boolean exists;
                        try {exists = tree.exists();
                        } catch (Exception e) {continue;}
                        if (exists) {
                             DocumentFile file = findFileInFolder(tree, filePath);
                            if (file != null) {
                                boolean fileExists;
                                try {fileExists = file.exists();
                                } catch (Exception e) {continue;}
                                if (fileExists) {
                                    return file.delete();}
                            }}
                    } catch (Exception e) {AppLog.logError(e, new StringBuilder("Error deleting file: "), "LegacyFolderAccess");}}}}
        return false;
    }

    /**
     * Creates fileName at the root of the granted tree, after checking that the app holds write
     * permission on the tree. It also checks that the tree document's mime type is non-empty and
     * that its flags column has one of the bits tested below. A file that already has the name is
     * returned as is instead of creating a second one. Any failure, including a refused create,
     * yields null.
     */
    @Nullable
    public static DocumentFile createFile(@NonNull Context context, @NonNull Uri treeUri, @NonNull String fileName, @NonNull String mimeType) {
        if (context == null || fileName == null) {
            Log.e("SdCardHelper", "createFile: null parameters");
            return null;
        }
         try {
             DocumentFile treeDocFile = DocumentFile.fromTreeUri(context, treeUri);
             Context appContext = context;
            boolean accessible = false;
            if (treeDocFile.exists()) {
                // Check write permission
                boolean writePermission = false;
                // The type and flags are read only after the URI permission check passes;
                // otherwise writePermission stays false and creation is refused.
                if (appContext.checkCallingOrSelfUriPermission(treeDocFile.getUri(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                    String type = HostDatabase.queryString(appContext, treeDocFile.getUri(), "mime_type");
                    int flags = (int) HostDatabase.queryLong(appContext, treeDocFile.getUri(), "flags", 0);
                    writePermission = (!TextUtils.isEmpty(type) && ((flags & 4) != 0
                            || ("vnd.android.document/directory".equals(type) && (flags & 8) != 0)
                            || (!TextUtils.isEmpty(type) && (flags & 2) != 0)));
                }
                accessible = writePermission;
            }
            if (!accessible) {
                Log.e("SdCardHelper", "createFile: Cannot access tree URI or no write permission");
                return null;
            }

            // Check if file already exists, return existing if so
            DocumentFile existingFile = treeDocFile.findFile(fileName);
            if (existingFile != null) {
                Log.d("SdCardHelper", "createFile: File already exists, returning existing: " + fileName);
                return existingFile;
            }
            // mime fallback
            String safeMime = mimeType.isEmpty() ? "application/octet-stream" : mimeType;
            // create the document at root of the tree
            Uri parentUri = treeDocFile.getUri();
            Uri newUri = null;
            try {
                // If createDocument throws, the exception is dropped and newUri stays null, so the
                // method logs the failure and returns null.
                newUri = DocumentsContract.createDocument(appContext.getContentResolver(), parentUri, safeMime, fileName);
            } catch (Exception ignored) { }
            DocumentFile newFile = null;
            if (newUri != null) {
                newFile = DocumentFile.fromSingleUri(appContext, newUri);
            }
            if (newFile != null) {
                Log.d("SdCardHelper", "createFile: Created file successfully: " + fileName);
            } else {
                Log.e("SdCardHelper", "createFile: Failed to create file: " + fileName);
            }
            return newFile;
        } catch (Exception e) {
             AppLog.logError(e, new StringBuilder("createFile: Exception: "), "SdCardHelper");
        }
        return null;
    }
    /**
     * Asks the launcher to pin a shortcut that opens BrowserActivity. Each failure ends with a
     * toast and no exception. These failures are: the launcher lacks pinning support, the intent
     * or shortcut spec cannot be built, the launcher refuses the request, or any other exception
     * is thrown. Nothing is done for a finishing or destroyed Activity.
     */
    public static void addBrowserShortcut(Context context) {
        if (!isActivityAlive(context)) {
            return;
        }
        try {
            
            boolean shortcutSupported = false;
            try {
                shortcutSupported = androidx.core.content.pm.ShortcutManagerCompat.isRequestPinShortcutSupported(context);
            } catch (Exception ex){
                ex.printStackTrace();
                shortcutSupported = false;
            }
            if (!shortcutSupported) {
                showToast(context, R.string.shortcut_not_supported);
                return;
            }
            
            Intent shortcutIntent = null;
            try {
                shortcutIntent = new Intent(context, BrowserActivity.class);
                shortcutIntent.setAction(Intent.ACTION_MAIN);
                // NEW_TASK with CLEAR_TOP lets the launcher start the browser in its own task and
                // reuse an existing instance. The extra tells BrowserActivity it was opened from
                // this shortcut.
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                shortcutIntent.putExtra("from_browser_shortcut", true);
            } catch (Exception ex) {
                ex.printStackTrace();
                shortcutIntent = null;
            }
            
            if (shortcutIntent == null) {
                showToast(context, R.string.shortcut_failed);
                return;
            }

            ShortcutSpec pinShortcutInfo = createBrowserShortcut(context, shortcutIntent);
            if (pinShortcutInfo == null) {
                showToast(context, R.string.shortcut_failed);
                return;
            }
            // The null callback means no result intent is delivered after pinning; success here
            // reflects only whether the request was accepted.
            boolean success = androidx.core.content.pm.ShortcutManagerCompat.requestPinShortcut(context, pinShortcutInfo.build(), null);
            if (success) {
                showToast(context, R.string.shortcut_added);
            } else {
                showToast(context, R.string.shortcut_failed);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(context, R.string.shortcut_failed);
        }
    }
    /**
     * Builds the ShortcutSpec for the browser shortcut. It uses a fixed id, so every request
     * carries the same id, and the same string for both labels. API 26 and above gets the mipmap
     * icon; older versions get the drawable. The label and intent checks throw, and the catch
     * turns that into a null return, which addBrowserShortcut reports as a failure.
     */
    public static ShortcutSpec createBrowserShortcut(Context context, Intent shortcutIntent) {
        try {
            String shortcutId = "tdm_browser_shortcut";
            String shortLabel = context.getString(R.string.app_webv);
            String longLabel = context.getString(R.string.app_webv);
            
            IconCompat icon;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                icon = IconCompat.createWithResource(
                    context.getResources(),
                    context.getPackageName(),
                    R.mipmap.ic_browser_shortcut
                );
            } else {
                icon = IconCompat.createWithResource(
                    context.getResources(),
                    context.getPackageName(),
                    R.drawable.menu_brow
                );
            }
            
            ShortcutSpec pinShortcutInfo = new ShortcutSpec();
            pinShortcutInfo.context = context;
            pinShortcutInfo.id = shortcutId;
            pinShortcutInfo.shortLabel = shortLabel;
            pinShortcutInfo.longLabel = longLabel;
            pinShortcutInfo.icon = icon;
            pinShortcutInfo.intents = new Intent[] { shortcutIntent };
            
            if (TextUtils.isEmpty(pinShortcutInfo.shortLabel)) {
                throw new IllegalArgumentException("Shortcut must have a non-empty label");
            }
            if (pinShortcutInfo.intents == null || pinShortcutInfo.intents.length == 0) {
                throw new IllegalArgumentException("Shortcut must have an intent");
            }
            
            return pinShortcutInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Reads the stored language code, defaulting to "en" when none has been saved.
     */
    public static String getSelectedLanguage(Context context) {
        return context.getSharedPreferences("language_pref", Context.MODE_PRIVATE)
                .getString("selected_language", "en");
    }
    /**
     * Saves the code first so getSelectedLanguage returns it, then applies it to the current
     * resources at once.
     */
    public static void setAppLanguage(Context context, String languageCode) {
        context.getSharedPreferences("language_pref", Context.MODE_PRIVATE)
                .edit()
                .putString("selected_language", languageCode)
                .apply();
        applyLocale(context, languageCode);
    }
}
