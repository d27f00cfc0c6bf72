/*
 * Reports the result of a slot's native ad request: the loaded ad, or a failure.
 */
package app.ads;

import com.google.android.gms.ads.nativead.NativeAd;

public interface NativeAdCallback {
    void onAdLoaded(NativeAd ad);
    void onAdFailed();
}
