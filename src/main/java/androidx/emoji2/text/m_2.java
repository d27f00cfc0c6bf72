/*
 * Carries up to three untyped values and a kind code in one Runnable, so callers can hand work to
 * a thread or the UI queue and have run() cast the values for that kind. Most kinds work on views,
 * dialogs or activity state. Kinds 19 and 28 do blocking network reads and report back through
 * runOnUiThread or the scan callback. Any kind the switch does not list only logs a warning, and a
 * caller must pass values of the types its case casts to, or run() throws ClassCastException.
 */
package androidx.emoji2.text;

import android.content.ContentValues;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.exoplayer.source.l_2;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.VideoPlayerActivity;
import com.obdefen.manager.browser.BrowserActivity;
import com.obdefen.manager.browser.PageSourceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.action2.MultiDialogClickListener;
import app.action2.QualityLoadCallback;
import app.action2.TaskRunnable;
import app.browser.ui.DetectedMedia;
import app.browser.ui.DownloadScannerDialog;
import app.browser.ui.MediaScanCallback;
import app.browser.ui.MediaUrlUtils;
import app.browser.ui.ScanCallback;
import app.browser.ui.ScanDialogClickListener;
import app.browser.ui.Tab;
import app.browser.ui.TutorialSlide;
import app.browser.ui.UrlTarget;
import app.core.JsonStateHolder;
import app.download2.StreamVariant;

/**
 * The app's runnables that take three values; kind picks the branch and the types of first,
 * second and third.
 * 14 qualities to QualityLoadCallback; 15 player-settings radios; 16 HLS variant picker; 17 HLS
 * single-stream download; 18 popup opened in the background; 19 image save (off the main thread);
 * 21 story scroll; 22 first scan of the download scanner; 23 suggested sites; 24 search
 * suggestions; 25 suggestions on a failed fetch; 26 scan results; 27 scan error; 28 iframe scan
 * (off the main thread); 29 page-source matches.
 */
public final class m_2 implements Runnable {
    private static final Pattern MEDIA_URL = Pattern.compile(
            "https?:[^\"'\\s<>()]+?\\.(?:m3u8|mpd|mp4|webm|mkv|mov|m4v|mp3|m4a|aac|ogg|flac)(?:\\?[^\"'\\s<>()]*)?",
            Pattern.CASE_INSENSITIVE);

