/*
 * Records download start, completion and failure, and player errors, as analytics events. Each
 * download method builds a small Bundle for a lazily created FirebaseAnalytics instance, then a
 * fuller AnalyticsEvent carrying a download id built from the install id and the note id. The two
 * sends sit in separate try blocks, so a failure in one does not stop the other, and every
 * Throwable is swallowed. Before failures are sent, they are mapped to a readable category from
 * the HTTP status, the exception class name and the message. Player errors skip Firebase and are
 * deduplicated per player session.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashSet;

import app.analytics.AnalyticsEvent;
import app.analytics.DialogHolder;
import app.log.AppLog;

/**
 * Download-lifecycle and player-error analytics, sent both to Firebase and to the app's own event logger.
 */
public abstract class DownloadAnalytics {

    /**
     * Created from the first context that reaches a log method and reused after that; the null
     * check is not synchronized.
     */
    public static FirebaseAnalytics analytics;

    // Dedup state for player_error: one event per (error code, terminal) pair within a player session.
    // The set is reset when the session id changes; guarded by a lock on the set.
    public static final HashSet<String> loggedPlayerErrors = new HashSet<String>();
    /**
     * The session that loggedPlayerErrors belongs to; it starts as null, so the first call always
     * resets the set.
     */
    public static String lastPlayerSessionId = null;

    /**
     * Download id made of the install id and the download's note id.
     */
    public static String downloadId(Context context, int id) {
        try {
            // Example: install id X and id 7 give "X:7". If the lookup throws, AppLog.fallbackId
            // builds the id with the "anon:" prefix instead.
            String usp = DialogHolder.getInstallId(context.getApplicationContext());
            return usp + ":" + id;
        } catch (Throwable ignored) {
            return AppLog.fallbackId(id, "anon:");
        }
    }

    public static void logDownloadComplete(Context context, String url, String fileName, int id,
                                           boolean isHls, long durSec, long totalBytes, long avgBps) {
        String fileType = "unknown";
        // The extension keeps its dot and uses the last one: "clip.mp4" gives ".mp4" and
        // "a.tar.gz" gives ".gz"; a name with no dot, or null, gives "unknown".
        if (fileName != null && fileName.contains(".")) {
            fileType = fileName.substring(fileName.lastIndexOf("."));
        }
        String domain = AppUtils.extractHost(url);
        android.os.Bundle params = new android.os.Bundle();
        params.putString("file_url", url);
        params.putString("file_name", fileName);
        params.putString("file_type", fileType);
        params.putString("domain", domain);
        try {
            // The instance is built from the caller's context on first use and shared afterwards.
            if (analytics == null)
                analytics = FirebaseAnalytics.getInstance(context);
            analytics.logEvent("download_complete", params);
        } catch (Throwable ignored) {}
        try {
            AnalyticsEvent ev = new AnalyticsEvent("download_complete");
            // putString and putInt take the value first and the key second, while putBoolean and
            // putLong take the key first.
            ev.putString(downloadId(context, id), "download_id");
            ev.putInt(id, "note");
            ev.putString(url, "file_url");
            if (fileName != null) ev.putString(fileName, "file_name");
            if (fileType != null) ev.putString(fileType, "file_type");
            if (domain != null) ev.putString(domain, "domain");
            ev.putBoolean("is_hls", isHls);
            ev.putLong("duration_ms", durSec);
            ev.putLong("final_size", totalBytes);
            ev.putLong("avg_speed_bps", avgBps);
            // The engine label is "thrd" unless AppUtils reports the HTTP engine enabled, in which
            // case it is "httpthrd"; if the check throws, the label stays "thrd".
            String dcEngine = "thrd";
            try { if (AppUtils.isHttpEngineEnabled()) dcEngine = "httpthrd"; } catch (Throwable ignoredEng) {}
            ev.putString(dcEngine, "engine");
            ev.send();
        } catch (Throwable ignored) {}
    }

