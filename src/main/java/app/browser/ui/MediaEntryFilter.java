package app.browser.ui;

import com.obdefen.manager.browser.MediaJSInterface;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Matches the recent-URL entries that MediaJSInterface treats as old at the given time.
 */
public final class MediaEntryFilter implements Predicate {
    public final long now;

    public MediaEntryFilter(long now) {
        this.now = now;
    }

    @Override
    public final boolean test(Object entry) {
        return MediaJSInterface.isOldEntry(this.now, (Map.Entry) entry);
    }
}