    /**
     * Fixed at construction, like the three values, and chooses the case in run().
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public m_2(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void run() {
        switch (kind) {
            case 14:
                ((QualityLoadCallback) third).onQualitiesLoaded((ArrayList) second);
                return;
            case 15: {
                // Only a seekSource of exactly "sliders" checks the second radio; anything else,
                // null included, checks the third.
                boolean sliders = "sliders".equals(((VideoPlayerActivity) first).seekSource);
                if (second != null) ((RadioButton) second).setChecked(sliders);
                if (third != null) ((RadioButton) third).setChecked(!sliders);
                return;
            }
            case 16: {
                JsonStateHolder holder = (JsonStateHolder) first;
                VideoPlayerActivity activity = (VideoPlayerActivity) holder.secondary;
                ArrayList<StreamVariant> variants = (ArrayList<StreamVariant>) second;
                String[] labels = new String[variants.size()];
                // Labels keep the variants' order, so a chosen index points back to the same
                // variant in the click listener.
                for (int i = 0; i < labels.length; i++) labels[i] = variants.get(i).label;
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.select_quality)
                        .setItems(labels, new MultiDialogClickListener(activity, variants, third, 1))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                return;
            }
            case 17: {
                // A playlist with one quality: the URL is downloaded as it is.
                JsonStateHolder holder = (JsonStateHolder) first;
                ((VideoPlayerActivity) holder.secondary).startHlsDownload((String) second, (String) third, null);
                return;
            }
            case 18: {
                // The new tab waits in the list, and the opener's tab stays in front.
                BrowserActivity activity = (BrowserActivity) first;
                Tab newTab = (Tab) second;
                // Finds the tab whose tabId equals the new tab's pendingUrl and stores it in
                // tabManager.c; if none matches, nothing is stored.
                for (Tab tab : activity.tabManager.i()) {
                    if (tab.tabId.equals(newTab.pendingUrl)) {
                        activity.tabManager.c = tab;
                        break;
                    }
                }
                // The tab UI is refreshed whether or not a match was found.
                activity.updateTabUi();
                return;
            }
            case 19:
                saveImage((BrowserActivity) first, (String) second, (String) third);
                return;
            case 21: {
                // Centres the story in the strip.
                HorizontalScrollView scrollView = (HorizontalScrollView) second;
                View child = (View) third;
                // Puts the child's middle at the strip's middle, clamped at 0; for example left
                // 500 and width 100 in a 300-wide strip gives 500 - (300 - 100) / 2 = 400.
                scrollView.smoothScrollTo(Math.max(0, child.getLeft() - (scrollView.getWidth() - child.getWidth()) / 2), 0);
                return;
            }
            case 22: {
                DownloadScannerDialog dialog = (DownloadScannerDialog) second;
                // Runs only while the dialog is still attached, and works by sending a click on
                // the rescan button to a new listener.
                if (dialog.isAdded()) new ScanDialogClickListener(dialog, 1).onClick(dialog.rescanButton);
                return;
            }
            case 23:
                showSites((LinearLayout) second, (List) third);
                return;
            case 24: {
                // third is filled in place; when second is null, its current contents pass through
                // unchanged.
                ArrayList targets = (ArrayList) third;
                if (second != null) {
                    for (Object url : (List) second) targets.add(new UrlTarget((String) url));
                }
                // Runs at once on the current thread instead of being posted.
                new TaskRunnable(4, first, targets).run();
                return;
            }
            case 25:
                new l_2(Collections.emptyList(), first, second, third, 7).run();
                return;
            case 26: {
                MediaScanCallback callback = (MediaScanCallback) first;
                DownloadScannerDialog dialog = (DownloadScannerDialog) second;
                ArrayList merged = (ArrayList) third;
                // The badge is updated even when the dialog is gone, so the count stays current.
                callback.activity.updateBadge(merged.size());
                if (dialog.isAdded()) dialog.showDownloads(merged);
                return;
            }
            case 27: {
                DownloadScannerDialog dialog = (DownloadScannerDialog) second;
                if (dialog.isAdded()) {
                    // An empty list clears earlier results before the error text in third is
                    // shown.
                    dialog.showDownloads(new ArrayList());
                    Toast.makeText(dialog.requireContext(), (String) third, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 28:
                scanFrame((String) first, (String) second, (ScanCallback) third);
                return;
            case 29: {
                PageSourceActivity activity = (PageSourceActivity) first;
                String query = (String) second;
                // A newer query has started its own search; this result is stale.
                if (!query.equals(activity.currentQuery)) return;
                activity.matches.clear();
                activity.matches.addAll((ArrayList) third);
                // The index is -1 when nothing matched, otherwise the first match.
                activity.matchIndex = activity.matches.isEmpty() ? -1 : 0;
                activity.updateMatchCount();
                if (!activity.matches.isEmpty()) {
                    // A query shorter than two characters skips the background search.
                    if (query.length() >= 2) activity.searchInBackground(query);
                    activity.scrollToMatch();
                }
                return;
            }
            default:
                // Unknown kinds only log; nothing is thrown.
                Log.w("m_2", "Unknown kind " + kind);
        }
    }

    /** Kind 19: downloads the image into Pictures and says how it went. */
    private static void saveImage(BrowserActivity activity, String url, String title) {
        boolean saved = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting may take 15 s and each read 30 s before the call fails into the catch.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Reading the content type sends the request; the extension comes from a substring
            // test, so image/png gives .png and a null or unknown type gives .jpg.
            String type = connection.getContentType();
            String extension = type != null && type.contains("png") ? ".png"
                    : type != null && type.contains("gif") ? ".gif"
                    : type != null && type.contains("webp") ? ".webp" : ".jpg";
            // A null or blank title falls back to image_ followed by the current milliseconds.
            String base = title != null && !title.trim().isEmpty() ? title.trim() : "image_" + System.currentTimeMillis();
            // Characters not allowed in file names become _, so a/b:c saved as a PNG is named
            // a_b_c.png.
            String name = base.replaceAll("[\\\\/:*?\"<>|]", "_") + extension;
            OutputStream out;
            // From API 29 the file goes through MediaStore into the shared Pictures collection;
            // before that it goes to the app's own external Pictures folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                // The server's type is kept only when it starts with image/.
                values.put(MediaStore.Images.Media.MIME_TYPE, type != null && type.startsWith("image/") ? type : "image/jpeg");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                out = activity.getContentResolver().openOutputStream(
                        activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
            } else {
                out = new FileOutputStream(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name));
            }
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                // Set only after the whole body is copied, so a failure partway leaves it false.
                saved = true;
            } finally {
                // The output is closed even when reading fails.
                out.close();
            }
        } catch (Exception e) {
            Log.e("BrowserActivity", "Image save failed: " + e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
        boolean ok = saved;
        // The toast is posted to the UI thread because this method runs on a worker thread.
        activity.runOnUiThread(() -> Toast.makeText(activity, ok ? R.string.saved : R.string.error_unknown, Toast.LENGTH_SHORT).show());
    }

    /** Kind 23: one card per site, icon over name; a tap opens the site. */
    private static void showSites(LinearLayout layout, List sites) {
        // Falls back to the static BrowserActivity.instance when the layout's context is not the
        // activity itself.
        BrowserActivity activity = layout.getContext() instanceof BrowserActivity
                ? (BrowserActivity) layout.getContext() : BrowserActivity.instance;
        // Old cards are removed so repeated calls do not stack them.
        layout.removeAllViews();
        // Converts dp to pixels; for example 8 dp at density 2.75 gives (int) 22.0 = 22 px.
        float density = activity.getResources().getDisplayMetrics().density;
        for (Object item : sites) {
            TutorialSlide site = (TutorialSlide) item;
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            card.setPadding((int) (8 * density), (int) (8 * density), (int) (8 * density), (int) (8 * density));
            ImageView icon = new ImageView(activity);
            if (site.image != null) icon.setImageBitmap(site.image);
            else icon.setImageResource(android.R.drawable.ic_menu_compass);
            card.addView(icon, new LinearLayout.LayoutParams((int) (40 * density), (int) (40 * density)));
            TextView name = new TextView(activity);
            name.setText(site.title);
            name.setMaxLines(1);
            name.setGravity(Gravity.CENTER);
            card.addView(name);
            card.setOnClickListener(v -> activity.navigateTo(site.link));
            // Width 0 with weight 1 shares the row equally among all cards.
            layout.addView(card, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    /**
     * Kind 28: fetches one frame's page and lists the media links in it. The callback hears once,
     * whatever happens, since the caller counts the frames down.
     */
    private static void scanFrame(String url, String cookie, ScanCallback callback) {
        ArrayList<DetectedMedia> found = new ArrayList<>();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; SM-G973F) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
            connection.setRequestProperty("Referer", url);
            // A cookie is sent only when it is not empty.
            if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            StringBuilder page = new StringBuilder();
            try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                // The length check comes before each append, so the text stays at most 2,000,000
                // characters plus one buffer's worth.
                char[] buffer = new char[8192];
                int n;
                // Pages are read up to 2 MB.
                while ((n = in.read(buffer)) != -1 && page.length() < 2_000_000) page.append(buffer, 0, n);
            }
            HashSet<String> seen = new HashSet<>();
            // Escaped slashes, as in JSON (https:\/\/...), are unescaped first so those links
            // match too.
            Matcher matcher = MEDIA_URL.matcher(page.toString().replace("\\/", "/"));
            while (matcher.find()) {
                String media = matcher.group();
                // seen drops repeats of the same string, and ad-host links are skipped.
                if (seen.add(media) && !MediaUrlUtils.isAdHost(media)) {
                    DetectedMedia detected = new DetectedMedia(media, MediaUrlUtils.classifyMediaType(media, "video"));
                    // quality holds the URL of the frame the link came from.
                    detected.quality = url;
                    found.add(detected);
                }
            }
        } catch (Exception e) {
            // Failures are only logged; anything found before the failure is still reported.
            Log.w("DownloadScanner", "Iframe scan failed: " + e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
        callback.onScanComplete(found);
    }
}
