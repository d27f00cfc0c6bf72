/*
 * Sends FFmpegKit log lines to the Android debug log under the HlsDownloader tag with a concat
 * prefix, and accepts statistics updates without using them.
 */
package app.browser.ui;

import android.util.Log;

import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;
import com.obdefen.manager.browser.BrowserActivity;

public final class FfmpegLogCallback implements LogCallback, StatisticsCallback {
    public FfmpegLogCallback() {
    }

    @Override // com.arthenica.ffmpegkit.StatisticsCallback
    public void apply(Statistics statistics) {
    }

    @Override // com.arthenica.ffmpegkit.LogCallback
    public void apply(com.arthenica.ffmpegkit.Log log) {
        // The message text alone is logged at debug level.
        Log.d("HlsDownloader", "FFmpeg-concat: " + log.getMessage());
    }

    /**
     * Logs the given ready value under the BrowserActivity tag.
     */
    public static void logRemoteExtractorReady(boolean ready) {
        BrowserActivity activity = BrowserActivity.instance;
        Log.d("BrowserActivity", "Remote Extractor initialized: " + ready);
    }
}
