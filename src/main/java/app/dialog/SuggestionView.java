/*
 * Builds one horizontal, clickable language row from a LanguageEntry and keeps its
 * PermissionDialog as owner. The flag, the label and, for the language in use when the dialog was
 * made, a check mark are added in that order.
 */
package app.dialog;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdefen.manager.R;

import app.action.LanguageEntry;

/**
 * One row of the language dialog: flag, name, and a check mark on the current language.
 */
public final class SuggestionView extends LinearLayout {
    public final PermissionDialog owner;

    public SuggestionView(Context context, PermissionDialog owner, LanguageEntry entry) {
        super(context);
        this.owner = owner;
        // Sizes are given in dp and turned into pixels by the screen density; at density 2.0, pad
        // is 24 px and the flag 64 by 48 px.
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(pad, pad, pad, pad);
        setClickable(true);

        ImageView flag = new ImageView(context);
        flag.setImageResource(entry.iconRes);
        addView(flag, new LayoutParams((int) (32 * density), (int) (24 * density)));

        TextView label = new TextView(context);
        label.setText(entry.label);
        label.setTextSize(16);
        label.setPadding(pad, 0, pad, 0);
        // Zero width with weight 1 lets the label fill the space between the flag and the check
        // mark.
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

        if (entry.code.equals(owner.selectedValue)) {
            ImageView check = new ImageView(context);
            check.setImageResource(R.drawable.ic_check_circle);
            addView(check, new LayoutParams((int) (20 * density), (int) (20 * density)));
        }
    }
}
