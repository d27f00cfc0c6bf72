// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit): one line that FFmpeg logged.
package com.arthenica.ffmpegkit;

public class Log {
    private final String message;

    public Log(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
