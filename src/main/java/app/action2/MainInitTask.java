/*
 * Runs one startup job for the main screen, picked by the step given at construction, so each
 * instance is a single-purpose Runnable that can be posted. Step 0 wires the list and navigation
 * buttons. Step 1 turns on native ads and sizes the preload. Step 2 checks for updates, counts
 * launches for the review prompt, and then shows either the first-run welcome dialog or the What's
 * New dialog. Step 3 refreshes settings when offline, and any other step loads a banner. All work
 * reads and writes the shared MainActivity or helpers obtained through getInstance, not this
 * object.
 */
package app.action2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.action.ActionClickListener;
import app.action.FadeAnimator;
import app.ads.NativeAdHelper;
import androidx.appcompat.app.AlertDialog;
import app.browser.MultiTypeHolder;
import app.dialog.WelcomeClickListener;
import app.dialog.WelcomeLanguageThemeController;
import app.drawer.ScaleFocusListener;
import app.update.UpdateClient;
import app.util.UpdateController;
import app.util.AppUtils;
import app.util.UpdateResultListener;

import com.ads.control.AdmobHelp;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.setting.SettingsPref;

import java.util.ArrayList;

public final class MainInitTask implements Runnable {
   /**
    * Selects the branch of run(). Values 0 to 3 have their own case, and every other value falls
    * through to the banner-ad default.
    */
   public final int step;
   public final MainActivity activity;

   /**
    * Arguments come in activity-then-step order. Nothing happens until run() is called.
    */
   public MainInitTask(MainActivity activity, int step) {
    this.step = step;
    this.activity = activity;
}

