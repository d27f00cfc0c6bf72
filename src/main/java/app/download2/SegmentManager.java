package app.download2;

import com.obdefen.manager.setting.SettingsPref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.action2.ShimmerViews;

/**
 * The byte ranges (segments) of one download. Each DownloadStats is one range: downloadedBytes is
 * its first byte, totalBytes the next byte to write, startTimeMs its last byte (-1 while open) and
 * attempts its state: 0 idle, 1 running, 2 done, 4 failed. Every segment runs on its own
 * SegmentDownloader; the "classic" algorithm splits the file once at the start, the "smart" one
 * keeps splitting the largest remaining range while fewer segments run than allowed.
 */
public final class SegmentManager {

    public final DownloadTask task;
    public final ArrayList<DownloadStats> items = new ArrayList<>();

    public SegmentManager(DownloadTask task) {
        this.task = task;
    }

    public final int size2() {
        synchronized (items) {
            return items.size();
        }
    }

    /** Adds a segment as it is, e.g. the first one of a run or one read back from storage. */
    public final void addDownload(DownloadStats segment) {
        synchronized (items) {
            segment.sequence = items.size();
            items.add(segment);
        }
    }

    /** Adds a segment split off the end of the file; the segment before it now ends where it starts. */
    public final void appendRange(DownloadStats segment) {
        synchronized (items) {
            DownloadStats previous = null;
            for (DownloadStats s : items) {
                if (s.downloadedBytes < segment.downloadedBytes
                        && (previous == null || s.downloadedBytes > previous.downloadedBytes)) {
                    previous = s;
                }
            }
            if (previous != null) {
                previous.startTimeMs = segment.downloadedBytes - 1;
            }
            items.add(segment);
        }
    }

    /** The storage form: segments joined by "<t>", fields by "<i>", as DownloadTask.deserialize reads them. */
    public final String describeState() {
        StringBuilder sb = new StringBuilder();
        synchronized (items) {
            for (DownloadStats s : items) {
                if (sb.length() != 0) sb.append("<t>");
                sb.append(s.attempts).append("<i>").append(s.resumeCount).append("<i>")
                        .append(s.downloadedBytes).append("<i>").append(s.totalBytes).append("<i>")
                        .append(s.startTimeMs);
            }
        }
        return sb.toString();
    }

    /** Bytes on disk over all segments; a finished segment counts its whole range. */
    public final long downloadedBytes() {
        long sum = 0;
        synchronized (items) {
            for (DownloadStats s : items) {
                long done = (s.attempts == 2 && s.startTimeMs != -1)
                        ? s.startTimeMs - s.downloadedBytes + 1 : s.totalBytes - s.downloadedBytes;
                if (done > 0) sum += done;
            }
        }
        return sum;
    }

    public final int activeSegments() {
        int count = 0;
        synchronized (items) {
            for (DownloadStats s : items) {
                if (s.attempts == 1) count++;
            }
        }
        return count;
    }

    /** Draws each segment's downloaded part as a bar at its place in the file. */
    public final void drawSegments(ShimmerViews holder) {
        long size = task.size;
        if (size <= 0) return;
        synchronized (items) {
            for (DownloadStats s : items) {
                long done = (s.attempts == 2 && s.startTimeMs != -1)
                        ? s.startTimeMs - s.downloadedBytes + 1 : s.totalBytes - s.downloadedBytes;
                if (done <= 0) continue;
                float left = (float) ShimmerViews.width * s.downloadedBytes / size;
                float right = Math.min(ShimmerViews.width, (float) ShimmerViews.width * (s.downloadedBytes + done) / size);
                holder.bounds.set(left, 0, right, 18);
                holder.canvas.drawRoundRect(holder.bounds, holder.cornerRadius, holder.cornerRadius, holder.strokePaint);
            }
        }
    }

    /** Stops every running segment; its downloader ends at the next read. */
    public final void resetPaused() {
        synchronized (items) {
            for (DownloadStats s : items) {
                if (s.attempts == 1 || s.attempts == 5) s.attempts = 0;
            }
        }
    }

