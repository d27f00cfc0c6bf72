/*
 * Builds the long-press bottom sheet from fields that the caller fills before it is shown.
 * onCreateView reads those fields once to lay out a header and one row per available action. Each
 * row hands this fragment and its action number to ContextMenuClickListener. copyToClipboard is
 * the shared helper for copy actions, and getTheme follows the system night mode.
 */
package app.browser.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.obdefen.manager.R;

import extractor.PageContextCallback;

/**
 * Long-press menu of a page link or image. Each row runs ContextMenuClickListener with its action:
 * image rows 0, 3, 4, 5; link rows 6, 7, 1, 2, 8 and 9 (copy the link text, when there is one).
 */
public final class ContextMenuDialog extends BottomSheetDialogFragment {
    public PageContextCallback listener;
    /**
     * All four may be null. If both URLs are null, the sheet shows only an empty header.
     */
    public String linkUrl;
    public String linkTitle;
    public String imageUrl;
    public String imageTitle;

    @Override
    public final int getTheme() {
        // 48 masks the night-mode bits of uiMode; 32 means night mode is on.
        return (getResources().getConfiguration().uiMode & 48) == 32 ? R.style.BottomSheetDialogThemeDark : R.style.BottomSheetDialogThemeLight;
    }

    public final void copyToClipboard(String text) {
        Context context = getContext();
        // The context is null once the fragment is detached, and a null text would only put an
        // empty clip on the clipboard.
        if (context == null || text == null) return;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    private void addRow(LinearLayout list, int label, int action) {
        TextView row = new TextView(list.getContext());
        // 16 dp converted to pixels; at density 2.0 this gives 32 px on every side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setText(label);
        row.setOnClickListener(new ContextMenuClickListener(this, action));
        list.addView(row);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        TextView header = new TextView(inflater.getContext());
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        // The bottom padding is half the rest, for example 16 px at density 2.0.
        header.setPadding(pad, pad, pad, pad / 2);
        header.setSingleLine();
        // A middle ellipsis keeps both the start and the end of a long URL visible.
        header.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        header.setText(this.linkUrl != null ? this.linkUrl : this.imageUrl);
        list.addView(header);
        // An image inside a link gets both groups, with the image rows first.
        if (this.imageUrl != null) {
            addRow(list, R.string.context_open_image, 0);
            addRow(list, R.string.context_copy_image_url, 3);
            addRow(list, R.string.context_download_image, 4);
            addRow(list, R.string.context_save_image, 5);
        }
        if (this.linkUrl != null) {
            addRow(list, R.string.context_open_new_tab, 6);
            addRow(list, R.string.context_open_incognito, 7);
            addRow(list, R.string.context_download_link, 1);
            addRow(list, R.string.share, 2);
            addRow(list, R.string.context_copy_link, 8);
            // Offered only when the link has visible text to copy.
            if (this.linkTitle != null && !this.linkTitle.isEmpty()) {
                addRow(list, R.string.context_copy_text, 9);
            }
        }
        return list;
    }
}
