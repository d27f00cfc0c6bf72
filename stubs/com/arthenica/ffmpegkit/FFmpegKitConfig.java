// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit): facts about the FFmpeg that runs the commands (Debian's /usr/bin/ffmpeg).
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FFmpegKitConfig {
    static final String FFMPEG = "/usr/bin/ffmpeg";

    private FFmpegKitConfig() {
    }

    /** The version FFmpeg reports; throws when FFmpeg cannot be run. */
    public static String getFFmpegVersion() {
        // Runs the system ffmpeg binary and parses its first output line. The library instead
        // reports the version of its bundled native build without starting any process.
        try {
            Process p = new ProcessBuilder(FFMPEG, "-version").redirectErrorStream(true).start();
            String first;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                first = r.readLine();
                while (r.readLine() != null) {
                }
            }
            if (p.waitFor() != 0 || first == null || !first.startsWith("ffmpeg version ")) {
                throw new IllegalStateException("unexpected answer from " + FFMPEG + " -version: " + first);
            }
            return first.substring("ffmpeg version ".length()).split(" ")[0];
        } catch (IOException e) {
            throw new IllegalStateException("cannot run " + FFMPEG, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted", e);
        }
    }

    /**
     * Splits a command line into arguments as a shell would: blanks separate them, single quotes
     * keep their text as is, double quotes keep it with \" and \\ unescaped, a backslash outside
     * quotes escapes the next character.
     */
    static String[] parseArguments(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inArg = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (c == '\'') {
                int end = command.indexOf('\'', i + 1);
                // An unclosed quote throws here; the library's parser does not throw and reads on
                // to the end.
                if (end < 0) throw new IllegalArgumentException("unclosed ' in: " + command);
                current.append(command, i + 1, end);
                i = end;
                inArg = true;
            } else if (c == '"') {
                for (i++; ; i++) {
                    if (i >= command.length()) throw new IllegalArgumentException("unclosed \" in: " + command);
                    char d = command.charAt(i);
                    if (d == '"') break;
                    if (d == '\\' && i + 1 < command.length() && (command.charAt(i + 1) == '"' || command.charAt(i + 1) == '\\')) {
                        d = command.charAt(++i);
                    }
                    current.append(d);
                }
                inArg = true;
            } else if (c == '\\' && i + 1 < command.length()) {
                current.append(command.charAt(++i));
                inArg = true;
            } else if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                if (inArg) args.add(current.toString());
                current.setLength(0);
                inArg = false;
            } else {
                current.append(c);
                inArg = true;
            }
        }
        if (inArg) args.add(current.toString());
        return args.toArray(new String[0]);
    }
}
