/*
 * Handles a failed bottom-sheet ad load for NativeAdHelper: it clears the loading flag, logs which
 * ad failed, and while bottomSheetAttempts is below 2 posts a retry for the same ad, waiting
 * retryDelays[0] on the first failure and retryDelays[1] on the second.
 */
package app.ads;

import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

import androidx.media3.exoplayer.audio.g_2;

public final class BottomSheetLoadListener extends AdListener {
	public final NativeAdHelper owner;
	public final boolean isPrimary;

	public BottomSheetLoadListener(NativeAdHelper owner, boolean isPrimary) {
		this.owner = owner;
		this.isPrimary = isPrimary;
	}

	@Override
	public final void onAdFailedToLoad(LoadAdError loadAdError) {
		NativeAdHelper owner = this.owner;
		Handler handler = owner.mainHandler;
		owner.bottomSheetLoading = false;
		String name = this.isPrimary ? "PRIMARY" : "SECONDARY";
		Log.e("NativeAdHelper", "[BOTTOMSHEET] Failed to load " + name + ": " + loadAdError.getMessage());

		boolean isPrimary = this.isPrimary;
		int ba = owner.bottomSheetAttempts;
		// With no main handler, no retry is posted and the attempt count is left unchanged.
		if (ba < 2 && handler != null) {
			long[] rd = NativeAdHelper.retryDelays;
			long delay = rd[Math.min(ba, 1)];
			owner.bottomSheetAttempts = ba + 1;
			handler.postDelayed(new g_2(3, this, isPrimary), delay);
		}
	}
}
