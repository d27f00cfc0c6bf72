/*
 * Shows a folder-name entry with autocomplete suggestions built from the eight configured category
 * folder names. The field reports edits to MultiTargetTextWatcher with index 3 and this activity.
 * The two buttons pass clicks to FolderDialogClickListener with indexes 0 and 1. Confirm starts
 * disabled, so an empty name cannot be confirmed until the watcher or something else enables it.
 */
package com.obdefen.manager.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;

import app.util.AppUtils;
import app.util.DownloadUtils;

import app.action2.EnterKeyListener;
import app.preference.MultiTargetTextWatcher;
import app.dialog.FolderDialogClickListener;

public class DialogFolder extends Activity {

	public static String lastFolder;

	public AutoCompleteTextView folderEdit;
	public Button confirmButton;
	public Button cancelButton;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Locale and theme are applied before super.onCreate so the first inflation uses them.
		DownloadUtils.applyLocale(this, DownloadUtils.getSelectedLanguage(this));
		int themeRes;
		AppUtils.init(getApplicationContext());
		themeRes = AppUtils.getDialogTheme();
		setTheme(themeRes);
		super.onCreate(savedInstanceState);
		requestWindowFeature(1);

		try {
			setContentView(R.layout.activity_folder);
			folderEdit = findViewById(R.id.folder_name);
			
			// Suggestion order follows this array; the values are read when the dialog opens, so
			// later settings changes do not affect an open dialog.
			String[] folders = {
				SettingsPref.otherFolderName,
				SettingsPref.androidFolderName,
				SettingsPref.archiveFolderName,
				SettingsPref.programFolderName,
				SettingsPref.videoFolderName,
				SettingsPref.musicFolderName,
				SettingsPref.imageFolderName,
				SettingsPref.textFolderName,
			};
			folderEdit.setAdapter(new ArrayAdapter<>(
				this, android.R.layout.simple_list_item_1, folders));
			folderEdit.setOnKeyListener(new EnterKeyListener(0));
			folderEdit.addTextChangedListener(new MultiTargetTextWatcher(this, 3));

			confirmButton = findViewById(R.id.folder_canc);
			cancelButton = findViewById(R.id.folder_okay);
			// Starts disabled because the field starts empty.
			confirmButton.setEnabled(false);
			confirmButton.setText(R.string.okay);
			cancelButton.setText(R.string.canc);
			confirmButton.setOnClickListener(
				new FolderDialogClickListener(this, 0));
			cancelButton.setOnClickListener(
				new FolderDialogClickListener(this, 1));
		} catch (Throwable e) {
			// Any failure while building the form closes the activity instead of showing a partial
			// dialog.
			finish();
		}
	}

}
