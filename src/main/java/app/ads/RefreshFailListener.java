/*
 * Handles a failed refresh of one ad: it clears the loading flag, logs the error, and after 3000
 * ms moves on to the next position through NotifyRangeTask mode 1, leaving the old ad in its slot.
 */
package app.ads;

import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

public final class RefreshFailListener extends AdListener {
	public final NativeAdHelper owner;
	public final int adIndex;
	public final int position;
	public final int count;

	public RefreshFailListener(NativeAdHelper owner, int adIndex, int position, int count) {
		this.owner = owner;
		this.adIndex = adIndex;
		this.position = position;
		this.count = count;
	}

	@Override
	public final void onAdFailedToLoad(LoadAdError loadAdError) {
		NativeAdHelper owner = this.owner;
		owner.loading = false;
		Log.e("NativeAdHelper", "[NATIVE_REFRESH] Failed to refresh ad #" + this.adIndex + ": " + loadAdError.getMessage());
		Handler handler = owner.mainHandler;
		// With no handler, the remaining positions in the range are not refreshed.
		if (handler != null) {
			handler.postDelayed(new NotifyRangeTask(this.position, this.count, 1, this), 3000);
		}
	}
}
