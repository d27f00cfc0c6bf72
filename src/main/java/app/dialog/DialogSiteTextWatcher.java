/*
 * Copies edits from the DialogSite host, user agent and save path fields into DialogSite static
 * fields, selected by mode, and calls markChanged when a value differs from its stored baseline.
 * Editing the host looks up a SiteRules entry; when one is found, its settings become both the
 * baselines and the live values, and site.onResume is called afterwards. Comparisons ignore case,
 * so changing only letter case marks nothing.
 */
package app.dialog;

import android.text.Editable;
import android.text.TextWatcher;

import com.obdefen.manager.R;
import com.obdefen.manager.dialog.DialogSite;
import com.obdefen.manager.setting.SettingsPref;

import app.download2.SiteRules;

/** TextWatchers for the DialogSite fields, selected by mode. */
public final class DialogSiteTextWatcher implements TextWatcher {

    public final DialogSite site;
    public final int mode;

    public DialogSiteTextWatcher(DialogSite site, int mode) {
        this.site = site;
        this.mode = mode;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public final void afterTextChanged(Editable s) {
        // Mode 1 is the user agent, mode 0 the host and any other mode the save path.
        switch (mode) {
            case 1:
                // User Agent TextWatcher
                DialogSite.userAgent = s.toString().trim();
                if (DialogSite.userAgent.compareToIgnoreCase(DialogSite.currentUserAgent) != 0)
                    site.markChanged();
                DialogSite.currentUserAgent = DialogSite.userAgent;
                break;
            default:
                // Path TextWatcher
                DialogSite.savePath = s.toString().trim();
                // An emptied path field is refilled from pathBackup; setText fires this watcher
                // again, so the refilled text then takes the else branch. When pathBackup is empty
                // too, the empty path is kept and compared as usual.
                if(DialogSite.savePath.length()==0 && DialogSite.pathBackup.length()!=0){
                    site.pathEdit.setText(DialogSite.pathBackup);
                }
                else {
                    if (DialogSite.savePath.compareToIgnoreCase(DialogSite.defaultSavePath) != 0)
                        site.markChanged();
                    DialogSite.defaultSavePath = DialogSite.savePath;
                }
                break;
            case 0:
                // Host TextWatcher
                DialogSite.hostName = s.toString().trim();
                // A null result shows the add icon and skips onResume, so the live limits keep
                // their previous values.
                DialogSite.currentHost = SiteRules.findByHost(DialogSite.hostName);

                if (DialogSite.currentHost == null)
                    site.addButtonIcon.setImageResource(R.drawable.menu_add);
                else {
                    if (DialogSite.currentHost != null) {
                        // An entry whose pattern equals the typed host, ignoring case, is the
                        // site's own rule, so the icon offers removal and dirty is cleared. A
                        // match with a different pattern offers creating a rule and sets dirty.
                        if (DialogSite.currentHost.hostPattern.compareToIgnoreCase(DialogSite.hostName) == 0) {
                            site.addButtonIcon.setImageResource(R.drawable.stat_remove);
                            DialogSite.dirty = false;
                        } else {
                            site.addButtonIcon.setImageResource(R.drawable.stat_create);
                            DialogSite.dirty = true;
                        }

                        // The rule fills both the saved baselines and the live values, so the
                        // listeners see no change until the user edits. maxLoads feeds the load
                        // limit, chunkCount the thread count and speedLimit the speed limit.
                        DialogSite.currentUserAgent = DialogSite.currentHost.source;
                        DialogSite.defaultSavePath = DialogSite.currentHost.savePath;
                        DialogSite.savedLoadLimit = DialogSite.currentHost.maxLoads;
                        DialogSite.savedThreadCount = DialogSite.currentHost.chunkCount;
                        DialogSite.savedSpeedLimit = DialogSite.currentHost.speedLimit;
                        // A stored speed limit of 0 is replaced by SettingsPref.currentSpeed()
                        // before the live value is copied, so the speed seek bar gets that setting
                        // too.
                        if (DialogSite.savedSpeedLimit == 0)
                            DialogSite.savedSpeedLimit = SettingsPref.currentSpeed();

                        DialogSite.userAgent = DialogSite.currentUserAgent;
                        DialogSite.savePath = DialogSite.defaultSavePath;
                        DialogSite.loadLimit = DialogSite.savedLoadLimit;
                        DialogSite.threadCount = DialogSite.savedThreadCount;
                        DialogSite.speedLimit = DialogSite.savedSpeedLimit;
                    }

                    // Runs only when a rule was found, after every live value has been set, so the
                    // refresh sees the rule's values.
                    site.onResume();
                }
                break;
        }
    }

    private void unusedEditOne(int s, int start, int before, CharSequence count) {}
    private void unusedEditTwo(int s, int start, int before, CharSequence count) {}
    private void unusedEditThree(int s, int start, int before, CharSequence count) {}
    private void unusedEditFour(int s, int start, int before, CharSequence count) {}
    private void unusedEditFive(int s, int start, int before, CharSequence count) {}
    private void unusedEditSix(int s, int start, int before, CharSequence count) {}
}
