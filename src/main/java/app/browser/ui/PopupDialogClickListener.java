/*
 * Handles three popup-related clicks chosen by constructor: always allow the popup's domain and
 * open it, open it once, or store the popup handling mode picked from radio buttons. The fields
 * are typed loosely (Object, KeyEvent.Callback) so that one class can hold either a bottom sheet
 * with a checkbox and strings or three radio buttons with an AlertDialog. onClick casts them back
 * according to mode, so each constructor fixes which casts are valid.
 */
package app.browser.ui;

import androidx.appcompat.app.AlertDialog;

import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

import java.util.HashSet;

/**
 * Generic click listener for popup-related dialog actions.
 */
public final class PopupDialogClickListener implements View.OnClickListener {
    /**
     * 0 = always allow, 1 = allow once, 2 = apply the selected popup mode; set only by the
     * constructors.
     */
    public final int mode;

    public final BrowserActivity activity;
    public final KeyEvent.Callback dialog;
    public final Object url;
    public final Object host;
    public final KeyEvent.Callback checkBox;

    public PopupDialogClickListener(BrowserActivity activity, com.google.android.material.bottomsheet.BottomSheetDialog dialog, String url, CheckBox checkBox, String host) {
        this.activity = activity;
        this.dialog = dialog;
        this.url = url;
        this.checkBox = checkBox;
        this.host = host;
        this.mode = 0;
    }

    /**
     * This overload differs from the first only in argument order (checkBox before url), which is
     * what selects mode 1.
     */
    public PopupDialogClickListener(BrowserActivity activity, com.google.android.material.bottomsheet.BottomSheetDialog dialog, CheckBox checkBox, String url, String host) {
        this.activity = activity;
        this.dialog = dialog;
        this.checkBox = checkBox;
        this.url = url;
        this.host = host;
        this.mode = 1;
    }

    /**
     * Here dialog, url and host hold the smart, block-JS and block-all radio buttons, and checkBox
     * holds the AlertDialog to dismiss.
     */
    public PopupDialogClickListener(BrowserActivity activity, RadioButton dialog, RadioButton url, RadioButton host, AlertDialog checkBox) {
        this.activity = activity;
        this.dialog = dialog;
        this.url = url;
        this.host = host;
        this.checkBox = checkBox;
        this.mode = 2;
    }

    @Override
    public void onClick(View view) {
        // 0 = always allow popup, 1 = allow popup once, otherwise apply the selected popup mode
        switch (mode) {
            case 0:
                String urlStr = (String) url;
                CheckBox cb = (CheckBox) checkBox;
                String hostStr = (String) host;

                com.google.android.material.bottomsheet.BottomSheetDialog dlg = (com.google.android.material.bottomsheet.BottomSheetDialog) dialog;

                // The sheet is dismissed before the domain lists are changed and the URL is
                // opened.
                dlg.dismiss();

                // Add domain to allowed list
                PopupBlocker blocker = activity.adController;
                String domain = PopupBlocker.extractDomain(urlStr);
                if (domain != null && !domain.isEmpty()) {
                    // Either set may still be null, so both are created before use. The domain is
                    // added to the allowed set and removed from the blocked set, so it ends up in
                    // only one of them, and then it is saved.
                    if (blocker.blockedDomains == null) {
                        blocker.blockedDomains = new HashSet<>();
                    }
                    if (blocker.allowedDomains == null) {
                        blocker.allowedDomains = new HashSet<>();
                    }
                    blocker.allowedDomains.add(domain);
                    blocker.blockedDomains.remove(domain);
                    blocker.save();
                }

                // Allow the popup now
                boolean isDownload = cb != null && cb.isChecked();
                activity.openUrlInTab(urlStr, hostStr, isDownload);
                Toast.makeText(activity, R.string.popup_always_allowed_toast, Toast.LENGTH_SHORT).show();
                break;
            case 1:
                com.google.android.material.bottomsheet.BottomSheetDialog popupDialog = (com.google.android.material.bottomsheet.BottomSheetDialog) dialog;
                CheckBox popupCheckBox = (CheckBox) checkBox;
                String popupUrl = (String) url;
                String popupHost = (String) host;
                // Allow popup button click
                popupDialog.dismiss();
                boolean download = popupCheckBox != null && popupCheckBox.isChecked();
                activity.openUrlInTab(popupUrl, popupHost, download);
                Toast.makeText(activity, R.string.popup_allowed_toast, Toast.LENGTH_SHORT).show();
                break;
            default:
                RadioButton rbSmart = (RadioButton) dialog;
                RadioButton rbBlockJs = (RadioButton) url;
                RadioButton rbBlockAll = (RadioButton) host;
                AlertDialog modeDialog = (AlertDialog) checkBox;
                try {
                    // Mapping: smart gives 1, block JS gives 3, block all gives 4, and when none
                    // of these is checked the result is 2 with the strict text. Smart relies on
                    // the initial value 1 while swapping only the text.
                    int selectedMode = 1;
                    String modeText = activity.getString(R.string.popup_mode_strict);
                    if (rbSmart != null && rbSmart.isChecked()) {
                        modeText = activity.getString(R.string.popup_mode_smart);
                    } else if (rbBlockJs != null && rbBlockJs.isChecked()) {
                        modeText = activity.getString(R.string.popup_mode_block_js);
                        selectedMode = 3;
                    } else if (rbBlockAll != null && rbBlockAll.isChecked()) {
                        modeText = activity.getString(R.string.popup_mode_block_all);
                        selectedMode = 4;
                    } else {
                        selectedMode = 2;
                    }
                    PopupBlocker popupBlocker = activity.adController;
                    // A missing blocker skips saving, but the label, toast and dismissal still
                    // happen.
                    if (popupBlocker != null) {
                        popupBlocker.handlingMode = selectedMode;
                        popupBlocker.save();
                    }
                    TextView modeLabel = activity.findViewById(R.id.tv_popup_mode_label);
                    if (modeLabel != null) {
                        modeLabel.setText(modeText);
                    }
                    Toast.makeText(activity, modeText, Toast.LENGTH_SHORT).show();
                    modeDialog.dismiss();
                } catch (Exception e) {
                    // The dialog is closed even if reading the choice or saving fails.
                    modeDialog.dismiss();
                }
                break;
        }
    }
}
