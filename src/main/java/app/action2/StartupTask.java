/*
 * Runnable that performs one of two startup checks for the main activity, picked by the mode int.
 * Mode 0 counts app opens in shared preferences and shows a promo dialog once, from the fifth
 * open. Any other mode checks for power saving and, if the app is not exempt from battery
 * optimisation and the user has not opted out, builds an explanatory dialog in code and shows it.
 * Both branches do nothing when the activity is finishing or destroyed, and they swallow
 * exceptions, so a failed step just means no dialog. The dialog's two buttons are wired to
 * DialogButtonListener with the checkbox, activity and dialog.
 */
package app.action2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.setting.SettingsPref;

import app.dialog.DialogButtonListener;
import app.dialog.TelegramPromoDialog;
import app.drawer.ScaleFocusListener;
import app.browser.ui.RoundOutline;
import app.util.AppUtils;

public final class StartupTask implements Runnable {
    public final int mode;
    public final MainInitTask owner;

    /**
     * owner supplies the activity. mode 0 runs the promo branch and every other value runs the
     * battery branch.
     */
    public StartupTask(MainInitTask owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MainActivity activity = owner.activity;
                // Checked before touching preferences, so nothing runs against an activity that is
                // going away.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    try {
                        SharedPreferences prefs = activity.getSharedPreferences("telegram_subscribe_pref", Context.MODE_PRIVATE);
                        // Once the shown flag is true the counter is no longer read or written, so
                        // app_open_count stays at the value on which the promo appeared.
                        if (prefs != null && !prefs.getBoolean("telegram_dialog_shown", false)) {
                            // The count includes this launch: a stored 4 becomes 5, and the promo
                            // shows on this run.
                            int openCount = prefs.getInt("app_open_count", 0) + 1;
                            // The incremented count is kept even if showing the promo below
                            // throws. In that case the shown flag is never written, so the next
                            // open tries again with a count of 6.
                            prefs.edit().putInt("app_open_count", openCount).apply();
                            // Show the promo once, from the fifth app open on
                            if (openCount >= 5) {
                                TelegramPromoDialog.showTelegramPromo(activity);
                                // The flag is written only after the show call returns, so it
                                // marks a completed attempt rather than an intended one.
                                prefs.edit().putBoolean("telegram_dialog_shown", true).apply();
                            }
                        }
                    } catch (Exception e) {}
                }
                return;
            }
            default: {
                MainActivity activity = owner.activity;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // Any failure while reading the power state leaves this false, which skips the
                // whole dialog.
                boolean isPowerSaveMode = false;
                try {
                    PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                    if (pm != null) {
                        isPowerSaveMode = pm.isPowerSaveMode();
                    }
                } catch (Exception e) {}
                boolean showDialog = false;
                if (isPowerSaveMode) {
                    // Starts as true, so the dialog is not shown when the API level is below 23
                    // (where the exemption query is not made), when no PowerManager is returned,
                    // or when the query throws.
                    boolean isIgnoringBatteryOptimizations = true;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        try {
                            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                            if (pm != null) {
                                isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(activity.getPackageName());
                            }
                        } catch (Exception e) {}
                    }
                    // The dialog is considered only when power saving is on and the app is not
                    // exempt.
                    if (!isIgnoringBatteryOptimizations) {
                        try {
                            SharedPreferences prefs = activity.getSharedPreferences("battery_optimization_pref", Context.MODE_PRIVATE);
                            // A null preferences object counts as no opt-out and shows the dialog.
                            // A stored true for dont_show_battery_dialog suppresses it.
                            showDialog = prefs == null || !prefs.getBoolean("dont_show_battery_dialog", false);
                        } catch (Exception e) {
                            // A failure to read the preferences leans toward showing the dialog.
                            showDialog = true;
                        }
                    }
                }
                // The liveness check is repeated here because the power and preference lookups
                // above run between the first check and building the dialog.
                if (showDialog && !activity.isFinishing() && !activity.isDestroyed()) {
                    try {
                        if (activity.getApplicationContext() == null) return;
                        Dialog dialog = new Dialog(activity);
                        dialog.requestWindowFeature(1);
                        
                        boolean darkMode = false;
                        try {
                            // The dark palette is used only when resolveThemeMode returns 1. Any
                            // other value, or an exception, gives the light colours used
                            // throughout below.
                            darkMode = SettingsPref.resolveThemeMode(activity) == 1;
                        } catch (Exception e) {}

                        // Either font may stay null. Every setTypeface below is guarded, so views
                        // then keep the default typeface.
                        Typeface tajawalBold = null;
                        Typeface tajawalRegular = null;
                        try {
                            tajawalBold = ResourcesCompat.getFont(activity, R.font.tajawal_bold);
                            tajawalRegular = ResourcesCompat.getFont(activity, R.font.tajawal_regular);
                        } catch (Exception e) {}

                        // The fallback of 1 means every dp value below is used as raw pixels, for
                        // example a 320 px dialog width.
                        float density = 1f;
                        try {
                            if (activity.getResources() != null && activity.getResources().getDisplayMetrics() != null) {
                                density = activity.getResources().getDisplayMetrics().density;
                            }
                        } catch (Exception e) {}

                        LinearLayout root = new LinearLayout(activity);
                        root.setOrientation(LinearLayout.VERTICAL);
                        root.setGravity(Gravity.CENTER_HORIZONTAL);
                        // Width in pixels is 320 dp times density, truncated; at a density of
                        // 2.625 this is 840. The same value is passed to window.setLayout so the
                        // root and the window agree.
                        int dialogWidth = (int)(320 * density);
                        root.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                        int pad = (int)(24 * density);
                        root.setPadding(pad, pad, pad, pad);

                        GradientDrawable rootBg = new GradientDrawable();
                        rootBg.setColor(darkMode ? Color.parseColor("#1E1E1E") : Color.WHITE);
                        float radius = 16 * density;
                        rootBg.setCornerRadius(radius);
                        root.setBackground(rootBg);
                        
                        // The outline uses the same radius as the background, and setClipToOutline
                        // clips child content to those rounded corners.
                        root.setOutlineProvider(new RoundOutline(radius, 1));
                        root.setClipToOutline(true);

                        ImageView icon = new ImageView(activity);
                        icon.setImageResource(R.drawable.ic_battery_alert);
                        int iconSize = (int)(56 * density);
                        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
                        iconLp.gravity = Gravity.CENTER_HORIZONTAL;
                        icon.setLayoutParams(iconLp);
                        icon.setColorFilter(androidx.core.content.ContextCompat.getColor(activity, R.color.orange));
                        root.addView(icon);

                        TextView title = new TextView(activity);
                        title.setText(R.string.battery_optimization_title);
                        title.setTextColor(darkMode ? Color.WHITE : Color.parseColor("#212121"));
                        title.setTextSize(18);
                        title.setGravity(Gravity.CENTER);
                        if (tajawalBold != null) title.setTypeface(tajawalBold);
                        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        titleLp.topMargin = (int)(16 * density);
                        titleLp.gravity = Gravity.CENTER_HORIZONTAL;
                        title.setLayoutParams(titleLp);
                        root.addView(title);

                        TextView description = new TextView(activity);
                        description.setText(R.string.battery_optimization_description);
                        description.setTextColor(darkMode ? Color.parseColor("#B3FFFFFF") : Color.parseColor("#666666"));
                        description.setTextSize(13);
                        description.setGravity(Gravity.CENTER);
                        description.setLineSpacing(2 * density, 1.0f);
                        if (tajawalRegular != null) description.setTypeface(tajawalRegular);
                        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        descLp.topMargin = (int)(8 * density);
                        description.setLayoutParams(descLp);
                        root.addView(description);

                        LinearLayout stepsContainer = new LinearLayout(activity);
                        stepsContainer.setOrientation(LinearLayout.VERTICAL);
                        GradientDrawable stepsBg = new GradientDrawable();
                        stepsBg.setColor(darkMode ? Color.parseColor("#2A2A2A") : Color.parseColor("#F5F5F5"));
                        stepsBg.setCornerRadius(12 * density);
                        stepsContainer.setBackground(stepsBg);
                        int stepsPad = (int)(12 * density);
                        stepsContainer.setPadding(stepsPad, stepsPad, stepsPad, stepsPad);
                        LinearLayout.LayoutParams stepsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        stepsLp.topMargin = (int)(16 * density);
                        stepsContainer.setLayoutParams(stepsLp);

                        // The step list comes from resources. If the lookup throws, three built-in
                        // English strings are used instead, so the numbered list is never empty on
                        // that path.
                        String[] steps = null;
                        try {
                            steps = activity.getResources().getStringArray(R.array.battery_optimization_steps);
                        } catch (Exception e) {
                            steps = new String[]{"Open Settings", "Tap Battery", "Select Unrestricted"};
                        }
                        int accentColor = androidx.core.content.ContextCompat.getColor(activity, R.color.orange);
                        if (steps != null) {
                            // Each step becomes one row: an oval badge showing its 1-based number
                            // (the first entry shows "1") followed by the step text.
                            for (int i = 0; i < steps.length; i++) {
                                LinearLayout stepRow = new LinearLayout(activity);
                                stepRow.setOrientation(LinearLayout.HORIZONTAL);
                                stepRow.setGravity(Gravity.CENTER_VERTICAL);
                                // Rows follow the locale's direction, so in right-to-left locales
                                // the badge sits on the right and the text to its left.
                                stepRow.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);

                                TextView circle = new TextView(activity);
                                circle.setText(String.valueOf(i + 1));
                                circle.setTextColor(Color.WHITE);
                                circle.setTextSize(12);
                                circle.setGravity(Gravity.CENTER);
                                if (tajawalBold != null) circle.setTypeface(tajawalBold);
                                GradientDrawable circleBg = new GradientDrawable();
                                circleBg.setShape(GradientDrawable.OVAL);
                                circleBg.setColor(accentColor);
                                circle.setBackground(circleBg);
                                int circleSize = (int)(22 * density);
                                LinearLayout.LayoutParams circleLp = new LinearLayout.LayoutParams(circleSize, circleSize);
                                circle.setLayoutParams(circleLp);
                                stepRow.addView(circle);

                                TextView stepText = new TextView(activity);
                                stepText.setText(steps[i]);
                                stepText.setTextColor(darkMode ? Color.WHITE : Color.parseColor("#333333"));
                                stepText.setTextSize(13);
                                if (tajawalRegular != null) stepText.setTypeface(tajawalRegular);
                                LinearLayout.LayoutParams stepTextLp = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                stepTextLp.setMargins((int)(10 * density), 0, 0, 0);
                                // The start margin resolves against the row's layout direction,
                                // which keeps the 10 dp gap between the badge and the text in both
                                // directions.
                                stepTextLp.setMarginStart((int)(10 * density));
                                stepText.setLayoutParams(stepTextLp);
                                stepRow.addView(stepText);

                                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // Only rows after the first get a top margin; the container's
                                // padding alone spaces the first row from the edge.
                                if (i > 0) rowLp.topMargin = (int)(10 * density);
                                stepRow.setLayoutParams(rowLp);
                                stepsContainer.addView(stepRow);
                            }
                        }
                        root.addView(stepsContainer);

                        // This single checkbox instance is handed to both button listeners below.
                        final CheckBox dontShowAgain = new CheckBox(activity);
                        dontShowAgain.setText(R.string.dont_show_again);
                        dontShowAgain.setTextColor(darkMode ? Color.parseColor("#B3FFFFFF") : Color.parseColor("#666666"));
                        dontShowAgain.setTextSize(13);
                        if (tajawalRegular != null) dontShowAgain.setTypeface(tajawalRegular);
                        LinearLayout.LayoutParams checkLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        checkLp.topMargin = (int)(16 * density);
                        checkLp.gravity = Gravity.CENTER_HORIZONTAL;
                        dontShowAgain.setLayoutParams(checkLp);
                        root.addView(dontShowAgain);

                        LinearLayout btnRow = new LinearLayout(activity);
                        btnRow.setOrientation(LinearLayout.HORIZONTAL);
                        btnRow.setGravity(Gravity.CENTER);
                        // The button row is forced left-to-right, so Open Settings stays on the
                        // left and Later on the right in every locale. The 8 dp right margin on
                        // one button and left margin on the other make a 16 dp gap between them.
                        btnRow.setLayoutDirection(android.util.LayoutDirection.LTR);
                        LinearLayout.LayoutParams btnRowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        btnRowLp.topMargin = (int)(20 * density);
                        btnRow.setLayoutParams(btnRowLp);
                        // Clipping is turned off, so anything a child draws outside the row's
                        // bounds or padding is not cut off.
                        btnRow.setClipChildren(false);
                        btnRow.setClipToPadding(false);

                        TextView openSettingsBtn = new TextView(activity);
                        openSettingsBtn.setText(R.string.battery_optimization_open_settings);
                        openSettingsBtn.setTextColor(Color.WHITE);
                        openSettingsBtn.setTextSize(14);
                        openSettingsBtn.setGravity(Gravity.CENTER);
                        if (tajawalBold != null) openSettingsBtn.setTypeface(tajawalBold);
                        GradientDrawable openBg = new GradientDrawable();
                        openBg.setColor(androidx.core.content.ContextCompat.getColor(activity, R.color.orange));
                        openBg.setCornerRadius(8 * density);
                        openSettingsBtn.setBackground(openBg);
                        int btnPadH = (int)(20 * density);
                        int btnPadV = (int)(12 * density);
                        openSettingsBtn.setPadding(btnPadH, btnPadV, btnPadH, btnPadV);
                        // Zero width with weight 1 on both buttons splits the row's width equally
                        // between them after margins.
                        LinearLayout.LayoutParams openBtnLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        openBtnLp.rightMargin = (int)(8 * density);
                        openSettingsBtn.setLayoutParams(openBtnLp);
                        openSettingsBtn.setFocusable(true);
                        openSettingsBtn.setClickable(true);
                        // The focus listener is attached only when AppUtils reports a television
                        // device.
                        if (AppUtils.isTelevision(activity)) openSettingsBtn.setOnFocusChangeListener(new ScaleFocusListener(3));
                        // Both buttons share one listener class; the final argument, 0 here and 1
                        // for Later, selects which behaviour the listener runs.
                        openSettingsBtn.setOnClickListener(new DialogButtonListener(dontShowAgain, activity, dialog, 0));
                        btnRow.addView(openSettingsBtn);

                        TextView laterBtn = new TextView(activity);
                        laterBtn.setText(R.string.later);
                        laterBtn.setTextColor(darkMode ? Color.parseColor("#B3FFFFFF") : Color.parseColor("#666666"));
                        laterBtn.setTextSize(14);
                        laterBtn.setGravity(Gravity.CENTER);
                        if (tajawalBold != null) laterBtn.setTypeface(tajawalBold);
                        GradientDrawable laterBg = new GradientDrawable();
                        laterBg.setColor(darkMode ? Color.parseColor("#333333") : Color.parseColor("#F5F5F5"));
                        laterBg.setCornerRadius(8 * density);
                        laterBtn.setBackground(laterBg);
                        laterBtn.setPadding(btnPadH, btnPadV, btnPadH, btnPadV);
                        LinearLayout.LayoutParams laterBtnLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        laterBtnLp.leftMargin = (int)(8 * density);
                        laterBtn.setLayoutParams(laterBtnLp);
                        laterBtn.setFocusable(true);
                        laterBtn.setClickable(true);
                        if (AppUtils.isTelevision(activity)) laterBtn.setOnFocusChangeListener(new ScaleFocusListener(4));
                        laterBtn.setOnClickListener(new DialogButtonListener(dontShowAgain, activity, dialog, 1));
                        btnRow.addView(laterBtn);

                        root.addView(btnRow);

                        dialog.setContentView(root);
                        Window window = dialog.getWindow();
                        if (window != null) {
                            // A transparent window background leaves only the root's rounded
                            // drawable visible. setLayout pins the window to the computed width,
                            // with the height following the content.
                            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
                            window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        // Cancelable, so back or a tap outside dismisses the dialog without going
                        // through either button listener.
                        dialog.setCancelable(true);
                        // Checked once more just before show, so the dialog is not attached to an
                        // activity that ended while the views were being built.
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            dialog.show();
                        }
                    } catch (Exception e) {}
                }
                return;
            }
        }
    }
}
