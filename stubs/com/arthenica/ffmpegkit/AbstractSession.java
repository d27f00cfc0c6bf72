// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit): one run of /usr/bin/ffmpeg: its id, log output and return code.
package com.arthenica.ffmpegkit;

import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractSession {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    final long sessionId = NEXT_ID.getAndIncrement();
    final String[] arguments;
    final StringBuffer output = new StringBuffer();
    volatile ReturnCode returnCode;
    volatile String failStackTrace;
    volatile Process process;
    volatile boolean cancelled;

    AbstractSession(String[] arguments) {
        this.arguments = arguments;
    }

    public long getSessionId() {
        return sessionId;
    }

    /** Null while running, and when FFmpeg could not be started (see getFailStackTrace). */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    /** Everything FFmpeg logged so far, one line each. */
    public String getOutput() {
        return output.toString();
    }

    public String getFailStackTrace() {
        return failStackTrace;
    }
}
