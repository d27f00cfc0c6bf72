/*
 * Shows the per-download tuning form: a user agent field and two seek bars for thread count and
 * speed, seeded from the static DownloadEditor state. Values start from the editor's current user
 * agent, mode and quality. Any empty or zero value is replaced by a default from the site rule
 * matching the download's host or, without a rule, from the global settings. Results live in
 * static fields and the static userAgentEdit so the separate click, seek and watcher listeners can
 * read and update them. current marks the live instance, and onDestroy clears those statics only
 * when the instance being destroyed is still current.
 */
package com.obdefen.manager.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;

import app.analytics.DialogHolder;

import app.util.AppUtils;
import app.util.DownloadUtils;

import android.app.Dialog;

import app.action2.NavigationClickListener;
import app.action2.EnterKeyListener;

import app.dialog.FineClickListener;
import app.dialog.UserAgentWatcher;
import app.dialog.DialogFineSeekListener;

import app.download2.DownloadTask;
import app.download2.SiteRule;
import app.download2.SiteRules;

public class DialogFine extends Activity {

	/**
	 * Static so listeners outside this class can reach the field; cleared in onDestroy only by the
	 * instance that is still current.
	 */
	public static EditText userAgentEdit;

	/**
	 * Working values edited by the form; url holds the user agent text, not a link.
	 */
	public static String url;
	/**
	 * Fallbacks used when the editor's values are empty or zero, taken from the matching site rule
	 * or global settings.
	 */
	public static String defaultUrl;
	public static int threads;
	public static int speed;
	public static int defaultSpeed;
	public int defaultThreads;
	
	public TextView threadsText;
	public TextView speedText;
	public Button confirmButton;
	
	/**
	 * Set in onCreate once the form is built, so a newer instance replaces an older one and the
	 * older one's onDestroy leaves the statics alone.
	 */
	public static DialogFine current;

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
			setContentView(R.layout.activity_fine);

			// Without a name and URL from DownloadEditor there is nothing to tune, so the activity
			// closes.
			if (DownloadEditor.currentName == null || DownloadEditor.currentUrl == null) {
				finish();
			} else {
				int mode = SettingsPref.resolveThemeMode(this);
				int dividerColor = mode == 0 ? R.color.light_divider : R.color.black_divider;
				findViewById(R.id.divider_z2).setBackgroundResource(dividerColor);
				findViewById(R.id.divider_z3).setBackgroundResource(dividerColor);
				current = this;
				boolean enabled = true;
				
				// The platform default user agent is looked up once and cached; if that call
				// throws, the first entry of the app's user agent list is cached instead.
				if (AppUtils.cachedUserAgent == null) {
					try {
						Context context = getApplicationContext();
						AppUtils.cachedUserAgent = WebSettings.getDefaultUserAgent(context);
					} catch (Throwable e) {
						String[] agents = AppUtils.getUserAgents();
						AppUtils.cachedUserAgent = agents[0];
					}
				}
				TextView nameText = findViewById(R.id.fine_user_name);
				String label = AppUtils.getStringSafe(R.string.user_agent);
				nameText.setText(label + ":");
				
				findViewById(R.id.fine_user_list).setOnClickListener(new NavigationClickListener(4));
				
				userAgentEdit = findViewById(R.id.fine_user_edit);
				SeekBar threadSeek = findViewById(R.id.fine_thrd_seek);
				SeekBar speedSeek = findViewById(R.id.fine_sped_seek);
				threadsText = findViewById(R.id.fine_thrd_text);
				speedText = findViewById(R.id.fine_sped_text);
				
				// Progress 0..15 maps to threads 1..16 through the minus-one offset below.
				threadSeek.setMax(15);
				
				// Progress 0..913 maps to speeds 48..961 through the minus-48 offset below.
				speedSeek.setMax(913);
				confirmButton = findViewById(R.id.fine_canc);
				Button cancelButton = findViewById(R.id.fine_okay);
				confirmButton.setEnabled(enabled);
				confirmButton.setText(R.string.edtedit);
				cancelButton.setText(R.string.canc);
				confirmButton.setOnClickListener(new FineClickListener(this, 0));
				cancelButton.setOnClickListener(new FineClickListener(this, 1));
				
				try {
					String urlToCheck;
					String nameToCheck;
					// An existing task supplies its own URL and file name; otherwise the editor's
					// pending name and URL are checked.
					if (DownloadEditor.currentItem == null) {
						urlToCheck = DownloadEditor.currentUrl;
						nameToCheck = DownloadEditor.currentName;
					} else {
						DownloadTask task = DownloadEditor.currentItem;
						urlToCheck = task.url;
						nameToCheck = task.fileName;
					}
					// Confirm is enabled only when both name and URL are non-empty.
					enabled = nameToCheck.length() != 0 && urlToCheck.length() != 0;
					confirmButton.setEnabled(enabled);
					url = DownloadEditor.currentUserAgent;
					threads = DownloadEditor.currentMode;
					speed = DownloadEditor.currentQuality;
					
					// Defaults depend on the download's host, so each site can carry its own user
					// agent, thread count and speed.
					String host = AppUtils.extractHost(urlToCheck);
					SiteRule savedSite = SiteRules.findByHost(host);
					if (savedSite == null) {
						defaultUrl = AppUtils.getUserAgent();
						defaultThreads = SettingsPref.currentThreads();
						defaultSpeed = SettingsPref.currentSpeed();
					} else {
						defaultUrl = savedSite.source;
						defaultThreads = savedSite.chunkCount;
						// The rule's chunkCount sets the thread default and its speedLimit sets
						// the speed default. A zero speed falls back to the global speed.
						defaultSpeed = savedSite.speedLimit;
						if (defaultSpeed == 0) {
							defaultSpeed = SettingsPref.currentSpeed();
						}
					}

					// Empty or zero editor values take the defaults; for example, mode 0 with a
					// rule chunkCount of 4 gives threads 4.
					if (url.length() == 0) {
						url = defaultUrl;
					}
					if (threads == 0) {
						threads = defaultThreads;
					}
					if (speed == 0) {
						speed = defaultSpeed;
					}
					userAgentEdit.setText(url);
					userAgentEdit.setOnKeyListener(new EnterKeyListener(0));
					userAgentEdit.addTextChangedListener(new UserAgentWatcher());
					threadSeek.setOnSeekBarChangeListener(new DialogFineSeekListener(this, 0));
					speedSeek.setOnSeekBarChangeListener(new DialogFineSeekListener(this, 1));
					// Listeners are attached before progress is set, so setting progress already
					// runs them with the initial values; threads 4 gives progress 3, and speed 100
					// gives progress 52.
					threadSeek.setProgress(threads - 1);
					speedSeek.setProgress(speed - 48);
				} catch (Throwable e) {
					finish();
				}
			}
		} catch (Throwable e) {
			finish();
		}
	}

	@Override
	public final void onPause() {
		// Dismisses any popup kept in DialogHolder so it does not outlive the paused window, then
		// drops the reference.
		android.app.Dialog dialog = DialogHolder.dialog;
		if (dialog != null) {
			try { dialog.dismiss(); } catch (Throwable e) {}
		}
		DialogHolder.dialog = null;
		super.onPause();
	}

	@Override
	public final void onDestroy() {
		// Clears the shared statics only if no newer instance has replaced this one.
		if (current == this) {
			current = null;
			userAgentEdit = null;
		}
		super.onDestroy();
	}

}
