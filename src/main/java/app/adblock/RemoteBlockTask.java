/*
 * Runs one update check for the remote blocklist and hands a RemoteCheckResult to a
 * BrowserCallbacks. Mode 1 sends a HEAD request for the first list URL, compares the returned ETag
 * or Last-Modified with the values saved in the manager's preferences, and posts the result
 * through manager.main. Mode 0 and every other mode skip the network and call the callback
 * directly on the running thread, with a result marked failed that reports only whether a cache
 * file exists.
 */
package app.adblock;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.media3.common.q_2;

import app.browser.ui.BrowserCallbacks;

import java.net.HttpURLConnection;
import java.net.URL;

/** Handles checking for blocklist updates */
public final class RemoteBlockTask implements Runnable {
    private static final String TAG = "RemoteAdBlockManager";
    public final BrowserCallbacks callback;
    public final RemoteAdBlockManager manager;
    public final int mode;

    public RemoteBlockTask(RemoteAdBlockManager manager, BrowserCallbacks callback, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0 -> {
                // Report the current state without a network check
                RemoteCheckResult result = new RemoteCheckResult(false, manager.hasCacheFile(), true, null, null);
                // The callback runs on whatever thread runs this task, unlike mode 1, which posts
                // its result.
                callback.handleResult(result);
            }
            case 1 -> {
                SharedPreferences prefs = manager.prefs;

                boolean hasCache = manager.hasCacheFile();

                HttpURLConnection connection = null;
                RemoteCheckResult result;

                try {
                    URL url = new URL(RemoteAdBlockManager.listUrl(0));
                    connection = (HttpURLConnection) url.openConnection();
                    // HEAD fetches only the headers needed for the comparison, not the list body.
                    connection.setRequestMethod("HEAD");
                    // Connecting and reading each wait at most 10000 ms.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setInstanceFollowRedirects(true);

                    int code = connection.getResponseCode();
                    // Any status other than 200 gives a failed result that still carries the cache
                    // flag.
                    if (code == HttpURLConnection.HTTP_OK) {
                        String newLastModified = connection.getHeaderField("Last-Modified");
                        String newEtag = connection.getHeaderField("ETag");
                        String savedLastModified = prefs.getString("last_modified", null);
                        String savedEtag = prefs.getString("etag", null);

                        boolean changed = true;

                        // Prefer ETag comparison when both ETags are present.
                        // Otherwise fall back to Last-Modified when both are present.
                        if (newEtag != null && savedEtag != null) {
                            // Example: a saved ETag "v1" and a server ETag "v2" give changed; if
                            // the server sends no ETag but both Last-Modified values exist, those
                            // are compared instead.
                            changed = !newEtag.equals(savedEtag);
                        } else if (newLastModified != null && savedLastModified != null) {
                            changed = !newLastModified.equals(savedLastModified);
                        } else if (savedLastModified != null || savedEtag != null) {
                            // Headers were stored before but cannot be compared now:
                            // treat as unchanged. With nothing stored, it counts as changed.
                            changed = false;
                        }

                        // Only an unchanged list with a cache file refreshes last_check; the new
                        // headers are not saved here but are returned in the result.
                        if (!changed && hasCache) {
                            prefs.edit().putLong("last_check", System.currentTimeMillis()).apply();
                        }

                        // failed is false here even when the list changed, so the caller sees a
                        // successful check that reports a change.
                        result = new RemoteCheckResult(changed, hasCache, false, newLastModified, newEtag);
                    } else {
                        Log.w(TAG, "HEAD request failed with code: " + code);
                        result = new RemoteCheckResult(false, hasCache, true, null, null);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error checking for update", e);
                    result = new RemoteCheckResult(false, hasCache, true, null, null);

                } finally {
                    if (connection != null) {
                        // The connection is closed on every path, including after an exception.
                        connection.disconnect();
                    }
                }
                // The result goes to manager.main together with the callback, so in mode 1 the
                // caller is reached through that target rather than on this thread.
                manager.main.post(new q_2(26, callback, result));
            }
            default -> {
                // Report the current state without a network check
                RemoteCheckResult result = new RemoteCheckResult(false, manager.hasCacheFile(), true, null, null);
                callback.handleResult(result);
            }
        }
    }
}
