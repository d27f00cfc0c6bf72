/*
 * Shows a blocking screen styled with the saved theme and language, with two buttons wired to
 * BlockedActivityClickListener through indexes 0 and 1. The back key never returns to an earlier
 * screen: it closes every activity in the task and then kills the process.
 */
package com.obdefen.manager.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;

import app.action2.BlockedActivityClickListener;

import app.util.DownloadUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public class BlockedActivity extends AppCompatActivity {

    public static final int STATE_DEFAULT = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate so the window uses it. Each branch also sets
        // AppCompat's default night mode, which later activities will see. Any exception falls
        // back to the light theme.
        try {
            // Apply saved theme preference
            SettingsPref.applyTheme();
            int themePref = SettingsPref.theme;
            
            if (themePref == 0) { // LIGHT
                AppCompatDelegate.setDefaultNightMode(1); // MODE_NIGHT_NO
                setTheme(R.style.ThemeLightMain);
            } else if (themePref == 1) { // BLACK
                AppCompatDelegate.setDefaultNightMode(2); // MODE_NIGHT_YES
                setTheme(R.style.ThemeBlackMain);
            } else { // follow system
                AppCompatDelegate.setDefaultNightMode(-1); // MODE_NIGHT_FOLLOW_SYSTEM
                // Determine if current system is dark
                int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
                     setTheme(R.style.ThemeBlackMain);
                } else {
                     setTheme(R.style.ThemeLightMain);
                }
            }
        } catch (Exception e) {
            // Fallback to default theme if anything goes wrong
            setTheme(R.style.ThemeLightMain);
        }
        
        super.onCreate(savedInstanceState);
        // Apply persisted language for this Activity
        DownloadUtils.applyLocale(this, DownloadUtils.getSelectedLanguage(this));
        setContentView(R.layout.activity_blocked);

        View playStoreButton = findViewById(R.id.btn_play_store);
        if (playStoreButton != null) {
            playStoreButton.setOnClickListener(new BlockedActivityClickListener(this, 0));
        }

        View exitButton = findViewById(R.id.btn_exit);
        if (exitButton != null) {
            exitButton.setOnClickListener(new BlockedActivityClickListener(this, 1));
        }
    }

    @Override
    public final void onBackPressed() {
        // Disable back press, force exit
        finishAffinity();
        // finishAffinity only closes the activities; killProcess then ends the app's own process
        // straight away.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
