/*
 * Orders several kinds of records for sorting, with the ordering chosen by a kind code given at
 * construction and each branch casting both arguments to the type it expects. Files sort by name
 * ignoring case, byte arrays by length and then content, quality labels and stream variants by
 * falling bitrate, tabs by most recent access, download tasks by priority in either direction, and
 * favorites by creation time. Kinds without their own branch, including 1, 2, 3, 6 and 7, use the
 * favorites ordering.
 */
package app.preference;

import com.obdefen.manager.activity.VideoPlayerActivity;
import com.obdefen.manager.browser.BrowserActivity;

import java.io.File;
import java.util.Comparator;

import app.action2.VideoQualityLabel;
import app.browser.ui.Tab;
import app.download2.DownloadTask;
import app.download2.StreamVariant;
import app.favorites.FavoriteEntry;

public final class RecordComparator implements Comparator {
    // Selects which ordering this comparator applies.
    public final int kind;

    public RecordComparator(int i) {
        this.kind = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        int i = this.kind;
        int i2 = 0;
        switch (i) {
            case 0:
                File file = (File) obj;
                File file2 = (File) obj2;
                // A null file or a null name compares as equal instead of throwing.
                if (file == null || file2 == null) {
                    return 0;
                }
                String name = file.getName();
                String name2 = file2.getName();
                if (name == null || name2 == null) {
                    return 0;
                }
                return name.compareToIgnoreCase(name2);
            case 4:
                byte[] bArr = (byte[]) obj;
                byte[] bArr2 = (byte[]) obj2;
                // Lengths decide first: a shorter array always sorts earlier, so length 3 against
                // length 5 returns -2 without looking at content.
                if (bArr.length == bArr2.length) {
                    while (i2 < bArr.length) {
                        byte b = bArr[i2];
                        byte b2 = bArr2[i2];
                        if (b == b2) {
                            i2++;
                        } else {
                            // Bytes are signed, so 0x80 (-128) sorts before 0x7F (127); [1,2]
                            // against [1,5] returns 2 - 5 = -3.
                            return b - b2;
                        }
                    }
                    return 0;
                }
                return bArr.length - bArr2.length;
            case 5:
                VideoQualityLabel videoQualityLabel = (VideoQualityLabel) obj;
                VideoQualityLabel videoQualityLabel2 = (VideoQualityLabel) obj2;
                float[] fArr = VideoPlayerActivity.playbackSpeeds;
                // Arguments are swapped so the highest bitrate comes first.
                return Integer.compare(videoQualityLabel2.bitrate, videoQualityLabel.bitrate);
            case 8:
                Tab tab = (Tab) obj;
                Tab tab2 = (Tab) obj2;
                BrowserActivity browserActivity = BrowserActivity.instance;
                // Swapped as well, so the most recently accessed tab comes first.
                return Long.compare(tab2.lastAccessTime, tab.lastAccessTime);
            case 9:
                StreamVariant streamVariant = (StreamVariant) obj;
                return Integer.compare(((StreamVariant) obj2).bitrate, streamVariant.bitrate);
            case 10:
                DownloadTask downloadTask = (DownloadTask) obj;
                DownloadTask downloadTask2 = (DownloadTask) obj2;
                // Kinds 10, 12, 13 and 14 put the lowest priority number first, while kinds 11 and
                // 15 swap the arguments to put the highest first.
                return Integer.compare(downloadTask.priority, downloadTask2.priority);
            case 11:
                DownloadTask downloadTask3 = (DownloadTask) obj;
                return Integer.compare(((DownloadTask) obj2).priority, downloadTask3.priority);
            case 12:
                DownloadTask downloadTask4 = (DownloadTask) obj;
                DownloadTask downloadTask5 = (DownloadTask) obj2;
                return Integer.compare(downloadTask4.priority, downloadTask5.priority);
            case 13:
                DownloadTask downloadTask6 = (DownloadTask) obj;
                DownloadTask downloadTask7 = (DownloadTask) obj2;
                return Integer.compare(downloadTask6.priority, downloadTask7.priority);
            case 14:
                DownloadTask downloadTask8 = (DownloadTask) obj;
                DownloadTask downloadTask9 = (DownloadTask) obj2;
                return Integer.compare(downloadTask8.priority, downloadTask9.priority);
            case 15:
                DownloadTask downloadTask10 = (DownloadTask) obj;
                return Integer.compare(((DownloadTask) obj2).priority, downloadTask10.priority);
            default:
                // The default favorites entry always sorts first.
                FavoriteEntry favoriteEntry = (FavoriteEntry) obj;
                FavoriteEntry favoriteEntry2 = (FavoriteEntry) obj2;
                if ("default_favorites".equals(favoriteEntry.id)) {
                    return -1;
                }
                // When only the second entry is the default one, it sorts after the first; any
                // other pair goes oldest createdAt first.
                return "default_favorites".equals(favoriteEntry2.id) ? 1 : Long.compare(favoriteEntry.createdAt, favoriteEntry2.createdAt);
        }
    }
}
