/*
 * Bottom sheet that shows media found on the current page. showLoading switches to the spinner
 * while a scan runs. showDownloads then refills the list the adapter was built on and switches
 * between that list and the empty message. onCreateView wires the views and builds the adapter. It
 * also registers a DownloadActionHandler as the shared BrowserNativeAdManager's scanner callback,
 * shows any cached native ad and requests a fresh one at most every two minutes. onDestroyView
 * removes that callback again, so the manager stops reporting to a sheet whose views are gone.
 */
package app.browser.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdFailureListener;
import app.ads.BrowserNativeAdManager;
import app.ads.NativeAdLoadedListener;
import app.action.FadeAnimator;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.obdefen.manager.R;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

/** Bottom sheet that lists detected downloads */
public class DownloadScannerDialog extends BottomSheetDialogFragment {
    /**
     * Built in onCreateView over the downloads list, so it sees new results only because
     * showDownloads changes that same list in place.
     */
    public ResultListAdapter adapter;
    /**
     * Kept so that onDestroyView can unregister this sheet's own handler and no other.
     */
    private DownloadActionHandler scannerHandler;
    public BrowserCallbacks adFailListener;
    public BrowserCallbacks adLoadedListener;
    public BrowserCallbacks adRequestListener;
    public androidx.media3.exoplayer.analytics.b_2 analyticsListener;
    public androidx.media3.exoplayer.analytics.b_2 analyticsListenerB;
    public View deepScanBanner;
    public View deepScanNotice;
    public Button deepScanButton;
    /**
     * Read only in onCreateView to decide whether the deep-scan banner is visible, so it must be
     * set before the view is created.
     */
    public boolean deepScanVisible = false;
    public View emptyView;
    /**
     * Backing list shared with the adapter; it is never replaced, only cleared and refilled.
     */
    public final java.util.ArrayList downloads = new java.util.ArrayList();
    public RecyclerView list;
    public View loadingContainer;
    public View nativeAdContainer;
    public ImageView closeButton;
    public Button rescanButton;
    public TextView titleView;

    public final void showDownloads(java.util.List list) {
        // Results can arrive after the sheet was dismissed; returning here avoids touching
        // detached views and calling getString without a context.
        if (!isAdded() || getContext() == null) return;
        java.util.ArrayList arrayList = this.downloads;
        // A null result list is treated as empty, which shows the empty view.
        arrayList.clear();
        if (list != null) {
            arrayList.addAll(list);
        }
        if (loadingContainer != null) {
            // Visibility 8 is View.GONE and 0 is View.VISIBLE.
            loadingContainer.setVisibility(8);
        }
        if (arrayList.isEmpty()) {
            View view = this.list;
            if (view != null) {
                view.setVisibility(8);
            }
            View view2 = emptyView;
            if (view2 != null) {
                view2.setVisibility(0);
            }
        } else {
            View view3 = this.list;
            if (view3 != null) {
                view3.setVisibility(0);
            }
            View view4 = emptyView;
            if (view4 != null) {
                view4.setVisibility(8);
            }
            RecyclerView.Adapter listAdapter = this.adapter;
            if (listAdapter != null) {
                // The adapter is notified only when there are results; with an empty list the
                // RecyclerView is hidden anyway.
                listAdapter.notifyDataSetChanged();
            }
        }
        if (this.titleView != null && isAdded()) {
            // The title shows the result count, for example three results format
            // browser_downloads_found with 3.
            this.titleView.setText(getString(R.string.browser_downloads_found, Integer.valueOf(arrayList.size())));
        }
    }

    /**
     * deepScan only decides whether the deep-scan notice card appears next to the spinner; the
     * list and the empty view stay hidden until showDownloads runs.
     */
    public final void showLoading(boolean deepScan) {
        if (loadingContainer != null) {
            loadingContainer.setVisibility(0);
        }
        View view = this.deepScanNotice;
        if (view != null) {
            view.setVisibility(deepScan ? 0 : 8);
        }
        View view2 = this.list;
        if (view2 != null) {
            view2.setVisibility(8);
        }
        View view3 = emptyView;
        if (view3 != null) {
            view3.setVisibility(8);
        }
    }

    @Override
    public final int getTheme() {
        // uiMode & 48 isolates the night-mode bits and 32 is UI_MODE_NIGHT_YES, so the dark style
        // is used only in night mode.
        return (getResources().getConfiguration().uiMode & 48) == 32 ? R.style.BottomSheetDialogThemeDark : R.style.BottomSheetDialogThemeLight;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.dialog_download_scanner, viewGroup, false);
        this.list = (RecyclerView) inflate.findViewById(R.id.rv_downloads);
        this.loadingContainer = inflate.findViewById(R.id.loading_container);
        ProgressBar progressBar = (ProgressBar) inflate.findViewById(R.id.progress_bar);
        this.deepScanNotice = inflate.findViewById(R.id.deep_scan_notice_card);
        this.emptyView = inflate.findViewById(R.id.tv_empty);
        this.titleView = (TextView) inflate.findViewById(R.id.tv_title);
        this.closeButton = (ImageView) inflate.findViewById(R.id.btn_close);
        this.rescanButton = (Button) inflate.findViewById(R.id.btn_rescan);
        this.nativeAdContainer = inflate.findViewById(R.id.scanner_native_ad);
        this.deepScanBanner = inflate.findViewById(R.id.deep_scan_banner);
        this.deepScanButton = (Button) inflate.findViewById(R.id.btn_deep_scan);
        // Passed to the adapter as its row listener, holding this fragment with mode 26.
        FadeAnimator listener = new FadeAnimator(this, 26);

