/*
 * Shows an edit form for one saved record chosen by the "pos" intent extra, prefilled with the
 * record's source and text, and closes itself if the extra is missing or the record cannot be
 * loaded. The two fields report edits through EditWatcher with indexes 0 and 1. The two buttons
 * pass clicks to ActionClickListener with indexes 0 and 1; each listener holds this activity,
 * which lets it read the public fields.
 */
package com.obdefen.manager.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.obdefen.manager.R;

import app.action2.EnterKeyListener;
import dialog.ActionClickListener;
import app.dialog.EditWatcher;
import app.download2.LineRecord;
import app.download2.TaskRegistry;
import app.util.AppUtils;
import app.util.DownloadUtils;

public class DialogBook extends Activity {

	public static final int defaultPos = 0;

	public LineRecord entry;
	public EditText nameEdit;
	public EditText linkEdit;
	public Button confirmButton;
	public String name, link;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Locale and theme are applied before super.onCreate so the first inflation uses them, and
		// the window feature is requested before any content view is set.
		DownloadUtils.applyLocale(this, DownloadUtils.getSelectedLanguage(this));
		int themeRes;
		AppUtils.init(getApplicationContext());
		themeRes = AppUtils.getDialogTheme();
		setTheme(themeRes);
		requestWindowFeature(1);
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		// Clears the window background so only the inflated layout paints.
		window.getDecorView().setBackgroundResource(android.R.color.transparent);

		try {
			setContentView(R.layout.activity_book);
			// -1 stands both for "no extra" (the getIntExtra default) and for a failed lookup, so
			// the single check below handles both.
			int index = -1;
			try {
				Intent intent = getIntent();
				index = intent.getIntExtra("pos", -1);
			} catch (Throwable e) {
			}

			if (index != -1) {
				try {
					int realIndex = index;
					// A lookup that throws, or a null record whose fields cannot be read, resets
					// index so the activity finishes.
					entry = TaskRegistry.get(realIndex);
					name = entry.source;
					link = entry.text;
				} catch (Throwable e) {
					index = -1;
				}
			}

			if (index == -1) {
				finish();
			} else {
				nameEdit = findViewById(R.id.book_name);
				linkEdit = findViewById(R.id.book_link);
				
				nameEdit.setOnKeyListener(new EnterKeyListener(0));
				linkEdit.setOnKeyListener(new EnterKeyListener(0));
				nameEdit.setText(name);
				linkEdit.setText(link);
				// Puts each cursor at the end of its prefilled text.
				nameEdit.setSelection(nameEdit.length());
				linkEdit.setSelection(linkEdit.length());
				nameEdit.addTextChangedListener(new EditWatcher(this, 0));
				linkEdit.addTextChangedListener(new EditWatcher(this, 1));
				confirmButton = (Button)findViewById(R.id.folder_canc);
				Button cancelButton = (Button)findViewById(R.id.folder_okay);
				// Confirm starts enabled only when both values are non-empty; for example, source
				// "x" with empty text gives false.
				boolean enabled = name.length() != 0 && link.length() != 0;
				confirmButton.setEnabled(enabled);
				confirmButton.setText(R.string.edtedit);
				cancelButton.setText(R.string.canc);
				confirmButton.setOnClickListener(
					new ActionClickListener(this, 0));
				cancelButton.setOnClickListener(
					new ActionClickListener(this, 1));
			}
		} catch (Throwable e) {
			finish();
		}
	}

}
