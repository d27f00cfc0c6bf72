/*
 * Listener that receives part file paths, an info message or an error text.
 */
package app.download2;

import java.util.ArrayList;

public interface HlsDownloadCallback {
    void onPartsReady(ArrayList partPaths);

    void onMessage(String completionInfo);

    void onError(String errorMessage);
}