        ArrayList downloadList = this.downloads;

        // The adapter holds the same list object, so the later clear and refill in showDownloads
        // are visible to it.
        this.adapter = new ResultListAdapter(downloadList, listener);
        RecyclerView recyclerView = this.list;
        Context context = getContext();

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        this.list.setAdapter(this.adapter);

        // Without an ad container or a context, all ad wiring is skipped and no callback is
        // registered.
        if (this.nativeAdContainer != null && getContext() != null) {

        BrowserNativeAdManager bnam = BrowserNativeAdManager.getInstance(getContext());

        if (bnam == null) {
        this.nativeAdContainer.setVisibility(8);
        }

        else {

        // An ad that is already loaded is shown at once; otherwise the slot stays hidden.
        if (bnam.bottomSheetAd != null) {
        this.refreshNativeAd();
        }

        else {
        this.nativeAdContainer.setVisibility(8);
        }

        DownloadActionHandler dah = new DownloadActionHandler(this);
        this.scannerHandler = dah;
        // Registers the handler so the manager can reach this sheet; onDestroyView clears it only
        // while it is still this handler.
        bnam.scannerCallback = dah;

        final String TAG = "BrowserNativeAd";

        long currentTime = System.currentTimeMillis();

        // Refresh the ad at most once every two minutes
        if (currentTime - bnam.lastBottomSheetRequestTime < 120000) {
        // 120000 ms is two minutes. For example, reopening 45 s after the last request logs 45s
        // and gives the cached ad to the handler instead of sending a new request.
        Log.d(TAG, "[SCANNER] Skipping refresh, too soon (waited " + ((currentTime - bnam.lastBottomSheetRequestTime) / 1000) + "s)");

        if (bnam.bottomSheetAd != null) {
        dah.onAdLoaded(bnam.bottomSheetAd);
        }

        }

        else if (bnam.scannerLoading) {
        // A request is already running, so no second one starts; any cached ad is passed to the
        // handler now.
        Log.d(TAG, "[SCANNER] Already loading");

        if (bnam.bottomSheetAd != null) {
        dah.onAdLoaded(bnam.bottomSheetAd);
        }
        }

        else {
        Log.d(TAG, "[SCANNER] Refreshing ad on sheet open");
        // The time is stamped before the request starts, so a failed request also begins a new
        // two-minute window.
        bnam.lastBottomSheetRequestTime = currentTime;
        Context appContext = bnam.appContext;

        // The loading flag is checked again and set before the request, so repeated openings of
        // the sheet do not start overlapping loads.
        if (!bnam.scannerLoading && appContext != null) {

        bnam.scannerLoading = true;
        Log.d(TAG, "[SCANNER] Silent refresh started");

        try {

        String adUnitId = appContext.getString(R.string.ads_native_download_scanner);
        // The load and failure listeners are built with the manager rather than this fragment.
        new AdLoader.Builder(appContext, adUnitId)
        .forNativeAd(new NativeAdLoadedListener(bnam, 2))
        .withAdListener(new AdFailureListener(bnam, 3))
        .withNativeAdOptions(new NativeAdOptions.Builder().setRequestMultipleImages(false).build())
        .build()
        .loadAd(new AdRequest.Builder().build());
        }

        catch (Exception e) {
        // If building or starting the request throws, the flag is reset so that a later opening
        // can try again.
        bnam.scannerLoading = false;

        app.log.AppLog.logError(e, new StringBuilder("[SCANNER] Exception in silent refresh: "), TAG);
        }

        }

        }

        }

        }

        View button = this.deepScanButton;
        // All three buttons use ScanDialogClickListener with different modes: 2 for deep scan, 0
        // for close, 1 for rescan.
        if (button != null)  button.setOnClickListener(new ScanDialogClickListener(this, 2));

        View deepScanBanner = this.deepScanBanner;
        if (deepScanBanner != null) {
        deepScanBanner.setVisibility((!this.deepScanVisible) ? 8 : 0);
        }

        // closeButton and rescanButton are used without null checks, so the layout must contain
        // btn_close and btn_rescan.
        this.closeButton.setOnClickListener(new ScanDialogClickListener(this, 0));
        this.rescanButton.setOnClickListener(new ScanDialogClickListener(this, 1));
        return inflate;
    }

    @Override
    public void onDestroyView() {
        // A handler registered since then by another sheet is left in place.
        if (this.scannerHandler != null && getContext() != null) {
            BrowserNativeAdManager bnam = BrowserNativeAdManager.getInstance(getContext());
            if (bnam != null && bnam.scannerCallback == this.scannerHandler) {
                bnam.scannerCallback = null;
            }
        }
        this.scannerHandler = null;
        super.onDestroyView();
    }

    /**
     * Binds the manager's current bottom-sheet ad into the container's NativeAdView and shows the
     * container. With no manager or no ad, the container is hidden. If the container has no
     * native_ad_view, nothing changes.
     */
    public final void refreshNativeAd() {
        if (this.nativeAdContainer != null && getContext() != null) {
            BrowserNativeAdManager bnam = BrowserNativeAdManager.getInstance(getContext());

            if (bnam != null && bnam.bottomSheetAd != null) {

            NativeAdView nadv = (NativeAdView) this.nativeAdContainer.findViewById(R.id.native_ad_view);

            if (nadv != null) {

            NativeAd na = bnam.bottomSheetAd;

            if (na != null) {
            BrowserNativeAdManager.bindAdView(na, nadv, false);
            }

            this.nativeAdContainer.setVisibility(0);

            }

            }

            else {
            this.nativeAdContainer.setVisibility(8);
            }

        }

    }

}
