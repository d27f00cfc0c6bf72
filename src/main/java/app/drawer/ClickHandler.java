/*
 * Handles drawer clicks and chooses the action by type: 0 opens the language dialog, 1 the theme
 * chooser and 2 the download-folder picker, and any other value posts a drawer task and adds a
 * browser shortcut. Each action runs only when the matching callback field on the DrawerMenu owner
 * is non-null, and it takes its MainActivity from that callback. The folder picker keeps its state
 * in PathPreference static fields. It fills the host, pending path, label, list and dialog before
 * the dialog is shown.
 */
package app.drawer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.emoji2.text.p_2;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.setting.SettingsPref;

import java.io.File;
import java.util.ArrayList;

import app.action.ActionClickListener;
import app.action2.LocaleChangeCallback;
import app.action2.ThemeChoiceListener;
import androidx.core.content.res.ResourcesCompat;
import app.dialog.PermissionDialog;
import app.preference.DialogClickListener;
import app.preference.FolderItemClickListener;
import app.preference.PathPreference;
import app.util.DownloadUtils;

public final class ClickHandler implements View.OnClickListener {
    /**
     * Selects the action in onClick, and every value above 2 falls to the shortcut branch.
     */
    public final int type;
    public final DrawerMenu owner;

    public ClickHandler(DrawerMenu owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        int type = this.type;
        DrawerMenu owner = this.owner;

        switch (type) {
            case 0:
                LocaleChangeCallback languageCallbacks = owner.languageCallbacks;
                if (languageCallbacks != null) {
                    MainActivity activity = languageCallbacks.activity;
                    ArrayList items = MainActivity.instances;
                    // The new LocaleChangeCallback is attached before show(), so the dialog has
                    // its callback from the moment it appears.
                    PermissionDialog langDlg = new PermissionDialog(activity);
                    langDlg.callback = new LocaleChangeCallback(activity);
                    langDlg.show();
                    break;
                }
                break;
            case 1:
                LocaleChangeCallback themeCallbacks = owner.themeCallbacks;
                if (themeCallbacks != null) {
                    final MainActivity activity = themeCallbacks.activity;
                    ArrayList items = MainActivity.instances;
                    // Order matters: index 0 is light, 1 is dark and 2 is system default.
                    // SettingsPref.theme is used directly as the preselected index.
                    CharSequence[] choices = {
                        activity.getString(R.string.light),
                        activity.getString(R.string.dark),
                        activity.getString(R.string.system_default)
                    };
                    int selected = SettingsPref.theme;
                    final AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.theme)
                        .setSingleChoiceItems(choices, selected, new ThemeChoiceListener(activity, selected))
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                    dialog.show();
                    // The font is applied after show() because an AlertDialog creates its buttons
                    // only once it is shown, and before that getButton returns null. If the font
                    // or the button is missing, the dialog keeps its default typeface.
                    Typeface typeface = ResourcesCompat.getFont(activity, R.font.tajawal_regular);
                    if (typeface != null) {
                        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        if (negativeButton != null) {
                            negativeButton.setTypeface(typeface);
                        }
                    }
                    break;
                }
                break;
            case 2:
                LocaleChangeCallback downloadCallbacks = owner.downloadCallbacks;
                if (downloadCallbacks != null) {
                    MainActivity activity = downloadCallbacks.activity;
                    ArrayList items = MainActivity.instances;
                    LocaleChangeCallback downloadCallback = new LocaleChangeCallback(activity);
                    PathPreference instance = PathPreference.activeInstance;
                    // A finishing activity gets no dialog. PathPreference state stays unchanged
                    // because this return comes before any field is set.
                    if (activity.isFinishing()) {
                        return;
                    }
                    PathPreference.settingsHost = downloadCallback;
                    PathPreference.pendingPath = SettingsPref.downloadDirs;
                    // Falls back to a fixed folder under the shared Download directory when no
                    // download folder is saved, so the picker always has a starting path.
                    if (PathPreference.pendingPath == null || PathPreference.pendingPath.isEmpty()) {
                        PathPreference.pendingPath = "/storage/emulated/0/Download/TDM";
                    }
                    try {
                        LayoutInflater inflater = LayoutInflater.from(activity);
                        View dialogView = inflater.inflate(R.layout.pref_path, null);
                        PathPreference.pathLabel = (TextView) dialogView.findViewById(R.id.pref_path);
                        PathPreference.pathList = (ListView) dialogView.findViewById(R.id.pref_dirs);
                        // Whether the path is a SAF path is decided once here, and it chooses
                        // between the two display modes below.
                        boolean isSaf = PathPreference.isSafPath(PathPreference.pendingPath);
                        if (PathPreference.pathList != null) {
                            PathPreference.pathList.setOnItemClickListener(new FolderItemClickListener(activity));
                        }
                        View safCard = dialogView.findViewById(R.id.card_saf_picker);
                        View safBtn = dialogView.findViewById(R.id.btn_saf_picker);
                        // The SAF picker card is shown whenever the layout has both views, for SAF
                        // paths and plain paths alike.
                        if (safCard != null && safBtn != null) {
                            safCard.setVisibility(View.VISIBLE);
                            safBtn.setOnClickListener(new ActionClickListener(activity, 4));
                        }
                        if (isSaf) {
                            // For a SAF path, the label shows the resolved display path, or the
                            // raw stored path if resolving returns null. The folder list is
                            // hidden.
                            String resolved = PathPreference.resolveDisplayPath(PathPreference.pendingPath);
                            if (PathPreference.pathLabel != null) {
                                PathPreference.pathLabel.setText(resolved != null ? resolved : PathPreference.pendingPath);
                            }
                            if (PathPreference.pathList != null) {
                                PathPreference.pathList.setVisibility(View.GONE);
                            }
                        } else {
                            String path = PathPreference.pendingPath;
                            // Creating the folder is best effort: a failure is swallowed, and
                            // showDirectory still lists the path.
                            try {
                                File file = new File(path);
                                file.mkdirs();
                            } catch (Exception e) {}
                            PathPreference.showDirectory(activity, path);
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setView(dialogView);
                        // Only the positive button has a listener. Cancel has none, so it only
                        // closes the dialog.
                        builder.setPositiveButton(R.string.okay, new DialogClickListener(activity, 0));
                        builder.setNegativeButton(R.string.canc, null);
                        PathPreference.dialog = builder.create();
                        PathPreference.dialog.show();
                    } catch (Exception e) {
                        // Any failure while inflating or showing is printed and the click does
                        // nothing further. PathPreference fields can stay partly set.
                        e.printStackTrace();
                    }
                    break;
                }
                break;
            default:
                LocaleChangeCallback speedCallbacks = owner.speedCallbacks;
                if (speedCallbacks != null) {
                    MainActivity activity = speedCallbacks.activity;
                    try {
                        View dl = MainActivity.drawerLayout;
                        if (dl != null && MainActivity.drawerView != null) {
                            // Posted with zero delay only when both the drawer layout and the
                            // drawer view exist. The shortcut is added either way.
                            dl.postDelayed(new p_2(7), 0L);
                        }
                        DownloadUtils.addBrowserShortcut(activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                break;
        }
    }
}
