/*
 * RecyclerView adapter with two row kinds, chosen by the constructor. The FadeAnimator constructor
 * sets mode 0 and shows DetectedMedia download rows over a list its caller owns. The LinkCallback
 * constructor sets mode 1 and shows UrlTarget suggestions over its own list, which setItems
 * replaces. Binding formats each row's name, type and size, then attaches ItemClickListener or
 * ItemClickListener2 instances that carry the holder, the item and a per-button mode.
 */
package app.browser.ui;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.action.FadeAnimator;

import com.obdefen.manager.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ResultListAdapter extends RecyclerView.Adapter {
    /**
     * In mode 0 this is the caller's list, so the caller can change it and notify; setItems swaps
     * the reference instead.
     */
    public List items;
    public final Object listener;
    /**
     * 0 selects download rows with DetectedMedia items; any other value selects suggestion rows
     * with UrlTarget items, which decides both the holder class and how items are cast.
     */
    public final int mode;

    public ResultListAdapter(ArrayList items, FadeAnimator listener) {
        this.mode = 0;
        this.items = items;
        this.listener = listener;
    }

    public ResultListAdapter(LinkCallback callback) {
        this.mode = 1;
        this.items = new ArrayList();
        this.listener = callback;
    }

    @Override
    public final int getItemCount() {
        switch (mode) {
            case 0: return items.size();
            default: return items.size();
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate;
        switch (mode) {
            case 0:
                inflate = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_download_scanner, parent, false);
                return new DownloadViewHolder(this, inflate);
            default:
                inflate = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_search_suggestion, parent, false);
                return new SuggestionViewHolder(this, inflate);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        List itemList;
        switch (mode) {
        case 0: {
        DownloadViewHolder downloadViewHolder = (DownloadViewHolder) holder;
        itemList = this.items;
        // Positions out of range and null entries leave the recycled row showing whatever it was
        // last bound to.
        if (position >= 0 && position < itemList.size()) {
        DetectedMedia detectedMedia = (DetectedMedia) itemList.get(position);
        if (detectedMedia != null) {
        boolean isManifest;
        ImageView downloadButton = downloadViewHolder.btn_download;
        ImageView playButton = downloadViewHolder.playButton;
        TextView sizeView = downloadViewHolder.sizeView;
        String url = detectedMedia.url;
        String type = detectedMedia.label;
        ImageView iconView = downloadViewHolder.iconView;
        // A null label throws a NullPointerException here.
        type.getClass();

        int iconRes;
        // "stream" and "video" share the video icon; any unknown label gets the generic icon.
        switch (type) {
        case "stream":case "video": iconRes = R.drawable.ext_video; break;
        case "archive": iconRes = R.drawable.ext_archive; break;
        case "apk": iconRes = R.drawable.ext_android; break;
        case "audio": iconRes = R.drawable.ext_music; break;
        case "document": iconRes = R.drawable.ext_text; break;
        default: iconRes = R.drawable.ext_other; break;
        }

        iconView.setImageResource(iconRes);
        // File name: last path segment of the URL without its query, URL-decoded
        String text = "Download";
        try {
        text = url.split("\\?")[0];
        int slash = text.lastIndexOf('/');
        if (slash >= 0 && slash < text.length() - 1) text = URLDecoder.decode(text.substring(slash + 1), "UTF-8").replace("+", "_").replace(" ", "_");
        else text = "Download";
        }
        catch (Exception e) {
        e.printStackTrace();
        text = "Download";
        }

        TextView titleView = downloadViewHolder.titleView;
        if (text == null) text = "Download";
        titleView.setText(text);
        String typeText = "File";

        // The text variable is reused for the type label. A non-empty extension wins over it, so
        // extension mp4 shows MP4 rather than Video.
        switch (type) {
        case "archive": text = "Archive"; break;
        case "apk": text = "APK"; break;
        case "audio": text = "Audio"; break;
        case "stream": text = "Stream"; break;
        case "video": text = "Video"; break;
        case "document": text = "Document"; break;
        default: text = "File"; break;
        }

        text = (detectedMedia.extension != null && !detectedMedia.extension.isEmpty()) ? detectedMedia.extension.toUpperCase() : text;

        TextView typeView = downloadViewHolder.typeView;
        if (text != null) typeText = text;
        typeView.setText(typeText);
        String sizeText;
        // Sizes of zero or less hide the size view rather than showing empty text.
        if (sizeView != null) {

        long size = detectedMedia.fileSize;
        if (size > 0) {
        if (size <= 0) {
        sizeText = "";
        }
        else {
        Locale locale = Locale.ENGLISH;
        // Units are binary: 1536 bytes shows 1.5 KB and 5242880 bytes shows 5.0 MB. Locale.ENGLISH
        // keeps a dot as the decimal separator.
        if (size < 1024) sizeText = size + " B";
        else if (size < 1048576) sizeText = String.format(locale, "%.1f KB", Double.valueOf(size / 1024.0));
        else if (size < 1073741824) sizeText = String.format(locale, "%.1f MB", Double.valueOf(size / 1.048576E6));
        else sizeText = String.format(locale, "%.2f GB", Double.valueOf(size / 1.073741824E9));
        }
        sizeView.setText(sizeText);
        sizeView.setVisibility(0);
        } else {
        sizeView.setVisibility(8);
        }

        }

        TextView urlView = downloadViewHolder.urlView;
        if (url == null) url = "";

        // URLs longer than 60 characters are cut to 57 plus "...", so the shown text never exceeds
        // 60 characters.
        String shortUrl = url.length() > 60 ? url.substring(0, 57) + "..." : url;
        urlView.setText(shortUrl);
        ImageView deepScanStar = downloadViewHolder.deepScanStar;
        if (deepScanStar != null) {
        // The star is shown only for items whose ignored flag is set.
        deepScanStar.setVisibility(detectedMedia.ignored ? 0 : 8);
        }

        String extension = detectedMedia.extension;

        // HLS (m3u8) and DASH (mpd) manifests are recognised by extension, ignoring case.
        isManifest = (extension != null ? extension.toLowerCase() : "").equals("m3u8") || (extension != null ? extension.toLowerCase() : "").equals("mpd");

        boolean apiSupported = Build.VERSION.SDK_INT >= 24;
        boolean isMedia = "video".equals(type) || "audio".equals(type) || "stream".equals(type);

        // Play is visible only for the video, audio and stream labels, but its listener is
        // attached either way.
        if (playButton != null) {
        playButton.setVisibility(isMedia ? 0 : 8);
        playButton.setOnClickListener(new ItemClickListener(downloadViewHolder, detectedMedia, 0));
        }

        if (downloadButton != null) {

        // The download button is hidden for selected items. It is shown for non-manifest items on
        // any API level, but for manifests only from API 24 up. Otherwise it is hidden, and the
        // listener is attached only when the button is shown.
        if (detectedMedia.selected) {
        downloadButton.setVisibility(8);
        }
        else if (!isManifest || apiSupported) {
        downloadButton.setVisibility(0);
        downloadButton.setOnClickListener(new ItemClickListener(downloadViewHolder, detectedMedia, 1));
        }
        else {
        downloadButton.setVisibility(8);
        }

        }

        // Clicking the whole row uses mode 2; modes 0 and 1 belong to the play and download
        // buttons.
        downloadViewHolder.itemView.setOnClickListener(new ItemClickListener(downloadViewHolder, detectedMedia, 2));
        }
        }
        break;
        }
        default: {
        SuggestionViewHolder suggestionViewHolder = (SuggestionViewHolder) holder;
        if (position >= 0 && position < this.items.size()) {
        UrlTarget urlTarget = (UrlTarget) this.items.get(position);
        if (urlTarget != null) {
        String subtitle = urlTarget.title;
        ImageView icon = suggestionViewHolder.icon;
        TextView urlView = suggestionViewHolder.url;
        // The suggestion's url field is the main text; its title becomes the second line, which is
        // hidden when null or empty.
        suggestionViewHolder.title.setText(urlTarget.url);
        if (subtitle == null || subtitle.isEmpty()) {
        urlView.setVisibility(8);
        }
        else {
        urlView.setText(subtitle);
        urlView.setVisibility(0);
        }
        // Kind 1 gets the web icon; any other kind gets the search icon.
        if (urlTarget.kind == 1) {
        icon.setImageResource(R.drawable.ic_web);
        }
        else {
        icon.setImageResource(R.drawable.ic_search);
        }
        // A row click uses mode 0 and the insert button uses mode 1, both carrying the same
        // UrlTarget.
        suggestionViewHolder.itemView.setOnClickListener(new ItemClickListener2(suggestionViewHolder, urlTarget, 0));
        suggestionViewHolder.insertButton.setOnClickListener(new ItemClickListener2(suggestionViewHolder, urlTarget, 1));
        }
        }
        break;
        }
        }
    }

    /**
     * Stores the given reference rather than a copy, so later changes to that list appear at the
     * next bind or notify.
     */
    public void setItems(List list) {
        this.items = list;
        notifyDataSetChanged();
    }
}
