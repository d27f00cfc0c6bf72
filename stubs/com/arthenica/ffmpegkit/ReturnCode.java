// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit): the exit code of an FFmpeg run.
package com.arthenica.ffmpegkit;

/**
 * Wraps an FFmpeg exit code; isSuccess and isCancel give false for null.
 */
public class ReturnCode {
    public static final int SUCCESS = 0;
    public static final int CANCEL = 255;

    private final int value;

    public ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode code) {
        return code != null && code.value == SUCCESS;
    }

    public static boolean isCancel(ReturnCode code) {
        return code != null && code.value == CANCEL;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
