package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.obdefen.manager.R;

import app.ads.NativeAdCallback;
import app.browser.ui.BrowserItemBottomSheet;

/**
 * An owner with one of its views: BrowserActivity with its suggested-sites grid (read by
 * StoryStore and IconFetchTask), or a BrowserItemBottomSheet with its ad container, which this
 * object fills as the bottom-sheet ad's callback.
 */
public final class BackendFactoryLookup implements NativeAdCallback {
    public final Object owner;
    public final Object view;

    public BackendFactoryLookup(Object owner, Object view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onAdLoaded(NativeAd ad) {
        BrowserItemBottomSheet sheet = (BrowserItemBottomSheet) owner;
        FrameLayout container = (FrameLayout) view;
        // The ad is shown only while the sheet is still attached.
        if (!sheet.isAdded() || sheet.getContext() == null) {
            return;
        }
        NativeAdView adView = (NativeAdView) LayoutInflater.from(sheet.getContext())
                .inflate(R.layout.native_ad_bottom_sheet, container, false);
        BrowserItemBottomSheet.bindNativeAd(ad, adView);
        container.removeAllViews();
        container.addView(adView);
        container.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAdFailed() {
        ((FrameLayout) view).setVisibility(View.GONE);
    }
}
