/*
 * Receives the outcome of a scan: either an error message or the detected items.
 */
package app.browser.ui;

import java.util.List;

public interface ScanCallback {
    void onError2(String errorMessage);

    void onScanComplete(List detectedItems);
}
