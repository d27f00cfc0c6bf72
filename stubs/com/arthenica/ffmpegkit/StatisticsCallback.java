// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit): receives FFmpeg's progress reports.
package com.arthenica.ffmpegkit;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
