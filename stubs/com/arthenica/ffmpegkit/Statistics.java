// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit): one progress report of FFmpeg, read from its "time=" status line.
package com.arthenica.ffmpegkit;

public class Statistics {
    private final double time;

    public Statistics(double time) {
        this.time = time;
    }

    /** Media time reached so far, in milliseconds. */
    public double getTime() {
        return time;
    }
}
