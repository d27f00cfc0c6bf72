/*
 * Handles a failed native ad load for NativeAdHelper: it clears the loading flag, then schedules a
 * retry while ads are enabled and still needed. When no retry is allowed and nothing is held, it
 * reports failure. Impressions are only logged.
 */
package app.ads;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;

public final class NativeLoadFailListener extends AdListener {
	public final NativeAdHelper owner;
	public final int adIndex;

	public NativeLoadFailListener(NativeAdHelper owner, int adIndex) {
		this.owner = owner;
		this.adIndex = adIndex;
	}

	@Override
	public final void onAdFailedToLoad(LoadAdError loadAdError) {
		NativeAdHelper owner = this.owner;
		ArrayList<NativeAd> ads = owner.ads;
		owner.loading = false;

		Log.e("NativeAdHelper", "[NATIVE_LOAD] !!! Native ad #" + adIndex + " failed:\n" +
				"  Code: " + loadAdError.getCode() + "\n" +
				"  Message: " + loadAdError.getMessage() + "\n" +
				"  Attempt: " + (owner.loadAttempts + 1) + "/3");

		// Only retry if we still need more ads
		if (owner.adsEnabled && owner.loadAttempts < 2 && ads.size() < owner.requiredCount) {
			// Example: at loadAttempts 0 it waits retryDelays[0] and becomes 1; at 1 it waits
			// retryDelays[1] and becomes 2, after which no retry follows. That matches the /3 in
			// the log: one load plus two retries.
			long[] retryDelays = NativeAdHelper.retryDelays;
			int idx = Math.min(owner.loadAttempts, 1);
			long delay = retryDelays[idx];
			owner.loadAttempts++;

			Log.d("NativeAdHelper", "[NATIVE_LOAD] Will retry in " + (delay / 1000) + " seconds...");
			owner.scheduleLoad(delay);
		} else if (ads.isEmpty()) {
			// Failure is reported only when no ad is held; once some ads have loaded, reaching the
			// retry limit stays silent.
			owner.notifyListener(false);
		}
	}

	@Override
	public final void onAdImpression() {
		Log.d("NativeAdHelper", "[NATIVE_IMPRESSION] Native ad impression recorded");
	}
}
