/*
 * Shows a bottom sheet describing one detected media link: its name taken from the URL, type, size
 * or duration, an icon, the URL, and buttons whose set depends on whether the item is audio/video
 * and whether it is marked selected. The caller must assign fileInfo before the fragment's view is
 * created, because onViewCreated reads it and dismisses the sheet when it is null. Clicks are
 * handed to BottomSheetClickListener with an action code per button and state. A native ad is
 * requested into a container unless the screen is shorter than 400dp, and the static bindNativeAd
 * fills a NativeAdView from a loaded ad.
 */
package app.browser.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.obdefen.manager.R;

import app.ads.BrowserNativeAdManager;
import app.core.BackendFactoryLookup;
import app.util.DownloadUtils;

import java.net.URLDecoder;
import java.util.Locale;

public class BrowserItemBottomSheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {

    /**
     * Read only in onViewCreated. It is a plain field that is never written to a Bundle, so an
     * instance recreated by the framework starts with it null and is dismissed straight away.
     */
    public DetectedMedia fileInfo;
    public DownloadActionHandler downloadOptions;

    /**
     * The fragment framework recreates fragments through a public no-argument constructor, so this
     * must stay even though it does nothing.
     */
    public BrowserItemBottomSheet() {
    }

    @Override
    public int getTheme() {
        // The material bottom sheet fragment asks for this style when it builds its dialog, so the
        // choice is made once per dialog, not per view.
        int themeResId;
        // Check if dark mode is enabled
        int nightModeFlags = getResources().getConfiguration().uiMode &
                android.content.res.Configuration.UI_MODE_NIGHT_MASK;

        // Only UI_MODE_NIGHT_YES picks the dark style; both UI_MODE_NIGHT_NO and an undefined
        // night mode fall through to the light style.
        if (nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES) {
            themeResId = R.style.BottomSheetDialogThemeDark;
        } else {
            themeResId = R.style.BottomSheetDialogThemeLight;
        }

        return themeResId;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Ensure locale is applied to BottomSheet context
        Context context = getContext();
        // getContext() is null while the fragment is detached; the locale step is skipped then
        // rather than failing. Running it in onCreate puts it ahead of onCreateView and the
        // getString calls in onViewCreated.
        if (context != null) {
            String language = DownloadUtils.getSelectedLanguage(context);
            DownloadUtils.applyLocale(context, language);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment adds the returned view to its own
        // container itself.
        View view = inflater.inflate(R.layout.dialog_browser_item_bottom_sheet, container, false);
        return view;
    }

    /**
     * Binds a native ad to its view with all necessary assets.
     */
    public static void bindNativeAd(@NonNull NativeAd nativeAd, @NonNull NativeAdView adView) {

        // Register the asset views
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        // Every asset view is registered first and only then read back and filled. Any id missing
        // from the ad layout gives a null view that is skipped below, so the layout may leave out
        // any of these assets.
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setMediaView(adView.findViewById(R.id.ad_media));

        // Get the views
        TextView headlineView = (TextView) adView.getHeadlineView();
        TextView bodyView = (TextView) adView.getBodyView();
        TextView callToActionView = (TextView) adView.getCallToActionView();
        ImageView iconView = (ImageView) adView.getIconView();
        TextView advertiserView = (TextView) adView.getAdvertiserView();
        RatingBar starRatingView = (RatingBar) adView.getStarRatingView();
        MediaView mediaView = adView.getMediaView();

        // Populate the views
        if (headlineView != null) {
            headlineView.setText(nativeAd.getHeadline());
        }
        if (bodyView != null) {
            bodyView.setText(nativeAd.getBody());
        }
        if (callToActionView != null) {
            callToActionView.setText(nativeAd.getCallToAction());
        }
        if (iconView != null) {
            // Icon, advertiser, star rating and media are optional in a native ad; each is hidden
            // when the ad lacks it, so no stale value from an earlier bind stays visible.
            if (nativeAd.getIcon() != null) {
                iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
        if (advertiserView != null) {
            if (nativeAd.getAdvertiser() != null) {
                advertiserView.setText(nativeAd.getAdvertiser());
                advertiserView.setVisibility(View.VISIBLE);
            } else {
                advertiserView.setVisibility(View.GONE);
            }
        }
        if (starRatingView != null) {
            if (nativeAd.getStarRating() != null) {
                starRatingView.setRating(nativeAd.getStarRating().floatValue());
                starRatingView.setVisibility(View.VISIBLE);
            } else {
                starRatingView.setVisibility(View.GONE);
            }
        }
        if (mediaView != null) {
            // Ensure MediaContent is available before setting it
            if (nativeAd.getMediaContent() != null) {
                mediaView.setMediaContent(nativeAd.getMediaContent());
                mediaView.setVisibility(View.VISIBLE);
            } else {
                mediaView.setVisibility(View.GONE);
            }
        }

        // The ad is attached to the view last, after every asset view has been registered and
        // filled.
        adView.setNativeAd(nativeAd);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Check if fileInfo is null and dismiss if necessary
        if (fileInfo == null) {
            // dismissAllowingStateLoss is used so that dismissing cannot throw if the state has
            // already been saved.
            dismissAllowingStateLoss();
            return;
        }

        ImageView fileIcon = view.findViewById(R.id.file_icon);
        TextView fileName = view.findViewById(R.id.file_name);
        TextView fileExtension = view.findViewById(R.id.file_type_badge);
        TextView fileSize = view.findViewById(R.id.file_size);
        TextView fileType = view.findViewById(R.id.file_type);
        TextView fileUrl = view.findViewById(R.id.file_url);
        ImageView copyUrlBtn = view.findViewById(R.id.btn_copy_url);
        FrameLayout nativeAdContainer = view.findViewById(R.id.native_ad_container);
        View downloadBtn = view.findViewById(R.id.btn_download);
        TextView downloadBtnText = view.findViewById(R.id.btn_download_text);
        View playBtn = view.findViewById(R.id.btn_play);
        TextView hlsConvertNote = view.findViewById(R.id.hls_convert_note);

        // Extract filename from URL
        String extractedFilename = "Download";
        if (fileInfo.url != null && !fileInfo.url.isEmpty()) {
            try {
                String url = fileInfo.url;
                // Remove query parameters
                String baseUrl = url.split("\\?")[0];
                // Get last part after /
                int lastSlash = baseUrl.lastIndexOf('/');
                // A URL ending in "/" or holding no slash keeps the default name "Download".
                if (lastSlash >= 0 && lastSlash < baseUrl.length() - 1) {
                    String filename = baseUrl.substring(lastSlash + 1);
                    // Decode URL encoding
                    filename = URLDecoder.decode(filename, "UTF-8");
                    // Replace + with _ (since + might come from URL-encoded spaces)
                    filename = filename.replace("+", "_");
                    // Replace spaces with underscores for better filesystem compatibility
                    filename = filename.replace(" ", "_");
                    // Use if valid
                    if (!filename.isEmpty()) {
                        extractedFilename = filename;
                    }
                }
            } catch (Exception e) {
                // A malformed percent escape makes URLDecoder throw IllegalArgumentException; it
                // is caught here and the name stays "Download".
                e.printStackTrace();
            }
        }

        // Get file extension
        String extension = fileInfo.extension != null ? fileInfo.extension.toUpperCase() : "";
        // The badge shows the raw extension upper-cased, such as "mp4" as "MP4", or nothing when
        // the extension is null.
        String fileTypeText = getFileTypeText(fileInfo.extension, fileInfo.label);


        fileName.setText(extractedFilename);
        fileExtension.setText(extension);
        fileType.setText(fileTypeText);
        fileUrl.setText(fileInfo.url);

        // Check if HLS/M3U8 stream or live stream
        boolean isHLS = fileInfo.extension != null &&
                (fileInfo.extension.toLowerCase().equals("m3u8") ||
                        fileInfo.extension.toLowerCase().equals("mpd"));

        // The selected flag doubles as the live marker, and only for m3u8 or mpd extensions; a
        // selected mp4 is not treated as live.
        boolean isLiveStream = isHLS && fileInfo.selected; // Live stream when isSelected = true

        // Show size or duration only if available (> 0), or the live stream label
        if (fileInfo.fileSize > 0 || isLiveStream) {
            String formattedSize;
            if (isHLS) {
                // For HLS streams, check if it's a live stream
                if (isLiveStream) {
                    formattedSize = getString(R.string.live_stream);
                } else {
                    // Show duration
                    formattedSize = formatDuration(fileInfo.fileSize);
                    formattedSize = getString(R.string.duration_format, formattedSize);
                }
            } else {
                // For regular files, show size
                formattedSize = formatFileSize(fileInfo.fileSize);
            }
            fileSize.setText(formattedSize);
            fileSize.setVisibility(View.VISIBLE);
        } else {
            fileSize.setVisibility(View.GONE);
        }

        // Set appropriate icon
        int iconRes = getFileIconResource(fileInfo.extension, fileInfo.label);
        fileIcon.setImageResource(iconRes);

        // Copy URL button
        copyUrlBtn.setOnClickListener(new BottomSheetClickListener(this, 0));

        // Load native ad (skip on small screens)
        if (getContext() != null && nativeAdContainer != null) {
            // Check if screen height is too small for ads
            int screenHeightDp = getContext() == null ? 400 : (int)
                    (getContext().getResources().getDisplayMetrics().heightPixels /
                            getContext().getResources().getDisplayMetrics().density);

            // The height is converted from pixels to dp: 1920px at density 3.0 is 640dp and shows
            // the ad, while 1100px at density 3.0 is about 366dp and hides it.
            if (getContext() != null && screenHeightDp < 400) {
                // Hide ad on small screens
                nativeAdContainer.setVisibility(View.GONE);
            } else {
                try {
                    // Any exception from getting the manager or requesting the ad only hides the
                    // container, so a failed ad never stops the sheet from showing.
                    BrowserNativeAdManager adManager = BrowserNativeAdManager.getInstance(getContext());
                    if (adManager != null) {
                        adManager.showBottomSheetAd(new BackendFactoryLookup(this, nativeAdContainer));
                    } else {
                        nativeAdContainer.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // Hide the ad container if ad loading fails
                    Log.e("BrowserItemBottomSheet", "Error loading native ad: " + e.getMessage());
                    nativeAdContainer.setVisibility(View.GONE);
                }
            }
        }

        // Determine if this is media content (audio, video)
        boolean isMediaContent = false;
        if (fileInfo != null) {
            String label = fileInfo.label != null ? fileInfo.label.toLowerCase() : "";
            String ext = fileInfo.extension != null ? fileInfo.extension.toLowerCase() : "";

            // This list is wider than the ones in getFileTypeText and getFileIconResource: for
            // example "ogg" and "aac" count as media here and get play buttons, yet get the
            // generic type text and icon.
            isMediaContent = ext.equals("m3u8") ||
                    ext.equals("mpd") ||
                    label.equals("video") || ext.equals("mp4") || ext.equals("mkv") || ext.equals("webm") || ext.equals("avi") || ext.equals("mov") || ext.equals("flv") || ext.equals("3gp") ||  // Video formats
                    label.equals("audio") || ext.equals("mp3") || ext.equals("m4a") || ext.equals("wav") || ext.equals("flac") || ext.equals("ogg") || ext.equals("aac");      // Audio formats
        }

        // Determine if this is an HLS/M3U8 stream
        boolean isM3U8 = fileInfo.extension != null &&
                (fileInfo.extension.toLowerCase().equals("m3u8") || fileInfo.extension.toLowerCase().equals("mpd"));

        // Configure button visibility and handlers based on content state
        if (fileInfo.selected && isMediaContent) {
            // State 1: Selected mode (playing) - Show play button only
            downloadBtn.setVisibility(View.GONE);
            // Selected media shows only the play button, and its listener gets code 1 rather than
            // the code 3 used for play in the unselected state.
            playBtn.setVisibility(View.VISIBLE);
            if (hlsConvertNote != null) {
                hlsConvertNote.setVisibility(View.GONE);
            }
            playBtn.setOnClickListener(new BottomSheetClickListener(this, 1));
        } else if (isMediaContent) {
            // State 2: Non-selected & media content - Show download + play buttons
            downloadBtn.setVisibility(View.VISIBLE);
            playBtn.setVisibility(View.VISIBLE);

            // Show HLS conversion note for M3U8 streams
            if (hlsConvertNote != null && isM3U8) {
                // The note is made visible only for m3u8/mpd; for other media it is left as the
                // layout sets it.
                hlsConvertNote.setVisibility(View.VISIBLE);
            }
            // Download and play get different codes (2 and 3) than in the other states (4 for
            // download-only, 1 for selected play), so the listener can tell the states apart.
            downloadBtn.setOnClickListener(new BottomSheetClickListener(this, 2));
            playBtn.setOnClickListener(new BottomSheetClickListener(this, 3));
        } else {
            // State 3: Non-media content - Show download button only
            downloadBtn.setVisibility(View.VISIBLE);
            playBtn.setVisibility(View.GONE);
            // Hide HLS conversion note (not shown for non-media content)
            if (hlsConvertNote != null) {
                hlsConvertNote.setVisibility(View.GONE);
            }
            downloadBtn.setOnClickListener(new BottomSheetClickListener(this, 4));
        }

        // The dialog already exists at this point because a dialog fragment builds its dialog
        // before its view. The show listener is attached only when it is a material
        // BottomSheetDialog.
        Dialog dialog = getDialog();
        if (dialog instanceof com.google.android.material.bottomsheet.BottomSheetDialog) {
            ((com.google.android.material.bottomsheet.BottomSheetDialog) dialog).setOnShowListener(new BottomSheetShowListener(this, 0));
        }

    }

    /**
     * Returns a readable file type for the given extension and label.
     */
    private String getFileTypeText(String extension, String label) {
        // getString needs an attached fragment, so a detached one gets an empty label instead of
        // an exception.
        if (getContext() == null) {
            return "";
        }
        String ext = extension != null ? extension.toLowerCase() : "";
        String type = label != null ? label.toLowerCase() : "";
        // The checks run in order, so an m3u8 item labelled "video" is reported as an HLS stream,
        // not as a video.
        if (ext.equals("m3u8")) {
            return getString(R.string.file_type_hls_stream);
        }
        if (ext.equals("mpd")) {
            return getString(R.string.file_type_dash_stream);
        }
        if (type.equals("video") || ext.equals("mp4") || ext.equals("mkv") || ext.equals("webm")
                || ext.equals("avi")) {
            return getString(R.string.file_type_video);
        }
        if (type.equals("audio") || ext.equals("mp3") || ext.equals("m4a")) {
            return getString(R.string.file_type_audio);
        }
        if (type.equals("image") || ext.equals("jpg") || ext.equals("png")) {
            return getString(R.string.file_type_image);
        }
        if (ext.equals("apk")) {
            return getString(R.string.file_type_android);
        }
        if (ext.equals("zip") || ext.equals("rar") || ext.equals("7z")) {
            return getString(R.string.file_type_archive);
        }
        if (ext.equals("pdf")) {
            return getString(R.string.file_type_pdf);
        }
        if (ext.isEmpty()) {
            return getString(R.string.file_type_other);
        }
        // Unknown extensions fall back to the upper-cased extension plus the other-type string;
        // for example "ogg" becomes "OGG " followed by it.
        return ext.toUpperCase() + " " + getString(R.string.file_type_other);
    }

    /**
     * Returns the icon drawable for the given extension and label.
     */
    private static int getFileIconResource(String extension, String label) {
        // Static and context-free, unlike getFileTypeText. Its lists differ from it too: "mov" and
        // "gif" get a video and an image icon but the generic type text.
        String ext = extension != null ? extension.toLowerCase() : "";
        String type = label != null ? label.toLowerCase() : "";
        if (ext.equals("m3u8") || ext.equals("mpd") || type.equals("video") || ext.equals("mp4")
                || ext.equals("mkv") || ext.equals("webm") || ext.equals("avi") || ext.equals("mov")) {
            return R.drawable.ext_video;
        }
        if (type.equals("audio") || ext.equals("mp3") || ext.equals("m4a") || ext.equals("wav")
                || ext.equals("flac")) {
            return R.drawable.ext_music;
        }
        if (type.equals("image") || ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")
                || ext.equals("gif")) {
            return R.drawable.ext_image;
        }
        if (ext.equals("apk")) {
            return R.drawable.ext_android;
        }
        if (ext.equals("zip") || ext.equals("rar") || ext.equals("7z")) {
            return R.drawable.ext_archive;
        }
        if (ext.equals("pdf") || ext.equals("doc") || ext.equals("txt")) {
            return R.drawable.ext_text;
        }
        return R.drawable.ext_other;
    }

    /**
     * Formats a byte count as a readable size.
     */
    private static String formatFileSize(long size) {
        // Zero or negative sizes give an empty string; onViewCreated only calls this for positive
        // sizes.
        if (size <= 0) {
            return "";
        }
        try {
            String[] units = {"B", "KB", "MB", "GB", "TB"};
            double bytes = size;
            // The unit is the integer base-1024 logarithm, capped at 4 (TB): 500 gives index 0 and
            // "500.0 B", 1536 gives index 1 and "1.5 KB", and 5,000,000 gives index 2 and "4.8
            // MB".
            int unitIndex = Math.min((int) (Math.log10(bytes) / Math.log10(1024.0)), 4);
            // Locale.ENGLISH keeps the decimal point as "." whatever the user's locale is.
            return String.format(Locale.ENGLISH, "%.1f %s", bytes / Math.pow(1024.0, unitIndex), units[unitIndex]);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Formats a duration in seconds as mm:ss or hh:mm:ss.
     */
    private static String formatDuration(long seconds) {
        // Non-positive input gives "00:00".
        if (seconds <= 0) {
            return "00:00";
        }
        // Hours appear only when non-zero: 125 gives "02:05" and 3725 gives "01:02:05"; minutes
        // are taken from the remainder after whole hours.
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long secs = seconds % 60;
        return hours > 0
                ? String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.ENGLISH, "%02d:%02d", minutes, secs);
    }


}
