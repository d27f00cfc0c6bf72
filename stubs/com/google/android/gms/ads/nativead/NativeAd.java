// Stand-in for Google Mobile Ads (AdMob, play-services-ads): a plain native ad with fixed text, a solid icon and a solid image.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;

public class NativeAd {
    private final AdListener adListener;
    private final MediaContent mediaContent = new MediaContent(new ColorDrawable(0xFFB0BEC5));
    private final Image icon = new Image() {
        private final Drawable drawable = new ColorDrawable(0xFF546E7A);

        @Override
        public Drawable getDrawable() {
            return drawable;
        }
    };
    private boolean impressionRecorded;
    private boolean destroyed;

    public NativeAd(AdListener adListener) {
        this.adListener = adListener;
    }

    public String getHeadline() {
        return "Sample ad";
    }

    public String getBody() {
        return "A stand-in native ad.";
    }

    public String getCallToAction() {
        return "Open";
    }

    public String getAdvertiser() {
        return "Stand-in advertiser";
    }

    public Double getStarRating() {
        return 4.0;
    }

    public Image getIcon() {
        return icon;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public void destroy() {
        destroyed = true;
    }

    /** Called once the ad is bound to a view: the first binding of a live ad counts as its impression. */
    void recordImpression() {
        if (impressionRecorded || destroyed) return;
        impressionRecorded = true;
        if (adListener != null) adListener.onAdImpression();
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
