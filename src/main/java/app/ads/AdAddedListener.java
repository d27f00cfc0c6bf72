/*
 * Handles a finished native ad load for NativeAdHelper. It clears the loading flag and the retry
 * count, then destroys the ad if ads were turned off meanwhile or four are already held. Otherwise
 * it appends the ad and posts a DeferredTask when a listener exists. It reports success on the
 * first ad, and schedules another load 3000 ms later while the list is below requiredCount.
 */
package app.ads;

import android.util.Log;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;

public final class AdAddedListener implements NativeAd.OnNativeAdLoadedListener {
	public final NativeAdHelper owner;
	public final int adIndex;

	public AdAddedListener(NativeAdHelper owner, int adIndex) {
		this.owner = owner;
		this.adIndex = adIndex;
	}

	@Override
	public final void onNativeAdLoaded(NativeAd nativeAd) {
		NativeAdHelper owner = this.owner;
		ArrayList<NativeAd> list = owner.ads;
		owner.loading = false;
		owner.loadAttempts = 0; // reset retry count on success

		// Check if ads are still enabled
		if (!owner.adsEnabled) {
			Log.d("NativeAdHelper", "[NATIVE_LOAD] Ads disabled while loading, destroying ad");
			nativeAd.destroy();
			return;
		}

		// Four is a hard cap whatever requiredCount says: with requiredCount 6, loading still
		// stops at four ads.
		if (list.size() < 4) {
			list.add(nativeAd);
			Log.d("NativeAdHelper",
					"[NATIVE_LOAD] <<< Native ad #" + adIndex +
							" loaded successfully. Total: " + list.size() + "/" + owner.requiredCount);

			if (owner.listener != null) {
				owner.mainHandler.post(new DeferredTask(owner, 2));
			}

			// Notify listener for first ad
			if (list.size() == 1) {
				owner.notifyListener(true);
			}

			// Continue loading if needed
			if (owner.adsEnabled && list.size() < owner.requiredCount && list.size() < 4) {
				owner.scheduleLoad(3000);
			}
		} else {
			Log.d("NativeAdHelper", "[NATIVE_LOAD] Max ads already reached, destroying extra ad");
			nativeAd.destroy();
		}
	}
}
