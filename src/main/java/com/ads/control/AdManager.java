package com.ads.control;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.obdefen.manager.App;

import app.ads.NativeAdHelper;

/**
 * Process-wide singleton that gates fullscreen ads by overlay state, a shared cooldown, an
 * interstitial cooldown and an hourly cap, and tracks preload progress.
 */
public class AdManager {
    private static final String TAG = "AdManager";
    private static AdManager instance;

    // C√°c l·ªõp qu·∫£n l√Ω tr·∫°ng th√°i qu·∫£ng c√°o
    private boolean isShowingFullScreenAd = false;
    private boolean isAdMobInitialized = false;
    private boolean isAppOverlay = false;
    
    // 1. QU·∫¢N L√ù H·ªÜ TH·ªêNG "COOLDOWN" + "CAP" M·ªñI GI·ªú (FREQUENCY CAP)
    private final Context appContext;
    private final Handler mainHandler;
    /**
     * Zero means no ad yet, so the first check is far past any cooldown.
     */
    private long lastFullScreenAdTime = 0;
    private long lastInterstitialTime = 0;
    public static final long SPLASH_TIMEOUT = 3000L;
    
    // 2. COOLDOWN ƒê·ªòNG CHO PH√íNG GAP QU·∫¢NG C√ÅO
    public static final long FULLSCREEN_AD_COOLDOWN = 30000L; // 30s - cho ph√©p gap gi·ªØa c√°c fullscreen ads
    
    // 3. MINIMUM INTERVAL CHO INTERSTITIAL
    public static final long INTERSTITIAL_COOLDOWN = 60000L; // 60s - c√°ch gi·ªØa interstitial
    public static final long INTERSTITIAL_DELAY_AFTER_DOWNLOAD = 2000L;
    
    // 4. SMART FREQUENCY CAP - KI·ªÇM TO√ÅN THEO S·ªê L∆Ø·ª¢NG QU·∫¢NG C√ÅO
    public static final boolean ENABLE_FREQUENCY_CAP = true;
    public static final int FREQUENCY_CAP_PERIOD_MINUTES = 60;
    public static final int MAX_INTERSTITIAL_ADS = 4;
    /**
     * Counted only by onInterstitialShown; canShowInterstitial only reads and resets it.
     */
    private int interstitialCountInPeriod = 0;
    private long frequencyCapStartTime = 0;

    
    // 5. PRELOAD ALL ADS H·ªÜ TH·ªêNG
    private boolean isInterstitialPreloaded = false;
    private boolean isNativePreloaded = false;
    private boolean isAppOpenPreloaded = false;
    private OnAllAdsPreloadedListener preloadListener = null;
    
    // 5.1. CRITICAL ADS PRELOADED (Native only - used for splash blocking)
    private OnCriticalAdsPreloadedListener criticalListener = null;
    /**
     * Makes the critical notification fire at most once per preload cycle; only preloadAllAds
     * clears it.
     */
    private boolean criticalNotified = false;
    
    public interface OnAllAdsPreloadedListener {
        void onAllAdsPreloaded();
    }
    
    public interface OnCriticalAdsPreloadedListener {
        void onCriticalAdsPreloaded();
    }
    
    public interface OnAdMobInitializedListener {
        void onInitialized();
    }
    
    private AdManager(Context context) {
        // Keep only the application context so the singleton does not hold an Activity alive.
        this.appContext = context.getApplicationContext();
        // Callbacks posted here run on the main thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        // The cap window is fixed, not rolling: it starts here and restarts only when a check
        // finds it expired.
        this.frequencyCapStartTime = System.currentTimeMillis();
    }
    
