package app.core

import app.browser.ui.DetectedMedia
import app.browser.ui.ScanCallback
import java.util.ArrayList

/**
 * One iframe's scan in TaggedHolder's combined scan: its items join the shared list, and the last
 * frame to finish hands the whole list to the holder's callback.
 */
class FrameScanCollector(
    @JvmField val holder: TaggedHolder,
    @JvmField val results: ArrayList<DetectedMedia>,
    @JvmField val remaining: IntArray
) : ScanCallback {

    @Suppress("UNCHECKED_CAST")
    override fun onScanComplete(detectedItems: List<*>?) {
        synchronized(results) {
            if (detectedItems != null) results.addAll(detectedItems as List<DetectedMedia>)
            if (--remaining[0] == 0) (holder.tag as ScanCallback).onScanComplete(results)
        }
    }

    override fun onError2(errorMessage: String?) {
        onScanComplete(null)
    }
}
