package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obdefen.manager.R;

import app.action.LanguageEntry;
import app.drawer.ActionClickListener;
import app.util.DownloadUtils;

/**
 * The language chooser: one row per language. Picking a language other than the current one
 * closes the dialog and hands the code to callback.
 */
public final class PermissionDialog {
    public final Activity activity;
    public SuggestionCallback callback;
    /**
     * The language in use when the dialog was made.
     */
    public final String selectedValue;
    public Dialog dialog;

    public PermissionDialog(Activity activity) {
        this.activity = activity;
        this.selectedValue = DownloadUtils.getSelectedLanguage(activity);
    }

    public void show() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (LanguageEntry entry : DownloadUtils.getLanguageOptions()) {
            SuggestionView row = new SuggestionView(activity, this, entry);
            row.setOnClickListener(new ActionClickListener(8, row, entry));
            rows.addView(row);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(rows);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.language)
                .setView(scroll)
                .setNegativeButton(R.string.canc, null)
                .show();
    }
}
