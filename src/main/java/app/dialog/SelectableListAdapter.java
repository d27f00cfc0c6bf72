/*
 * Draws DownloadEditor's string choices as padded text rows and highlights any row whose text
 * equals the selected value with a rounded background. The darkTheme flag picks the background
 * shade and the text color. Each call builds a new FrameLayout and TextView on
 * DownloadEditor.createdInstance and ignores convertView, so the row layout passed to the
 * constructor is not used for display.
 */
package app.dialog;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obdefen.manager.dialog.DownloadEditor;

public final class SelectableListAdapter extends ArrayAdapter<String> {
    public final String selectedItem;
    public final boolean darkTheme;

    public SelectableListAdapter(DownloadEditor context, String[] items, String selected, boolean dark) {
        super(context, android.R.layout.simple_list_item_1, android.R.id.text1, items);
        this.selectedItem = selected;
        this.darkTheme = dark;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        FrameLayout container = new FrameLayout(DownloadEditor.createdInstance);
        TextView textView = new TextView(DownloadEditor.createdInstance);

        String item = getItem(position);
        // A null item returns the empty container, because getView must return a view.
        if (item == null) return container;

        // Line breaks become spaces so an entry stays on one row, e.g. a\nb shows as "a b"; the
        // unchanged item is still what gets compared with selectedItem.
        String cleanName = item.replace("\n", " ").replace("\r", " ");
        textView.setText(cleanName);
        textView.setTextSize(16);
        // Padding, margins and corner radius are raw pixel values, not dp, so they look smaller on
        // denser screens.
        textView.setPadding(40, 30, 40, 30);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(40, 10, 40, 10);
        textView.setLayoutParams(params);

        // The match uses equals on the full string, so every row with the same text as
        // selectedItem is highlighted.
        if (item.equals(selectedItem)) {
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setCornerRadius(24);

            if (darkTheme) {
                shape.setColor(0xFF424242);
                textView.setTextColor(Color.WHITE);
            } else {
                shape.setColor(0xFFE0E0E0);
                textView.setTextColor(Color.BLACK);
            }
            textView.setBackground(shape);

        } else {
            textView.setBackground(null);
            if (darkTheme) {
                textView.setTextColor(Color.WHITE);
            } else {
                textView.setTextColor(Color.BLACK);
            }
        }

        container.addView(textView);
        return container;
    }
}
