/*
 * Applies one of two UI updates through static activity instances rather than ones captured at
 * construction. Step 0 restyles MainActivity's action mode bar, passing value to its image
 * tinting, and colors the status bar by theme. Any other step shows value as the progress of
 * BrowserActivity's second progress bar and hides the bar once loading reaches 100.
 */
package app.action2;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import app.browser.MultiTypeHolder;
import androidx.core.content.ContextCompat;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.browser.BrowserActivity;
import com.obdefen.manager.setting.SettingsPref;

public final class UiStyleTask implements Runnable {
   public final int step;
   public final int value;
   /**
    * Parameters are value then step, the reverse of the field declaration order.
    */
   public UiStyleTask(int value, int step) {
    this.step = step;
    this.value = value;
}

   @Override
   public final void run() {
    switch (step) {
            case 0:
                Activity activity = MainActivity.instance;
                // Styling runs only while MainActivity.instance is non-null, not finishing and not
                // destroyed. Otherwise the step does nothing.
                if (activity != null && !activity.isFinishing()) {
                    int sdkInt = Build.VERSION.SDK_INT;
                    if (!MainActivity.instance.isDestroyed()) {
                        try {
                            // Locate the action mode bar, by system id first and then by searching the decor view
                            int identifier = MainActivity.instance.getResources()
                                    .getIdentifier("action_mode_bar", "id", "android");
                            View actionModeBar;
                            if (identifier != 0) {
                                actionModeBar = MainActivity.instance.getWindow().getDecorView().findViewById(identifier);
                            } else {
                                actionModeBar = null;
                            }
                            if (actionModeBar == null) {
                                View decorView = MainActivity.instance.getWindow().getDecorView();
                                if (decorView instanceof ViewGroup) {
                                    actionModeBar = MainActivity.findActionMode((ViewGroup) decorView);
                                }
                            }
                            if (actionModeBar != null) {
                                ViewGroup.LayoutParams layoutParams = actionModeBar.getLayoutParams();
                                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
                                    // The start margin is 290dp converted to pixels and truncated
                                    // to an int, so density 3 gives 870 pixels. It applies only
                                    // when the bar uses margin layout params.
                                    params.setMarginStart((int) (MainActivity.instance.getResources().getDisplayMetrics().density
                                            * 290.0F));
                                    actionModeBar.setLayoutParams(params);
                                }
                                // value is handed to tintImageViews together with the located bar.
                                // The tint still runs when the params have no margins.
                                MainActivity.tintImageViews(value, actionModeBar);
                            }
                            Window window = MainActivity.instance.getWindow();
                            if (window != null) {
                                int themeMode = SettingsPref.resolveThemeMode(MainActivity.instance);
                                // Theme mode 0 gets a white status bar with the light-status-bar
                                // flag, so icons draw dark on API 23 and up. Any other mode uses
                                // blackColorPrimary and clears all system UI flags with 0.
                                if (themeMode == 0) {
                                    window.setStatusBarColor(ContextCompat.getColor(MainActivity.instance, R.color.white));
                                    if (sdkInt >= 23) {
                                        View decor = window.getDecorView();
                                        if (decor != null) decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                                    }
                                } else {
                                    window.setStatusBarColor(ContextCompat.getColor(MainActivity.instance, R.color.blackColorPrimary));
                                    if (sdkInt >= 23) {
                                        View decor = window.getDecorView();
                                        if (decor != null) decor.setSystemUiVisibility(0);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any exception during styling is caught and passed to
                            // MultiTypeHolder.log with an empty argument array, so the bar may be
                            // left partly styled instead of crashing the callback.
                            Object[] args = new Object[0];
                            MultiTypeHolder.log(args);
                        }
                    }
                }
                break;
            default:
                ProgressBar progressBar = BrowserActivity.instance.progressBar2;
                if (progressBar != null) {
                // Values below 100 keep the bar VISIBLE, and 100 or more set it GONE. For example,
                // 42 shows a partly filled bar and 100 hides it.
                int progress = value;
                progressBar.setProgress(progress);
                BrowserActivity.instance.progressBar2.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
            }
                break;
        }
   }
}
