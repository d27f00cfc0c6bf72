// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit): an FFmpeg run with its callbacks.
package com.arthenica.ffmpegkit;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegSession extends AbstractSession {
    /**
     * Statistics here come only from the time= field of FFmpeg's printed status lines, so only the
     * time is filled in. The library gets its statistics from its native code.
     */
    private static final Pattern TIME = Pattern.compile("time=\\s*(-?)(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private final FFmpegSessionCompleteCallback completeCallback;
    private final LogCallback logCallback;
    private final StatisticsCallback statisticsCallback;

    FFmpegSession(String[] arguments, FFmpegSessionCompleteCallback completeCallback, LogCallback logCallback,
            StatisticsCallback statisticsCallback) {
        super(arguments);
        this.completeCallback = completeCallback;
        this.logCallback = logCallback;
        this.statisticsCallback = statisticsCallback;
    }

    /** Runs FFmpeg to its end on the calling thread, then calls the complete callback. */
    void run() {
        try {
            List<String> command = new ArrayList<>();
            command.add(FFmpegKitConfig.FFMPEG);
            // The stub runs FFmpeg as a separate process, where the library runs it in-process.
            // Here -nostdin and the closed stdin keep that process from waiting for input.
            command.add("-nostdin");
            command.addAll(Arrays.asList(arguments));
            synchronized (this) {
                if (!cancelled) process = new ProcessBuilder(command).redirectErrorStream(true).start();
            }
            if (process == null) {
                returnCode = new ReturnCode(ReturnCode.CANCEL);
            } else {
                process.getOutputStream().close();
                readLines(new BufferedInputStream(process.getInputStream()));
                int exit = process.waitFor();
                returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : exit);
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            if (cancelled) {
                returnCode = new ReturnCode(ReturnCode.CANCEL);
            } else {
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                failStackTrace = trace.toString();
            }
        } finally {
            FFmpegKit.SESSIONS.remove(sessionId);
        }
        if (completeCallback != null) completeCallback.apply(this);
    }

    synchronized void cancel() {
        cancelled = true;
        if (process != null) process.destroy();
    }

    /** FFmpeg ends its status lines with '\r' and its log lines with '\n'. */
    private void readLines(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n' || b == '\r') {
                onLine(line.toString(StandardCharsets.UTF_8.name()));
                line.reset();
            } else {
                line.write(b);
            }
        }
        onLine(line.toString(StandardCharsets.UTF_8.name()));
    }

    private void onLine(String line) {
        if (line.trim().isEmpty()) return;
        output.append(line).append('\n');
        if (logCallback != null) logCallback.apply(new Log(line));
        Matcher m = TIME.matcher(line);
        if (statisticsCallback != null && m.find()) {
            double seconds = Integer.parseInt(m.group(2)) * 3600.0 + Integer.parseInt(m.group(3)) * 60.0
                    + Double.parseDouble(m.group(4));
            statisticsCallback.apply(new Statistics((m.group(1).isEmpty() ? 1 : -1) * seconds * 1000.0));
        }
    }
}
