/*
 * Reacts to edits of the DownloadEditor address field (mode 0) and name field (any other mode),
 * keeping buttons, warnings and the derived state in DownloadEditor statics in step with the text.
 * An address edit resets what an earlier probe found and, when allowed, starts a FileRenameTask
 * that resolves the link in the background. A name edit works out the target file path, then
 * checks the download list and the file system for a clash and shows the matching repeat layout
 * and warning.
 */
package app.dialog;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.obdefen.manager.R;
import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.setting.SettingsPref;

import java.io.File;

import app.download2.DownloadTask;
import app.download2.DownloadQuery;
import app.download2.SiteRules;
import app.util.AppUtils;

/** TextWatchers for the DownloadEditor address and name fields, selected by mode. */
public final class DownloadEditorTextWatcher implements TextWatcher {

    public final DownloadEditor editor;
    public final int mode;

    public DownloadEditorTextWatcher(DownloadEditor editor, int mode) {
        this.editor = editor;
        this.mode = mode;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public final void afterTextChanged(Editable s) {
        switch (mode) {
            case 0: {
                String addressText = DownloadEditor.getAddressText();
                editor.updateButtonStates();
                // The name is filled from the address only while it is empty, so a name the user
                // typed is not replaced by later address edits.
                if (addressText.length() != 0 && DownloadEditor.getNameText().length() == 0)
                    DownloadEditor.setNameText(AppUtils.extractFileName(addressText));
                DownloadEditor.loadButton.setText(editor.getString(R.string.edtload));
                // Every address change drops what an earlier probe found: the load button label,
                // pending flag, hint, expected size and connection count go back to their
                // defaults.
                DownloadEditor.pendingFlag = false;
                DownloadEditor.urlHint = "";
                DownloadEditor.expectedSize = 0;
                DownloadEditor.connectionCount = 0;
                // refererMode is 1 only when backupUrl holds seven characters or more; a null
                // backupUrl gives 0.
                DownloadEditor.refererMode = (DownloadEditor.backupUrl != null && DownloadEditor.backupUrl.length() >= 7) ? 1 : 0;
                // Only an address of seven characters or more that isUrl accepts shows the web
                // view button; anything else hides it.
                if (addressText.length() >= 7 && AppUtils.isUrl(addressText)) {
                    DownloadEditor.webViewButton.setVisibility(View.VISIBLE);
                    if (DownloadEditor.isHls) {
                        DownloadEditor.loadButton.setEnabled(true);
                    } else if (SettingsPref.requestInfoOnIntercept && DownloadEditor.currentItem == null
                            && DownloadEditor.activeItem == null && AppUtils.isNetworkAvailable()) {
                        // The probe runs only with the request-info setting on, no item being
                        // edited or probed, and a network available; HLS links skip it and just
                        // enable loading. The widgets switch to a progress state before the thread
                        // starts.
                        DownloadEditor.cancelActiveItem();
                        DownloadEditor.progressBar.setVisibility(View.VISIBLE);
                        DownloadEditor.nameListButton.setVisibility(View.GONE);
                        DownloadEditor.sizeText.setVisibility(View.GONE);
                        if (DownloadEditor.fileRepeatLayout != null)
                            DownloadEditor.fileRepeatLayout.setVisibility(View.GONE);
                        // Mode 1 of FileRenameTask resolves the link off the main thread and posts
                        // the result back to the address field.
                        new FileRenameTask(addressText, 1).start();
                    }
                } else {
                    DownloadEditor.webViewButton.setVisibility(View.GONE);
                }
                break;
            }
            default: {
                String nameText = DownloadEditor.getNameText();
                editor.updateButtonStates();
                boolean noAddress = DownloadEditor.getAddressText().length() == 0;
                // The name list button is hidden when there is no address, or when the name equals
                // the one taken from the address and either no hint exists or it matches urlHint.
                // Example: an address ending in a.zip, name a.zip and an empty hint hide it; name
                // b.zip shows it.
                boolean nameConflict = nameText.compareTo(AppUtils.extractFileName(DownloadEditor.getAddressText())) == 0
                        && (DownloadEditor.urlHint.length() == 0 || nameText.compareTo(DownloadEditor.urlHint) == 0);
                boolean hideNameList = noAddress || nameConflict;
                DownloadEditor.nameListButton.setVisibility(hideNameList ? View.GONE : View.VISIBLE);
                // Clash checks run only for a new item (currentItem null) with both fields filled;
                // otherwise the button is just labelled for editing.
                if (DownloadEditor.currentItem == null && nameText.length() != 0 && !noAddress) {
                    // A throwaway task yields the save folder and cookie that SiteRules gives this
                    // address and name, without adding anything to the list.
                    DownloadTask probe = new DownloadTask();
                    probe.setUrlAndName(DownloadEditor.getAddressText(), nameText);
                    DownloadEditor.currentFolder = android.support.v4.media.e_2.E(SiteRules.resolveSavePath(probe), "/", nameText);
                    DownloadEditor.currentReferer = probe.cookie;
                    DownloadEditor.existingItem = DownloadQuery.findByTitle(nameText);
                    // Name already in the list: the add button becomes refresh. With no non-empty
                    // file at the target, the load-repeat layout shows, with a different message
                    // when the address itself is also listed; a non-empty file shows the
                    // file-repeat layout instead.
                    if (DownloadEditor.existingItem != null) {
                        DownloadEditor.addButton.setText(editor.getString(R.string.refresh));
                        DownloadEditor.existingFile = new File(DownloadEditor.currentFolder);
                        if (!DownloadEditor.existingFile.isFile() || DownloadEditor.existingFile.length() <= 0) {
                            DownloadEditor.addressField.setMaxLines(3);
                            DownloadEditor.nameField.dismissDropDown();
                            DownloadEditor.loadRepeatLayout.setVisibility(View.VISIBLE);
                            DownloadEditor.fileRepeatLayout.setVisibility(View.GONE);
                            AppUtils.showStatusRes(DownloadQuery.findByName(DownloadEditor.getAddressText()) != null
                                    ? R.string.link_already_in_list
                                    : R.string.file_exists_in_list_warning);
                        } else {
                            DownloadEditor.addressField.setMaxLines(3);
                            DownloadEditor.nameField.dismissDropDown();
                            DownloadEditor.loadRepeatLayout.setVisibility(View.GONE);
                            DownloadEditor.fileRepeatLayout.setVisibility(View.VISIBLE);
                            AppUtils.showStatusRes(R.string.file_exists_in_folder_warning);
                        }
                    } else {
                        DownloadEditor.addButton.setText(editor.getString(R.string.edtadds));
                        DownloadEditor.existingFile = new File(DownloadEditor.currentFolder);
                        // Name not in the list: only a non-empty file already at the target path
                        // warns; an empty or absent file hides both repeat layouts.
                        if (!DownloadEditor.existingFile.isFile() || DownloadEditor.existingFile.length() <= 0) {
                            DownloadEditor.addressField.setMaxLines(3);
                            DownloadEditor.loadRepeatLayout.setVisibility(View.GONE);
                            DownloadEditor.fileRepeatLayout.setVisibility(View.GONE);
                        } else {
                            DownloadEditor.addressField.setMaxLines(3);
                            DownloadEditor.nameField.dismissDropDown();
                            DownloadEditor.loadRepeatLayout.setVisibility(View.GONE);
                            DownloadEditor.fileRepeatLayout.setVisibility(View.VISIBLE);
                            AppUtils.showStatusRes(R.string.file_exists_in_folder_warning);
                        }
                    }
                } else {
                    DownloadEditor.addButton.setText(editor.getString(R.string.edtedit));
                }
                break;
            }
        }
    }

    private void unusedEditOne(int s, int start, int before, CharSequence count) {}
    private void unusedEditTwo(int s, int start, int before, CharSequence count) {}
    private void unusedEditThree(int s, int start, int before, CharSequence count) {}
    private void unusedEditFour(int s, int start, int before, CharSequence count) {}
}
