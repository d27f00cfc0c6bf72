/*
 * Offers a dialog preference for choosing a storage folder or, in file mode, a file. When the
 * dialog opens, onCreateDialogView reads the stored value and wires the views, onBindDialogView
 * settles the starting folder, and refreshEntries fills the list. The list holds a ".." row, then
 * subfolders, and in file mode matching files from the file system, MediaStore Downloads and
 * granted document trees. Row clicks either browse or select, and the positive button persists the
 * result. Static fields let onPickerResult and showDirectory reach the open preference and its
 * views.
 */
package app.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;

import app.action.ActionClickListener;
import app.action2.LocaleChangeCallback;
import androidx.documentfile.provider.DocumentFile;
import app.util.DownloadUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Implements Comparator itself so refreshEntries can sort File arrays by name, passing this as the
 * comparator.
 */
public final class PathPreference
        extends DialogPreference
        implements AdapterView.OnItemClickListener, Comparator {

    /**
     * Preference that onPickerResult writes the returned selection into; while it is null, any
     * picker result is dropped.
     */
    public static PathPreference activeInstance = null;
    public static AlertDialog dialog = null;
    public static LocaleChangeCallback settingsHost = null;
    public static String pendingPath = null;
    /**
     * Views filled by showDirectory; when either is null, that part of the update is skipped.
     */
    public static ListView pathList = null;
    public static TextView pathLabel = null;

    /**
     * Lists the subfolders of path into pathList, using the same row format as refreshEntries: a
     * first ".." row holding the parent folder, then one row per subfolder with its name and
     * absolute path. A null or empty path falls back to the Download/TDM folder on primary
     * storage. Listing errors leave only the rows built so far.
     */
    public static void showDirectory(Context ctx, String path) {
        if (ctx == null) return;
        if (path == null || path.isEmpty())
            path = "/storage/emulated/0/Download/TDM";
        if (pathLabel != null) pathLabel.setText(path);
        if (pathList != null) pathList.setVisibility(android.view.View.VISIBLE);
        java.util.Vector<HashMap<String, String>> data = new java.util.Vector<>();
        HashMap<String, String> item = new HashMap<>();
        // Parent derivation: "/storage/emulated/0" gives "/storage/emulated", while a top-level
        // path such as "/data" has its slash at index 0 and gives "/".
        int pos = path.lastIndexOf("/");
        String up = pos > 0 ? path.substring(0, pos) : "/";
        if (up.isEmpty()) up = "/";
        item.put("Path", "..");
        item.put("Name", up);
        data.add(item);
        try {
            File dir = new File(path);
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    // Sorting happens before filtering, so subfolder rows keep the order
                    // RecordComparator(0) gives the whole listing.
                    Arrays.sort(files, new RecordComparator(0));
                    for (File f : files) {
                        if (f != null && f.isDirectory()) {
                            HashMap<String, String> itm = new HashMap<>();
                            String name = f.getName();
                            String abs = f.getAbsolutePath();
                            itm.put("Path", name != null ? name : "");
                            itm.put("Name", abs != null ? abs : "");
                            data.add(itm);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // When "/storage/emulated" lists no subfolders, only the ".." row is present. The primary
        // storage folder "0" is then added by hand if it exists, which keeps a way down into user
        // storage.
        if ("/storage/emulated".equals(path) && data.size() <= 1) {
            File storage0 = new File("/storage/emulated/0");
            if (storage0.exists() && storage0.isDirectory()) {
                HashMap<String, String> itm = new HashMap<>();
                itm.put("Path", "0");
                itm.put("Name", storage0.getAbsolutePath());
                data.add(itm);
            }
        }
        // Failures while creating the adapter are swallowed, leaving the previous adapter in
        // place.
        if (pathList != null) {
            try {
                SimpleAdapter adp = new SimpleAdapter(
                        ctx, data, R.layout.pref_path_item,
                        new String[]{"Path", "Name"},
                        new int[]{R.id.folder_item1, R.id.folder_item2}
                );
                pathList.setAdapter(adp);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Values prefixed "SAF:" hold a content URI instead of a file path; every other value is
     * treated as a file system path.
     */
    public static boolean isSafPath(String path) {
        return path != null && path.startsWith("SAF:");
    }

    /**
     * Returns the last path segment with everything up to its first colon dropped, so a segment
     * "primary:Download/TDM" gives "Download/TDM". A segment ending in a colon is kept whole. A
     * missing segment, or any exception, falls back to the full URI string.
     */
    public static String getDisplayName(Uri uri) {
        try {
            String segment = uri.getLastPathSegment();
            if (segment != null && segment.contains(":")) {
                int cidx = segment.indexOf(":");
                if (cidx >= 0 && cidx < segment.length() - 1)
                    segment = segment.substring(cidx + 1);
            }
            return segment != null ? segment : uri.toString();
        } catch (Exception ex) {
            return uri.toString();
        }
    }

    /**
     * Turns a stored value into summary text: empty for null or empty input, a readable form for a
     * parseable SAF value, and the value unchanged otherwise.
     */
    public static String resolveDisplayPath(String path) {
        if (path == null || path.isEmpty())
            return "";
        if (isSafPath(path)) {
            Uri uri = parseSafUri(path);
            if (uri != null)
                return uriToDisplayPath(uri);
        }
        return path;
    }

    /**
     * Builds a readable path from the last segment, taking the text after its first colon. URIs
     * naming the primary volume, in encoded or plain form, show that relative path alone; any
     * other volume is shown under an "SD Card/" prefix. Failures return an empty string.
     */
    public static String uriToDisplayPath(Uri uri) {
        try {
            String uriStr = uri.toString();
            if (uriStr == null)
                return "";
            String seg = uri.getLastPathSegment();
            if (seg != null && seg.contains(":")) {
                int i = seg.indexOf(":");
                if (i >= 0 && i < seg.length() - 1)
                    seg = seg.substring(i + 1);
            }
            if (uriStr.contains("primary%3A") || uriStr.contains("primary:"))
                return seg != null ? seg : uriStr;
            String base = "SD Card/";
            return base + (seg != null ? seg : "");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Strips the four-character "SAF:" prefix to recover the URI; non-SAF values give null.
     */
    public static Uri parseSafUri(String path) {
        if (isSafPath(path))
            return Uri.parse(path.substring(4));
        return null;
    }

    /**
     * Static entry point for document picker results, applied to activeInstance. A cancelled
     * result, a missing intent or URI, or no active instance leaves the preference untouched.
     */
    public static void onPickerResult(int reqCode, int resultCode, Intent risult) {
        if (activeInstance == null || resultCode != Activity.RESULT_OK || risult == null)
            return;
        Uri uri = risult.getData();
        if (uri == null)
            return;
        android.content.Context ctx = activeInstance.getContext();
        // Only request code 1002 takes persistable read and write grants on the returned URI. A
        // refused grant is ignored, and the URI is still stored.
        if (reqCode == 1002) {
            if (ctx != null) {
                try {
                    int perms = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    ctx.getContentResolver().takePersistableUriPermission(uri, perms);
                } catch (Exception ex) {
                }
            }
        }
        String uriStr = uri.toString();
        String path;
        String displayName;
        // Request code 1001 stores the URI as a SAF value. Other codes map a primary-volume URI to
        // a plain path, so segment "primary:Download/TDM" gives
        // "/storage/emulated/0/Download/TDM"; URIs on other volumes stay SAF values, shown through
        // uriToDisplayPath.
        if (reqCode == 1001) {
            path = "SAF:" + uriStr;
            displayName = getDisplayName(uri);
        } else {
            if (uriStr.contains("primary%3A") || uriStr.contains("primary:")) {
                displayName = getDisplayName(uri);
                path = "/storage/emulated/0/" + displayName;
            } else {
                path = "SAF:" + uriStr;
                displayName = uriToDisplayPath(uri);
            }
        }
        // Both fields are set so the positive button persists this value, since onClick prefers
        // selectedFile over currentPath.
        activeInstance.selectedFile = path;
        activeInstance.currentPath = path;
        if (activeInstance.pathText != null)
            activeInstance.pathText.setText(displayName);
    }

    /**
     * pathText shows the current folder or selection, and dirList shows the rows. Both exist only
     * once the dialog view is created, and refreshEntries dereferences both.
     */
    public TextView pathText;
    /**
     * File chosen in the list or from a picker; null means the browsed folder itself is the
     * selection.
     */
    public String selectedFile = null;
    public ListView dirList;
    /**
     * savedPath is the last committed value and the cancel target, currentPath is the folder being
     * browsed, and defaultPath is the fallback when reading the persisted string.
     */
    public String savedPath = "", currentPath = "", defaultPath = "";
    public View safCard, safButton;
    /**
     * Called after a positive click in file mode, with dirList as its view argument.
     */
    public View.OnClickListener safClickListener;
    /**
     * 0 picks a folder and also updates SettingsPref.downloadDirs, 1 shows a summary built from
     * filterExtension, and 2 picks a file and adds matching files to the list.
     */
    public int pickerMode = 0;
    /**
     * Filter text; its part from the last dot onward is the extension used in file mode, as worked
     * out by getFileExtension.
     */
    public String filterExtension = "";

    /**
     * Starts with no views; those are created in onCreateDialogView. Button labels come from the
     * hosting activity's strings.
     */
    public PathPreference(SettingsPref activity) {
        super(activity, null, 0);

        dirList = null;
        pathText = null;

        setPositiveButtonText(activity.getString(R.string.okay));
        setNegativeButtonText(activity.getString(R.string.canc));
    }

    @Override
    public final void onBindDialogView(View vw) {
        //  make sure the top directory exists and refresh directory list
        File target = new File(currentPath);
        String fileExt = getFileExtension();
        // A SAF value is never split. A non-folder whose name ends with the filter extension
        // counts as a file even if it does not exist yet: ".../TDM/a.cfg" with extension ".cfg"
        // browses ".../TDM" with "a.cfg" selected.
        if (pickerMode == 2 && !isSafPath(currentPath) && !target.isDirectory()
                && target.getParentFile() != null
                && (target.isFile() || (!fileExt.isEmpty()
                && target.getName().toLowerCase().endsWith(fileExt.toLowerCase())))) {
            // In file mode the stored value is a file, so browsing starts in its folder.
            selectedFile = currentPath;
            target = target.getParentFile();
            currentPath = target.getPath();
        }
        // Creating the browsed folder before listing means a missing default folder shows up as an
        // empty, browsable folder instead of an empty listing.
        target.mkdirs();
        refreshEntries();

        super.onBindDialogView(vw);
    }

    @Override
    public final void onBindView(View ui) {
        super.onBindView(ui);

        // hide the icon
        View icon = ui.findViewById(android.R.id.icon);
        //  make sure it's totally invisible
        icon.setVisibility(View.GONE);
    }

    //  dialog button clicks
    @Override
    public final void onClick(DialogInterface idf, int state) {
        // Cancel discards browsing by resetting currentPath to the last committed value and
        // clearing any selected file.
        if (state == DialogInterface.BUTTON_NEGATIVE) {
            // cancelled
            currentPath = savedPath;
            selectedFile = null;
        } else {
            // determine selection (use selectedFile if file selected, else currentPath)
            String risult = (selectedFile != null) ? selectedFile : currentPath;

            // persist path
            persistString(risult);
            // savedPath becomes the new cancel target for the next time the dialog opens.
            savedPath = risult;
            // display real path for SAF children
            String displayRail = resolveDisplayPath(risult);
            setSummary(displayRail);

            if (pickerMode == 0) {
                // regular directory picker - update SettingsPref
                SettingsPref.downloadDirs = risult;
            }
            if (pickerMode == 2 && safClickListener != null) {
                safClickListener.onClick(dirList);
            }
        }
    }

    /**
     * Reads the stored value, falling back to defaultPath and then, if still empty, to
     * SettingsPref.downloadDirs, before inflating the layout; onBindDialogView starts browsing
     * from this currentPath.
     */
    @Override
    public final View onCreateDialogView() {
        // build and inflate the final dialog view
        super.onCreateDialogView();

        // set up paths
        currentPath = getPersistedString(defaultPath);

        if (currentPath.length() == 0)
            currentPath = SettingsPref.downloadDirs;

        View ui = ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.pref_path, null);

        // assign the data view
        pathText = (TextView) ui.findViewById(R.id.pref_path);
        // Row clicks come back to onItemClick on this preference.
        dirList = (ListView) ui.findViewById(R.id.pref_dirs);
        if (dirList != null)
            dirList.setOnItemClickListener(this);

        safCard = ui.findViewById(R.id.card_saf_picker);
        safButton = ui.findViewById(R.id.btn_saf_picker);
        // The SAF button appears only in modes 0 and 2 and is routed through an
        // ActionClickListener bound to this preference; mode 1 hides the card.
        if (safCard != null && safButton != null) {
            if (pickerMode == 0 || pickerMode == 2) {
                safCard.setVisibility(View.VISIBLE);
                safButton.setOnClickListener(new ActionClickListener(this, 3));
            } else {
                safCard.setVisibility(View.GONE);
            }
        }

        return ui;
    }

    /**
     * The superclass view is built but discarded in favour of the pref_item_icon layout. The
     * summary is set from the stored value with the same fallbacks as the dialog.
     */
    @Override
    public final View onCreateView(ViewGroup parel) {
        // build and inflate parent view
        super.onCreateView(parel);
        View papa = ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.pref_item_icon, parel, false);

        currentPath = getPersistedString(defaultPath);
        if (currentPath.length() == 0)
            currentPath = SettingsPref.downloadDirs;

        String displayPath = currentPath;
        // display real path for SAF children
        if (isSafPath(displayPath))
            displayPath = resolveDisplayPath(currentPath);

        // Modes 0 and 2 show the path, with SAF values in readable form. Mode 1 shows
        // buildSummary, which also rewrites filterExtension with the same value. Any other mode
        // leaves the summary as it was.
        if (pickerMode == 0)
            setSummary(displayPath);
        else if (pickerMode == 1)
            setSummary(buildSummary(filterExtension));
        else if (pickerMode == 2)
            setSummary(displayPath);

        return papa;
    }

    @Override
    public final Object onGetDefaultValue(TypedArray atts, int idx) {
        // The default comes from the XML attribute as a plain string, which is null when the
        // attribute is absent.
        String defVal = atts.getString(idx);

        return defVal;
    }

    // item clicks
    @Override
    public final void onItemClick(AdapterView<?> parel, View mRef, int position, long i) {
        // The full path is read from the row's second text view, which holds the "Name" column.
        // For the ".." row that is the parent folder, so clicking it browses upward.
        TextView mText = mRef.findViewById(R.id.folder_item2);
        String choice = mText.getText().toString();
        File file = new File(choice);
        // Rows after ".." in file mode that are not folders are files, even when they come from
        // MediaStore or a granted tree and cannot be read as a plain file.
        if (file.isFile() || (pickerMode == 2 && position > 0 && !file.isDirectory())) {
            // user picked a file, store the path
            selectedFile = choice;
            currentPath = file.getParent();
            // Selecting a file only updates the label and currentPath; the list is not rebuilt.
            pathText.setText(selectedFile);
        } else {
            // user picked a directory, browse into it
            selectedFile = null;
            // Browsing clears any selected file, so the positive button commits the folder, and
            // then the list is rebuilt for it.
            currentPath = choice;
            refreshEntries();
        }
    }

    @Override
    public final void onSetInitialValue(boolean restore, Object defVal) {

        // On restore the persisted string wins, with savedPath as its fallback; otherwise the
        // supplied default is cast to String.
        savedPath = restore
                ? getPersistedString(savedPath)
                : (String) defVal;

        // start browsing from the saved path
        currentPath = savedPath;
    }

    @Override
    public final void setDefaultValue(Object defVal) {
        // set the preference default value
        defaultPath = (String) defVal;
    }

    /**
     * Accepts only a state whose class is exactly SavedTextState; anything else goes to the
     * superclass. The browsed folder is restored, and the list is rebuilt only when the dialog
     * view already exists.
     */
    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        // check for state
        if (!state.getClass().equals(SavedTextState.class)) {
            // no. Chain to default handler
            super.onRestoreInstanceState(state);
            return;
        }

        // yes. Cast into correct class type
        SavedTextState asave = (SavedTextState) state;

        // give superclass access to the parent Parcelable
        super.onRestoreInstanceState(asave.getSuperState());

        // pick up the saved data
        currentPath = asave.text;

        // reconstruct the menu
        if (dirList != null) {
            File target = new File(currentPath);
            target.mkdirs();
            refreshEntries();
        }
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        // save instance state in parental parcelable
        Parcelable superState = super.onSaveInstanceState();
        SavedTextState asave = new SavedTextState(superState);

        // create and return the parcelable
        asave.text = currentPath;
        // Only currentPath is saved, so a selected file is not carried across recreation.
        return asave;
    }

    /**
     * Sets the title, sets the key only when it is non-null, stores the default and attaches to
     * root. Mode and filter are then stored; they are read when views are created and when the
     * list refreshes.
     */
    public final void setupPreference(PreferenceScreen root, int resTitle, String key, String defVal, int mode, String filter) {
        // set the preference title
        setTitle(resTitle);

        // set key
        if (key != null)
            setKey(key);

        // set default value
        defaultPath = defVal;

        // make this a direct inferior
        root.addPreference(this);
        // set mode and filter
        pickerMode = mode;
        filterExtension = filter;
    }

    /**
     * Stores choice as the new filter and returns currentPath, appending " + /" and the filter
     * only when currentPath equals SettingsPref.downloadDirs ignoring case. With currentPath
     * "/sdcard/TDM", downloadDirs "/SDCARD/tdm" and choice "x.log", it gives "/sdcard/TDM +
     * /x.log"; any other folder gives the path alone.
     */
    public final String buildSummary(String choice) {
        filterExtension = choice;
        return currentPath +
                (currentPath.compareToIgnoreCase(SettingsPref.downloadDirs) != 0
                        ? ""
                        : " + " + "/" + filterExtension);
    }


    @Override
    public final int compare(Object o1, Object o2)
    {
        // Orders files by name ignoring case; both arguments must be File, or the cast throws.
        File f1 = (File) o1;
        File f2 = (File) o2;
        return f1.getName().compareToIgnoreCase(f2.getName());
    }

    /**
     * Returns the suffix from the last dot, so "rules.cfg" gives ".cfg". A null or dotless filter,
     * or one whose last dot is at index 0 such as ".cfg", gives an empty string. An empty result
     * skips the MediaStore and document-tree additions, while the file-system pass then matches
     * every file.
     */
    public final String getFileExtension() {
        if (filterExtension == null)
            return "";
        int pos = filterExtension.lastIndexOf('.');
        if (pos > 0)
            return filterExtension.substring(pos);
        return "";
    }

    /**
     * Rebuilds the dialog label and list for currentPath, so it runs only after onCreateDialogView
     * has created pathText and dirList. A null path becomes "/", and an empty one becomes
     * SettingsPref.downloadDirs.
     */
    public final void refreshEntries() {
        // Normalize the current path
        if (currentPath == null) currentPath = "/";
        if (currentPath.length() == 0) currentPath = SettingsPref.downloadDirs;

        String effectivePath = currentPath;
        // A SAF value cannot be opened with File, so the listing falls back to the Download/TDM
        // folder on primary storage, created if missing; currentPath itself keeps the SAF value.
        if (isSafPath(effectivePath)) {
            effectivePath = "/storage/emulated/0/Download/TDM";
            File defDir = new File(effectivePath);
            defDir.mkdirs();
        }

        // Display real path for SAF children
        String displayPath = currentPath;
        if (isSafPath(displayPath))
            displayPath = resolveDisplayPath(currentPath);

        if (pickerMode == 0)
            pathText.setText(displayPath);
        else if (pickerMode == 1)
            pathText.setText(buildSummary(filterExtension));
        else if (pickerMode == 2) {
            // In mode 2 a SAF value is shown in readable form; otherwise the label shows the
            // listed folder followed by " + /" and the filter text.
            if (isSafPath(currentPath))
                pathText.setText(displayPath);
            else
                pathText.setText(effectivePath + " + " + "/" + filterExtension);
        }

        java.util.Vector<HashMap<String, String>> dir = new java.util.Vector<>();

        HashMap<String, String> item = new HashMap<>();

        // Add the ".." entry
        int pos = effectivePath.lastIndexOf("/");
        // "/storage/emulated/0/Download/TDM" gives a ".." row pointing at
        // "/storage/emulated/0/Download", while a path whose only slash is at index 0 gives "/".
        String father = (pos > 0) ? effectivePath.substring(0, pos) : "/";

        item.put("Path", "..");
        item.put("Name", father);
        dir.add(item);

        File currentDir = new File(effectivePath);
        File[] fileList = currentDir.listFiles();
        if (fileList != null) {
            // Folders are added first and files after, each group in case-insensitive name order
            // from compare.
            Arrays.sort(fileList, this);
            for (File f : fileList) {
                if (f.isDirectory()) {
                    item = new HashMap<>();
                    item.put("Path", f.getName());
                    item.put("Name", f.getAbsolutePath());
                    dir.add(item);
                }
            }

            // In file picker mode, add matching files
            if (pickerMode == 2 && filterExtension != null && !filterExtension.isEmpty()) {
                String ext = getFileExtension();
                for (File f : fileList) {
                    // Extension matching ignores case, so "A.CFG" matches ".cfg".
                    if (f.isFile() && f.getName().toLowerCase().endsWith(ext.toLowerCase())) {
                        item = new HashMap<>();
                        item.put("Path", f.getName());
                        item.put("Name", f.getAbsolutePath());
                        dir.add(item);
                    }
                }
            }
        }

        // Query MediaStore.Downloads for matching files on Android 10+
        int apiLevel = Build.VERSION.SDK_INT;
        // Adds Downloads rows whose RELATIVE_PATH is the browsed folder, newest first. This runs only in
        // file mode, on API 29+, and while browsing a path containing "/Download/TDM".
        if (apiLevel >= 29 && pickerMode == 2) {
            String ext = getFileExtension();
            if (ext != null && !ext.isEmpty() && apiLevel >= 29 && effectivePath.contains("/Download/TDM")) {
                try {
                    // Collects the names already listed, lowercased, so a file found on disk is
                    // not added a second time from MediaStore.
                    java.util.HashSet<String> addedNames = new java.util.HashSet<>();
                    for (java.util.Map<String, String> entry : dir) {
                        String nm = entry.get("Path");
                        if (nm != null)
                            addedNames.add(nm.toLowerCase());
                    }

                    String[] projection = {
                            MediaStore.Downloads._ID,
                            MediaStore.Downloads.DISPLAY_NAME,
                            MediaStore.Downloads.RELATIVE_PATH
                    };
                    // The relative folder is derived from a placeholder file inside the browsed
                    // folder, and the selection accepts it with or without a trailing slash.
                    String relPath = DownloadUtils.getParentFolderPath(effectivePath + "/dummy.txt");
                    String selection = MediaStore.Downloads.RELATIVE_PATH + " = ? OR "
                            + MediaStore.Downloads.RELATIVE_PATH + " = ?";
                    String[] selectionArgs = { String.valueOf(relPath), relPath + "/" };

                    Cursor c = getContext().getContentResolver().query(
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                            projection, selection, selectionArgs,
                            MediaStore.Downloads.DATE_MODIFIED + " DESC");
                    try {
                        if (c != null) {
                            int nameCol = c.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME);
                            while (c.moveToNext()) {
                                // Rows without a name, with another extension or already listed
                                // are skipped. Added rows get a file system path, so onItemClick
                                // treats them as files by their position.
                                String fname = c.getString(nameCol);
                                if (fname == null)
                                    continue;
                                if (!fname.toLowerCase().endsWith(ext.toLowerCase()))
                                    continue;
                                if (addedNames.contains(fname.toLowerCase()))
                                    continue;
                                // Show MediaStore entries with their filesystem path
                                String fsPath = effectivePath + "/" + fname;
                                HashMap<String, String> dbItem = new HashMap<>();
                                dbItem.put("Path", fname);
                                dbItem.put("Name", fsPath);
                                dir.add(dbItem);
                                addedNames.add(fname.toLowerCase());
                            }
                        }
                    } finally {
                        // The cursor is closed even if reading fails; a failing query only leaves
                        // these rows out.
                        if (c != null) c.close();
                    }
                } catch (Exception ignored) {
                }
            }
        }

        // SAF: query persisted tree URI permissions for matching files on Android 11+
        if (android.os.Build.VERSION.SDK_INT >= 30 && pickerMode == 2) {
            String ext = getFileExtension();
            if (ext != null && !ext.isEmpty() && android.os.Build.VERSION.SDK_INT >= 30 && getContext() != null) {
                if (effectivePath.contains("/Download/TDM")) {
                    try {
                        // The dedupe set is rebuilt from the current rows, which now include the
                        // MediaStore additions.
                        java.util.HashSet<String> addedNames = new java.util.HashSet<>();
                        for (java.util.Map<String, String> entry : dir) {
                            String nm = entry.get("Path");
                            if (nm != null)
                                addedNames.add(nm.toLowerCase());
                        }

                        String parentPath = DownloadUtils.getParentFolderPath(effectivePath + "/dummy.txt");
                        List<android.content.UriPermission> persisted = DownloadUtils.getPersistedPermissions(getContext());

                        // Each persisted read grant is tested as a tree that might cover the
                        // browsed folder.
                        for (android.content.UriPermission up : persisted) {
                            if (!up.isReadPermission())
                                continue;
                            Uri treeUri = up.getUri();
                            if (treeUri == null)
                                continue;

                            String treePath = "";
                            try {
                                String full = treeUri.toString();
                                try {
                                    full = java.net.URLDecoder.decode(full, "UTF-8");
                                } catch (Exception ignored) {
                                }

                                // The tree path is the decoded URI text after its last colon, so a
                                // decoded ".../tree/primary:Download" gives "Download".
                                int colon = full.lastIndexOf(":");
                                if (colon >= 0 && colon < full.length() - 1)
                                    treePath = full.substring(colon + 1);
                            } catch (Exception ex) {
                                break;
                            }

                            if (treePath == null || treePath.isEmpty() || parentPath == null
                                    || parentPath.isEmpty()) {
                                continue;
                            }

                            // A tree applies when it is the browsed folder or one of its
                            // ancestors: tree "Download" matches folder "Download/TDM", but tree
                            // "Down" does not.
                            if (!treePath.equals(parentPath) && !parentPath.startsWith(treePath + "/"))
                                continue;

                            try {
                                DocumentFile treeDoc = DocumentFile.fromTreeUri(getContext(), up.getUri());
                                if (treeDoc == null || !treeDoc.exists())
                                    continue;

                                DocumentFile node = treeDoc;
                                // For an ancestor tree, the remaining segments are walked with
                                // findFile, such as "TDM" below "Download". Any missing or
                                // non-folder segment skips this grant.
                                if (!treePath.equals(parentPath)) {
                                    if (parentPath.startsWith(treePath + "/")) {
                                        String rel = parentPath.substring(treePath.length() + 1);
                                        String[] parts = rel.split("/");
                                        boolean ok = true;
                                        for (String part : parts) {
                                            if (part.isEmpty())
                                                continue;
                                            node = node.findFile(part);
                                            if (node == null || !node.isDirectory()) {
                                                ok = false;
                                                break;
                                            }
                                        }
                                        if (!ok) {
                                            node = null;
                                        }
                                    } else {
                                        node = null;
                                    }
                                }

                                if (node == null)
                                    continue;
                                DocumentFile[] children = node.listFiles();
                                if (children == null)
                                    continue;

                                // Only files with the extension that are not yet listed are added,
                                // named under effectivePath like the MediaStore rows.
                                for (DocumentFile child : children) {
                                    if (child == null || !child.isFile())
                                        continue;
                                    String cn = child.getName();
                                    if (cn == null)
                                        continue;
                                    if (!cn.toLowerCase().endsWith(ext.toLowerCase()))
                                        continue;
                                    if (addedNames.contains(cn.toLowerCase()))
                                        continue;

                                    String cpath = effectivePath + "/" + cn;
                                    HashMap<String, String> treeItem = new HashMap<>();
                                    treeItem.put("Path", cn);
                                    treeItem.put("Name", cpath);
                                    dir.add(treeItem);
                                    addedNames.add(cn.toLowerCase());
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        // Column "Path" fills the visible name, and "Name" fills the full path that onItemClick
        // reads back.
        SimpleAdapter mello = new SimpleAdapter(getContext(), dir,
                R.layout.pref_path_item, new String[]{"Path", "Name"},
                new int[]{R.id.folder_item1, R.id.folder_item2});
        dirList.setAdapter(mello);
    }
}
