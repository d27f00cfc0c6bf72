/*
 * Manages three native ad slots for browser screens (home, scanner and bottom sheet), each with
 * its own loading flag, attempt counter and callback, through one shared instance that holds the
 * application context. Each load method sets its flag before building an AdLoader for its ad unit
 * string, so a second call while a request is pending returns at once. Results go to
 * NativeAdLoadedListener and AdFailureListener, each given a numeric code that differs by call
 * site. showBottomSheetAd serves a cached ad at once and quietly preloads the next. bindAdView
 * fills a NativeAdView's asset views from an ad and registers the ad on it.
 */
package app.ads;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.log.AppLog;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.obdefen.manager.R;


public final class BrowserNativeAdManager {

	// ═══════════════════════════════════════════════════════════════
	// STATIC REFERENCES
	// ═══════════════════════════════════════════════════════════════
	public static BrowserNativeAdManager instance;

	// 3 ad units, 3 independent NativeAd slots
	public NativeAd homeAd;
	public NativeAd bottomSheetAd;
	/**
	 * Only read in this class: when it is non-null, showBottomSheetAd hands it out immediately
	 * instead of waiting for a load.
	 */
	public NativeAd cachedAd;

	// ═══════════════════════════════════════════════════════════════
	// LOADING FLAGS — independent for each slot
	// ═══════════════════════════════════════════════════════════════
	public boolean homeLoading = false;
	public boolean scannerLoading = false;
	/**
	 * Shared by the direct load and the silent preload, so at most one bottom-sheet request from
	 * this class is pending at a time.
	 */
	public boolean bottomSheetLoading = false;

	// ═══════════════════════════════════════════════════════════════
	// RETRY MECHANISM — independent for each slot
	// ═══════════════════════════════════════════════════════════════
	public static final long[] RETRY_DELAYS_MS = {5000, 10000};
	/**
	 * In this class the attempt counters only feed the attempt number in the log; none of these
	 * methods raise or reset them.
	 */
	public int homeAttempts = 0;
	public int scannerAttempts = 0;
	public int bottomSheetAttempts = 0;

	// ═══════════════════════════════════════════════════════════════
	// CALLBACKS
	// ═══════════════════════════════════════════════════════════════
	public NativeAdCallback homeCallback;
	public NativeAdCallback scannerCallback;
	public NativeAdCallback bottomSheetCallback;

	/**
	 * The application context is kept instead of the caller's, so the long-lived instance holds no
	 * reference to an activity.
	 */
	public final android.content.Context appContext;
	public final android.os.Handler mainHandler;

	public long lastHomeRequestTime = 0;
	public long lastBottomSheetRequestTime = 0;

	public BrowserNativeAdManager(@NonNull android.content.Context context) {
		this.appContext = context.getApplicationContext();
		this.mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
		Log.d("BrowserNativeAd", "[INIT] BrowserNativeAdManager initialized");
	}

	// ═══════════════════════════════════════════════════════════════
	// SINGLETON GETTER
	// ═══════════════════════════════════════════════════════════════
	@Nullable
	public static synchronized BrowserNativeAdManager getInstance(@NonNull android.content.Context context) {
		// Returns null instead of throwing despite the @NonNull mark, so callers must handle a
		// null result.
		if (context == null) {
			Log.e("BrowserNativeAd", "[ERROR] getInstance called with null context");
			return null;
		}
		// Created lazily under the class lock; later calls ignore their context and return the
		// first instance.
		if (instance == null) {
			instance = new BrowserNativeAdManager(context);
		}
		return instance;
	}

