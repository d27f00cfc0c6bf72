/*
 * Holds the views of one download row in a RecyclerView list. The constructor looks up the icon,
 * the title, type, size and URL texts, the deep-scan star, and the play and download buttons once.
 * Binding code then reads these public final fields instead of searching the view tree on every
 * bind. The holder also keeps the adapter that created it.
 */
package app.browser.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obdefen.manager.R;

public final class DownloadViewHolder extends RecyclerView.ViewHolder {

    /**
     * Adapter that created this holder, as passed to the constructor.
     */
    public final ResultListAdapter owner;
    public final ImageView iconView;
    public final TextView titleView;
    public final TextView typeView;
    public final TextView sizeView;
    public final TextView urlView;

    public final ImageView deepScanStar;
    public final ImageView playButton;
    public final ImageView btn_download;

    /**
     * Each cast assumes the row layout declares these ids with these widget types. A missing id
     * leaves its field null instead of failing here.
     */
    public DownloadViewHolder(ResultListAdapter owner, View itemView) {
        super(itemView);

        this.owner = owner;

        // findViewById(R.id.iv_icon)
        this.iconView = (ImageView) itemView.findViewById(R.id.iv_icon);

        // findViewById(R.id.tv_title)
        this.titleView = (TextView) itemView.findViewById(R.id.tv_title);

        // findViewById(R.id.tv_type)
        this.typeView = (TextView) itemView.findViewById(R.id.tv_type);

        // findViewById(R.id.tv_size)
        this.sizeView = (TextView) itemView.findViewById(R.id.tv_size);

        // findViewById(R.id.tv_url)
        this.urlView = (TextView) itemView.findViewById(R.id.tv_url);

        // findViewById(R.id.iv_deep_scan_star)
        this.deepScanStar = (ImageView) itemView.findViewById(R.id.iv_deep_scan_star);

        // findViewById(R.id.btn_play)
        this.playButton = (ImageView) itemView.findViewById(R.id.btn_play);

        // findViewById(R.id.btn_download)
        this.btn_download = (ImageView) itemView.findViewById(R.id.btn_download);
    }
}
