/*
 * Lets the user choose the save directory for the download described by the static DownloadEditor
 * state. The directory can be browsed in the file system or picked as a document tree. onCreate
 * picks a starting directory from the existing task, the custom-site path, a matching site rule,
 * or the editor's pending folder; onResume creates that directory and builds the list. Tapping a
 * row moves currentPath into it, and ".." moves to the parent. The cataloging and remember
 * checkboxes update global settings, rebuild pendingPath with buildPath and re-enter the directory
 * with ensureDirectory. A tree picked through the system picker is stored as "SAF:" plus its URI,
 * which hides the list and disables both checkboxes. currentPath, useDefaultDir and savedSite are
 * static, so they outlive one instance.
 */
package com.obdefen.manager.dialog;

import app.preference.ColorOrFolderClickListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.setting.SettingsPref;

import app.settings.ui.DialogButtonListener;

import app.analytics.CursorUtil;

import app.util.AppUtils;
import app.util.DownloadUtils;

import app.dialog.PathDialogClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import app.download2.LineRecord;
import app.download2.DownloadTask;
import app.download2.TaskRegistry;
import app.download2.SiteRule;
import app.download2.SiteRules;

public class DialogPath extends Activity implements 
		View.OnClickListener,
		AdapterView.OnItemClickListener,
		Comparator {

	/**
	 * Set in onCreate and cleared in onDestroy only by the same instance; showListDialog uses it
	 * as the dialog host.
	 */
	public static DialogPath current;
	
	public String rootPath;
	public String folderName;
	public String pendingPath;
	// "true" or "false"; checked by length (4 means "true")
	public String checkedState;
	public int storageType;

	/**
	 * Static state shared with the other dialogs; currentPath keeps the last browsed directory
	 * between openings.
	 */
	public static boolean useDefaultDir = true;
	public static String currentPath = "";
	public static SiteRule savedSite;

	public ListView dirList;
	public Button confirmButton;
	public Button cancelButton;
	public CheckBox remeCheck;
	public CheckBox catsCheck;

	public View safCard;
	public View safPicker;

	/**
	 * Shows the part of a tree URI segment after the first colon, so "primary:Download" becomes
	 * "Download"; without a segment the whole URI string is used.
	 */
	public static String displayName(Uri uri) {
		String seg = uri.getLastPathSegment();
		if (seg != null && seg.contains(":")) {
			seg = seg.substring(seg.indexOf(":") + 1);
		}
		return seg != null ? seg : uri.toString();
	}

	public final void refreshList() {
		TextView pathLabel = findViewById(R.id.path_path);

		// A document tree cannot be listed as files, so only its name is shown and the list is
		// hidden.
		if (DownloadUtils.isSafPath(currentPath)) {
			android.net.Uri uri = DownloadUtils.parseSafUri(currentPath);
			String base = uri != null ? displayName(uri) : currentPath;
			if (pathLabel != null) pathLabel.setText(base);
			if (dirList != null) dirList.setVisibility(View.GONE);
			return;
		}
		if (dirList != null) dirList.setVisibility(View.VISIBLE);

		if (pathLabel != null) {
			boolean checked = checkedState.length() == 4;
			String match = AppUtils.resolveSiteName(storageType, currentPath, " + /", checked);
			pathLabel.setText(match);
		}

		Vector<HashMap<String, String>> folderList = new Vector<>();
		HashMap<String, String> upDir = new HashMap<>();

		// The ".." row carries the parent as its full path: "/storage/emulated/0" gives
		// "/storage/emulated", and "/storage" (slash at index 0) gives "/".
		int idx = currentPath.lastIndexOf("/");
		String parentPath = idx > 0 ? currentPath.substring(0, idx) : "/";
		upDir.put("Path", "..");
		upDir.put("Name", parentPath);

		folderList.add(upDir);

		// listFiles returns null for unreadable or missing directories, and then only the ".." row
		// is listed.
		File[] listFiles = (new File(currentPath)).listFiles();
		if (listFiles != null) {
			Arrays.sort(listFiles, this);
			for (File file : listFiles) {
				// Plain files are skipped; each row keeps the short name under "Path" and the
				// absolute path under "Name".
				if (file.isDirectory()) {
					HashMap<String, String> dirEntry = new HashMap<>();
					dirEntry.put("Path", file.getName());
					dirEntry.put("Name", file.getAbsolutePath());
					folderList.add(dirEntry);
				}
			}
		}

		// /storage/emulated is often unreadable; when it lists nothing, the "0" user directory is
		// added by hand if it exists so browsing can still reach it.
		if (currentPath.equals("/storage/emulated") && (listFiles == null || listFiles.length == 0)) {
			File defaultDir = new File("/storage/emulated/0");
			if (defaultDir.exists() && defaultDir.isDirectory()) {
				HashMap<String, String> defMap = new HashMap<>();
				defMap.put("Path", "0");
				defMap.put("Name", defaultDir.getAbsolutePath());
				folderList.add(defMap);
			}
		}
		// "Path" fills folder_item1 as the visible name, and "Name" fills folder_item2, which
		// onItemClick reads back to navigate.
		SimpleAdapter adapter = new SimpleAdapter(
			this, folderList, R.layout.item_path, new String[]{"Path", "Name"},
			new int[]{R.id.folder_item1, R.id.folder_item2});
		this.dirList.setAdapter(adapter);
	}

	/**
	 * Returns "" for document-tree paths; otherwise it appends "/" and the file name to the
	 * directory that resolveSiteName gives for the storage type and the cataloging flag.
	 */
	public final String buildPath(String pathCandidate) {
		if (DownloadUtils.isSafPath(pathCandidate)) return "";
		StringBuilder sb = new StringBuilder();
		boolean checked = checkedState.length() == 4;
		String base = AppUtils.resolveSiteName(storageType, pathCandidate, "/", checked);
		return sb.append(base).append("/").append(folderName).toString();
	}

	@Override
	public final int compare(Object entry1, Object entry2) {
		File file1 = (File) entry1;
		File file2 = (File) entry2;
		return file1.getName().compareToIgnoreCase(file2.getName());
	}

	/**
	 * Derives currentPath from pendingPath, so pendingPath must be set first; document-tree paths
	 * are left untouched because they cannot be created with File.
	 */
	public final void ensureDirectory() {
		if (DownloadUtils.isSafPath(pendingPath)
				|| DownloadUtils.isSafPath(currentPath)) return;
		boolean checked = checkedState.length() == 4;
		currentPath = AppUtils.getParentPath(pendingPath, checked);
		File target = new File(currentPath);
		if (!target.exists()) target.mkdirs();
		refreshList();
	}

	/**
	 * Does nothing if the host activity is gone or finishing, since a dialog cannot be shown on
	 * it. Each shown dialog is stored in CursorUtil.dialog so onPause can dismiss it.
	 */
	public final void showListDialog(int variant) {
		Activity host = current;
		if (host == null || host.isFinishing()) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(current);
		builder.setCancelable(true);
		if (variant == 1) {
			// Builds one newline-separated list: the download directory setting, then the text of
			// each kind-2 record, each on its own line.
			StringBuilder preview = new StringBuilder(SettingsPref.downloadDirs);
			ArrayList<LineRecord> bookList = TaskRegistry.filterByKind(2);
			for (LineRecord record : bookList) {
				preview.append("\n" + record.text);
			}
			// Long lists (over 128 characters in total) get a clear-all entry first, so the click
			// listener's item positions shift by one in that case.
			if (preview.length() > 128) {
				String clearAll = AppUtils.getStringSafe(R.string.clear_all);
				preview.insert(0, clearAll + "\n");
			}
			String[] folderItems = preview.toString().split("\n");
			builder.setItems(folderItems, new ColorOrFolderClickListener(this, folderItems, 1));
			AlertDialog dialog;
			try {
				dialog = builder.show();
				CursorUtil.dialog = dialog;
			} catch (Throwable error) {
				CursorUtil.dialog = null;
			}
		} else if (variant == 2) {
			ArrayList<LineRecord> saved = TaskRegistry.filterByKind(2);
			int size = saved.size();
			// The clear question appears only when kind-2 records exist.
			if (size != 0) {
				builder.setMessage(R.string.clear_list_question);
				builder.setPositiveButton(R.string.okay, new DialogButtonListener(21));
				builder.setNegativeButton(R.string.canc, new DialogButtonListener(22));
				AlertDialog dialog;
				try {
					dialog = builder.show();
					CursorUtil.dialog = dialog;
				} catch (Throwable error) {
					CursorUtil.dialog = null;
					return;
				}
				// The message view exists only after show, so its alignment is changed here.
				TextView messageText = dialog.findViewById(android.R.id.message);
				if (messageText != null) messageText.setGravity(17);
			}
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, 
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1002 matches the request sent by the document-tree picker in onClick.
		if (requestCode == 1002 && resultCode == RESULT_OK && data != null) {
			android.net.Uri treeUri = data.getData();
			if (treeUri != null) {
				try {
					// Keeps access to the tree across restarts; if the grant fails, the URI is
					// still used for this session.
					getContentResolver().takePersistableUriPermission(
						treeUri,
						android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION |
						android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				} catch (Exception ignored) {}
				// The "SAF:" prefix is what isSafPath checks for elsewhere; pendingPath is cleared
				// because buildPath has no file path to build for a tree.
				currentPath = "SAF:" + treeUri.toString();
				pendingPath = "";
				String label = DialogPath.displayName(treeUri);
				TextView label2 = (TextView) findViewById(R.id.path_path);
				if (label2 != null) label2.setText(label);
				if (dirList != null) dirList.setVisibility(View.GONE);
				if (catsCheck != null) {
					catsCheck.setEnabled(false);
					catsCheck.setChecked(false);
				}
				if (remeCheck != null) {
					remeCheck.setEnabled(false);
					remeCheck.setChecked(false);
				}
				// Checkboxes are disabled and unchecked because cataloging and remembering work on
				// file-system paths.
				checkedState = "false";
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Opens the folder-name dialog to add a subfolder.
		if (id == R.id.path_adds) {
			Intent intent = new Intent(AppUtils.appContext, DialogFolder.class);
			AppUtils.startIntentThread(intent);
			return;
		}
		if (id == R.id.path_cats) {
			SettingsPref.catalogingEnabled = catsCheck.isChecked();
			// The cataloging flag changes the resolved directory, so pendingPath is rebuilt and
			// the directory re-entered before the flag is persisted.
			checkedState = SettingsPref.catalogingEnabled ? "true" : "false";
			pendingPath = buildPath(currentPath);
			ensureDirectory();
			PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext)
				.edit()
				.putBoolean("CATS_FLAG", SettingsPref.catalogingEnabled)
				.apply();
			ArrayList titles = MainActivity.sectionTitles;
			return;
		}
		if (id == R.id.path_list) {
			showListDialog(1);
			return;
		}
		if (id == R.id.path_reme) {
			SettingsPref.removeFlag = remeCheck.isChecked();
			// Remembering stores the directory currently shown; while on, cataloging is disabled
			// and the save target is built from the remembered path instead of the download
			// directory setting.
			SettingsPref.removePath = SettingsPref.removeFlag ? currentPath : "";
			catsCheck.setEnabled(!SettingsPref.removeFlag);
			String saveTarget = SettingsPref.removeFlag
					? SettingsPref.removePath : SettingsPref.downloadDirs;
			pendingPath = buildPath(saveTarget);
			ensureDirectory();
			PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext)
				.edit().putBoolean("REME_FLAG", SettingsPref.removeFlag).apply();
			PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext)
				.edit().putString("REME_PATH", SettingsPref.removePath).apply();
			return;
		}
		if (id == R.id.path_saf_picker) {
			Intent pickerIntent = new Intent(
				Intent.ACTION_OPEN_DOCUMENT_TREE);
			pickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			pickerIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			pickerIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			// The initial location extra needs API 26 or later; older systems open the picker at
			// its own default.
			if (android.os.Build.VERSION.SDK_INT >=
					android.os.Build.VERSION_CODES.O) {
				android.net.Uri initialUri = DocumentsContract.buildDocumentUri(
					"com.android.externalstorage.documents",
					"primary:Download/TDM");
				pickerIntent.putExtra(android.provider.DocumentsContract.EXTRA_INITIAL_URI, initialUri);
			}
			try {
				startActivityForResult(pickerIntent, 1002);
			} catch (Exception e) {
				AppUtils.showStatusRes(R.string.could_not_create_file);
			}
			return;
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		DownloadUtils.applyLocale(this, DownloadUtils.getSelectedLanguage(this));
		int themeRes;
		AppUtils.init(getApplicationContext());
		themeRes = AppUtils.getDialogTheme();
		setTheme(themeRes);
		// The window feature is requested before any content view, and theme and locale are
		// applied before super.onCreate.
		requestWindowFeature(1);
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		window.getDecorView().setBackgroundResource(android.R.color.transparent);
		// Set before the try so showListDialog works even if later setup fails partway.
		current = this;

		try {
			setContentView(R.layout.activity_path);
			// Without a name and URL from DownloadEditor there is nothing to save, so the activity
			// closes.
			if (DownloadEditor.currentName == null || DownloadEditor.currentUrl == null) {
				finish();
			} else {
				remeCheck = findViewById(R.id.path_reme);
				remeCheck.setOnClickListener(this);
				catsCheck = findViewById(R.id.path_cats);
				catsCheck.setOnClickListener(this);
				confirmButton = findViewById(R.id.path_canc);
				cancelButton = findViewById(R.id.path_okay);

				boolean buttonEnabled = true;
				confirmButton.setEnabled(buttonEnabled);
				confirmButton.setText(R.string.okay);
				cancelButton.setText(R.string.canc);
				confirmButton.setOnClickListener(
					new PathDialogClickListener(this, 0));
				cancelButton.setOnClickListener(
					new PathDialogClickListener(this, 1));
				findViewById(R.id.path_adds).setOnClickListener(this);
				findViewById(R.id.path_list).setOnClickListener(this);
				
				safCard = findViewById(R.id.card_saf_picker);
				safPicker = findViewById(R.id.path_saf_picker);
				// The document-tree picker is offered only when the layout has both views.
				if (safCard != null && safPicker != null) {
					safCard.setVisibility(View.VISIBLE);
					safPicker.setOnClickListener(this);
				}
				
				dirList = findViewById(R.id.path_dirs);
				if (dirList != null) {
					dirList.setDividerHeight(0);
					dirList.setDivider(null);
					dirList.setOnItemClickListener(this);
				}
				try {
					// An existing task supplies its URL, file name and category; a new download
					// takes its category from the file name.
					if (DownloadEditor.currentItem == null) {
						rootPath = DownloadEditor.currentUrl;
						folderName = DownloadEditor.currentName;
						storageType = AppUtils.getFileTypeIndex(folderName);
					} else {
						DownloadTask task = DownloadEditor.currentItem;
						rootPath = task.url;
						folderName = task.fileName;
						storageType = task.category;
					}
					boolean customPathEnter = folderName.length() != 0
							|| rootPath.length() != 0 || !useDefaultDir;
					confirmButton.setEnabled(customPathEnter);
					String host = AppUtils.extractHost(rootPath);
					SiteRule siteRule = SiteRules.findByHost(host);
					savedSite = siteRule;
					// An explicit starting directory is chosen for an existing task, a custom
					// site, or a host with a saved rule; otherwise the editor's pending folder is
					// restored.
					if (!useDefaultDir || siteRule != null
							|| DownloadEditor.currentItem != null) {
						// Empty checkedState has length 0, so cataloging counts as off for these
						// paths.
						checkedState = "";
						String targetPath;
						if (DownloadEditor.currentItem != null) {
							targetPath = DownloadEditor.currentItem.filePath;
							if (targetPath.length() == 0) {
								currentPath = SettingsPref.downloadDirs;
							} else if (DownloadUtils.isSafPath(targetPath)) {
								currentPath = SettingsPref.downloadDirs;
							} else {
								// Uses the task's own directory, so
								// "/storage/emulated/0/Download/a.zip" starts at
								// "/storage/emulated/0/Download"; document-tree and empty paths
								// fall back to the download directory setting.
								int s = targetPath.lastIndexOf("/");
								currentPath = targetPath.substring(0, s);
							}
						} else if (!useDefaultDir) {
							if (DialogSite.savePath.length() == 0) {
								currentPath = SettingsPref.downloadDirs;
							} else {
								currentPath = DialogSite.savePath;
							}
						} else {
							// Here useDefaultDir is true and there is no task, so reaching this
							// branch means a site rule was found; an empty rule path falls back to
							// the download directory setting.
							SiteRule rule = savedSite;
							if (rule != null) {
								if (rule.savePath.length() == 0) {
									currentPath = SettingsPref.downloadDirs;
								} else {
									currentPath = savedSite.savePath;
								}
							}
						}
						if (DownloadUtils.isSafPath(currentPath)) {
							catsCheck.setEnabled(false);
							catsCheck.setChecked(false);
							remeCheck.setEnabled(false);
							remeCheck.setChecked(false);
						} else {
							catsCheck.setEnabled(true);
							catsCheck.setChecked(false);
							remeCheck.setEnabled(true);
							remeCheck.setChecked(false);
						}
					} else {
						// Restores the editor's cataloging state and folder, falling back to the
						// global cataloging flag and a path built from the download directory
						// setting.
						checkedState = DownloadEditor.currentReferer;
						pendingPath = DownloadEditor.currentFolder;
						boolean catsFlag = SettingsPref.catalogingEnabled;
						if (checkedState.length() == 0) {
							checkedState = catsFlag ? "true" : "false";
						}
						if (pendingPath.length() == 0) {
							pendingPath = buildPath(
								SettingsPref.downloadDirs);
						}
						// currentPath is static, so a directory left from an earlier opening is
						// kept and only an empty one is derived from pendingPath.
						if (currentPath.length() == 0) {
							boolean pathMatch = checkedState.length() == 4;
							currentPath = AppUtils.getParentPath(pendingPath, pathMatch);
						}
						boolean catsActive = checkedState.length() == 4;
						catsCheck.setChecked(catsActive);
						// Cataloging cannot be changed while remembering is on, matching the
						// path_reme click handling.
						catsCheck.setEnabled(!SettingsPref.removeFlag);
						remeCheck.setChecked(SettingsPref.removeFlag);
					}
				} catch (Throwable e) {
					finish();
				}
			}
		} catch (Throwable e) {
			finish();
		}
	}

	@Override
	public final void onItemClick(
			AdapterView<?> parent, View view, int position, long id) {
		// The ".." row stores the parent path in the same view, so moving up and moving down take
		// the same route.
		View pathView = view.findViewById(R.id.folder_item2);
		TextView pathText = (TextView) pathView;
		String newPath = pathText.getText().toString();
		currentPath = newPath;
		refreshList();
	}

	@Override
	public final void onPause() {
		// Dismisses any list or question dialog from showListDialog before the window pauses.
		Dialog dialog = CursorUtil.dialog;
		if (dialog != null) {
			try { dialog.dismiss(); } catch (Throwable e) {}
		}
		CursorUtil.dialog = null;
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();
		// onCreate never builds the list; this is where the starting directory is created and
		// first shown, and where the list is rebuilt after returning from another screen.
		if (!DownloadUtils.isSafPath(currentPath)) {
			new File(currentPath).mkdirs();
		}
		refreshList();
	}

	@Override
	protected void onDestroy() {
		// Clears current only if no newer instance has replaced it.
		if (current == this) current = null;
		super.onDestroy();
	}


}
