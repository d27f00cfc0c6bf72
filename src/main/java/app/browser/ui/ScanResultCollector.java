/*
 * Gathers the results of parallel media checks into one shared list and reports them once the last
 * check finishes. Both record methods lock the results list, count down the shared single-slot
 * counter, and call onScanComplete when it reaches zero. The counter must therefore start at the
 * number of checks launched.
 */
package app.browser.ui;

import android.util.Log;

import app.core.JsonStateHolder;

import java.util.ArrayList;

public final class ScanResultCollector {

    public final ArrayList results;

    /** Single-element counter of checks still pending. */
    public final int[] pending;

    public final JsonStateHolder callback;

    public ScanResultCollector(ArrayList arrayList, int[] iArr, JsonStateHolder scanCallback) {
        this.results = arrayList;
        this.pending = iArr;
        this.callback = scanCallback;
    }

    public void recordStreamType(DetectedMedia dm, boolean z) {
        synchronized (this.results) {
            // Every stream is kept: the boolean only sets selected, and cached is always marked
            // true.
            dm.selected = z;
            dm.cached = true;
            this.results.add(dm);
            Log.d("DownloadScanner", "Stream " + (z ? "is LIVE" : "is VOD") + ": " + dm.url);
            int[] iArr = this.pending;
            int i = iArr[0] - 1;
            iArr[0] = i;
            // Only the call that brings the count to exactly zero fires the callback; later calls
            // push it below zero and do not fire again.
            if (i == 0) {
                this.callback.onScanComplete(this.results);
            }
        }
    }

    public void recordDirectCheck(DetectedMedia dm, boolean z, long j) {
        synchronized (this.results) {
            if (z) {
                // A non-positive length leaves the existing fileSize as it was.
                if (j > 0) {
                    dm.fileSize = j;
                }
                this.results.add(dm);
                Log.d("DownloadScanner", "URL validated as direct: " + dm.url);
            } else {
                Log.d("DownloadScanner", "URL rejected (web page): " + dm.url);
            }
            // Rejected URLs still count down, so the callback fires even when every check fails,
            // possibly with an empty list.
            int[] iArr = this.pending;
            int i = iArr[0] - 1;
            iArr[0] = i;
            if (i == 0) {
                this.callback.onScanComplete(this.results);
            }
        }
    }
}
