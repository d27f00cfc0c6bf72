/*
 * A scan callback that also receives batches of iframe URLs found while scanning.
 */
package app.browser.ui;

import java.util.ArrayList;

public interface IframeScanListener extends ScanCallback {
    void addIframeUrls(ArrayList iframeUrls);
}
