/*
 * Shows a one-button warning note whose text depends on the index of the static currentNote.
 * tryShowNote decides whether a note should appear: it records the note, refreshes the note's
 * enabled flag from the matching notification setting, and, when still enabled, posts a delayed
 * runnable on the main looper. The activity later reads currentNote to choose its message. The
 * button carries the note as its tag and passes clicks to ActionClickListener with index 12.
 */
package com.obdefen.manager.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;
import com.vungle.ads.a_2;

import app.util.AppUtils;
import app.util.DownloadUtils;

import app.dialog.IndexedFlag;
import app.action.ActionClickListener;

public class DialogNote extends Activity {

	public static IndexedFlag currentNote;

	/**
	 * Returns true when no note is shown (the note was already disabled, or its setting is off)
	 * and false when one is scheduled. Example: index 1 with notifyBigSize true posts the runnable
	 * and returns false. The note is always left disabled, so a second call with the same note
	 * returns true at once.
	 */
	public static boolean tryShowNote(IndexedFlag note) {
		boolean enabled = note.enabled;
		if (!enabled) return true;
		currentNote = note;
		// Indexes other than 1, 4, 5 and 6 keep their current enabled value.
		switch (note.index) {
			case 1: { note.enabled = SettingsPref.notifyBigSize; break; }
			case 4: { note.enabled = SettingsPref.notifyBadLink; break; }
			case 5: { note.enabled = SettingsPref.notifySetBrowser; break; }
			case 6: { note.enabled = SettingsPref.notifyUrlBrowser; break; }
		}
		if (currentNote.enabled) {
			// Posted with a 200 ms delay on the main looper, so it runs after the caller returns.
			new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new a_2(8), 200);
			enabled = false;
		}
		currentNote.enabled = false;
		return enabled;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		DownloadUtils.applyLocale(this, DownloadUtils.getSelectedLanguage(this));
		int themeRes;
		AppUtils.init(getApplicationContext());
		themeRes = AppUtils.getDialogTheme();
		setTheme(themeRes);
		super.onCreate(savedInstanceState);
		requestWindowFeature(1);

		try {
			setContentView(R.layout.activity_note);
			findViewById(R.id.divider_n2).setBackgroundResource(
				SettingsPref.resolveThemeMode(this) == 0 ?
				R.color.light_divider : R.color.black_divider);
			int resId;
			// Starts empty so an unknown index shows a blank note instead of failing.
			String message = "";
			if (currentNote != null) {
				switch (currentNote.index) {
					case 1: { resId = R.string.large_files_warning; break; }
					// Index 0 has no message, so the activity closes at once.
					case 0: {
						finish();
						return;
					}
					case 4: { resId = R.string.vkontakte_link_block_warning; break; }
					case 5: { resId = R.string.web_activity_page_warning; break; }
					case 6: { resId = R.string.update_links_warning; break; }
					default: { resId = 0; break; }
				}
				if (resId != 0) {
					message = AppUtils.getStringSafe(resId);
				}
				TextView text = findViewById(R.id.note_text);
				text.setText(message);
				Button button = findViewById(R.id.note_okay);
				IndexedFlag note = currentNote;
				// The tag gives the click listener the same note object that was shown, even if
				// currentNote changes later.
				button.setTag(note);
				button.setOnClickListener(
					new ActionClickListener(this, 12));
			} else {
				finish();
			}
		} catch (Throwable e) {
			finish();
		}
	}

}
