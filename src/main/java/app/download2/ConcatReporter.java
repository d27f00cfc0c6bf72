/*
 * Reports how an HLS concatenation step ended. onSuccess or onFailure stores the result in state
 * the caller passes in, releases any thread waiting on doneLatch, and then sends an analytics
 * event. The flag, latch, part list and failure holder belong to the creator; this class only
 * writes the flag and failure holder and reads the list's size. Each report method stores its
 * result before counting down, so a thread returning from doneLatch.await() sees it.
 */
package app.download2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class ConcatReporter {
    public final HlsDownloadThread task;
    public final java.util.concurrent.atomic.AtomicBoolean finished;
    public final java.util.concurrent.CountDownLatch doneLatch;
    /**
     * Only its size is read here, sent as part_count in both events.
     */
    public final java.util.ArrayList parts;
    /**
     * Wall-clock millis taken from System.currentTimeMillis; a start of 10,000 reported at 12,500
     * gives duration_ms 2500.
     */
    public final long startTime;
    public final java.util.concurrent.atomic.AtomicReference failure;


    public ConcatReporter(HlsDownloadThread task, AtomicBoolean finished, CountDownLatch doneLatch,
                          java.util.ArrayList parts, long startTimeMs, AtomicReference failure) {
        this.task = task;
        this.finished = finished;
        this.doneLatch = doneLatch;
        this.parts = parts;
        this.startTime = startTimeMs;
        this.failure = failure;
    }

    public final void onSuccess() {
        // Set before countDown so a thread released by the latch reads finished as true.
        this.finished.set(true);
        this.doneLatch.countDown();
        try {
            // Each put has its own catch so one failing key does not drop the others, and the
            // outer catch of Throwable keeps analytics errors from reaching the caller after the
            // latch is already released.
            org.json.JSONObject props = new org.json.JSONObject();
            String downloadId = app.analytics.DialogHolder.getInstallId(app.util.AppUtils.appContext) + ":" + this.task.downloadEntry.taskId;
            try { props.put("download_id", downloadId); } catch (org.json.JSONException ignored) {}
            Integer note = this.task.downloadEntry.taskId;
            try { props.put("note", note); } catch (org.json.JSONException ignored) {}
            int partCount = this.parts.size();
            try { props.put("part_count", partCount); } catch (org.json.JSONException ignored) {}
            long durationMs = System.currentTimeMillis() - this.startTime;
            try { props.put("duration_ms", durationMs); } catch (org.json.JSONException ignored) {}
            app.analytics.AnalyticsLogger.logEvent(
                "hls_concat_completed", props);
        } catch (Throwable ignored) {}
    }

    public final void onFailure(String message) {
        // A null message stays null in this holder; only the event text replaces it with unknown.
        this.failure.set(message);
        this.doneLatch.countDown();
        try {
            org.json.JSONObject props = new org.json.JSONObject();
            String downloadId = app.analytics.DialogHolder.getInstallId(app.util.AppUtils.appContext) + ":" + this.task.downloadEntry.taskId;
            try { props.put("download_id", downloadId); } catch (org.json.JSONException ignored) {}
            Integer note = this.task.downloadEntry.taskId;
            try { props.put("note", note); } catch (org.json.JSONException ignored) {}
            int partCount = this.parts.size();
            try { props.put("part_count", partCount); } catch (org.json.JSONException ignored) {}
            long durationMs = System.currentTimeMillis() - this.startTime;
            try { props.put("duration_ms", durationMs); } catch (org.json.JSONException ignored) {}
            try { props.put("failure_category", "hls_concat_failed"); } catch (org.json.JSONException ignored) {}
            try { props.put("failure_message", message == null ? "unknown" : message); } catch (org.json.JSONException ignored) {}
            app.analytics.AnalyticsLogger.logEvent(
                "hls_concat_failed", props);
        } catch (Throwable ignored) {}
    }
}