    public static void logDownloadFailed(Context context, String url, int id, String errorMessage, Throwable error,
                                         int statusCode, boolean isHls, String fileName, long bytesDownloaded,
                                         long contentLength) {
        String domain = AppUtils.extractHost(url);
        // errorClass falls back to "none"; msg prefers the caller's message over the exception's
        // and can still be null when both are missing.
        String errorClass = (error != null) ? error.getClass().getSimpleName() : "none";
        String msg = (errorMessage != null) ? errorMessage : (error != null ? error.getMessage() : "none");
        String category = "Unknown error occurred" + (errorMessage != null ? ": " + errorMessage : "");

        // Categorize download failure reason
        if (statusCode == 401 || statusCode == 403) {
            category = "Unauthorized (401/403) - Access to file denied";
        } else if (statusCode == 404) {
            category = "File not found (404) - The requested file does not exist";
        } else if (statusCode == 410) {
            category = "Download link expired - The file is no longer available at this URL";
        } else if (statusCode == 416) {
            category = "Download not resumable - Server does not support partial content";
        } else if (statusCode == 429) {
            category = "Rate limited (429) - Too many requests, server is throttling";
        } else if (statusCode >= 500 && statusCode < 600) {
            category = "Server error (5xx) - The server encountered an internal error";
        } else {
            // Check various exception types
            String exType = error != null ? error.getClass().getSimpleName() : "";
            String lowerMsg = errorMessage != null ? errorMessage.toLowerCase() : "";

            if (exType.contains("UnknownHostException") || lowerMsg.contains("dns")) {
                category = "DNS resolution failed - Could not find server address";
            } else if (exType.contains("SocketTimeoutException") || lowerMsg.contains("timeout")) {
                category = "Network timeout - Server did not respond in time";
            } else if (exType.contains("ConnectException") || lowerMsg.contains("connection refused")) {
                category = "Network unavailable - No internet connection detected";
            } else if (exType.contains("SocketException") || lowerMsg.contains("connection reset")) {
                category = "Connection reset - Server closed the connection unexpectedly";
            } else if (exType.contains("SSLException") || exType.contains("SSLHandshakeException")) {
                category = "SSL handshake failed - Secure connection could not be established";
            } else if (lowerMsg.contains("404") || lowerMsg.contains("not found")) {
                category = "File not found (404) - The requested file does not exist";
            } else if (lowerMsg.contains("401") || lowerMsg.contains("403") || lowerMsg.contains("unauthorized") || lowerMsg.contains("forbidden")) {
                category = "Unauthorized (401/403) - Access to file denied";
            } else if (lowerMsg.contains("500") || lowerMsg.contains("502") || lowerMsg.contains("503") || lowerMsg.contains("server error")) {
                category = "Server error (5xx) - The server encountered an internal error";
            } else if (lowerMsg.contains("expired") || lowerMsg.contains("410") || lowerMsg.contains("gone")) {
                category = "Download link expired - The file is no longer available at this URL";
            } else if (lowerMsg.contains("not resumable") || lowerMsg.contains("416") || lowerMsg.contains("range not satisfiable")) {
                category = "Download not resumable - Server does not support partial content";
            } else if (lowerMsg.contains("no space") || lowerMsg.contains("disk full") || lowerMsg.contains("enospc")) {
                category = "Disk full - Not enough storage space available";
            } else if (lowerMsg.contains("permission") || lowerMsg.contains("eacces") || lowerMsg.contains("could not create")) {
                category = "Could not create file - Permission denied or invalid path";
            } else if (exType.contains("IOException") || lowerMsg.contains("i/o")) {
                category = "I/O error - Failed to read or write data";
            } else if (lowerMsg.contains("cancel") || lowerMsg.contains("stopped")) {
                category = "Download cancelled by user";
            }
        }

        // Firebase logging
        Bundle params = new Bundle();
        // Firebase receives only the URL, the category and the domain; the detailed fields go to
        // the AnalyticsEvent below.
        params.putString("file_url", url);
        params.putString("failure_reason", category);
        params.putString("domain", domain);
        try {
            if (analytics == null)
                analytics = FirebaseAnalytics.getInstance(context);
            analytics.logEvent("download_failed", params);
        } catch (Throwable ignored) {}

        try {
            AnalyticsEvent ev = new AnalyticsEvent("download_failed");
            ev.putString(downloadId(context, id), "download_id");
            ev.putInt(id, "note");
            ev.putString(url, "file_url");
            if (fileName != null) ev.putString(fileName, "file_name");
            if (domain != null) ev.putString(domain, "domain");
            ev.putBoolean("is_hls", isHls);
            ev.putString(category, "failure_category");
            // A null msg is sent as an empty string so the field is always present.
            ev.putString(msg != null ? msg : "", "failure_message");
            ev.putString(errorClass, "error_class");
            ev.putInt(statusCode, "http_status");
            String dfEngine = "thrd";
            try { if (AppUtils.isHttpEngineEnabled()) dfEngine = "httpthrd"; } catch (Throwable ignoredEng) {}
            ev.putString(dfEngine, "engine");
            ev.putLong("bytes_at_failure", bytesDownloaded);
            ev.putLong("expected_size", contentLength);
            ev.send();
        } catch (Throwable ignored) {}
    }

