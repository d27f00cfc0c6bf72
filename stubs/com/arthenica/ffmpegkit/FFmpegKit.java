// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit): runs FFmpeg commands with Debian's /usr/bin/ffmpeg, each async one on its own thread.
package com.arthenica.ffmpegkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FFmpegKit {
    static final Map<Long, FFmpegSession> SESSIONS = new ConcurrentHashMap<>();

    private FFmpegKit() {
    }

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
            LogCallback logCallback, StatisticsCallback statisticsCallback) {
        FFmpegSession session = new FFmpegSession(FFmpegKitConfig.parseArguments(command), completeCallback,
                logCallback, statisticsCallback);
        SESSIONS.put(session.getSessionId(), session);
        Thread thread = new Thread(session::run, "FFmpegKit-" + session.getSessionId());
        thread.setDaemon(true);
        thread.start();
        return session;
    }

    /** Stops a running session (FFmpeg gets SIGTERM and closes its output); its return code becomes the cancel code. */
    public static void cancel(long sessionId) {
        FFmpegSession session = SESSIONS.get(sessionId);
        if (session != null) session.cancel();
    }
}
