package app.analytics;

import java.util.UUID;

/**
 * Telemetry session: one id per process start.
 */
public final class DialogParams {
    public static final String sessionId = UUID.randomUUID().toString();
}
