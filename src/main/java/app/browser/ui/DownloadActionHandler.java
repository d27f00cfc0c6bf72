/*
 * Turns a detected media entry from the scanner dialog into either a download request or a player
 * launch, and dismisses the dialog afterward. HLS (m3u8) and DASH (mpd) entries open a
 * quality-picker fragment with the URL, a file name built from the page title, referer and
 * cookies. Other entries become an Intent to DownloadEditor, or a direct VIEW intent for two
 * custom link schemes. Playback picks the audio or video player by an extension found in the URL.
 * Native ad loads refresh the dialog's ad slot.
 */
package app.browser.ui;

import androidx.core.text.HtmlCompat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.google.android.gms.ads.nativead.NativeAd;
import com.obdefen.manager.R;
import com.obdefen.manager.activity.AudioPlayerActivity;
import com.obdefen.manager.activity.VideoPlayerActivity;
import com.obdefen.manager.browser.BrowserActivity;
import com.obdefen.manager.dialog.DownloadEditor;

import androidx.media3.exoplayer.analytics.b_2;
import app.ads.NativeAdCallback;
import app.dialog.HlsQualityDialog;
import app.util.AppUtils;

/**
 * Download and playback actions for media listed in DownloadScannerDialog.
 */
public final class DownloadActionHandler implements NativeAdCallback {

    /**
     * Scanner dialog served here; its listener fields decide which branch runs and which activity
     * is used, and both action methods end by dismissing it.
     */
    public final DownloadScannerDialog dialog;

