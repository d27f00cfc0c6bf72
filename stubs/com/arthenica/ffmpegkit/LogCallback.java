// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit): receives each line that FFmpeg logs.
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
