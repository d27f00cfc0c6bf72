/*
 * Handles a successful refresh of one ad. It swaps the new ad into its slot in NativeAdHelper's
 * list, drops cached bindings for that index and destroys the old ad. After 3000 ms it refreshes
 * the next position through NotifyRangeTask mode 2.
 */
package app.ads;

import android.util.Log;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public final class RefreshLoadedListener implements NativeAd.OnNativeAdLoadedListener {
	public final NativeAdHelper owner;
	public final int adIndex;
	public final int position;
	public final int count;

	public RefreshLoadedListener(NativeAdHelper owner, int adIndex, int position, int count) {
		this.owner = owner;
		this.adIndex = adIndex;
		this.position = position;
		this.count = count;
	}

	@Override
	public final void onNativeAdLoaded(NativeAd newAd) {
		NativeAdHelper owner = this.owner;
		ArrayList<NativeAd> ads = owner.ads;
		owner.loading = false;

		// Check if ads are still enabled and the app is in the foreground
		if (!owner.adsEnabled || !owner.inForeground) {
			// Returns before scheduling the next position, so the rest of the refresh range is
			// abandoned when ads are off or the app is in the background.
			newAd.destroy();
			return;
		}

		// The list may have shrunk since the request was made; an out-of-range index discards the
		// new ad but still continues the range.
		if (this.adIndex < ads.size()) {
			NativeAd old = ads.get(this.adIndex);
			ads.set(this.adIndex, newAd);

			// Clear bound cache for this ad index
			Iterator<? extends Map.Entry<?, Integer>> it = owner.adsByIndex.entrySet().iterator();
			// Removing through the iterator lets every key bound to this index be dropped without
			// a ConcurrentModificationException.
			while (it.hasNext()) {
				Map.Entry<?, Integer> entry = it.next();
				if (entry.getValue().intValue() == this.adIndex) {
					Log.d("NativeAdHelper", "[NATIVE_CACHE] Cleared bound cache for ad index " + this.adIndex);
					it.remove();
				}
			}

			// Destroyed only after the swap and the cache clear, so neither a list slot nor a
			// cached binding still points to it.
			old.destroy();
			Log.d("NativeAdHelper", "[NATIVE_REFRESH] Ad #" + this.adIndex + " refreshed successfully");
		} else {
			newAd.destroy();
		}

		owner.mainHandler.postDelayed(new NotifyRangeTask(this.position, this.count, 2, this), 3000);
	}
}