    /**
     * The first caller's context is the one kept; later contexts are ignored.
     */
    public static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager(context);
        }
        return instance;
    }
    
    /**
     * Ki·ªÉm tra xem c√≥ th·ªÉ hi·ªÉn th·ªã qu·∫£ng c√°o to√†n m√†n h√¨nh kh√¥ng
     * KI·ªÇM TRA: App kh√¥ng ph·∫£i overlay, kh√¥ng c√≥ ad ƒëang show, v√† COOLDOWN
     */
    public boolean canShowFullScreenAd() {
        // üî¥ KI·ªÇM TRA 1: App kh√¥ng b·ªã ·∫©n b·ªüi overlay
        if (isAppOverlay) {
            Log.d(TAG, "[FULLSCREEN] Cannot show ad - app is overlay");
            return false;
        }
        
        // üî¥ KI·ªÇM TRA 2: Kh√¥ng c√≥ qu·∫£ng c√°o n√†o ƒëang hi·ªÉn th·ªã
        if (isShowingFullScreenAd) {
            Log.d(TAG, "[FULLSCREEN] Cannot show ad - another fullscreen ad is showing");
            return false;
        }
        
        long currentTime = System.currentTimeMillis();
        
        // üî¥ KI·ªÇM TRA 3: FULLSCREEN AD COOLDOWN (30s gap)
        long timeSinceLastFullScreenAd = currentTime - lastFullScreenAdTime;
        // Measured from when the last fullscreen ad ended; e.g. ended at 100000, now 115000,
        // leaves 15000 ms.
        if (timeSinceLastFullScreenAd < FULLSCREEN_AD_COOLDOWN) {
            Log.d(TAG, "[FULLSCREEN] Cannot show ad - cooldown active. Remaining: " + 
                  (FULLSCREEN_AD_COOLDOWN - timeSinceLastFullScreenAd) + "ms");
            return false;
        }
        
        return true;
    }
    
    /**
     * Ki·ªÉm tra xem c√≥ th·ªÉ hi·ªÉn th·ªã qu·∫£ng c√°o interstitial kh√¥ng
     * KI·ªÇM TRA:
     * 1. App kh√¥ng ph·∫£i overlay
     * 2. Kh√¥ng c√≥ fullscreen ad ƒëang show
     * 3. Qua fullscreen ad cooldown
     * 4. Qua interstitial cooldown (60s)
     * 5. Frequency cap (4 interstitial / 60 minutes)
     */
    public boolean canShowInterstitial() {
        // ‚úÖ KI·ªÇM TRA 1-3: App state, ad state, fullscreen cooldown
        if (!canShowFullScreenAd()) {
            return false;
        }
        
        long currentTime = System.currentTimeMillis();
        
        // üî¥ KI·ªÇM TRA 4: INTERSTITIAL COOLDOWN (60s gap)
        long timeSinceLastInterstitial = currentTime - lastInterstitialTime;
        // Separate from the fullscreen cooldown, so both 30 s after any fullscreen ad and 60 s
        // after the last interstitial must pass.
        if (timeSinceLastInterstitial < INTERSTITIAL_COOLDOWN) {
            Log.d(TAG, "[INTERSTITIAL] Cannot show - cooldown active. Remaining: " + 
                  (INTERSTITIAL_COOLDOWN - timeSinceLastInterstitial) + "ms");
            return false;
        }
        
        // üî¥ KI·ªÇM TRA 5: FREQUENCY CAP (4 interstitial per hour)
        //    ‚ö†Ô∏è C·∫§U H√åNH: ENABLE_FREQUENCY_CAP ƒë·ªÉ b·∫≠t/t·∫Øt checking n√†y
        if (ENABLE_FREQUENCY_CAP) {
        // 60 * 60 * 1000 = 3,600,000 ms, fits in int. The reset happens here, so this check also
        // changes state.
        if (currentTime - frequencyCapStartTime >= FREQUENCY_CAP_PERIOD_MINUTES * 60 * 1000) {
            // Reset counter cho period m·ªõi
            interstitialCountInPeriod = 0;
            frequencyCapStartTime = currentTime;
        }
        
        // Reaching 4 blocks until the window ends; e.g. 4 ads in the first ten minutes block the
        // remaining fifty.
        if (interstitialCountInPeriod >= MAX_INTERSTITIAL_ADS) {
            Log.d(TAG, "[INTERSTITIAL] Cannot show - frequency cap reached (" + 
                  MAX_INTERSTITIAL_ADS + " ads in " + FREQUENCY_CAP_PERIOD_MINUTES + " minutes)");
            return false;
        }
        }
        
        return true;
    }
    
    
    /**
     * Kh·ªüi t·∫°o AdMob tr∆∞·ªõc khi t·∫£i qu·∫£ng c√°o
     * üìã Ghi ch√∫: Ph·∫£i g·ªçi initializeAdMob() tr∆∞·ªõc khi t·∫£i li√™n b·∫£n
     */
    public void initializeAdMob(OnAdMobInitializedListener listener) {
        // Already initialized: the listener runs at once on the caller's thread instead of being
        // posted.
        if (isAdMobInitialized) {
            if (listener != null) {
                listener.onInitialized();
            }
            return;
        }
        
        // The flag is set only in this callback, so calls made before it fires each start another
        // initialization.
        MobileAds.initialize(appContext, initializationStatus -> {
            isAdMobInitialized = true;
            Log.d(TAG, "[ADMOB_INIT] AdMob initialized successfully");
            // The listener is posted to the main thread whatever thread the callback arrives on.
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onInitialized();
                }
            });
        });
    }
    
    public boolean isAdMobInitialized() {
        return isAdMobInitialized;
    }
    
    public boolean isAppOverlay() {
        return isAppOverlay;
    }

    
    public boolean isShowingFullScreenAd() {
        return isShowingFullScreenAd;
    }
    
    /**
     * Set listener ƒë·ªÉ ƒë∆∞·ª£c notify khi all ads ƒë∆∞·ª£c preload
     */
    public void setOnAllAdsPreloadedListener(OnAllAdsPreloadedListener listener) {
        this.preloadListener = listener;
    }
    
    /**
     * Set listener ƒë·ªÉ ƒë∆∞·ª£c notify khi CRITICAL ads ƒë∆∞·ª£c preload (Native only)
     */
    public void setOnCriticalAdsPreloadedListener(OnCriticalAdsPreloadedListener listener) {
        this.criticalListener = listener;
    }
    
    /**
     * Check n·∫øu t·∫•t c·∫£ ads ƒë√£ ƒë∆∞·ª£c preload (Interstitial, Native, AppOpen)
     */
    private void checkAllAdsPreloaded() {
        // A flag only means the load attempt finished; failures count too. Nothing stops repeat
        // notifications while all three stay true.
        if (isInterstitialPreloaded && isNativePreloaded && isAppOpenPreloaded) {
            Log.d(TAG, "[PRELOAD_ALL] All ads preloaded!");
            if (preloadListener != null) {
                mainHandler.post(() -> preloadListener.onAllAdsPreloaded());
            }
        }
    }
    
    /**
     * Check n·∫øu CRITICAL ads ƒë√£ ƒë∆∞·ª£c preload (Native ONLY - d√πng cho splash)
     */
    private void checkCriticalAdsPreloaded() {
        // The flag is set even with no listener, so a listener added later is not told until
        // preloadAllAds resets it.
        if (!criticalNotified && isNativePreloaded) {
            criticalNotified = true;
            Log.d(TAG, "[CRITICAL_PRELOAD] Critical ads ready (Native only)");
            if (criticalListener != null) {
                mainHandler.post(() -> criticalListener.onCriticalAdsPreloaded());
            }
        }
    }

    public void onFullScreenAdStarted() {
        isShowingFullScreenAd = true;
        Log.d(TAG, "[FULLSCREEN] Full screen ad started");
    }
    
    /**
     * Th√¥ng b√°o r·∫±ng qu·∫£ng c√°o to√†n m√†n h√¨nh ƒë√£ k·∫øt th√∫c
     */
    public void onFullScreenAdEnded() {
        isShowingFullScreenAd = false;
        // The cooldown starts when the ad ends, not when it starts.
        lastFullScreenAdTime = System.currentTimeMillis();
        Log.d(TAG, "[FULLSCREEN] Full screen ad ended, cooldown started");
    }
    
    /**
     * Th√¥ng b√°o r·∫±ng qu·∫£ng c√°o interstitial ƒë√£ ƒë∆∞·ª£c hi·ªÉn th·ªã
     * üìã Ghi ch√∫: Ghi l·∫°i l·∫ßn ika ƒë·ªÉ h·ªá th·ªëng h√≥a cooldown v√† frequency cap
     */
    public void onInterstitialShown() {
        // Show paths must call this, or the interstitial cooldown and hourly cap never advance.
        lastInterstitialTime = System.currentTimeMillis();
        interstitialCountInPeriod++;
        Log.d(TAG, "[INTERSTITIAL] Shown. Count in period: " + interstitialCountInPeriod + "/" + MAX_INTERSTITIAL_ADS);
    }
    
    /**
     * Hi·ªÉn th·ªã qu·∫£ng c√°o interstitial sau khi download ƒë∆∞·ª£c add
     * <p>
     * ‚ö†Ô∏è QUAN TR·ªåNG: G·ªåI H√ÄNY N√ÄY SAU KHI download ƒë∆∞·ª£c add th√†nh c√¥ng (kh√¥ng ph·∫£i tr∆∞·ªõc khi download b·∫Øt ƒë·∫ßu)
     * <p>
     * Logic:
     * 1. Ki·ªÉm tra c√≥ th·ªÉ hi·ªÉn th·ªã (kh√¥ng trong cooldown, frequency cap)
     * 2. C√≥ delay 2s
     * 3. Hi·ªÉn th·ªã ad interstitial n·∫øu ready
     */
    public void showInterstitialAfterDownloadAdded(Activity activity) {
        // Checked before scheduling to skip the delayed post, and again after the delay since an
        // ad, overlay or cap change may happen in between.
        if (!canShowInterstitial()) {
            Log.d(TAG, "[INTERSTITIAL] Skipping - conditions not met");
            return;
        }
        
        // Delay 2s r·ªìi m·ªõi hi·ªÉn th·ªã ad
        mainHandler.postDelayed(() -> {
            // The activity may finish during the 2000 ms delay, so it is rechecked before showing.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && !isAppOverlay) {
                // Ki·ªÉm tra l·∫°i x√°c nh·∫≠n c√≥ th·ªÉ show
                if (canShowInterstitial()) {
                    InterstitialAdShow manager = InterstitialAdShow.getInstance();
                    manager.showAd(activity, () -> {
                                // Ch·ªâ log, kh√¥ng g·ªçi download n·ªØa v√¨ download ƒë√£ ƒë∆∞·ª£c add tr∆∞·ªõc khi show ad
                                Log.d(TAG, "[INTERSTITIAL] Closed after download added");
                    });
                }
            }
        }, INTERSTITIAL_DELAY_AFTER_DOWNLOAD);
    }
    
    /**
     * Set app overlay state
     */
    public void setAppOverlay(boolean isOverlay) {
        this.isAppOverlay = isOverlay;
        Log.d(TAG, "[APP_STATE] App overlay state: " + isOverlay);
    }
    
    /**
     * Preload CRITICAL ads (Native only) tr∆∞·ªõc splash.
     * Banner excluded.
     */
    public void preloadCriticalAds(Activity activity) {
        preloadCriticalAds(activity, null);
    }
    
    /**
     * Preload CRITICAL ads v·ªõi listener callback
     * @param activity Activity ƒë·ªÉ load ads
     * @param listener Listener ƒë·ªÉ nh·∫≠n callback khi critical ads load xong
     */
    public void preloadCriticalAds(Activity activity, OnCriticalAdsPreloadedListener listener) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // Set listener n·∫øu c√≥
        if (listener != null) {
            // A null listener keeps any previously set one.
            this.criticalListener = listener;
        }

        // N·∫øu native ƒë√£ load r·ªìi, notify ngay l·∫≠p t·ª©c
        if (isNativePreloaded) {
            // Returns without loading; if the critical notification already fired this cycle,
            // nothing is posted again.
            checkCriticalAdsPreloaded();
            return;
        }
        
        // AdMob ph·∫£i ƒë∆∞·ª£c initialize tr∆∞·ªõc khi load ads
        // N·∫øu ch∆∞a init, g·ªçi initializeAdMob tr∆∞·ªõc r·ªìi m·ªõi preload
        if (!isAdMobInitialized) {
            // Retries after initialization on the main thread, where the activity is checked again
            // since it may have been destroyed meanwhile.
            initializeAdMob(() -> {
                preloadCriticalAds(activity, listener);
            });
            return;
        }
        
        Log.d(TAG, "[CRITICAL_PRELOAD] Starting preload of CRITICAL ads (Native only, Banner excluded)...");

        // ‚úÖ PRELOAD NATIVE ONLY (Banner will be loaded in MainActivity)
        if (!isNativePreloaded) {
            NativeAdHelper nativeAdHelper = NativeAdHelper.getInstance(activity);
            // This replaces any adsController already on the helper, including one set by
            // preloadAllAds.
            nativeAdHelper.adsController = success -> {
                // Set on failure too, so a failed load still triggers the critical and all-ads
                // checks.
                isNativePreloaded = true;
                Log.d(TAG, "[CRITICAL_PRELOAD] Native preload: " + (success ? "SUCCESS" : "FAILED"));
                checkCriticalAdsPreloaded();
                checkAllAdsPreloaded();
            };
            Log.d("NativeAdHelper", "[NATIVE_PRELOAD] Starting preload of 1 native ad for splash...");
            nativeAdHelper.adsEnabled = true;
            // Reset attempts and ask for exactly one ad before starting the load.
            nativeAdHelper.loadAttempts = 0;
            nativeAdHelper.requiredCount = 1;
            nativeAdHelper.loadNativeAd();
        }

        // ‚úÖ NOTIFY ngay n·∫øu native ƒë√£ c√≥ sau khi call loadNativeAd
        checkCriticalAdsPreloaded();
    }

    /**
     * Load t·∫•t c·∫£ QU·∫¢NG C√ÅO (Interstitial + Native + AppOpen)
     * B·ªè QUA Banner v√¨ Banner ƒë∆∞·ª£c load trong MainActivity
     */
    public void preloadAllAds(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            Log.w(TAG, "[PRELOAD_ALL] Cannot preload ads - activity invalid");
            return;
        }
        
        if (activity.isDestroyed()) {
            Log.w(TAG, "[PRELOAD_ALL] Cannot preload ads - activity destroyed");
            return;
        }

        Log.d(TAG, "[PRELOAD_ALL] Starting preload of ALL ads (Banner EXCLUDED - will load in MainActivity)...");
        
        // Reset tr·∫°ng th√°i
        isInterstitialPreloaded = false;
        isNativePreloaded = false;
        isAppOpenPreloaded = false;
        // Clearing this lets the critical listener fire again for the new cycle.
        criticalNotified = false;

        // ‚úÖ PRELOAD INTERSTITIAL
        InterstitialAdShow.getInstance().preloadAd(activity, success -> {
            isInterstitialPreloaded = true;
            Log.d(TAG, "[PRELOAD_ALL] Interstitial preload: " + (success ? "SUCCESS" : "FAILED"));
            checkAllAdsPreloaded();
        });

        // ‚úÖ PRELOAD NATIVE - CH·ªà 1 NATIVE DUY NH·∫§T CHO SPLASH
        NativeAdHelper nativeAdHelper = NativeAdHelper.getInstance(activity);
        nativeAdHelper.adsController = success -> {
            isNativePreloaded = true;
            Log.d(TAG, "[PRELOAD_ALL] Native preload: " + (success ? "SUCCESS" : "FAILED"));
            checkCriticalAdsPreloaded();
            checkAllAdsPreloaded();
        };
        Log.d("NativeAdHelper", "[NATIVE_PRELOAD] Starting preload of 1 native ad for splash...");
        nativeAdHelper.adsEnabled = true;
        nativeAdHelper.loadAttempts = 0;
        nativeAdHelper.requiredCount = 1; // ‚Üê L·∫§Y 1 NATIVE DACITION
        nativeAdHelper.loadNativeAd();

        // ‚úÖ PRELOAD APP OPEN AD (Splash Screen Ad)
        AppOpenAdShow appOpenAdShow = App.appOpenAdShow;
        if (appOpenAdShow != null) {
            appOpenAdShow.preloadAd(success -> {
                isAppOpenPreloaded = true;
                Log.d(TAG, "[PRELOAD_ALL] AppOpenAd preload: " + (success ? "SUCCESS" : "FAILED"));
                checkAllAdsPreloaded();
            });
        } else {
            // With no app-open loader the flag is set directly, else the all-ads check could never
            // pass.
            isAppOpenPreloaded = true; // Mark as true if not available
            checkAllAdsPreloaded();
        }
    }

}
