package com.obdefen.manager.browser;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obdefen.manager.R;

import base.BaseActivity;

import app.action2.TaskRunnable;
import tasks.ViewRunnable;
import app.browser.ui.AnimatorRestarter;
import app.browser.ui.BrowserUiTask;
import app.browser.ui.FeatureTutorial;
import app.browser.ui.Tab;

public class BrowserActivity extends BaseActivity {
    public View overlayView;
    public boolean animationsEnabled = true;
    public final Handler animHandler = new Handler(Looper.getMainLooper());
    public View errorView;
    public boolean editingUrl = false;
    public String pendingUrl = null;
    /**
     * Codes passed as type to showError; any other value, including 6, gets the generic text and
     * icon.
     */
    private static final int ERROR_TYPE_NO_CONNECTION = 1;
    private static final int ERROR_TYPE_TIMEOUT = 2;
    private static final int ERROR_TYPE_SSL = 3;
    private static final int ERROR_TYPE_NOT_FOUND = 4;
    private static final int ERROR_TYPE_SERVER = 5;
    private static final int ERROR_TYPE_OTHER = 7;
    public LinearLayout findBar;
    public EditText findInput;
    public SwipeRefreshLayout swipeRefresh;
    public ProgressBar progressBar;
    public FrameLayout webContainer;

    public SharedPreferences prefs;

    public SwitchCompat desktopModeSwitch2;
    public SwitchCompat fullscreenSwitch;
    public SwitchCompat adBlockSwitch;
    public SwitchCompat animatedImagesSwitch;
    public TextView historyRetentionText;

    public TextView lazyLoadingText;

    public FeatureTutorial downloadManager2;


    public TaskRunnable adManager;
    public ImageView errorImage;
    public TextView statusText2;
    public CardView bannerCard;

    public androidx.work.r_2 tabManager;
    public final Handler mainHandler2 = new Handler(Looper.getMainLooper());

