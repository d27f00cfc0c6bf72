// Stand-in for Google Mobile Ads (AdMob, play-services-ads): loads a plain native ad on the main looper.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/**
 * Loads no real ad: loadAd posts a fixed NativeAd or a LoadAdError to the main looper through
 * MobileAds, and the Builder ignores the context, ad unit id and native options, where the library
 * requests an ad for that unit.
 */
public class AdLoader {
    private final NativeAd.OnNativeAdLoadedListener nativeListener;
    private final AdListener adListener;

    AdLoader(Builder builder) {
        this.nativeListener = builder.nativeListener;
        this.adListener = builder.adListener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.answerLoad(() -> {
            if (nativeListener != null) nativeListener.onNativeAdLoaded(new NativeAd(adListener));
        }, error -> {
            if (adListener != null) adListener.onAdFailedToLoad(error);
        });
    }

    public static class Builder {
        NativeAd.OnNativeAdLoadedListener nativeListener;
        AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
