package app.extractor;

import android.content.Context;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import app.browser.ui.BrowserAdCallback;
import app.browser.ui.PostRunnable;
import app.dialog.FileActionSheet;

/**
 * Kind 0 (deep scan, posted on the extractor's main handler): runs a site's extraction script in
 * the page's WebView and hands the result to ExtractionTask mode 2 on the extractor's executor.
 * Kind 1 (file actions sheet, on its own thread): checks that the device has a decoder for every
 * track of a downloaded video, then shows the sheet's options again, with the internal player
 * option disabled when a track cannot be decoded.
 */
public final class PlayerProbeTask implements Runnable, ValueCallback<String> {
    public final int kind;
    public final Object owner;
    public final Object view;
    public final String script;
    public final String url;
    public final Object extra;
    public final Object config;
    public final Object callback;
    public final View dialogView;

    public PlayerProbeTask(RemoteExtractor extractor, WebView targetView, String script, String url, String cookie, ExtractorConfig site, BrowserAdCallback callback, int kind) {
        this.kind = kind;
        this.owner = extractor;
        this.view = targetView;
        this.script = script;
        this.url = url;
        this.extra = cookie;
        this.config = site;
        this.callback = callback;
        this.dialogView = null;
    }

    public PlayerProbeTask(FileActionSheet sheet, Context context, String path, AlertDialog dialog, View checkingRow, View optionsContainer, View dialogView, int kind) {
        this.kind = kind;
        this.owner = sheet;
        this.view = checkingRow;
        this.script = null;
        this.url = path;
        this.extra = context;
        this.config = dialog;
        this.callback = optionsContainer;
        this.dialogView = dialogView;
    }

    @Override
    public final void run() {
        if (this.kind == 0) {
            ((WebView) this.view).evaluateJavascript(this.script, this);
            return;
        }
        boolean playable = true;
        MediaExtractor extractor = new MediaExtractor();
        try {
            if (this.url.startsWith("SAF:")) {
                extractor.setDataSource((Context) this.extra, Uri.parse(this.url.substring(4)), null);
            } else {
                extractor.setDataSource(this.url);
            }
            MediaCodecList codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/")) && codecs.findDecoderForFormat(format) == null) {
                    playable = false;
                }
            }
        } catch (Exception ignored) {
            // An unreadable file is left to the player itself.
        } finally {
            extractor.release();
        }
        new Handler(Looper.getMainLooper()).post(new PostRunnable((FileActionSheet) this.owner, (AlertDialog) this.config,
                (View) this.view, (View) this.callback, playable, this.dialogView));
    }

    /**
     * Kind 0: the script's result, as evaluateJavascript hands it over.
     */
    @Override
    public final void onReceiveValue(String result) {
        RemoteExtractor extractor = (RemoteExtractor) this.owner;
        extractor.executor.execute(new ExtractionTask(extractor, result, this.url, (String) this.extra,
                (ExtractorConfig) this.config, (BrowserAdCallback) this.callback));
    }
}