    /**
     * Does nothing while errorView is null. Each child view is looked up and null-checked on its
     * own, so a layout missing one of them still shows the rest.
     */
    public final void showError(int type, String failedUrl) {
        if (errorView == null) return;

        TextView title = errorView.findViewById(R.id.tv_error_title);
        TextView description = errorView.findViewById(R.id.tv_error_description);
        TextView code = errorView.findViewById(R.id.tv_error_code);
        TextView tvFailedUrl = errorView.findViewById(R.id.tv_failed_url);
        FrameLayout cont_eicon = errorView.findViewById(R.id.error_icon_container);

        // Hidden first so a 404 or 500 from an earlier call does not stay visible for types that
        // set no code.
        if (code != null) {
            code.setVisibility(View.GONE);
        }

        int aid = 0;
        switch (type) {
            case ERROR_TYPE_NO_CONNECTION:
                if (title != null) title.setText(R.string.error_no_connection_title);
                if (description != null) description.setText(R.string.error_no_connection_desc);
                aid = R.layout.error_icon_no_connection;
                break;
            case ERROR_TYPE_TIMEOUT:
                if (title != null) title.setText(R.string.error_timeout_title);
                if (description != null) description.setText(R.string.error_timeout_desc);
                aid = R.layout.error_icon_timeout;
                break;
            case ERROR_TYPE_SSL:
                if (title != null) title.setText(R.string.error_ssl_title);
                if (description != null) description.setText(R.string.error_ssl_desc);
                aid = R.layout.error_icon_ssl;
                break;
            case ERROR_TYPE_NOT_FOUND:
            // ERROR_TYPE_OTHER shares the not-found text, the "404" code and the not-found icon.
            case ERROR_TYPE_OTHER:
                if (title != null) title.setText(R.string.error_not_found_title);
                if (description != null)
                    description.setText(R.string.error_not_found_desc);
                if (code != null) {
                    code.setText("404");
                    code.setVisibility(View.VISIBLE);
                }
                aid = R.layout.error_icon_not_found;
                break;
            case ERROR_TYPE_SERVER:
                if (title != null) title.setText(R.string.error_server_title);
                if (description != null) description.setText(R.string.error_server_desc);
                if (code != null) {
                    code.setText("500");
                    code.setVisibility(View.VISIBLE);
                }
                aid = R.layout.error_icon_server;
                break;
            default:
                if (title != null) title.setText(R.string.error_generic_title);
                if (description != null) description.setText(R.string.error_generic_desc);
                aid = R.layout.error_icon_generic;
                break;
        }
        if (cont_eicon != null) {
            // Cleared before inflating so repeated calls replace the icon instead of stacking
            // icons.
            cont_eicon.removeAllViews();
            LayoutInflater inflater = getLayoutInflater();
            // Inflated with attachToRoot false and then added, so the container's layout params
            // apply.
            View iconView = inflater.inflate(aid, cont_eicon, false);
            cont_eicon.addView(iconView);
            if (iconView != null) {
                switch (type) {
                    case ERROR_TYPE_NO_CONNECTION:
                        View wifi1 = iconView.findViewById(R.id.wifi_wave_1);
                        View wifi2 = iconView.findViewById(R.id.wifi_wave_2);
                        View wifi3 = iconView.findViewById(R.id.wifi_wave_3);
                        View wifix = iconView.findViewById(R.id.wifi_x);
                        // The three waves share a 2000 ms pulse, offset by 0, 200 and 400 ms, so
                        // they peak at 1000, 1200 and 1400 ms. They repeat without end, as does
                        // the 500 ms X wobble, and nothing in this method cancels them.
                        ObjectAnimator wave1Anim = ObjectAnimator.ofFloat(wifi1, "alpha", 0.2f, 0.6f, 0.2f);
                        wave1Anim.setDuration(2000);
                        wave1Anim.setRepeatCount(ObjectAnimator.INFINITE);
                        ObjectAnimator wave2Anim = ObjectAnimator.ofFloat(wifi2, "alpha", 0.2f, 0.6f, 0.2f);
                        wave2Anim.setDuration(2000);
                        wave2Anim.setStartDelay(200);
                        wave2Anim.setRepeatCount(ObjectAnimator.INFINITE);
                        ObjectAnimator wave3Anim = ObjectAnimator.ofFloat(wifi3, "alpha", 0.2f, 0.6f, 0.2f);
                        wave3Anim.setDuration(2000);
                        wave3Anim.setStartDelay(400);
                        wave3Anim.setRepeatCount(ObjectAnimator.INFINITE);
                        ObjectAnimator xAnim = ObjectAnimator.ofFloat(wifix, "translationX", 0f, -3f, 3f, 0f);
                        xAnim.setDuration(500);
                        xAnim.setRepeatCount(ObjectAnimator.INFINITE);
                        wave1Anim.start();
                        wave2Anim.start();
                        wave3Anim.start();
                        xAnim.start();
                        break;

                    case ERROR_TYPE_TIMEOUT:
                        View clockMin = iconView.findViewById(R.id.clock_minute);
                        View timeoutWarning = iconView.findViewById(R.id.timeout_warning);
                        if (clockMin != null) {
                            clockMin.post(new ViewRunnable(clockMin,4));

                            // One full turn every 2000 ms. The linear interpolator keeps the speed
                            // even, so the repeat boundary shows no pause.
                            ObjectAnimator clockAnim = ObjectAnimator.ofFloat(clockMin, "rotation", 0f, 360f);
                            clockAnim.setDuration(2000);
                            clockAnim.setInterpolator(new LinearInterpolator());
                            clockAnim.setRepeatCount(ObjectAnimator.INFINITE);
                            clockAnim.start();
                        }
                        if (timeoutWarning != null) {
                            // Set to zero in advance because the animator applies its start value
                            // only after the 500 ms delay. Without this the warning would show at
                            // full size first and then pop in.
                            timeoutWarning.setScaleX(0f);
                            timeoutWarning.setScaleY(0f);
                            AnimatorSet warningAnim = new AnimatorSet();
                            // Scales past the target to 1.2 and settles at 1, so the pop ends at
                            // 500 + 500 = 1000 ms.
                            warningAnim.playTogether(ObjectAnimator.ofFloat(timeoutWarning, "scaleX", 0f, 1.2f, 1f), ObjectAnimator.ofFloat(timeoutWarning, "scaleY", 0f, 1.2f, 1f));
                            warningAnim.setDuration(500);
                            warningAnim.setStartDelay(500);
                            warningAnim.setInterpolator(new OvershootInterpolator());
                            warningAnim.start();
                        }
                        break;

                    case ERROR_TYPE_SSL:
                        View shieldBg = iconView.findViewById(R.id.shield_bg);
                        View sslX = iconView.findViewById(R.id.ssl_x);
                        if (shieldBg != null) {
                            AnimatorSet shieldAnim = new AnimatorSet();
                            shieldAnim.playTogether(ObjectAnimator.ofFloat(shieldBg, "scaleX", 0.5f, 1f), ObjectAnimator.ofFloat(shieldBg, "scaleY", 0.5f, 1f));
                            shieldAnim.setDuration(500);
                            shieldAnim.setInterpolator(new OvershootInterpolator());
                            shieldAnim.start();
                        }
                        if (sslX != null) {
                            // Hidden and turned 90 degrees before the 400 ms delay for the same
                            // reason. The X then lands at 800 ms, after the 500 ms shield grow has
                            // finished.
                            sslX.setAlpha(0f);
                            sslX.setRotation(90f);
                            AnimatorSet xAnim = new AnimatorSet();
                            xAnim.playTogether(ObjectAnimator.ofFloat(sslX, "alpha", 0f, 0.9f), ObjectAnimator.ofFloat(sslX, "rotation", 90f, 0f));
                            xAnim.setDuration(400);
                            xAnim.setStartDelay(400);
                            xAnim.setInterpolator(new OvershootInterpolator());
                            xAnim.start();
                        }
                        break;

                    case ERROR_TYPE_NOT_FOUND:
                    case ERROR_TYPE_OTHER:
                        View magCircle = iconView.findViewById(R.id.magnifier_circle);
                        View magHandle = iconView.findViewById(R.id.magnifier_handle);
                        View questionMark = iconView.findViewById(R.id.question_mark);
                        // Circle and handle get identical offsets so the magnifier moves as one
                        // piece. Both must exist, and the question mark pulses only when they do.
                        if (magCircle != null && magHandle != null) {
                            AnimatorSet searchAnim = new AnimatorSet();
                            searchAnim.playTogether(ObjectAnimator.ofFloat(magCircle, "translationX", 0f, 10f, -5f, 5f, 0f), ObjectAnimator.ofFloat(magCircle, "translationY", 0f, -5f, 5f, -3f, 0f), ObjectAnimator.ofFloat(magHandle, "translationX", 0f, 10f, -5f, 5f, 0f), ObjectAnimator.ofFloat(magHandle, "translationY", 0f, -5f, 5f, -3f, 0f));
                            searchAnim.setDuration(3000);
                            searchAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                            searchAnim.addListener(new AnimatorRestarter(searchAnim, 0));
                            searchAnim.start();
                            if (questionMark != null) {
                                AnimatorSet qAnim = new AnimatorSet();
                                qAnim.playTogether(ObjectAnimator.ofFloat(questionMark, "scaleX", 1f, 0.9f, 1f), ObjectAnimator.ofFloat(questionMark, "scaleY", 1f, 0.9f, 1f), ObjectAnimator.ofFloat(questionMark, "alpha", 1f, 0.5f, 1f));
                                qAnim.setDuration(1500);
                                qAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                                qAnim.addListener(new AnimatorRestarter(qAnim, 1));
                                qAnim.start();
                            }
                        }
                        break;

                    case ERROR_TYPE_SERVER:
                        View stack = iconView.findViewById(R.id.server_stack);
                        View warning = iconView.findViewById(R.id.server_warning);
                        if (stack != null) {
                            ObjectAnimator shakeAnim = ObjectAnimator.ofFloat(stack, "translationX", 0f, -4f, 4f, -4f, 4f, 0f);
                            shakeAnim.setDuration(600);
                            // A repeat count of 2 gives three runs of 600 ms, so the shake lasts
                            // 1800 ms and then stops.
                            shakeAnim.setRepeatCount(2);
                            shakeAnim.start();
                        }
                        if (warning != null) {
                            warning.setScaleX(0f);
                            warning.setScaleY(0f);
                            AnimatorSet warningAnim = new AnimatorSet();
                            warningAnim.playTogether(ObjectAnimator.ofFloat(warning, "scaleX", 0f, 1.2f, 1f), ObjectAnimator.ofFloat(warning, "scaleY", 0f, 1.2f, 1f));
                            warningAnim.setDuration(400);
                            warningAnim.setStartDelay(500);
                            warningAnim.setInterpolator(new OvershootInterpolator());
                            warningAnim.start();
                        }
                        break;

                    default:
                        View triangle = iconView.findViewById(R.id.warning_triangle);
                        if (triangle != null) {
                            triangle.setScaleX(0.5f);
                            triangle.setScaleY(0.5f);
                            AnimatorSet triangleAnim = new AnimatorSet();
                            triangleAnim.playTogether(ObjectAnimator.ofFloat(triangle, "scaleX", 0.5f, 1f), ObjectAnimator.ofFloat(triangle, "scaleY", 0.5f, 1f));
                            triangleAnim.setDuration(500);
                            triangleAnim.setInterpolator(new OvershootInterpolator());
                            // Its 500 ms delay equals the pop-in duration, so the shake begins
                            // once the triangle reaches full size.
                            ObjectAnimator shake = ObjectAnimator.ofFloat(triangle, "rotation", 0f, -5f, 5f, -5f, 5f, 0f);
                            shake.setDuration(600);
                            shake.setStartDelay(500);
                            triangleAnim.start();
                            shake.start();
                        }
                        break;
                }
            }
        }
        if (tvFailedUrl != null) {
            // A null or empty URL hides the line instead of showing a blank one.
            if (failedUrl != null && !failedUrl.isEmpty()) {
                tvFailedUrl.setText(failedUrl);
                tvFailedUrl.setVisibility(View.VISIBLE);
            } else {
                tvFailedUrl.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posts task 6 to the UI thread, and any exception from posting is ignored.
     */
    public final void updateUiSafely() {
        try {
            runOnUiThread(new BrowserUiTask(this, 6));
        } catch (Exception ignored) {
        }
    }

    public final void updateHistoryRetentionStatus() {
        if (historyRetentionText == null) return;
        // Defaults: off, type "days", value 30.
        boolean historyRetentionEnabled = prefs.getBoolean("history_retention_enabled", false);
        if (!historyRetentionEnabled) {
            historyRetentionText.setText(R.string.off);
        } else {
            String type = prefs.getString("history_retention_type", "days");
            int value = prefs.getInt("history_retention_value", 30);
            // Any stored type other than "days" is shown as an entry count.
            if ("days".equals(type)) {
                historyRetentionText.setText(getString(R.string.retention_status_days, value));
            } else {
                historyRetentionText.setText(getString(R.string.retention_status_entries, value));
            }
        }
    }

    /**
     * The fade runs only when the overlay is visible. Pending work on animHandler is cleared in
     * every case.
     */
    public final void hideOverlay() {
        if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
            // A 200 ms fade to transparent, then task 0 runs at the end.
            overlayView.animate().alpha(0f).setDuration(200).withEndAction(new BrowserUiTask(this, 0)).start();
        }
        // A null token removes every callback and message queued on this handler, not only those
        // from this class.
        animHandler.removeCallbacksAndMessages(null);
    }

    public final void updateLazyLoadingStatus() {
        if (lazyLoadingText == null) return;
        // Defaults: off, type "time", value 30, unit "seconds".
        boolean enabled = prefs.getBoolean("lazy_loading_enabled", false);
        if (!enabled) {
            lazyLoadingText.setText(R.string.off);
        } else {
            String type = prefs.getString("lazy_loading_type", "time");
            int value = prefs.getInt("lazy_loading_value", 30);
            if ("time".equals(type)) {
                String timeUnit = prefs.getString("lazy_loading_time_unit", "seconds");
                // Any unit other than "seconds" is shown as minutes.
                String unitText = "seconds".equals(timeUnit) ? getString(R.string.seconds) : getString(R.string.minutes);
                lazyLoadingText.setText(getString(R.string.lazy_loading_status_time, value, unitText));
            } else {
                // Any type other than "time" is shown as a tab count.
                lazyLoadingText.setText(getString(R.string.lazy_loading_status_tabs, value));
            }
        }
    }

    /**
     * Acts only when errorView exists. It clears the URL edit state and the current tab's loading
     * fields, then shows swipeRefresh in place of the error view.
     */
    public final void hideErrorView() {
        if (errorView != null) {
            editingUrl = false;
            pendingUrl = null;
            errorView.setVisibility(View.GONE);
            // The currently shown tab
            Tab tab = (Tab) tabManager.c;
            if (tab != null) {
                tab.loading = false;
                tab.progress = 0;
                tab.pendingTitle = null;
                tab.screenshotTaken = false;
            }
            if (swipeRefresh != null)
                swipeRefresh.setVisibility(View.VISIBLE);
        }
    }

    public final void updateNavButtons() {
        ImageView btnBack = findViewById(R.id.btn_menu_back);
        ImageView btnForward = findViewById(R.id.btn_menu_forward);
        Tab tab = (Tab) tabManager.c;
        // With no current tab or no WebView, both buttons end up disabled.
        boolean canGoBack = tab != null && tab.webView != null && tab.webView.canGoBack();
        boolean canGoForward = tab != null && tab.webView != null && tab.webView.canGoForward();
        if (btnBack != null) {
            // Disabled buttons are dimmed to 30 % opacity as well as made unclickable.
            btnBack.setAlpha(canGoBack ? 1f : 0.3f);
            btnBack.setEnabled(canGoBack);
        }
        if (btnForward != null) {
            btnForward.setAlpha(canGoForward ? 1f : 0.3f);
            btnForward.setEnabled(canGoForward);
        }
    }


    public final void closeFindBar() {
        // Removes any pending adManager callback from mainHandler2 before the bar closes.
        if (adManager != null) mainHandler2.removeCallbacks(adManager);
        if (findBar != null) {
            findBar.setVisibility(View.GONE);
            // findInput is used without a null check, so it must be set whenever findBar is.
            findInput.setText("");
            hideKeyboard();
            Tab tab = (Tab) tabManager.c;
            // Clears the find-in-page match highlights in the current tab's WebView.
            if (tab != null && tab.webView != null) tab.webView.clearMatches();
        }
    }

}
