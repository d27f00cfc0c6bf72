/*
 * Runs one of two jobs for NativeAdHelper: mode 0 starts a plain load, and any other mode is a
 * refresh cycle that reposts itself every 120000 ms. Each cycle refreshes the estimated visible
 * ads and reloads the bottom-sheet ad, or loads a first ad when none are held. When ads are off,
 * the app is in the background or there is no handler, the cycle does not repost, so it stops
 * until something posts it again.
 */
package app.ads;

import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;

public final class AutoRefreshTask implements Runnable {
	public final int mode;
	public final NativeAdHelper owner;

	public AutoRefreshTask(NativeAdHelper owner, int mode) {
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0:
				owner.loadNativeAd();
				break;
			default:
				NativeAdHelper owner = this.owner;
				Handler handler = owner.mainHandler;
				if (owner.adsEnabled && owner.inForeground && handler != null) {
					Log.d("NativeAdHelper", "[NATIVE_REFRESH] >>> Auto refresh triggered");

					// Refresh chỉ các ad đang được hiển thị (visible ads)
					ArrayList<NativeAd> ads = owner.ads;
					if (owner.adsEnabled && !owner.loading && owner.inForeground) {
						int visibleCount = 0;
						try {
							// Example: 13 items give 1 + (13 - 5) / 4 = 3 ads, and fewer than 5
							// items give 1. If the count throws, visibleCount stays 0 and is
							// raised to 1 below.
							int itemCount = NativeAdHelper.getMaxListCount();
							// Ước tính visible ads: 1 ở đầu + mỗi 4 items
							visibleCount = (itemCount < 5) ? 1 : (1 + (itemCount - 5) / 4);
						} catch (Exception ignored) {
						}

						if (visibleCount <= 0) visibleCount = 1;
						// Because visibleCount is at least 1, count is zero only when the list is
						// empty, which is why the else branch falls back to a fresh load.
						int count = Math.min(visibleCount, ads.size());

						if (count != 0) {
							Log.d("NativeAdHelper", "[NATIVE_REFRESH] Refreshing " + count + " displayed ads");
							this.owner.refreshAd(0, count);

							if (this.owner.bottomSheetLoading) {
								Log.d("NativeAdHelper", "[BOTTOMSHEET] Already loading, skipping refresh");
							} else {
								Log.d("NativeAdHelper", "[BOTTOMSHEET] Refreshing ads with list refresh");
								// An odd displayCount picks true and an even one picks false;
								// attempts are reset so that failure retries start over.
								boolean mode = (this.owner.displayCount % 2) == 1;
								this.owner.bottomSheetAttempts = 0;
								this.owner.loadBottomSheetAd(mode);
							}
						} else {
							boolean empty = ads.isEmpty();
							if (empty) {
								Log.d("NativeAdHelper", "[NATIVE_REFRESH] No ads available, loading new ad instead of refreshing");
								this.owner.loadNativeAd();
							}
						}
					} else {
						Log.d("NativeAdHelper", "[NATIVE_REFRESH] Cannot refresh - loading: " +
								this.owner.loading + ", foreground: " + this.owner.inForeground);
					}

					handler.postDelayed(this, 120000);
				} else {
					Log.d("NativeAdHelper", "[NATIVE_REFRESH] Auto refresh skipped - app not in foreground or ads disabled");
				}
				break;
		}
	}
}