   @Override
   public final void run() {
    switch (step) {
            case 0:
                // Set up click handlers
                activity.findViewById(R.id.action_list).setOnClickListener(new ActionClickListener(this, 9));
                // Both navigation buttons use the same listener type, distinguished only by the
                // index 0 or 1.
                activity.finishedButton.setOnClickListener(new NavigationClickListener(0));
                activity.queueButton.setOnClickListener(new NavigationClickListener(1));
                break;
            case 1:
                // The fields assigned below live on the helper returned by getInstance, so they
                // remain after this task finishes.
                NativeAdHelper nativeAdHelper = NativeAdHelper.getInstance(activity);
                // The listener is attached before any load is requested in this step.
                nativeAdHelper.listener = new MultiTypeHolder(this, 1);
                nativeAdHelper.setForeground(true);
                // This holds a reference to the helper's own list, not a copy, so each later
                // size() call reads its current contents.
                ArrayList nativeAds = nativeAdHelper.ads;
                boolean alreadyEnabled = nativeAdHelper.adsEnabled;
                if (alreadyEnabled) {
                    Log.d("NativeAdHelper", "[NATIVE_ENABLE] Ad loading already enabled, recalculating required ads...");
                } else {
                    Log.d("NativeAdHelper", "[NATIVE_ENABLE] Native ads enabled");
                    nativeAdHelper.adsEnabled = true;
                }
                // The attempt counter is cleared on every run of this step, whether ads were newly
                // enabled or already on.
                nativeAdHelper.loadAttempts = 0;
                int totalItems = NativeAdHelper.getMaxListCount();
                int adsNeeded;
                // One ad covers fewer than five items, then one more is added per four items
                // beyond the first five. For example, 3 items give 1, 8 give (3/4)+1 = 1, 9 give
                // 2, 13 give 3, and 25 give (20/4)+1 = 6.
                if (totalItems < 5) {
                    adsNeeded = 1;
                } else {
                    adsNeeded = ((totalItems - 5) / 4) + 1;
                }
                // The requirement is clamped to the range 1 to 4. So 25 items, which compute to 6,
                // still require only 4.
                nativeAdHelper.requiredCount = Math.max(1, Math.min(adsNeeded, 4));
                StringBuilder sb = new StringBuilder("[NATIVE_CALC] Total list items: ");
                sb.append(totalItems);
                sb.append(", Ads needed for display: ");
                sb.append(adsNeeded);
                sb.append(", Required ads (capped): ");
                sb.append(nativeAdHelper.requiredCount);
                Log.d("NativeAdHelper", sb.toString());
                // A load is requested only when ads are enabled, the list is short of the
                // requirement and no load is already marked in progress.
                if (nativeAdHelper.adsEnabled && nativeAds.size() < nativeAdHelper.requiredCount && !nativeAdHelper.loading) {
                    StringBuilder sb2 = new StringBuilder("[NATIVE_CALC] Loading more ads. Current: ");
                    sb2.append(nativeAds.size());
                    sb2.append(", Required: ");
                    sb2.append(nativeAdHelper.requiredCount);
                    Log.d("NativeAdHelper", sb2.toString());
                    nativeAdHelper.loadNativeAd();
                }
                if (nativeAds.size() < nativeAdHelper.requiredCount) {
                    StringBuilder sb3 = new StringBuilder("[NATIVE_ENABLE] Need more ads. Current: ");
                    sb3.append(nativeAds.size());
                    sb3.append(", Required: ");
                    sb3.append(nativeAdHelper.requiredCount);
                    Log.d("NativeAdHelper", sb3.toString());
                    nativeAdHelper.loadNativeAd();
                }
                // Auto-refresh starts after the initial load requests, on every run of this step.
                nativeAdHelper.startAutoRefresh();
                // The bottom-sheet ad is requested only when none is held and none is already
                // loading. Otherwise the state is just logged.
                if (nativeAdHelper.primaryAd != null) {
                    Log.d("NativeAdHelper", "[BOTTOMSHEET] Primary ad already loaded");
                } else if (nativeAdHelper.bottomSheetLoading) {
                    Log.d("NativeAdHelper", "[BOTTOMSHEET] Already loading");
                } else {
                    nativeAdHelper.loadBottomSheetAd(true);
                }
                StringBuilder sb4 = new StringBuilder("[NATIVE_INIT] NativeAdHelper initialized with ");
                sb4.append(nativeAds.size());
                sb4.append(" preloaded ads, ");
                sb4.append(nativeAdHelper.requiredCount);
                sb4.append(" required");
                Log.d("MainActivity", sb4.toString());
                break;
            case 2:
                // The whole step is skipped once the activity is finishing or destroyed, because
                // it creates dialogs bound to that activity.
                if (!activity.isFinishing() && !activity.isDestroyed()) {

        // --- Check for App Updates ---
                    UpdateController updateManager = new UpdateController(activity);
                    // The controller is kept on the activity, and the same instance is handed to
                    // both update listeners below.
                    activity.updateManager = updateManager;
                    // Only installs the controller reports as coming from the Play Store query for
                    // updates. Other installs log and move on to the review logic.
                    if (!updateManager.installedFromPlayStore) {
                        Log.d("UpdateManager", "App not installed from Play Store, skipping update check");
                    } else {
                        // The flag becomes 1 or 0 with the matching label IMMEDIATE or FLEXIBLE.
                        // Both go with the controller to the success listener, while failures go
                        // to UpdateResultListener.
                        int immediate = updateManager.immediateUpdate ? 1 : 0;
                        String updateType = immediate != 0 ? "IMMEDIATE" : "FLEXIBLE";
                        // An exception thrown while building the request is logged here, so the
                        // review and welcome logic below still runs.
                        try {
                            ((UpdateClient) updateManager.updateClient).requestUpdateInfo()
                                    .addOnSuccessListener(new androidx.media3.common.j_2(updateManager, updateType, immediate, 2))
                                    .addOnFailureListener(new UpdateResultListener(updateManager));
                        } catch (Exception e) {
                            UpdateController.logError(e);
                        }
                    }

                    // --- IN-APP REVIEW LOGIC - SEPARATE SHARED PREFERENCES ---
                    SharedPreferences reviewPrefs = activity.getSharedPreferences("InAppReviewPrefs", Context.MODE_PRIVATE);
            
                    // Track app launches using dedicated SharedPreferences
                    int launchCount = reviewPrefs.getInt("app_launch_count", 0);
                    // The count starts at 0 when nothing is stored and is incremented on every
                    // run, so the fifth run sees 5.
                    launchCount++;
                    Log.d("InAppReview", "App launch count: " + launchCount);
                    // apply() writes asynchronously. The reset further down, applied later on the
                    // same preferences, overrides this value.
                    reviewPrefs.edit().putInt("app_launch_count", launchCount).apply();

                    // Check if we should show review - SEPARATE SHARED PREFERENCES
                    reviewPrefs = activity.getSharedPreferences("InAppReviewPrefs", Context.MODE_PRIVATE);
                    // Five or more launches make the prompt eligible. The 30-day check is
                    // consulted only when review_flow_shown is true.
                    boolean showReview = launchCount >= 5;
                    if (showReview && reviewPrefs.getBoolean("review_flow_shown", false)) {
                        long lastReviewTime = reviewPrefs.getLong("last_review_time", 0);
                        long currentTime = System.currentTimeMillis();
                        // Elapsed milliseconds are divided by 86,400,000 and truncated to whole
                        // days. So 29 days and 23 hours count as 29 and still block the prompt. A
                        // stored time of 0 gives a very large day count.
                        long daysSinceLastReview = (currentTime - lastReviewTime) / (1000 * 60 * 60 * 24);
                
                        // Check if it has been at least 30 days since the last review request
                        if (daysSinceLastReview < 30) {
                            Log.d("InAppReview", "Review shown recently. Days since last review: " + daysSinceLastReview);
                            showReview = false;
                        } else {
                            // Reset counter if enough time has passed
                            reviewPrefs.edit().putInt("app_launch_count", 0).apply();
                            Log.d("InAppReview", "Enough time passed since last review, allowing another attempt");
                        }
                    }

                    if (showReview) {
                        Log.d("InAppReview", "Time to show review prompt");
                    
                        // Use the application context, falling back to the activity
                        Context appContext = activity.getApplicationContext();
                        // The activity serves as the context only when no application context is
                        // returned.
                        if (appContext == null) {
                            appContext = activity;
                        }
                        
                        ReviewManager manager = ReviewManagerFactory.create(appContext);
                        Log.d("InAppReview", "requestInAppReview (" + appContext.getPackageName() + ")");
                        // Without the Play Store the task fails with a ReviewException; the same
                        // listeners below then receive that failure.
                        Task task = manager.requestReviewFlow();
                        
                        // The review request completes asynchronously. The completion listener
                        // receives both the manager and the activity that launching the flow
                        // needs.
                        task.addOnCompleteListener(new androidx.media3.exoplayer.analytics.b_2(13, manager, activity));
                        task.addOnFailureListener(new androidx.media3.extractor.ts.a_2(17));
                    } else {
                        Log.d("InAppReview", "Not showing review yet. Launch count: " + launchCount + ", Required: 5");
                    }

                    SharedPreferences welcomePrefs = activity.getSharedPreferences("welcome_prefs", Context.MODE_PRIVATE);
                    // A version below 1, including the default 0 when nothing is stored, selects
                    // the welcome dialog. Otherwise the What's New branch and the delayed startup
                    // tasks run.
                    int welcomeVersion = welcomePrefs.getInt("welcome_setup_version", 0);

                    if (welcomeVersion < 1) {
                        // First run: show the language and theme setup dialog
                        WelcomeLanguageThemeController helper = new WelcomeLanguageThemeController(activity);
                        helper.fadeHelper = new FadeAnimator(this, 25);
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            Dialog welcomeDialog;
                            View root = LayoutInflater.from(activity).inflate(R.layout.dialog_welcome_setup, null);
                            helper.contentView = root;
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setView(helper.contentView);
                            // A non-cancelable dialog is not dismissed by the back key or by
                            // touches outside it.
                            builder.setCancelable(false);
                            welcomeDialog = builder.create();
                            // The dialog is stored as overlayHost, and the later show() and window
                            // sizing go through that field.
                            helper.overlayHost = welcomeDialog;
                            if (welcomeDialog.getWindow() != null) {
                                // A transparent ColorDrawable removes the default dialog
                                // background so the inflated layout's own background shows.
                                welcomeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                            }
                            LinearLayout dialogRoot = helper.contentView.findViewById(R.id.dialogRoot);
                            helper.splashView = helper.contentView.findViewById(R.id.indicator1);
                            helper.welcomeRoot = helper.contentView.findViewById(R.id.indicator2);
                            helper.title = helper.contentView.findViewById(R.id.dialogTitle);
                            helper.subtitle = helper.contentView.findViewById(R.id.dialogSubtitle);
                            helper.languageContainer = helper.contentView.findViewById(R.id.languageContainer);
                            helper.englishCard = helper.contentView.findViewById(R.id.cardEnglish);
                            helper.arabicCard = helper.contentView.findViewById(R.id.cardArabic);
                            helper.frenchCard = helper.contentView.findViewById(R.id.cardFrench);
                            helper.englishFlag = helper.contentView.findViewById(R.id.checkEnglish);
                            helper.arabicFlag = helper.contentView.findViewById(R.id.checkArabic);
                            helper.frenchFlag = helper.contentView.findViewById(R.id.checkFrench);
                            ImageView flagEn = helper.contentView.findViewById(R.id.flagEnglish);
                            ImageView flagAr = helper.contentView.findViewById(R.id.flagArabic);
                            ImageView flagFr = helper.contentView.findViewById(R.id.flagFrench);
                            helper.englishLabel = helper.contentView.findViewById(R.id.labelEnglish);
                            helper.arabicLabel = helper.contentView.findViewById(R.id.labelArabic);
                            helper.frenchLabel = helper.contentView.findViewById(R.id.labelFrench);
                            helper.themeContainer = helper.contentView.findViewById(R.id.themeContainer);
                            helper.lightCard = helper.contentView.findViewById(R.id.cardLight);
                            helper.darkCard = helper.contentView.findViewById(R.id.cardDark);
                            helper.systemCard = helper.contentView.findViewById(R.id.cardSystem);
                            helper.lightIcon = helper.contentView.findViewById(R.id.checkLight);
                            helper.darkIcon = helper.contentView.findViewById(R.id.checkDark);
                            helper.systemIcon = helper.contentView.findViewById(R.id.checkSystem);
                            helper.lightLabel = helper.contentView.findViewById(R.id.labelLight);
                            helper.darkLabel = helper.contentView.findViewById(R.id.labelDark);
                            helper.systemLabel = helper.contentView.findViewById(R.id.labelSystem);
                            helper.nextButton = helper.contentView.findViewById(R.id.btnNext);
                            // Each card gets its own listener index: 0 to 2 for the three language
                            // cards and 3 to 5 for the three theme cards. The next button gets 6
                            // further down.
                            helper.englishCard.setOnClickListener(new WelcomeClickListener(helper, 0));
                            helper.arabicCard.setOnClickListener(new WelcomeClickListener(helper, 1));
                            helper.frenchCard.setOnClickListener(new WelcomeClickListener(helper, 2));
                            helper.lightCard.setOnClickListener(new WelcomeClickListener(helper, 3));
                            helper.darkCard.setOnClickListener(new WelcomeClickListener(helper, 4));
                            helper.systemCard.setOnClickListener(new WelcomeClickListener(helper, 5));
                            // The array order matches the indices 0 to 5. Null entries from views
                            // missing in the layout are skipped in both loops.
                            View[] cards = {helper.englishCard, helper.arabicCard, helper.frenchCard, helper.lightCard, helper.darkCard, helper.systemCard};
                            for (int i = 0; i < 6; i++) {
                                View card = cards[i];
                                if (card != null) {
                                    card.setFocusable(true);
                                    card.setClickable(true);
                                }
                            }
                            // Only on devices AppUtils reports as a television does each non-null
                            // card get a ScaleFocusListener.
                            if (AppUtils.isTelevision(activity)) {
                                for (int i3 = 0; i3 < 6; i3++) {
                                    if (cards[i3] != null) {
                                        cards[i3].setOnFocusChangeListener(new ScaleFocusListener(9));
                                    }
                                }
                            }
                            if (helper.nextButton != null) {
                                if (AppUtils.isTelevision(activity)) {
                                    helper.nextButton.setOnFocusChangeListener(new ScaleFocusListener(10));
                                }
                                helper.nextButton.setOnClickListener(new WelcomeClickListener(helper, 6));
                            }
                            // The dialog opens on step 1: first indicator active, second inactive,
                            // language panel VISIBLE (0), theme panel GONE (8), with the language
                            // title, subtitle and Next text.
                            helper.step = 1;
                            if (helper.splashView != null) {
                                helper.splashView.setBackgroundResource(R.drawable.bg_step_indicator_active);
                            }
                            if (helper.welcomeRoot != null) {
                                helper.welcomeRoot.setBackgroundResource(R.drawable.bg_step_indicator_inactive);
                            }
                            if (helper.languageContainer != null) {
                                helper.languageContainer.setVisibility(0);
                            }
                            if (helper.themeContainer != null) {
                                helper.themeContainer.setVisibility(8);
                            }
                            if (helper.title != null) {
                                helper.title.setText(R.string.welcome_choose_language);
                            }
                            if (helper.subtitle != null) {
                                helper.subtitle.setText(R.string.welcome_language_subtitle);
                            }
                            if (helper.nextButton != null) {
                                helper.nextButton.setText(R.string.welcome_next);
                            }
                            // Next starts enabled only when the helper already holds a non-null
                            // languageCode.
                            boolean nextEnabled = helper.languageCode != null ? true : false;
                            helper.setNextButtonEnabled(nextEnabled);
                            // If the activity's window token is no longer valid, show() throws
                            // BadTokenException. The step then ends without sizing the window.
                            try {
                                helper.overlayHost.show();
                            } catch (WindowManager.BadTokenException e) {
                                return;
                            }
                            if (helper.overlayHost.getWindow() != null) {
                                // Width is MATCH_PARENT (-1) and height WRAP_CONTENT (-2). This is
                                // applied after show(), once the dialog window exists.
                                helper.overlayHost.getWindow().setLayout(-1, -2);
                            }
                        }
                    } else {
                        // Check for "What's New" dialog
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            SharedPreferences prefs = activity.getSharedPreferences("whats_new_pref", Context.MODE_PRIVATE);
                            String lastVersionShown = prefs.getString("last_version_shown", "");
                            String currentVersion = "2.0.1";
                            // The dialog appears once per currentVersion value. A missing (empty)
                            // or different stored string shows it, and an equal one skips it.
                            boolean showWhatsNew = !currentVersion.equals(lastVersionShown);
                            if (showWhatsNew) {
                                if (!activity.isFinishing() && !activity.isDestroyed()) {
                                    Dialog dialog = new Dialog(activity);
                                    // Feature 1 is Window.FEATURE_NO_TITLE, which has to be
                                    // requested before setContentView.
                                    dialog.requestWindowFeature(1);
                                    View root2 = LayoutInflater.from(activity).inflate(R.layout.dialog_whats_new, null);
                                    dialog.setContentView(root2);
                                    if (dialog.getWindow() != null) {
                                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                                        float density = activity.getResources().getDisplayMetrics().density;
                                        int margin = (int) (48.0f * density);
                                        int maxWidth = (int) (400.0f * density);
                                        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                                        // Width is the screen width minus 48dp, capped at 400dp.
                                        // At density 2 on a 1080-pixel screen that gives min(984,
                                        // 800) = 800 pixels. On a 720-pixel screen it gives 624.
                                        dialog.getWindow().setLayout(Math.min(screenWidth - margin, maxWidth), -2);
                                    }
                                    root2.findViewById(R.id.btn_ok).setOnClickListener(new DialogDismissClickListener(dialog, 4));
                                    dialog.setCancelable(true);
                                    try {
                                        dialog.show();
                                    } catch (WindowManager.BadTokenException e2) {
                                    }
                                }
                                // The version is recorded after the show attempt, whatever its
                                // outcome, so a later launch with the same currentVersion skips
                                // this dialog.
                                prefs.edit().putString("last_version_shown", currentVersion).apply();
                            }
                        }
                        // Both StartupTask variants are posted on a Handler bound to the current
                        // thread's looper, at 500 and 1000 ms. They are scheduled only on this
                        // non-welcome branch.
                        new Handler().postDelayed(new StartupTask(this, 0), 500);
                        new Handler().postDelayed(new StartupTask(this, 1), 1000);
                    }

                }
                break;
            case 3:
                Context appContext = activity.getApplicationContext();
                boolean isNetworkAvailable = AppUtils.isNetworkAvailable();
                // SettingsPref.refreshAll runs only when AppUtils reports no network. With a
                // network, this step does nothing.
                if (!isNetworkAvailable) {
                    SettingsPref.refreshAll();
                }
                break;
            default:
            // Any step outside 0 to 3 ends here and loads a banner into the activity.
            AdmobHelp.getInstance().loadBanner(activity);
                break;
        }
   }
}
