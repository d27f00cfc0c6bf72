/*
 * Handles taps on the file action sheet's buttons by branching on the action code fixed at
 * construction, reading the sheet's file and context at tap time rather than caching them. The
 * open actions call the file's own open methods, and sharing turns the path into a content URI and
 * shows a chooser. The list action builds a multi-choice dialog whose row taps go to
 * ListMembershipListener. The fallback builds a removal dialog whose buttons go to
 * RemoveConfirmListener, shown on MainActivity.instance rather than on the sheet's context.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import app.log.AppLog;

import app.action2.TextColorApplier;
import app.favorites.FavoriteEntry;
import app.favorites.FavoriteListManager;
import app.preference.DialogClickListener;
import app.util.AppUtils;
import app.util.DownloadUtils;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.setting.SettingsPref;

import java.io.File;
import java.util.ArrayList;

/**
 * A single listener class serves several sheet buttons: 0 and 1 open (install an apk), 2 shares,
 * 3 opens the editor, 4 edits list membership, and any other value asks to confirm removal.
 */
public final class ActionClickListener2 implements View.OnClickListener {

    /**
     * Action code set by whoever builds the listener; any value other than 0 to 4 lands in the
     * removal branch at the end of onClick.
     */
    public final int action;
    public final FileActionSheet sheet;

    public ActionClickListener2(FileActionSheet sheet, int type) {
        this.action = type;
        this.sheet = sheet;
    }

