package app.analytics;

import java.util.concurrent.ThreadFactory;

/**
 * Names the single worker thread of an executor: kind 0 for telemetry sends, kind 1 for browser
 * history writes.
 */
public final class TelemetryThreadFactory implements ThreadFactory {
    public final int kind;

    public TelemetryThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, kind == 0 ? "tdm-telemetry" : "tdm-history");
    }
}