    public DownloadActionHandler(DownloadScannerDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Handle download action with referer and cookies support.
     * For HLS and DASH streams, shows the quality selection dialog.
     */
    public void handleDownload(DetectedMedia item) {
        // Lowercasing lets M3U8 or MPD match too; a null extension becomes empty and goes to the
        // generic download branch.
        String extension = item.extension != null ? item.extension.toLowerCase() : "";
        String url = item.url;

        b_2 adPlayerHolder;
        // The stream branch needs dialog.analyticsListenerB; without it a stream entry falls
        // through to the generic branch, which needs adLoadedListener instead.
        if ((extension.equals("m3u8") || extension.equals("mpd"))
                && (adPlayerHolder = dialog.analyticsListenerB) != null) {
            BrowserActivity activity = (BrowserActivity) adPlayerHolder.b;
            Tab tab = (Tab) adPlayerHolder.c;

            BrowserActivity browserInstance = BrowserActivity.instance;
            // item.quality is used as the referer and item.source as the cookie string; each falls
            // back to the activity's value only when null, so an empty string is kept.
            String referer = item.quality;
            if (referer == null) {
                referer = activity.backupUrl;
            }
            String cookies = item.source;
            if (cookies == null) {
                cookies = activity.cookieData;
            }

            String videoTitle = "video";
            if (tab != null && tab.webView != null) {
                try {
                    String pageTitle = tab.webView.getTitle();
                    if (pageTitle != null && !pageTitle.isEmpty()) {
                        // Strips characters not allowed in file names, collapses whitespace runs
                        // to one space and caps at 100 chars; e.g. "Clip: Part 1/2" becomes "Clip
                        // Part 12".
                        String cleaned = pageTitle.replaceAll("[\\\\/:*?\"<>|]", "")
                                .replaceAll("\\s+", " ")
                                .trim();
                        if (cleaned.length() > 100) {
                            cleaned = cleaned.substring(0, 100).trim();
                        }
                        if (!cleaned.isEmpty()) {
                            videoTitle = cleaned;
                        }
                    }
                } catch (Exception e) {
                }
            }

            // Ends in .mp4 for both m3u8 and mpd sources; "video.mp4" when the tab has no usable
            // title or reading it throws.
            String fileName = videoTitle + ".mp4";

            HlsQualityDialog qualityDialog = new HlsQualityDialog();
            Bundle args = new Bundle();
            args.putString("url", url);
            args.putString("filename", fileName);
            args.putString("referer", referer);
            args.putString("cookies", cookies);
            qualityDialog.setArguments(args);

            // The callback is attached before show so the dialog has it from the start.
            qualityDialog.streamInfo = new BrowserAdCallback(activity, 4);

            qualityDialog.show(activity.getSupportFragmentManager(), "hls_quality_dialog");
        } else if (dialog.adLoadedListener != null) {
            BrowserActivity activity = dialog.adLoadedListener.activity;

            BrowserActivity browserInstance = BrowserActivity.instance;
            String referer = item.quality;
            if (referer == null) {
                referer = activity.backupUrl;
            }
            String cookies = item.source;
            if (cookies == null) {
                cookies = activity.cookieData;
            }

            // File name comes from the raw URL, before the HTML unescape below.
            String fileName = AppUtils.extractFileName(url);

            if (url != null && !url.isEmpty()) {
                try {
                    // Decodes HTML entities such as &amp; left in page URLs, then trims; if this
                    // throws, the URL keeps its earlier value.
                    url = HtmlCompat.fromHtml(url, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
                    url = url.trim();

                    Log.d("BrowserActivity", "handleDownloadWithRefererAndCookies: " + url);
                    Log.d("BrowserActivity", "  referer: " + referer);
                    // Only the cookie length is logged, not its content.
                    Log.d("BrowserActivity", "  cookies: " + (cookies != null ? "[" + cookies.length() + " chars]" : "null"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Two custom schemes go to whatever app handles them via ACTION_VIEW; when none
                // does, a toast is shown instead of a crash.
                if (url.startsWith("tmdownloader://") || url.startsWith("tdm://")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(activity, "Cannot handle this link", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Built on the application context from AppUtils and started via
                    // AppUtils.startIntentThread, not the activity.
                    Intent intent = new Intent(AppUtils.appContext, DownloadEditor.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.putExtra(Intent.EXTRA_TEXT, url);

                    if (fileName != null && !fileName.isEmpty()) {
                        intent.putExtra("com.android.extra.filename", fileName);
                    }

                    // Alternative name from the current page title plus the suffix of the
                    // extracted file name, or of the URL path without its query when that name has
                    // no dot; e.g. title "My Song" and name "track.mp3" give "My Song.mp3".
                    Tab tab = (Tab) activity.tabManager.c;
                    if (tab != null && tab.webView != null) {
                        String pageTitle = tab.webView.getTitle();
                        if (pageTitle != null && !pageTitle.isEmpty()) {
                            String suffix = "";
                            if (fileName != null && fileName.contains(".")) {
                                suffix = fileName.substring(fileName.lastIndexOf("."));
                            } else {
                                String cleanUrl = url.split("\\?")[0];
                                if (cleanUrl.contains(".")) {
                                    suffix = cleanUrl.substring(cleanUrl.lastIndexOf("."));
                                }
                            }
                            // Unlike the stream branch, illegal characters become underscores and
                            // the title is not length-capped; the suffix is skipped when the title
                            // already ends with it, ignoring case.
                            pageTitle = pageTitle.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
                            if (!suffix.isEmpty() && !pageTitle.toLowerCase().endsWith(suffix.toLowerCase())) {
                                pageTitle += suffix;
                            }
                            intent.putExtra("com.android.extra.altfilename", pageTitle);
                        }
                    }

                    // Extras are added only when non-empty, so the receiver sees an absent key
                    // rather than an empty string.
                    if (referer != null && !referer.isEmpty()) {
                        intent.putExtra("BackUP", referer);
                    }

                    if (cookies != null && !cookies.isEmpty()) {
                        intent.putExtra("Cookies", cookies);
                    }

                    // The current tab's user agent is forwarded; any exception while reading it
                    // just leaves the extra out.
                    if (tab != null && tab.webView != null) {
                        try {
                            WebSettings settings = tab.webView.getSettings();
                            if (settings != null) {
                                String userAgent = settings.getUserAgentString();
                                if (userAgent != null && !userAgent.isEmpty()) {
                                    intent.putExtra("UserAgent", userAgent);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                    AppUtils.startIntentThread(intent);
                }
            }
        }
        // Runs for every branch, including when neither listener is set or the URL is null or
        // empty.
        dialog.dismiss();
    }

    /**
     * Handle playback action: opens the media in the audio or video player.
     */
    public void handlePlayback(DetectedMedia item) {
        // Playback proceeds only when adFailListener is set; its activity supplies the current tab
        // and the fallback referer and cookies.
        if (dialog.adFailListener != null) {
            BrowserActivity activity = dialog.adFailListener.activity;

            BrowserActivity browserInstance = BrowserActivity.instance;
            String referer = item.quality;
            if (referer == null) {
                referer = activity.backupUrl;
            }
            String cookies = item.source;
            if (cookies == null) {
                cookies = activity.cookieData;
            }

            String url = item.url;

            // An empty URL shows the player error, dismisses and returns early.
            if (url == null || url.isEmpty()) {
                Toast.makeText(activity, R.string.player_error, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                return;
            }

            // Cleaned like the stream file name but not length-capped; any exception leaves it
            // null.
            String videoTitle = null;
            try {
                if (activity.tabManager != null) {
                    Tab tab = (Tab) activity.tabManager.c;
                    if (tab != null && tab.webView != null) {
                        String pageTitle = tab.webView.getTitle();
                        if (pageTitle != null && !pageTitle.isEmpty()) {
                            videoTitle = pageTitle.replaceAll("[\\\\/:*?\"<>|]", "")
                                    .replaceAll("\\s+", " ")
                                    .trim();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (url == null || url.isEmpty()) {
                Toast.makeText(activity, R.string.player_error, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    String lowerUrl = url.toLowerCase();
                    // Substring match on the whole lowercased URL, so an extension anywhere
                    // counts, e.g. page.php?f=a.mp3 opens the audio player; everything else goes
                    // to the video player.
                    boolean isAudio = lowerUrl.contains(".mp3") || lowerUrl.contains(".m4a") ||
                            lowerUrl.contains(".wav") || lowerUrl.contains(".flac") ||
                            lowerUrl.contains(".ogg") || lowerUrl.contains(".aac") ||
                            lowerUrl.contains(".wma");

                    // Falls back to the file name extracted from the URL when the page gave no
                    // title.
                    if (videoTitle == null || videoTitle.isEmpty()) {
                        videoTitle = AppUtils.extractFileName(url);
                    }

                    Intent intent;

                    if (isAudio) {
                        intent = new Intent(activity, AudioPlayerActivity.class);
                        intent.putExtra("audio_url", url);
                        // Only null is checked here, so empty referer or cookie strings are still
                        // passed to the player.
                        if (referer != null) {
                            intent.putExtra("referer", referer);
                        }
                        if (cookies != null) {
                            intent.putExtra("cookies", cookies);
                        }
                        if (videoTitle != null && !videoTitle.isEmpty()) {
                            intent.putExtra("audio_title", videoTitle);
                        }
                    } else {
                        intent = new Intent(activity, VideoPlayerActivity.class);
                        intent.putExtra("video_url", url);
                        if (referer != null) {
                            intent.putExtra("referer", referer);
                        }
                        if (cookies != null) {
                            intent.putExtra("cookies", cookies);
                        }
                        if (videoTitle != null && !videoTitle.isEmpty()) {
                            intent.putExtra("video_title", videoTitle);
                        }
                    }

                    activity.startActivity(intent);

                } catch (Exception e) {
                    // Any failure building or starting the player intent, such as no matching
                    // activity, ends in the player error toast.
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.player_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
        dialog.dismiss();
    }

    @Override
    public void onAdLoaded(NativeAd ad) {
        // Refreshes only while the dialog is attached, has a context and its ad container exists,
        // so a callback arriving after dismissal does nothing.
        if (dialog.isAdded() && dialog.nativeAdContainer != null && dialog.getContext() != null) {
            dialog.refreshNativeAd();
        }
    }

    /**
     * An ad failure is ignored.
     */
    @Override
    public void onAdFailed() {
    }
}
