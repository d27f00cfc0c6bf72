/*
 * Shows a bottom sheet of actions for one downloaded task, held in the public file field, which
 * must be set before the view is created. onCreateView raises the shared NativeAdHelper display
 * counter and may start loading an ad. onViewCreated checks that the file still exists, switching
 * a missing plain path to a SAF URI on Android 11 and later. It then fills in the name, size, type
 * and icons from the extension, wires each button to a click listener with a mode number, shows a
 * cached native ad when the screen is tall enough, and attaches a show listener.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.obdefen.manager.R;

import java.io.File;
import java.util.Locale;

import app.ads.NativeAdHelper;
import app.browser.ui.BottomSheetShowListener;
import app.compat.ActionHandler;
import app.download2.DownloadTask;
import app.drawer.ActionClickListener;
import app.favorites.FavoriteEntry;
import app.favorites.FavoriteListManager;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import app.util.AppUtils;
import app.util.DownloadUtils;

public class FileActionSheet extends BottomSheetDialogFragment {

    /**
     * The task that the sheet describes. If it is null when the view is created, the sheet
     * dismisses itself. onViewCreated may rewrite its filePath in place to the "SAF:" form.
     */
    public DownloadTask file;
    public ActionHandler adLoader;

    // Nonaktifkan opsi pemutar internal dan tampilkan alasannya
    public static void disableInternalOption(View root) {
        // Each view is looked up and null-checked on its own, so a layout that lacks some of these
        // ids still has the rest greyed out. Any exception is swallowed, so the sheet stays open
        // with whatever was already applied.
        try {
            View optionInternal = root.findViewById(R.id.option_internal);
            ImageView internalIcon = root.findViewById(R.id.internal_icon);
            TextView internalTitle = root.findViewById(R.id.internal_title);
            if (optionInternal != null) {
                // Removing the listener and also turning off clickable and enabled keeps taps from
                // reaching the internal option by any route.
                optionInternal.setOnClickListener(null);
                optionInternal.setClickable(false);
                optionInternal.setEnabled(false);
            }
            if (internalIcon != null) {
                // A fixed grey tint and grey title mark the option as unavailable, while the red
                // description text explains why.
                internalIcon.setBackgroundTintList(ColorStateList.valueOf(0xFFBDBDBD));
            }
            if (internalTitle != null) {
                internalTitle.setTextColor(0xFF9E9E9E);
            }
            TextView internalDescription = root.findViewById(R.id.internal_description);
            if (internalDescription != null) {
                internalDescription.setText(R.string.cannot_play_internal);
                internalDescription.setTextColor(androidx.core.content.ContextCompat.getColor(root.getContext(), R.color.red));
                internalDescription.setAlpha(1.0f);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Scans every favorite list and loads its item ids, stopping at the first list that contains
     * this task's id. A match gives the filled star and no match gives the outline. The label is
     * the same string in both cases. Nothing changes when the fragment has no context or no task.
     */
    public final void updateFavoriteButton(ImageView icon, TextView text) {
        if (getContext() == null || file == null) return;

        FavoriteListManager favManager = FavoriteListManager.getInstance(getContext());

        int fileId = file.taskId;
        boolean isFavorite = false;

        for (FavoriteEntry list : favManager.items) {
            if (favManager.loadItems(list.id).contains(fileId)) {
                isFavorite = true;
                break;
            }
        }

        if (isFavorite) {
            icon.setImageResource(R.drawable.ic_star_filled);
            text.setText(R.string.favorites);
        } else {
            icon.setImageResource(R.drawable.ic_star_outline);
            text.setText(R.string.favorites);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the user's chosen language to the context in onCreate, which runs before
        // onCreateView and onViewCreated. This way, strings read later for the labels come out in
        // that locale.
        if (getContext() != null) {
            String lang = DownloadUtils.getSelectedLanguage(getContext());
            DownloadUtils.applyLocale(getContext(), lang);
        }
        // Style 0 is DialogFragment.STYLE_NORMAL. The custom theme supplies the sheet's look.
        setStyle(0, R.style.BottomSheetDialogTheme);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every opening increments the shared helper's display counter. The secondary ad is
        // requested only when none is cached and no bottom-sheet load is already running. Its
        // attempt counter is reset to 0 just before the load call.
        if (getContext() != null) {
            NativeAdHelper helper = NativeAdHelper.getInstance(getContext());
            helper.displayCount++;
            Log.d("NativeAdHelper", "[BOTTOMSHEET] Opened (display count: " + helper.displayCount + ")");
            if (helper.secondaryAd == null && !helper.bottomSheetLoading) {
                Log.d("NativeAdHelper", "[BOTTOMSHEET] Loading SECONDARY ad on open");
                helper.bottomSheetAttempts = 0;
                helper.loadBottomSheetAd(false);
            }
        }
        return inflater.inflate(R.layout.dialog_file_action_bottom_sheet, container, false);
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale", "NonConstantResourceId"})
    @Override
    public final void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every early exit below uses dismissAllowingStateLoss, which does not throw if the
        // fragment's state has already been saved, as a plain dismiss would.
        DownloadTask file = this.file;
        if (file == null) {
            dismissAllowingStateLoss();
            return;
        }

        // A null path is treated the same as a missing file: a short toast, then the sheet closes.
        if (file.filePath == null) {
            Toast.makeText(getContext(), R.string.file_not_found, Toast.LENGTH_SHORT).show();
            dismissAllowingStateLoss();
            return;
        }

        // Paths already in SAF form are assumed to exist. Only plain paths are checked on disk
        // with File.exists.
        boolean fileExists = true;

        if (!DownloadUtils.isSafPath(file.filePath)) {
            File f = new File(file.filePath);
            fileExists = f.exists();

            // On Android 11 (R) and later, a plain path that fails File.exists may still be
            // reachable through the Storage Access Framework. If a URI is found, the task's path
            // is rewritten in place to "SAF:" plus the URI. The extension parsed below is then
            // taken from that URI string, and later users of this task see the new path too.
            if (!fileExists && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Uri safUri = DownloadUtils.getFileUriWithSaf(getContext(), file.filePath);
                if (safUri != null) {
                    file.filePath = "SAF:" + safUri.toString();
                    fileExists = true;
                }
            }
        }

        if (!fileExists) {
            Toast.makeText(getContext(), R.string.file_not_found, Toast.LENGTH_SHORT).show();
            dismissAllowingStateLoss();
            return;
        }

        ImageView fileIcon = view.findViewById(R.id.file_icon);
        TextView fileName = view.findViewById(R.id.file_name);
        TextView fileSize = view.findViewById(R.id.file_size);
        TextView fileType = view.findViewById(R.id.file_type);

        View actionButton = view.findViewById(R.id.action_button);
        ImageView actionButtonIcon = view.findViewById(R.id.action_button_icon);
        TextView actionButtonText = view.findViewById(R.id.action_button_text);
        FrameLayout adContainer = view.findViewById(R.id.native_ad_container);
        View btnShare = view.findViewById(R.id.btn_share);
        View btnEdit = view.findViewById(R.id.btn_edit);
        View btnFavorite = view.findViewById(R.id.btn_favorite);
        ImageView btnFavoriteIcon = view.findViewById(R.id.btn_favorite_icon);
        TextView btnFavoriteText  = view.findViewById(R.id.btn_favorite_text);

        View btnDelete = view.findViewById(R.id.btn_delete);

        View completedTimeRow = view.findViewById(R.id.completed_time_row);
        TextView completedTime = view.findViewById(R.id.completed_time);

        // A null or empty file name falls back to the app name.
        String name = file.fileName != null && !file.fileName.isEmpty() ? file.fileName : getString(R.string.app_name);

        String size = "0 B";
        // The unit comes from the base-1024 logarithm of the byte count. For example, 1,572,864
        // bytes gives log10 6.197 / 3.010 ≈ 2.06, truncated to 2. The value is then 1572864 /
        // 1024² = 1.50 and the text is "1.50 MB". A size of 0 or less keeps "0 B". Locale.ENGLISH
        // keeps the decimal point a period whatever the app language.
        if (file.size > 0) {
            String[] units = {"B", "KB", "MB", "GB", "TB"};
            int digitGroups = (int) (Math.log10(file.size) / Math.log10(1024));
            size = String.format(Locale.ENGLISH, "%.2f %s", file.size / Math.pow(1024, digitGroups), units[digitGroups]);
        }

        String extension = "";
        // The extension is everything after the last dot of the whole path, lower-cased. For
        // example, /sdcard/Download/Clip.MP4 gives "mp4". A path with no dot gives an empty
        // string, which drives every switch below to its default.
        if (file.filePath != null && file.filePath.contains(".")) {
            extension = file.filePath.substring(file.filePath.lastIndexOf('.') + 1).toLowerCase();
        }

        String type;

        // Known extensions map to a localized type label. Any other non-empty extension is shown
        // upper-cased in front of the generic label, so "iso" becomes "ISO " plus file_type_other.
        // An empty extension gives the generic label alone.
        if (!extension.isEmpty() && getContext() != null) {
            type = switch (extension) {
                case "gz", "tar" -> getString(R.string.file_type_archive);
                case "zip" -> getString(R.string.file_type_zip);
                case "7z" -> getString(R.string.file_type_7z);
                case "rar" -> getString(R.string.file_type_rar);
                case "apk", "apks", "xapk" -> getString(R.string.file_type_android);
                case "mp3", "ogg", "wav", "m4a", "flac" -> getString(R.string.file_type_audio);
                case "jpg", "png", "gif", "bmp", "jpeg", "svg" -> getString(R.string.file_type_image);
                case "mp4", "mkv", "webm", "avi", "flv", "mov" -> getString(R.string.file_type_video);
                case "pdf" -> getString(R.string.file_type_pdf);
                case "doc", "docx", "txt" -> getString(R.string.file_type_document);
                default -> extension.toUpperCase() + " " + getString(R.string.file_type_other);
            };
        } else {
            type = getString(R.string.file_type_other);
        }

        // Each text view is null-checked, so a layout missing one of them still shows the others.
        if (fileName != null) fileName.setText(name);
        if (fileSize != null) fileSize.setText(size);
        if (fileType != null) fileType.setText(type);

        // The code formats fileSize as a date-time for the completion row, so the row is made
        // visible only when that value is positive. Otherwise the row keeps the visibility set in
        // the layout.
        if (file.fileSize > 0 && completedTimeRow != null && completedTime != null) {
            completedTimeRow.setVisibility(View.VISIBLE);
            completedTime.setText(AppUtils.formatDateTime(file.fileSize));
        }

        // Header icon by extension. pdf has no case here, so it gets ext_other, while the
        // action-button map below gives it file_text.
        int iconRes = switch (extension) {
            case "zip", "tar", "gz", "rar", "7z" -> R.drawable.ext_archive;
            case "mp3", "wav", "ogg", "m4a", "flac" -> R.drawable.ext_music;
            case "mp4", "mkv", "avi", "mov", "webm", "flv" -> R.drawable.ext_video;
            case "jpg", "jpeg", "png", "gif", "bmp", "svg" -> R.drawable.ext_image;
            case "doc", "docx", "txt" -> R.drawable.ext_text;
            case "apk", "apks", "xapk" -> R.drawable.ext_android;
            default -> R.drawable.ext_other;
        };

        if (fileIcon != null) fileIcon.setImageResource(iconRes);

        // Action-button icon by extension. This map has extra cases that the header map lacks: pdf
        // and the exe/msi program icon.
        int actionBtnIconRes = switch (extension) {
            case "zip", "tar", "gz", "rar", "7z" -> R.drawable.file_archive;
            case "mp3", "wav", "ogg", "m4a", "flac" -> R.drawable.file_music;
            case "mp4", "mkv", "avi", "mov", "webm", "flv" -> R.drawable.file_video;
            case "jpg", "jpeg", "png", "gif", "bmp", "svg" -> R.drawable.file_image;
            case "doc", "docx", "txt" -> R.drawable.file_text;
            case "pdf" -> R.drawable.file_text;
            case "apk", "apks", "xapk" -> R.drawable.file_android;
            case "exe", "msi" -> R.drawable.file_program;
            default -> R.drawable.file_other;
        };

        if (actionButtonIcon != null) actionButtonIcon.setImageResource(actionBtnIconRes);

        // Picks the main button's label and handler. Android package extensions get the install
        // label and ActionClickListener2 mode 0. Video and audio extensions, including 3gp, m4v,
        // aac and wma, which the icon maps don't list, open through ActionClickListener mode 6
        // with the extension passed along. Everything else opens through ActionClickListener2 mode
        // 1. Arrow cases do not fall through.
        switch (extension) {
            case "apk", "apks", "xapk" -> { // seri Android
                if (actionButtonText != null) actionButtonText.setText(R.string.install);
                if (actionButton != null) actionButton.setOnClickListener(new ActionClickListener2(this,0));
            }
            case "mp4", "mkv", "avi", "mov", "webm",
                 "flv", "3gp", "m4v" -> {
                if (actionButtonText != null) actionButtonText.setText(R.string.open_file);
                if (actionButton != null) actionButton.setOnClickListener(new ActionClickListener(6, this, extension));
            }
            case "mp3", "wav", "ogg", "m4a", "flac",
                 "aac", "wma" -> {
                if (actionButtonText != null) actionButtonText.setText(R.string.open_file);
                if (actionButton != null) actionButton.setOnClickListener(new ActionClickListener(6, this, extension));
            }
            default -> {
                if (actionButtonText != null) actionButtonText.setText(R.string.open_file);
                if (actionButton != null) actionButton.setOnClickListener(new ActionClickListener2(this,1));
            }
        }

        // --- MUAT IKLAN NATIF JIKA LAYAR TIDAK KECIL ---
        if (getContext() != null && adContainer != null) {
            // Periksa tinggi layar. Jika layar kecil, jangan muat iklan.
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            // Height in dp is pixels divided by density, truncated. For example, 1600 px at
            // density 2.0 is 800 dp. Below 400 dp the container is hidden and getBottomSheetAd is
            // never called, so no cached ad is used.
            int screenHeightDp = (int) (displayMetrics.heightPixels / displayMetrics.density);
            if (screenHeightDp < 400) {
                adContainer.setVisibility(View.GONE);
                Log.d("FileActionBottomSheet", "[BOTTOMSHEET_AD] Screen too small, hiding ad container");
            } else {
                final FrameLayout adFrame = adContainer;

                NativeAdHelper helper = NativeAdHelper.getInstance(getContext());
                // An ad is requested from the helper only when its ads collection is non-empty.
                // getBottomSheetAd can still return null, in which case the container is left
                // empty and only a log line is written.
                if (!helper.ads.isEmpty()) {
                    NativeAd nativeAd = helper.getBottomSheetAd();
                    if (nativeAd == null) {
                        Log.d("FileActionBottomSheet", "[BOTTOMSHEET_AD] No native ad available");
                    } else {
                        Log.d("FileActionBottomSheet", "[BOTTOMSHEET_AD] Displaying rotated native ad");
                        int layoutId = R.layout.native_ad_bottom_sheet;
                        // --- PILIH LAYOUT BERDASARKAN ORIENTASI DAN TINGGI LAYAR ---
                        if (getContext() != null) {
                            // Landscape always uses the compact item_native_ad layout. Portrait
                            // uses the compact layout below 550 dp (for example 500 dp) and
                            // native_ad_bottom_sheet from 550 dp up. This check sits inside the
                            // branch where the height is already at least 400 dp.
                            int orientation = getContext().getResources().getConfiguration().orientation;
                            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                layoutId = R.layout.item_native_ad;
                            } else {
                                android.util.DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                                int screenHeightDpCheck = (int) (metrics.heightPixels / metrics.density);
                                if (screenHeightDpCheck < 550) {
                                    layoutId = R.layout.item_native_ad;
                                } else {
                                    layoutId = R.layout.native_ad_bottom_sheet;
                                }
                            }
                        }
                        // --- AKHIR PEMILIHAN LAYOUT ---
                        // --- BUAT AdView DARI XML YANG DIPILIH ---
                        View adView = LayoutInflater.from(getContext()).inflate(layoutId, adFrame, false);
                        // The inflated root may itself be the NativeAdView, or may contain one
                        // with id native_ad_view. If neither is true, nothing is added and the
                        // container stays empty.
                        NativeAdView nativeAdView;
                        // Cek apakah layout yang di-inflate sudah merupakan NativeAdView atau perlu dicari di dalamnya
                        if (adView instanceof NativeAdView) {
                            nativeAdView = (NativeAdView) adView;
                        } else {
                            nativeAdView = adView.findViewById(R.id.native_ad_view); // Pastikan ID cocok di kedua layout
                        }
                        // --- AKHIR PEMBUATAN AdView ---
                        if (nativeAdView != null) {
                            // --- SESUAIKAN ID VIEW DAN SETELNYA ---
                            // Pastikan ID View di XML cocok dengan apa yang dicari di sini
                            nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headline));
                            // Registering the asset views with the NativeAdView lets the getters
                            // below return them. It also lets the SDK attribute clicks on these
                            // views to the ad.
                            nativeAdView.setBodyView(nativeAdView.findViewById(R.id.ad_body));
                            nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
                            nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_app_icon));
                            nativeAdView.setAdvertiserView(nativeAdView.findViewById(R.id.ad_advertiser));
                            nativeAdView.setStarRatingView(nativeAdView.findViewById(R.id.ad_stars));
                            nativeAdView.setMediaView(nativeAdView.findViewById(R.id.ad_media));
                            // --- SET DATA KE MASING-MASING VIEW ---
                            TextView headlineView = (TextView) nativeAdView.getHeadlineView();
                            TextView bodyView = (TextView) nativeAdView.getBodyView();
                            TextView callToActionView = (TextView) nativeAdView.getCallToActionView();
                            ImageView iconView = (ImageView) nativeAdView.getIconView();
                            TextView advertiserView = (TextView) nativeAdView.getAdvertiserView();
                            RatingBar starRatingView = (RatingBar) nativeAdView.getStarRatingView();
                            com.google.android.gms.ads.nativead.MediaView mediaView = nativeAdView.getMediaView();
                            // Headline, body and call-to-action are set as text without hiding
                            // their views when empty. Only the icon, advertiser, star rating and
                            // media switch to GONE when the ad lacks that asset, so no blank gap
                            // is left.
                            if (headlineView != null) headlineView.setText(nativeAd.getHeadline());
                            if (bodyView != null) bodyView.setText(nativeAd.getBody());
                            if (callToActionView != null) callToActionView.setText(nativeAd.getCallToAction());
                            // Terapkan pola serupa untuk field opsional
                            if (iconView != null) {
                                if (nativeAd.getIcon() != null) {
                                    iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
                                    iconView.setVisibility(View.VISIBLE);
                                } else {
                                    iconView.setVisibility(View.GONE); // Sembunyikan View jika ikon tidak ada
                                }
                            }
                            if (advertiserView != null) {
                                if (nativeAd.getAdvertiser() != null) {
                                    advertiserView.setText(nativeAd.getAdvertiser());
                                    advertiserView.setVisibility(View.VISIBLE); // Pastikan terlihat jika ada datanya
                                } else {
                                    advertiserView.setVisibility(View.GONE); // Sembunyikan View jika data tidak ada
                                }
                            }
                            if (starRatingView != null) {
                                if (nativeAd.getStarRating() != null) {
                                    starRatingView.setRating(nativeAd.getStarRating().floatValue());
                                    starRatingView.setVisibility(View.VISIBLE); // Pastikan terlihat jika ada datanya
                                } else {
                                    starRatingView.setVisibility(View.GONE); // Sembunyikan View jika data tidak ada
                                }
                            }
                            // --- SET MEDIA CONTENT ---
                            if (mediaView != null) {
                                // MediaView renders the ad's media content, an image or video,
                                // when the ad supplies one.
                                if (nativeAd.getMediaContent() != null) {
                                    mediaView.setMediaContent(nativeAd.getMediaContent());
                                    mediaView.setVisibility(View.VISIBLE); // Pastikan terlihat jika ada media
                                } else {
                                    mediaView.setVisibility(View.GONE); // Sembunyikan jika media tidak ada
                                }
                            }
                            // --- AKHIR SET MEDIA CONTENT ---
                            // --- SET NATIVE AD KE AdView UTAMA (INI PENTING) ---
                            nativeAdView.setNativeAd(nativeAd);
                            // --- AKHIR PENGATURAN DATA ---
                            // --- TAMBAHKAN AdView KE ad_container ---
                            adFrame.addView(adView);
                        }
                    }
                }
            }
        }

        // Each secondary button gets ActionClickListener2 with its own mode: share 2, edit 3,
        // favorite 4 and delete 5. A button missing from the layout is simply skipped.
        if (btnShare != null) {
            btnShare.setOnClickListener(new ActionClickListener2(this,2));
        }

        if (btnEdit != null) {
            btnEdit.setOnClickListener(new ActionClickListener2(this, 3));
        }

        if (btnFavorite != null) {
            btnFavorite.setOnClickListener(new ActionClickListener2(this, 4));
        }
        // Sets the starting star state from the favorite lists as they stand when the view is
        // built.
        updateFavoriteButton(btnFavoriteIcon, btnFavoriteText);

        if (btnDelete != null) {
            btnDelete.setOnClickListener(new ActionClickListener2(this,5));
        }

        // getDialog can be null when the fragment is not shown as a dialog, and the instanceof
        // test is false for null as well, so no listener is attached in that case.
        Dialog dialog = getDialog();
        // The show listener is attached only for BottomSheetDialog. Other dialog types open
        // with default behaviour.
        if (dialog instanceof BottomSheetDialog) {
            dialog.setOnShowListener(new BottomSheetShowListener(this, 1));
        }
    }
}