	// ═══════════════════════════════════════════════════════════════
	// HOME AD — LOAD
	// ═══════════════════════════════════════════════════════════════
	public void loadHomeAd() {
		// The guard makes repeated calls no-ops while a request is pending; in this method only
		// the exception path clears the flag again.
		if (homeLoading || appContext == null) return;

		homeLoading = true;
		Log.d("BrowserNativeAd", "[HOME] Loading ad (attempt " + (homeAttempts + 1) + ")");

		try {
			// getString throws if the resource is missing; the catch then clears the flag and
			// reports failure to homeCallback.
			String adUnitId = appContext.getString(R.string.ads_native_browser_home);
			AdLoader loader = new AdLoader.Builder(appContext, adUnitId)
					.forNativeAd(new NativeAdLoadedListener(this, 1))
					.withAdListener(new AdFailureListener(this, 0))
					.withNativeAdOptions(new NativeAdOptions.Builder()
							.setRequestMultipleImages(false)
							.build())
					.build();
			// The request is asynchronous: the method returns with homeLoading still true.
			loader.loadAd(new AdRequest.Builder().build());

		} catch (Exception e) {
			homeLoading = false;
			AppLog.logError(e, new StringBuilder("[HOME] Exception loading ad: "), "BrowserNativeAd");
			if (homeCallback != null) {
				homeCallback.onAdFailed();
			}
		}
	}

	// ═══════════════════════════════════════════════════════════════
	// SCANNER AD — LOAD
	// ═══════════════════════════════════════════════════════════════
	public void loadScannerAd() {
		// Same pattern as loadHomeAd with its own flag, ad unit and callback, so a pending home
		// request never blocks a scanner request.
		if (scannerLoading || appContext == null) return;

		scannerLoading = true;
		Log.d("BrowserNativeAd", "[SCANNER] Loading ad (attempt " + (scannerAttempts + 1) + ")");

		try {
			String adUnitId = appContext.getString(R.string.ads_native_download_scanner);
			AdLoader loader = new AdLoader.Builder(appContext, adUnitId)
					.forNativeAd(new NativeAdLoadedListener(this, 4))
					.withAdListener(new AdFailureListener(this, 2))
					.withNativeAdOptions(new NativeAdOptions.Builder()
							.setRequestMultipleImages(false)
							.build())
					.build();
			loader.loadAd(new AdRequest.Builder().build());

		} catch (Exception e) {
			scannerLoading = false;
			AppLog.logError(e, new StringBuilder("[SCANNER] Exception loading ad: "), "BrowserNativeAd");
			if (scannerCallback != null) {
				scannerCallback.onAdFailed();
			}
		}
	}

	// ═══════════════════════════════════════════════════════════════
	// BOTTOM SHEET AD — PUBLIC API (CACHED PATTERN)
	// ═══════════════════════════════════════════════════════════════
	public void showBottomSheetAd(@NonNull NativeAdCallback callback) {
		// Stored before any check, so the exception path in loadBottomSheetAd reports to this
		// latest caller.
		this.bottomSheetCallback = callback;

		// Nếu đã có ad cache → hiện NGAY
		if (cachedAd != null) {
			Log.d("BrowserNativeAd", "[ITEM] Showing cached ad and preloading next");
			// This method never clears cachedAd, so repeated calls keep handing out the same ad
			// until something else replaces it.
			callback.onAdLoaded(cachedAd);

			// Silent preload cho lần click tiếp
			System.currentTimeMillis();
			// The preload passes codes 5 and 5 instead of the 3 and 4 used by loadBottomSheetAd,
			// and its exception path skips the callback because the caller already received an ad.
			if (!bottomSheetLoading && appContext != null) {
				bottomSheetLoading = true;
				Log.d("BrowserNativeAd", "[ITEM] Silent preload for next ad started");
				try {
					String adUnitId = appContext.getString(R.string.ads_native_browser_bottom_sheet);
					AdLoader loader = new AdLoader.Builder(appContext, adUnitId)
							.forNativeAd(new NativeAdLoadedListener(this, 5))
							.withAdListener(new AdFailureListener(this, 5))
							.withNativeAdOptions(new NativeAdOptions.Builder()
									.setRequestMultipleImages(false)
									.build())
							.build();
					loader.loadAd(new AdRequest.Builder().build());
				} catch (Exception e) {
					bottomSheetLoading = false;
					AppLog.logError(e, new StringBuilder("[ITEM] Exception in silent preload: "), "BrowserNativeAd");
				}
			}
			return;
		}

		// Nếu đang load → chờ
		if (bottomSheetLoading) {
			// Returns without a result; only the callback stored above is updated.
			Log.d("BrowserNativeAd", "[ITEM] Already loading, waiting...");
			return;
		}

		// Không có ad, chưa load → load mới
		Log.d("BrowserNativeAd", "[ITEM] No ad cached, loading now");
		System.currentTimeMillis();
		loadBottomSheetAd();
	}

