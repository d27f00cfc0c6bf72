package app.action2;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.util.AppUtils;
import com.obdefen.manager.activity.WebActivity;
import com.obdefen.manager.dialog.DownloadEditor;

/**
 * Kind 0 handles focus on the web search field. Any other kind selects the file name in the
 * download editor when it gains focus.
 */
public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final int kind;

    public FocusChangeListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (kind) {
            case 0:
                WebActivity.setSearchFocus(hasFocus);
                // While search has focus, the stop/clear button replaces the refresh button.
                if (hasFocus) {
                    WebActivity.stopIcon.setVisibility(View.VISIBLE);
                    WebActivity.refreshClearIcon.setVisibility(View.GONE);
                } else {
                    WebActivity.stopIcon.setVisibility(View.GONE);
                    WebActivity.refreshClearIcon.setVisibility(View.VISIBLE);
                }
                break;
            default:
                if (hasFocus) {
                    String fileName = DownloadEditor.getNameText();
                    // An empty name is skipped. For "clip.mp4" the selection is 0..4, which is
                    // "clip". A name without a dot is left unselected.
                    if (AppUtils.nameLength(fileName) != 0) {
                        try {
                            // Select the name without its extension and open the keyboard
                            int dot = fileName.lastIndexOf(".");
                            if (dot >= 0) {
                                DownloadEditor.nameField.setSelection(0, dot);
                            }
                            ((InputMethodManager) AppUtils.appContext.getSystemService("input_method"))
                                    .showSoftInput(DownloadEditor.nameField, 0);
                        } catch (Throwable e) {
                        }
                    }
                }
                break;
        }
    }
}