    /**
     * Logs the start of a download; pairs with download_complete/download_failed by download_id and note.
     */
    public static void logDownloadStart(Context context, String url, String fileName, int id,
                                        boolean isHls, long expectedSize) {
        String fileType = "unknown";
        if (fileName != null && fileName.contains(".")) {
            fileType = fileName.substring(fileName.lastIndexOf("."));
        }
        String domain = AppUtils.extractHost(url);
        android.os.Bundle params = new android.os.Bundle();
        params.putString("file_url", url);
        params.putString("file_name", fileName);
        params.putString("file_type", fileType);
        params.putString("domain", domain);
        // Firebase receives is_hls as the string "true" or "false", while the AnalyticsEvent below
        // gets a real boolean.
        params.putString("is_hls", String.valueOf(isHls));
        try {
            if (analytics == null)
                analytics = FirebaseAnalytics.getInstance(context);
            analytics.logEvent("download_start", params);
        } catch (Throwable ignored) {}
        try {
            AnalyticsEvent ev = new AnalyticsEvent("download_start");
            ev.putString(downloadId(context, id), "download_id");
            ev.putInt(id, "note");
            ev.putString(url, "file_url");
            if (fileName != null) ev.putString(fileName, "file_name");
            if (fileType != null) ev.putString(fileType, "file_type");
            if (domain != null) ev.putString(domain, "domain");
            ev.putBoolean("is_hls", isHls);
            ev.putLong("expected_size", expectedSize);
            String dsEngine = "thrd";
            try { if (AppUtils.isHttpEngineEnabled()) dsEngine = "httpthrd"; } catch (Throwable ignoredEng) {}
            ev.putString(dsEngine, "engine");
            ev.send();
        } catch (Throwable ignored) {}
    }

    // Logs a player error once per session for each (error code, terminal) pair.
    public static void logPlayerError(String playerSessionId, String errorClass, int errorCode,
                                      String message, long positionMs, boolean isStreaming,
                                      boolean isLive, boolean terminal, int repeatCount,
                                      String errorUrl) {
        try {
            if (playerSessionId == null) {
                // A null session id is treated as "", so all null-session errors share one dedup
                // set.
                playerSessionId = "";
            }
            // Both the session switch and the add happen under one lock, so two threads cannot
            // both log the same key for the same session.
            synchronized (loggedPlayerErrors) {
                if (!playerSessionId.equals(lastPlayerSessionId)) {
                    lastPlayerSessionId = playerSessionId;
                    loggedPlayerErrors.clear();
                }
                // Example: code 1002 gives key "1002|t", and "1002|T" when terminal, so each is
                // logged once per session; add() returns false for a repeat and nothing is sent.
                if (!loggedPlayerErrors.add(errorCode + "|" + (terminal ? "T" : "t"))) {
                    return;
                }
            }
            // The event is built and sent outside the lock, which then guards only the dedup
            // state.
            AnalyticsEvent ev = new AnalyticsEvent("player_error");
            ev.putString(playerSessionId, "player_session_id");
            ev.putString(errorClass, "error_class");
            ev.putInt(errorCode, "error_code");
            ev.putString(message == null ? "" : message, "error_message");
            ev.putLong("position_ms", positionMs);
            ev.putBoolean("is_streaming", isStreaming);
            ev.putBoolean("is_live", isLive);
            ev.putBoolean("terminal", terminal);
            ev.putInt(repeatCount, "retry_attempt");
            if (errorUrl != null) ev.putString(errorUrl, "file_url");
            ev.send();
        } catch (Throwable ignored) {}
    }

}
