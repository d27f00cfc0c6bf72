/*
 * Shows a cast failure message through the UI holder, with a prefix chosen by kind: 0 marks a
 * SetURI failure, 1 a Play failure, and any other value shows the message unchanged. Nothing is
 * shown once the client has been cancelled.
 */
package app.ads2;

import app.core.TaggedHolder;

public final class LogMessageTask implements Runnable {

    public final int kind;

    public final UpnpClient client;
    public final TaggedHolder logger;

    public final String message;

    public LogMessageTask(UpnpClient client, TaggedHolder logger, String message, int kind) {
        this.kind = kind;
        this.client = client;
        this.logger = logger;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
            UpnpClient client = this.client;
        TaggedHolder logger = this.logger;
        String message = this.message;
        // Cancellation is checked when the task runs, not when it was created, so a failure queued
        // before a cancel is still suppressed.
        if (!client.cancelled) {
            logger.showCastFailure("SetURI: ".concat(message));
        }
    } break;
            case 1: {
            UpnpClient client = this.client;
        TaggedHolder logger = this.logger;
        String message = this.message;
        if (!client.cancelled) {
            logger.showCastFailure("Play: ".concat(message));
        }
    } break;
            default: {
            UpnpClient client = this.client;
        TaggedHolder logger = this.logger;
        String message = this.message;
        if (!client.cancelled) logger.showCastFailure(message);
    } break;
        }
    }

}