    @Override
    public final void onClick(View v) {
        int i = action;
        // The editor branch dismisses only when a file is attached, then shows the forbidden toast
        // if openEditor returns false, using the sheet's context after the dismiss call.
        if (i == 3) {
            FileActionSheet f = sheet;
            if (f.file != null) {
                f.dismiss();
                if (!f.file.openEditor()) {
                    Toast.makeText(f.getContext(), R.string.forbidden, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (i == 0) {
            FileActionSheet f2 = sheet;
            // Unlike the editor branch, the sheet is dismissed even when no file is attached, so
            // the tap always closes it.
            f2.dismiss();
            if (f2.file != null) {
                f2.file.openFile();
            }
        } else if (i == 1) {
            FileActionSheet f3 = sheet;
            f3.dismiss();
            if (f3.file != null) {
                f3.file.openFile();
            }
        } else if (i == 2) {
            FileActionSheet f4 = sheet;
            // The file and its path locate the data, and the context is needed both for the toasts
            // and for building the FileProvider authority below.
            if (f4.file != null
                    && f4.getContext() != null
                    && f4.file.filePath != null) {
                try {
                    Uri contentUri;
                    // Paths DownloadUtils treats as SAF are parsed straight to a Uri, and a null
                    // result ends the share with a not-found toast; other paths must exist on disk
                    // first.
                    if (DownloadUtils.isSafPath(f4.file.filePath)) {
                        contentUri = DownloadUtils.parseSafUri(f4.file.filePath);
                        if (contentUri == null) {
                            Toast.makeText(
                                            f4.getContext(),
                                            R.string.file_not_found,
                                            Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }
                    } else {
                        File file = new File(f4.file.filePath);
                        if (!file.exists()) {
                            Toast.makeText(
                                            f4.getContext(),
                                            R.string.file_not_found,
                                            Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }
                        // The authority is the package name plus .fileprovider, so a package a.b
                        // gives a.b.fileprovider; getUriForFile throws if no provider with that
                        // authority covers the file, and the catch below logs it.
                        contentUri =
                                FileProvider.getUriForFile(
                                        f4.getContext(),
                                        f4.getContext().getPackageName() + ".fileprovider",
                                        file);
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // A wildcard MIME type lets any app that accepts ACTION_SEND appear in the
                    // chooser, and the read grant lets the chosen app open the content URI.
                    shareIntent.setType("*/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    if (f4.file.fileName != null) {
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, f4.file.fileName);
                    }

                    f4.startActivity(
                            Intent.createChooser(shareIntent, f4.getString(R.string.share)));
                } catch (Exception e) {
                    // Any failure while building or starting the share is only logged, so the tap
                    // then has no visible effect.
                    AppLog.logError(
                            e,
                            new StringBuilder("Error sharing file: "),
                            "FileActionBottomSheet");
                }
            }
        } else if (i == 4) {
            FileActionSheet f5 = sheet;
            if (f5.getContext() != null && f5.file != null) {
                FavoriteListManager m = FavoriteListManager.getInstance(f5.getContext());
                // A new list is made from the manager's items so row indexes stay fixed while the
                // dialog is open; ListMembershipListener gets this same list to map a row index
                // back to its entry.
                ArrayList l = new ArrayList<>((ArrayList) m.items);
                // One extra row at the end for creating a new list
                String[] names = new String[l.size() + 1];
                boolean[] checked = new boolean[l.size() + 1];
                for (int idx = 0; idx < l.size(); idx++) {
                    FavoriteEntry entry = (FavoriteEntry) l.get(idx);
                    names[idx] = entry.title;
                    // A row starts checked when that list's stored ids contain this file's taskId;
                    // with three lists both arrays have four slots, and slot 3 is the create-new
                    // row, which is never pre-checked.
                    checked[idx] = m.loadItems(entry.id).contains(f5.file.taskId);
                }
                names[l.size()] = f5.getString(R.string.create_new_list);
                checked[l.size()] = false;

                AlertDialog.Builder builder = new AlertDialog.Builder(f5.getContext());
                builder.setTitle(R.string.select_list);
                ListMembershipListener listener = new ListMembershipListener(f5, l, m);
                // Multi-choice items with their checked states
                builder.setMultiChoiceItems(names, checked, listener);
                AlertDialog dialog =
                        builder.setPositiveButton(R.string.ok, new DialogClickListener(f5, 5))
                                .setNegativeButton(R.string.cancel, null)
                                .create();
                dialog.show();

                // The font is applied after show() because the dialog's buttons are only available
                // from getButton once it has been shown; either button may still be null and is
                // then skipped.
                Typeface tf = androidx.core.content.res.ResourcesCompat.getFont(f5.getContext(), R.font.tajawal_regular);
                if (tf != null) {
                    TextView buttonPos = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    TextView buttonNeg = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (buttonPos != null) buttonPos.setTypeface(tf);
                    if (buttonNeg != null) buttonNeg.setTypeface(tf);
                }

                // Theme mode 1 gets white row text and every other mode gets gray_600.
                int color =
                        SettingsPref.resolveThemeMode(f5.getContext()) == 1
                                ? Color.WHITE
                                : androidx.core.content.ContextCompat.getColor(f5.getContext(), R.color.gray_600);

                ListView list = dialog.getListView();

                if (list != null) {
                    // Row styling is posted to the ListView so it runs on a later pass of the UI
                    // thread, once the shown dialog's list has had a chance to create its rows.
                    list.post(new TextColorApplier(list, color, tf, 1));
                }
            }
        } else {
            FileActionSheet f6 = sheet;
            if (f6.file != null && f6.getContext() != null) {
                // The removal dialog is attached to MainActivity.instance and is skipped when that
                // activity is null or finishing, so it is never shown on a window that is going
                // away.
                Activity activity = MainActivity.instance;
                if (activity != null && !activity.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(AppUtils.getStringSafe(R.string.app_name));
                    builder.setMessage(AppUtils.getStringSafe(R.string.remove_download_question));
                    // The single file is wrapped in a list because RemoveConfirmListener takes a
                    // list; the neutral button passes it mode 0 and the positive button mode 1.
                    ArrayList list = new ArrayList<>();
                    list.add(f6.file);
                    builder.setNeutralButton(AppUtils.getStringSafe(R.string.with_file), new RemoveConfirmListener(f6, list, 0));
                    builder.setPositiveButton(AppUtils.getStringSafe(R.string.ok), new RemoveConfirmListener(f6, list, 1));
                    builder.setNegativeButton(AppUtils.getStringSafe(R.string.canc), new app.util.DialogClickListener(9));
                    builder.show();
                }
            }
        }
    }
}
