package androidx.media3.exoplayer.analytics;

import android.util.Log;

import com.google.android.gms.ads.nativead.NativeAd;

import app.ads.NativeAdHelper;

/**
 * The app's native ad listener for the bottom sheet slots (not a media3 class; kind 4 is the only
 * one used): the loaded ad replaces the one in its primary or secondary slot.
 */
public final class f_2 implements NativeAd.OnNativeAdLoadedListener {
    public final int kind;
    public final NativeAdHelper owner;
    public final boolean isPrimary;

    public f_2(int kind, NativeAdHelper owner, boolean isPrimary) {
        this.kind = kind;
        this.owner = owner;
        this.isPrimary = isPrimary;
    }

    @Override
    public final void onNativeAdLoaded(NativeAd nativeAd) {
        NativeAdHelper owner = this.owner;
        owner.bottomSheetLoading = false;
        owner.bottomSheetAttempts = 0;
        if (isPrimary) {
            owner.primaryAd = nativeAd;
        } else {
            owner.secondaryAd = nativeAd;
        }
        Log.d("NativeAdHelper", "[BOTTOMSHEET] Loaded ad to " + (isPrimary ? "PRIMARY" : "SECONDARY") + " slot");
    }
}
