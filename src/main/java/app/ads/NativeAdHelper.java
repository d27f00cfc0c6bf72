/*
 * Keeps one shared helper that loads Google Mobile Ads native ads for a download list and a bottom
 * sheet, and binds a loaded ad into a NativeAdView. List ads go into ads, capped by requiredCount
 * and a hard limit of 4, with a 3-second cooldown between requests and up to two delayed retries
 * when starting a request throws. isAdSlot and toAdjustedPosition map list positions to ad slots
 * and back to data rows, and both treat an empty ads list as having no slots. Foreground changes
 * start or stop a 120-second timer, and refreshAd replaces list ads one index at a time. Every
 * delayed or listener-facing task is posted to mainHandler on the main looper.
 */
package app.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ads.control.AdsController;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;

import app.browser.MultiTypeHolder;
import app.download2.DownloadQuery;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public final class NativeAdHelper {

    /**
     * Retry waits in milliseconds, indexed by loadAttempts: the first retry waits 5000 and the
     * second 15000; later indexes are clamped to the last entry.
     */
    public static final long[] retryDelays = {5000L, 15000L};
    public static NativeAdHelper instance;

    public final Context appContext;
    /**
     * List ads in load order; its size is the index handed to the next load's callbacks, and it
     * decides whether list slots exist at all.
     */
    public final ArrayList ads;
    public final Handler mainHandler;
    public final HashMap adsByIndex;
    public boolean adsEnabled = false;
    public boolean loading = false;
    public int loadAttempts = 0;
    public long lastLoadTime = 0;
    /**
     * Target count of list ads; loadNativeAd stops once ads reaches it or 4, whichever comes
     * first.
     */
    public int requiredCount = 1;
    public AutoRefreshTask loadTask;
    public AutoRefreshTask refreshTask;
    public boolean inForeground = false;
    public MultiTypeHolder listener;

    public NativeAd primaryAd;
    public NativeAd secondaryAd;
    public boolean bottomSheetLoading = false;
    public int bottomSheetAttempts = 0;
    /**
     * Its parity picks the bottom sheet slot: even means primaryAd, odd means secondaryAd. It is
     * only read in this class.
     */
    public int displayCount = 0;
    public AdsController adsController;

    public NativeAdHelper(Context context) {
        appContext = context.getApplicationContext();  // store only application context
        ads = new ArrayList();
        mainHandler = new Handler(Looper.getMainLooper());
        adsByIndex = new HashMap();
        Log.d("NativeAdHelper", "[NATIVE_INIT] NativeAdHelper initialized");
    }

    /**
     * The asset views are looked up only when no headline view is registered yet, so a recycled
     * view skips findViewById. Icon, advertiser and rating are hidden with GONE when the ad lacks
     * them. setNativeAd is called last, after the text and images are filled. Any exception is
     * logged and swallowed, leaving the view partly filled.
     */
    public static void bindAdToView(NativeAd nativeAd, NativeAdView view) {
        try {
            if (view.getHeadlineView() == null) {
                view.setHeadlineView(view.findViewById(R.id.ad_headline));
                view.setBodyView(view.findViewById(R.id.ad_body));
                view.setCallToActionView(view.findViewById(R.id.ad_call_to_action));
                view.setIconView(view.findViewById(R.id.ad_app_icon));
                view.setAdvertiserView(view.findViewById(R.id.ad_advertiser));
                view.setStarRatingView(view.findViewById(R.id.ad_stars));
                view.setMediaView((MediaView) view.findViewById(R.id.ad_media));
            }

            TextView headlineView = (TextView) view.getHeadlineView();
            TextView bodyView = (TextView) view.getBodyView();
            TextView ctaView = (TextView) view.getCallToActionView();
            ImageView iconView = (ImageView) view.getIconView();
            TextView advertiserView = (TextView) view.getAdvertiserView();
            RatingBar ratingBar = (RatingBar) view.getStarRatingView();

            if (headlineView != null) headlineView.setText(nativeAd.getHeadline());
            if (bodyView != null) bodyView.setText(nativeAd.getBody());
            if (ctaView != null) ctaView.setText(nativeAd.getCallToAction());
            if (iconView != null) {
                if (nativeAd.getIcon() != null) {
                    iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    iconView.setVisibility(View.GONE);
                }
            }
            if (advertiserView != null) {
                if (nativeAd.getAdvertiser() != null) {
                    advertiserView.setText(nativeAd.getAdvertiser());
                    advertiserView.setVisibility(View.VISIBLE);
                } else {
                    advertiserView.setVisibility(View.GONE);
                }
            }
            if (ratingBar != null) {
                if (nativeAd.getStarRating() != null) {
                    ratingBar.setRating(nativeAd.getStarRating().floatValue());
                    ratingBar.setVisibility(View.VISIBLE);
                } else {
                    ratingBar.setVisibility(View.GONE);
                }
            }

            view.setNativeAd(nativeAd);
        } catch (Exception e) {
            app.log.AppLog.logError(e,
                    new StringBuilder("[NATIVE_BIND] Exception binding ad to view: "), "NativeAdHelper");
        }
    }

    /**
     * Synchronized so two threads cannot both create the helper. The first non-null context wins;
     * a null context returns whatever instance exists, which may be null.
     */
    public static synchronized NativeAdHelper getInstance(Context context) {
        if (context == null) {
            Log.e("NativeAdHelper", "[NATIVE_INIT] getInstance called with null context");
            return instance;
        }
        if (instance == null) {
            instance = new NativeAdHelper(context);
            Log.d("NativeAdHelper", "[NATIVE_INIT] Created new NativeAdHelper instance");
        }
        return instance;
    }

    /**
     * Returns the larger of two DownloadQuery.filter result sizes. It returns 0 when
     * MainActivity.instance is null or when the query throws.
     */
    public static int getMaxListCount() {
        try {
            if (MainActivity.instance != null) {
                int downloadCount = DownloadQuery.filter(0, 7, null).size();
                int completeCount = DownloadQuery.filter(1, 7, null).size();
                return Math.max(downloadCount, completeCount);
            }
            return 0;
        } catch (Exception e) {
            app.log.AppLog.logError(e,
                    new StringBuilder("[NATIVE_CALC] Error getting list count: "), "NativeAdHelper");
            return 0;
        }
    }

    /**
     * Turns a list position that includes ad rows into a data index by subtracting the ad slots
     * before it. Slots sit at 5, 10, 15 and so on. For example, 11 gives offset 1 + (11 - 6) / 5 =
     * 2, so it returns 9. Positions up to 5 are unchanged, and with no ads every position passes
     * through as is.
     */
    public int toAdjustedPosition(int originalPosition) {
        if (ads.isEmpty()) return originalPosition;
        int offset = 0;
        if (originalPosition > 5) {
            offset = 1 + (originalPosition - 6) / 5;
        }
        return originalPosition - offset;
    }

    /**
     * Alternates primary and secondary by displayCount, falls back to whichever slot is filled,
     * and finally to the first list ad. It returns null only when both slots and ads are empty.
     */
    public final NativeAd getBottomSheetAd() {
        boolean showPrimary = (displayCount % 2 == 0);

        NativeAd adToUse = null;

        if (showPrimary && primaryAd != null) {
            adToUse = primaryAd;
            Log.d("NativeAdHelper", "[BOTTOMSHEET] Returning PRIMARY ad (display #" + displayCount + ")");
        } else if (!showPrimary && secondaryAd != null) {
            adToUse = secondaryAd;
            Log.d("NativeAdHelper", "[BOTTOMSHEET] Returning SECONDARY ad (display #" + displayCount + ")");
        } else if (primaryAd != null) {
            adToUse = primaryAd;
            Log.d("NativeAdHelper", "[BOTTOMSHEET] Fallback to PRIMARY ad");
        } else if (secondaryAd != null) {
            adToUse = secondaryAd;
            Log.d("NativeAdHelper", "[BOTTOMSHEET] Fallback to SECONDARY ad");
        } else {
            Log.d("NativeAdHelper", "[BOTTOMSHEET] No ads available");
        }

        if (adToUse != null) return adToUse;

        if (ads.isEmpty()) {
            Log.d("NativeAdHelper", "[NATIVE_BOTTOMSHEET] No ads available for bottom sheet");
            return null;
        }
        Log.d("NativeAdHelper", "[NATIVE_BOTTOMSHEET] Returning fallback list ad");
        return (NativeAd) ads.get(0);
    }

    /**
     * True at 5 and then every 5th position: for 10, (10 - 6) % 5 == 4. totalCount only matters
     * when it is 0, which disables every slot.
     */
    public boolean isAdSlot(int position, int totalCount) {
        if (ads.isEmpty() || totalCount == 0) return false;
        if (position == 5) return true;
        return position > 5 && (position - 6) % 5 == 4;
    }

    /**
     * bottomSheetLoading blocks overlapping requests. This method resets it only when building or
     * starting the request throws; otherwise it stays true after return. isPrimary goes to both
     * callbacks so the result can be routed to the right slot.
     */
    public void loadBottomSheetAd(boolean isPrimary) {
        if (bottomSheetLoading) return;
        Context ctx = appContext;
        if (ctx == null) {
            Log.e("NativeAdHelper", "[BOTTOMSHEET] Cannot load - context is null");
            return;
        }
        bottomSheetLoading = true;
        Log.d("NativeAdHelper", "[BOTTOMSHEET] Loading ad to " + (isPrimary ? "PRIMARY" : "SECONDARY") + " slot (attempt " + (bottomSheetAttempts + 1) + ")");

        try {
            String adUnitId = AppUtils.getStringSafe(R.string.ads_native_bottom_sheet);

            AdLoader adLoader = new AdLoader.Builder(ctx, adUnitId)
                    .forNativeAd(new androidx.media3.exoplayer.analytics.f_2(4, this, isPrimary))
                    .withAdListener(new BottomSheetLoadListener(this, isPrimary))
                    .withNativeAdOptions(new NativeAdOptions.Builder().setRequestMultipleImages(false).build())
                    .build();

            adLoader.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            bottomSheetLoading = false;
            app.log.AppLog.logError(e,
                    new StringBuilder("[BOTTOMSHEET] Exception loading ad: "), "NativeAdHelper");
        }
    }

    /**
     * Guards run in order: ads disabled, a load already running, no context, then the count
     * limits. Hitting either limit still notifies the listener, so waiting UI learns that ads are
     * ready.
     */
    public void loadNativeAd() {
        if (!adsEnabled) {
            Log.d("NativeAdHelper", "[NATIVE_LOAD] Cannot load - ads not enabled");
            return;
        }
        if (loading) {
            Log.d("NativeAdHelper", "[NATIVE_LOAD] Cannot load - already loading");
            return;
        }
        Context ctx = appContext;
        if (ctx == null) {
            Log.e("NativeAdHelper", "[NATIVE_LOAD] Cannot load - context is null");
            return;
        }
        if (ads.size() >= requiredCount) {
            Log.d("NativeAdHelper", "[NATIVE_LOAD] Cannot load - required ads reached (" + ads.size() + "/" + requiredCount + ")");
            notifyListener(true);
            return;
        }
        if (ads.size() >= 4) {
            Log.d("NativeAdHelper", "[NATIVE_LOAD] Cannot load - max ads reached (" + ads.size() + "/4)");
            notifyListener(true);
            return;
        }

        // Cooldown: with the last load at 10000 ms and now at 11200 ms, 1800 ms remain and the
        // load is rescheduled for then. lastLoadTime > 0 lets the very first load skip the wait.
        long currentTime = System.currentTimeMillis();
        long cooldownPeriod = 3000L;
        if (currentTime - lastLoadTime < cooldownPeriod && lastLoadTime > 0) {
            long remainingCooldown = cooldownPeriod - (currentTime - lastLoadTime);
            Log.d("NativeAdHelper", "[NATIVE_LOAD] Cooldown active, waiting " + remainingCooldown + "ms");
            scheduleLoad(remainingCooldown);
            return;
        }

        loading = true;
        // Set before the request so a call made during the cooldown check cannot slip in between.
        lastLoadTime = System.currentTimeMillis();
        // The current size is the index the new ad should occupy, so both callbacks receive it.
        int currentCount = ads.size();
        Log.d("NativeAdHelper", "[NATIVE_LOAD] >>> Loading native ad #" + currentCount + " (attempt " + (loadAttempts + 1) + "/3)");

        try {
            String adUnitId = AppUtils.getStringSafe(R.string.ads_native_download_list);

            AdLoader adLoader = new AdLoader.Builder(ctx, adUnitId)
                    .forNativeAd(new AdAddedListener(this, currentCount))
                    .withAdListener(new NativeLoadFailListener(this, currentCount))
                    .withNativeAdOptions(new NativeAdOptions.Builder().setRequestMultipleImages(false).build())
                    .build();

            adLoader.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            // Cleared so later calls are not blocked forever by a request that never started.
            loading = false;
            app.log.AppLog.logError(e,
                    new StringBuilder("[NATIVE_LOAD] Exception loading ad: "), "NativeAdHelper");
            if (adsEnabled) {
                // At most two retries: loadAttempts 0 waits retryDelays[0] and 1 waits
                // retryDelays[1]. From 2 onward nothing is scheduled.
                if (loadAttempts < 2) {
                    int delayIndex = Math.min(loadAttempts, retryDelays.length - 1);
                    long retryDelay = retryDelays[delayIndex];
                    loadAttempts++;
                    scheduleLoad(retryDelay);
                }
            }
        }
    }

    /**
     * Does nothing unless adsController is set. The callback is posted to the main thread because
     * load callbacks may arrive from elsewhere.
     */
    public void notifyListener(boolean isBottomSheet) {
        if (adsController != null) {
            Runnable notifyTask = new androidx.media3.exoplayer.audio.g_2(2, this, isBottomSheet);
            mainHandler.post(notifyTask);
        }
    }

    /**
     * Refreshes ads one index at a time from refreshIndex up to maxRefresh, clamped to the ads
     * size. The cycle ends when the range runs out or the app leaves the foreground. Ending clears
     * adsByIndex and, if a listener is set, posts a follow-up task.
     */
    public void refreshAd(int refreshIndex, int maxRefresh) {
        if (refreshIndex >= maxRefresh || refreshIndex >= ads.size() || !inForeground) {
            Log.d("NativeAdHelper", "[NATIVE_REFRESH] <<< Refresh cycle complete. Refreshed: " + refreshIndex + " ads");
            adsByIndex.clear();
            if (listener != null) {
                mainHandler.post(new DeferredTask(this, 2));
            }
        } else {
            // While another load is running, the same index is retried 3000 ms later instead of
            // starting a second request.
            if (loading) {
                Log.d("NativeAdHelper", "[NATIVE_REFRESH] Waiting for current load to complete before refreshing next ad");
                if (mainHandler != null) {
                    mainHandler.postDelayed(new NotifyRangeTask(refreshIndex, maxRefresh, 0, this), 3000L);
                }
            } else {
                Context ctx = appContext;
                if (ctx == null) {
                    Log.e("NativeAdHelper", "[NATIVE_REFRESH] Cannot refresh - context is null");
                    return;
                }
                // Set here, as in loadNativeAd, so the list load and the refresh never run at the
                // same time. The callbacks receive the index and bounds they need to continue the
                // cycle.
                loading = true;
                Log.d("NativeAdHelper", "[NATIVE_REFRESH] Refreshing ad at index " + refreshIndex);
                try {
                    String adUnitId = AppUtils.getStringSafe(R.string.ads_native_download_list);
                    AdLoader adLoader = new AdLoader.Builder(ctx, adUnitId)
                            .forNativeAd(new RefreshLoadedListener(this, refreshIndex, refreshIndex, maxRefresh))
                            .withAdListener(new RefreshFailListener(this, refreshIndex, refreshIndex, maxRefresh))
                            .withNativeAdOptions(new NativeAdOptions.Builder().setRequestMultipleImages(false).build())
                            .build();

                    adLoader.loadAd(new AdRequest.Builder().build());
                } catch (Exception e) {
                    // The cycle stops at this index; nothing is rescheduled after an exception
                    // here.
                    loading = false;
                    app.log.AppLog.logError(e,
                            new StringBuilder("[NATIVE_REFRESH] Exception refreshing ad: "), "NativeAdHelper");
                }
            }
        }
    }

    /**
     * Cancels any pending load task before posting the new one, so at most one delayed load is
     * queued and the latest delay wins.
     */
    public void scheduleLoad(long delayMs) {
        if (mainHandler == null) {
            Log.e("NativeAdHelper", "[NATIVE_LOAD] Cannot schedule - mainHandler is null");
        } else {
            if (loadTask != null) {
                mainHandler.removeCallbacks(loadTask);
            }
            AutoRefreshTask task = new AutoRefreshTask(this, 0);
            loadTask = task;
            mainHandler.postDelayed(task, delayMs);
        }
    }

    /**
     * Acts only on a real change. Entering the foreground starts the refresh timer if ads are
     * enabled, leaving it cancels the pending refresh, and a repeated value just logs.
     */
    public void setForeground(boolean foreground) {
        boolean wasInForeground = inForeground;
        inForeground = foreground;
        Log.d("NativeAdHelper", "[NATIVE_FOREGROUND] App foreground state changed: " + foreground);

        if (foreground && !wasInForeground) {
            if (adsEnabled) startAutoRefresh();
        } else if (!foreground && wasInForeground) {
            if (refreshTask != null) {
                if (mainHandler != null) {
                    mainHandler.removeCallbacks(refreshTask);
                    Log.d("NativeAdHelper", "[NATIVE_REFRESH] Auto refresh stopped");
                }
            }
        }
    }

    /**
     * Works only in the foreground. It replaces any pending refresh task with a new one due in
     * 120000 ms, so calling it again pushes the refresh back rather than adding a second one.
     */
    public void startAutoRefresh() {
        if (!inForeground) {
            Log.d("NativeAdHelper", "[NATIVE_REFRESH] Not starting auto refresh - app not in foreground");
        } else if (mainHandler == null) {
            Log.e("NativeAdHelper", "[NATIVE_REFRESH] Cannot start auto refresh - mainHandler is null");
        } else {
            long intervalMs = 120000L;
            if (refreshTask != null) {
                mainHandler.removeCallbacks(refreshTask);
            }
            AutoRefreshTask task = new AutoRefreshTask(this, 1);
            refreshTask = task;
            mainHandler.postDelayed(task, intervalMs);
            Log.d("NativeAdHelper", "[NATIVE_REFRESH] Auto refresh started with interval: " + (intervalMs / 1000) + " seconds");
        }
    }

}
