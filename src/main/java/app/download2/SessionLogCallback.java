package app.download2;

import android.util.Log;

import com.arthenica.ffmpegkit.LogCallback;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * FFmpeg log callback of an HLS download session. Each time FFmpeg opens the next media segment,
 * the part file (MPEG-TS) is read on from the last boundary: a segment is whole once the part
 * holds the first packet of the next one, the first PES whose PTS lies the counted segments'
 * durations past the part's first PTS. Its duration is then added to the downloader's
 * totalSeconds and that packet's offset kept in startTimeMs, the byte boundary a cancelled run
 * is cut back to, so the kept bytes hold exactly the counted segments.
 */
public final class SessionLogCallback implements LogCallback {
    public final HlsDownloader downloader;
    public final int kind;
    /** Segments that the part file holds whole. */
    public int segmentsKept = 0;
    /** PID and PTS of the part's first PES; boundaries are found on that stream. */
    public int pid = -1;
    public long firstPts = 0;

    public SessionLogCallback(HlsDownloader downloader, int kind) {
        this.downloader = downloader;
        this.kind = kind;
    }

    @Override // com.arthenica.ffmpegkit.LogCallback
    public void apply(com.arthenica.ffmpegkit.Log log) {
        String message = log.getMessage();
        if (message == null) {
            return;
        }
        Log.d("HlsDownloader", "FFmpeg: " + message);
        // The hls demuxer logs "Opening '<url>' for reading" for playlists, keys and segments.
        int start = message.indexOf("Opening '");
        int end = message.lastIndexOf("' for reading");
        if (start < 0 || end <= start) {
            return;
        }
        String url = message.substring(start + 9, end).toLowerCase();
        String path = downloader.outputPath;
        if (url.contains(".m3u8") || url.contains("key") || path == null) {
            return;
        }
        try (RandomAccessFile part = new RandomAccessFile(path, "r")) {
            byte[] p = new byte[188];
            long length = part.length();
            part.seek(downloader.startTimeMs);
            for (long pos = downloader.startTimeMs; pos + 188 <= length
                    && segmentsKept < downloader.segmentDurations.size(); pos += 188) {
                part.readFully(p);
                // A TS packet that starts a PES carrying a PTS (after any adaptation field).
                int at = 4 + ((p[3] & 0x20) != 0 ? 1 + (p[4] & 0xff) : 0);
                if (p[0] != 0x47 || (p[1] & 0x40) == 0 || at + 14 > 188 || p[at] != 0 || p[at + 1] != 0
                        || p[at + 2] != 1 || (p[at + 7] & 0x80) == 0) {
                    continue;
                }
                int packetPid = ((p[1] & 0x1f) << 8) | (p[2] & 0xff);
                long pts = ((p[at + 9] & 0x0eL) << 29) | ((p[at + 10] & 0xffL) << 22) | ((p[at + 11] & 0xfeL) << 14)
                        | ((p[at + 12] & 0xffL) << 7) | ((p[at + 13] & 0xfeL) >> 1);
                if (pid < 0) {
                    pid = packetPid;
                    firstPts = pts;
                }
                double next = downloader.totalSeconds + downloader.segmentDurations.get(segmentsKept);
                // 90 kHz clock; 10 ms of slack for durations rounded in the playlist.
                if (packetPid == pid && pts - firstPts >= Math.round(next * 90000) - 900) {
                    downloader.totalSeconds = next;
                    downloader.startTimeMs = pos;
                    segmentsKept++;
                }
            }
        } catch (IOException e) {
            Log.w("HlsDownloader", "Part not readable yet: " + e.getMessage());
        }
    }
}