    /**
     * After a segment was dropped, each remaining one ends where the next begins and the last one at
     * the end of the file. A finished segment that now reaches further is run again.
     */
    public final void resetEnd() {
        synchronized (items) {
            Collections.sort(items, new Comparator<DownloadStats>() {
                @Override
                public int compare(DownloadStats a, DownloadStats b) {
                    return Long.compare(a.downloadedBytes, b.downloadedBytes);
                }
            });
            for (int i = 0; i < items.size(); i++) {
                DownloadStats s = items.get(i);
                s.startTimeMs = i + 1 < items.size() ? items.get(i + 1).downloadedBytes - 1
                        : (task.size > 0 ? task.size - 1 : -1);
                if (s.attempts == 2 && (s.startTimeMs == -1 || s.totalBytes - 1 < s.startTimeMs)) {
                    s.attempts = 0;
                }
            }
        }
    }

    /** (Re)starts every segment that is neither running nor done; with all done, the task is complete. */
    public final void startPending(DownloadThread thread) {
        ArrayList<DownloadStats> toStart = new ArrayList<>();
        boolean allDone = true;
        synchronized (items) {
            for (DownloadStats s : items) {
                if (s.attempts != 2) allDone = false;
                if (s.attempts != 1 && s.attempts != 2) {
                    s.attempts = 1;
                    toStart.add(s);
                }
            }
        }
        if (allDone && !items.isEmpty() && task.status == 1) {
            task.status = 2;
            return;
        }
        for (DownloadStats s : toStart) {
            new SegmentDownloader(task, thread, s).start();
        }
    }

    /** Smart algorithm, first answer: split the file among as many segments as allowed. */
    public final void scheduleUpload(DownloadThread thread) {
        while (splitLargest(thread)) {
        }
    }

    /** Called every second: the smart algorithm gives a free slot half of the largest remaining range. */
    public final void rebalance(DownloadThread thread) {
        if (task.status == 1 && SettingsPref.currentAlgorithm() == 1 && task.size > 0
                && task.retryCount == 0 && task.sourceType == 0 && task.spareInt3 == 206) {
            splitLargest(thread);
        }
    }

    private boolean splitLargest(DownloadThread thread) {
        if (task.size <= 0) return false;
        long minSize = SettingsPref.currentMinSize() * 1024L;
        DownloadStats added;
        synchronized (items) {
            if (activeSegments() >= SiteRules.resolveChunkCount(task)) return false;
            DownloadStats largest = null;
            long best = 0;
            for (DownloadStats s : items) {
                if (s.attempts != 1) continue;
                long end = s.startTimeMs == -1 ? task.size - 1 : s.startTimeMs;
                long remaining = end - s.totalBytes + 1;
                if (remaining > best) {
                    best = remaining;
                    largest = s;
                }
            }
            if (largest == null || best < 2 * Math.max(minSize, 1L)) return false;
            long end = largest.startTimeMs == -1 ? task.size - 1 : largest.startTimeMs;
            long middle = largest.totalBytes + best / 2;
            added = new DownloadStats();
            added.attempts = 1;
            added.sequence = items.size();
            added.downloadedBytes = middle;
            added.totalBytes = middle;
            added.startTimeMs = end;
            largest.startTimeMs = middle - 1;
            items.add(added);
        }
        new SegmentDownloader(task, thread, added).start();
        return true;
    }

    /**
     * A segment's downloader has ended. When every segment is done the task is complete; a failed
     * segment fails the task and stops the others. A stopped segment changes nothing.
     */
    public final void processDownload(DownloadThread thread, DownloadStats segment) {
        boolean allDone = true;
        synchronized (items) {
            if (!items.contains(segment)) return;
            for (DownloadStats s : items) {
                if (s.attempts != 2) allDone = false;
            }
        }
        if (segment.attempts == 2) {
            if (allDone && task.status == 1) task.status = 2;
        } else if (segment.attempts == 4) {
            if (task.status == 1) task.status = 4;
            resetPaused();
        }
    }
}