	// ═══════════════════════════════════════════════════════════════
	// BOTTOM SHEET AD — LOAD
	// ═══════════════════════════════════════════════════════════════
	public void loadBottomSheetAd() {
		// Same guard as the other slots, so the call from showBottomSheetAd needs no check of its
		// own.
		if (bottomSheetLoading || appContext == null) return;

		bottomSheetLoading = true;
		Log.d("BrowserNativeAd", "[ITEM] Loading ad (attempt " + (bottomSheetAttempts + 1) + ")");

		try {
			String adUnitId = appContext.getString(R.string.ads_native_browser_bottom_sheet);
			AdLoader loader = new AdLoader.Builder(appContext, adUnitId)
					.forNativeAd(new NativeAdLoadedListener(this, 3))
					.withAdListener(new AdFailureListener(this, 4))
					.withNativeAdOptions(new NativeAdOptions.Builder()
							.setRequestMultipleImages(false)
							.build())
					.build();
			loader.loadAd(new AdRequest.Builder().build());

		} catch (Exception e) {
			bottomSheetLoading = false;
			AppLog.logError(e, new StringBuilder("[ITEM] Exception loading ad: "), "BrowserNativeAd");
			if (bottomSheetCallback != null) {
				bottomSheetCallback.onAdFailed();
			}
		}
	}

	// ═══════════════════════════════════════════════════════════════
	// BIND AD VIEW — HELPER
	// ═══════════════════════════════════════════════════════════════
	public static void bindAdView(@NonNull NativeAd ad, @NonNull NativeAdView adView, boolean bindMedia) {
		// Setup views once
		if (adView.getHeadlineView() == null) {
			// A null headline view marks an adView that is not yet wired. After the first bind the
			// same child views are reused, so bindMedia only matters on that first bind.
			adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
			adView.setBodyView(adView.findViewById(R.id.ad_body));
			adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
			adView.setIconView(adView.findViewById(R.id.ad_app_icon));
			adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
			adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
			if (bindMedia) {
				adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
			}
		}

		// Bind text content
		TextView headlineView = (TextView) adView.getHeadlineView();
		TextView bodyView = (TextView) adView.getBodyView();
		TextView ctaView = (TextView) adView.getCallToActionView();
		ImageView iconView = (ImageView) adView.getIconView();
		TextView advertiserView = (TextView) adView.getAdvertiserView();
		RatingBar starView = (RatingBar) adView.getStarRatingView();

		if (headlineView != null) headlineView.setText(ad.getHeadline());
		if (bodyView != null) bodyView.setText(ad.getBody());
		if (ctaView != null) ctaView.setText(ad.getCallToAction());

		// Absent optional assets are set to GONE, so a reused view does not keep the previous ad's
		// icon, advertiser or rating.
		if (iconView != null) {
			if (ad.getIcon() != null) {
				iconView.setImageDrawable(ad.getIcon().getDrawable());
				iconView.setVisibility(View.VISIBLE);
			} else {
				iconView.setVisibility(View.GONE);
			}
		}

		if (advertiserView != null) {
			if (ad.getAdvertiser() != null) {
				advertiserView.setText(ad.getAdvertiser());
				advertiserView.setVisibility(View.VISIBLE);
			} else {
				advertiserView.setVisibility(View.GONE);
			}
		}

		if (starView != null) {
			if (ad.getStarRating() != null) {
				starView.setRating(ad.getStarRating().floatValue());
				starView.setVisibility(View.VISIBLE);
			} else {
				starView.setVisibility(View.GONE);
			}
		}

		// Register impression
		adView.setNativeAd(ad);
	}

}
