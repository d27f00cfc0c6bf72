/*
 * Dialog for picking an HLS stream quality before a download. Its arguments supply the URL, file
 * name, referer and cookies. onCreateView inflates the layout, wires close, cancel and download to
 * HlsDialogClickListener modes 0, 1 and 2, disables download, shows the spinner, and starts an
 * asynchronous reachability check with a callback object holding this dialog and the downloader.
 * Other classes work on the public fields: QualityGroupListener sets selectedQuality, and the
 * download listener reads streamInfo, qualityChosen and the saved headers. onStart stretches the
 * window to full width over a transparent background.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.obdefen.manager.R;

import app.browser.ui.BrowserAdCallback;
import app.download2.HlsDownloader;
import app.download2.StreamVariant;

public class HlsQualityDialog extends DialogFragment {

    /* Property */
    public String sourceUrl, fileName, referer, cookies;
    /**
     * When true, download uses sourceUrl even if a variant is selected.
     */
    public boolean qualityChosen = false;
    /**
     * Null until assigned elsewhere. While it is null, the download button only dismisses the
     * dialog.
     */
    public BrowserAdCallback streamInfo;
    /**
     * Set by QualityGroupListener from the checked radio button's tag. It is null until a button
     * is checked.
     */
    public StreamVariant selectedQuality;

    /* View */
    public TextView titleView;
    public TextView fileNameView;
    public TextView liveWarningView;
    public RadioGroup qualityGroup;
    public ProgressBar progressBar;
    public Button downloadButton;
    public Button cancelButton;
    public ImageView closeButton;

    @Override
    public final int getTheme() {
        // Chooses the dark or light sheet theme from the night-mode bits of the current
        // configuration, read each time the theme is asked for.
        int nightModeFlags = getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            return R.style.BottomSheetDialogThemeDark;
        } else {
            return R.style.BottomSheetDialogThemeLight;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields stay null. Otherwise, missing keys fall back to empty
        // strings for URL, referer and cookies, and to "video.mp4" for the name.
        if (getArguments() != null) {
            sourceUrl = getArguments().getString("url", "");
            fileName = getArguments().getString("filename", "video.mp4");
            // --- AMBIL HEADER DARI BUNDLE ---
            referer    = getArguments().getString("referer", "");
            cookies    = getArguments().getString("cookies", "");
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_hls_quality, container, false);
        progressBar = root.findViewById(R.id.progress_bar);
        qualityGroup = root.findViewById(R.id.quality_radio_group);
        titleView = root.findViewById(R.id.tv_title);
        fileNameView = root.findViewById(R.id.tv_filename);
        liveWarningView = root.findViewById(R.id.tv_live_warning);
        downloadButton = root.findViewById(R.id.btn_download);
        cancelButton = root.findViewById(R.id.btn_cancel);
        closeButton = root.findViewById(R.id.btn_close);

        // fileName was filled in onCreate, which the fragment lifecycle runs before onCreateView.
        fileNameView.setText(fileName);

        closeButton.setOnClickListener(new HlsDialogClickListener(this, 0));
        cancelButton.setOnClickListener(new HlsDialogClickListener(this, 1));
        downloadButton.setOnClickListener(new HlsDialogClickListener(this, 2));

        // The dialog opens in loading state: spinner shown, radio group hidden and download
        // disabled while the reachability check runs.
        downloadButton.setEnabled(false);
        setLoading(true);

        HlsDownloader downloader = new HlsDownloader();
        downloader.isReachableAsyncDetailed(sourceUrl, referer, cookies,
                new androidx.media3.exoplayer.analytics.b_2(20, this, downloader));

        return root;
    }

    /**
     * Shows exactly one of the spinner and the quality list: true shows the spinner and hides the
     * group, false does the reverse. The null checks let it be called before the views exist.
     */
    public final void setLoading(boolean b) {
        if (progressBar != null) progressBar.setVisibility(b ? View.VISIBLE : View.GONE);
        if (qualityGroup != null) qualityGroup.setVisibility(b ? View.GONE : View.VISIBLE);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The window is sized in onStart, when the dialog's window is available. It is given full
        // width with wrap-content height, and its background is made transparent so only the
        // layout's own background shows.
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
