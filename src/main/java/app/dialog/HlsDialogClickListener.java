/*
 * Handles clicks for the quality dialog's buttons, with the mode fixed at construction. Modes 0
 * and 1, used for close and cancel in HlsQualityDialog, only dismiss. Any other mode starts the
 * download: it picks a URL, puts the dialog into loading state, disables the download button, and
 * starts a new background thread that is given the HlsDownloader, the URL, the saved referer and
 * cookies, and a callback object that holds the dialog and URL.
 */
package app.dialog;

import android.view.View;

import app.download2.HlsDownloader;

public final class HlsDialogClickListener implements View.OnClickListener {
    public final int mode;
    public final HlsQualityDialog dialog;

    public HlsDialogClickListener(HlsQualityDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                dialog.dismiss();
                break;
            }
            case 1: {
                HlsQualityDialog d = dialog;
                d.dismiss();
                break;
            }
            default: {
                HlsQualityDialog d = dialog;
                // Without stream info there is nothing to download, so this button only closes the
                // dialog.
                if (d.streamInfo == null) {
                    d.dismiss();
                    return;
                }

                final String url;
                // Uses the source URL when qualityChosen is set or no variant is selected.
                // Otherwise it uses the selected variant's own URL.
                if (d.qualityChosen || d.selectedQuality == null) {
                    url = d.sourceUrl;
                } else {
                    url = d.selectedQuality.url;
                }

                // Showing the spinner and disabling the button keeps a second tap from starting
                // another download thread while this one runs.
                d.setLoading(true);
                d.downloadButton.setEnabled(false);

                HlsDownloader downloader = new HlsDownloader();
                String savedReferer = d.referer;
                String savedCookies = d.cookies;

                new Thread(new androidx.media3.exoplayer.audio.k_2(
                        downloader, url, savedReferer, savedCookies,
                        new androidx.media3.exoplayer.analytics.b_2(19, d, url),
                        5
                )).start();
                break;
            }
        }
    }
}
