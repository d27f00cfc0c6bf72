/*
 * Drives a ListView of download tasks and mixes native ads into the rows. Rows are drawn into a
 * small bitmap buffer held by each row's view holder. The two refresh methods share a call counter
 * as a throttle, and each tab's adapter rebuilds its items from DownloadQuery inside
 * notifyDataSetChanged. Positions the adapter reports run over items plus ad slots; NativeAdHelper
 * decides which positions are ads and maps the others back to item indexes. getView fills an ad
 * row or a task row, and task rows choose text, icon and progress bar from the task's stage first
 * and its status second.
 */
package com.obdefen.manager.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.p_2;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;

import app.action2.ShimmerViews;
import app.ads.NativeAdHelper;
import app.download2.DownloadTask;
import app.download2.DownloadQuery;
import app.favorites.FavoriteListManager;
import androidx.core.content.res.ResourcesCompat;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One instance backs each of the two tabs, which MainActivity.fragments[0] and fragments[1] hold.
 * notifyDataSetChanged compares itself with fragments[0].adapter to pick its query type.
 */
public final class TransferListAdapter extends BaseAdapter {
    /**
     * The task getView is binding right now, kept in a field rather than a local.
     */
    public DownloadTask currentItem;
    public LayoutInflater inflater;
    /**
     * Scratch field that refreshVisibleRows fills with each visible row's task as it scans.
     */
    public DownloadTask lastVisibleItem;
    /**
     * Indexed by DownloadTask.category, so a category outside 0..7 throws inside getView's try and
     * the row falls back to the anchor view.
     */
    public final int[] fileTypeIcons = {
            R.drawable.ext_other, R.drawable.ext_android, R.drawable.ext_archive, R.drawable.ext_program,
            R.drawable.ext_video, R.drawable.ext_music, R.drawable.ext_image, R.drawable.ext_text
    };
    /**
     * DownloadTask objects for this tab, replaced as a whole by notifyDataSetChanged; indexes here
     * are item indexes, not list positions with ads.
     */
    public ArrayList items = new ArrayList();

    /**
     * 0 means not yet sampled, 1 a mobile network, 2 any other network; once set, refreshAllLists
     * never sets it back to 0.
     */
    public int pendingMode = 0;
    /**
     * Counts refreshAllLists runs that pass the throttle, so the network type is sampled again
     * only after a stable run of calls.
     */
    public int tickCounter = 0;
    /**
     * Shared by refreshVisibleRows and refreshAllLists, so calls to either one count toward the
     * same 60-call throttle.
     */
    public int refreshCounter = 0;


    /**
     * Rebinds in place only the visible rows of the first tab whose task is still changing, so
     * progress updates avoid a full notifyDataSetChanged.
     */
    public void refreshVisibleRows() {
        // Throttle: run only after 60 skipped calls unless a reload is already flagged
        if (MainActivity.isReloading || refreshCounter > 60) {
            // The flag is set rather than cleared here, so while it stays set every later call to
            // either refresh method runs without waiting for the counter.
            MainActivity.isReloading = true;
            refreshCounter = 0;
        } else {
            refreshCounter++;
            return;
        }

        // Update current tab
        if (MainActivity.fragments[0] == null || MainActivity.fragments[0].listView == null
                || MainActivity.fragments[0].adapter == null) return;

        // Calculate visible range and update items
        int first = MainActivity.fragments[0].listView.getFirstVisiblePosition();
        int last = MainActivity.fragments[0].listView.getLastVisiblePosition();
        // Positions here include ad slots; getItem returns null for those, so the null check below
        // skips them.
        for (int idx = first; idx <= last; idx++) {
            // Goes through this adapter's getItem, so an ad slot or an out-of-range position gives
            // null.
            lastVisibleItem = (DownloadTask) MainActivity.fragments[0].listView.getItemAtPosition(idx);
            // Only update downloading items and items in the create or copy stage to reduce workload
            if (lastVisibleItem != null
                    && (lastVisibleItem.status == 1 ||
            lastVisibleItem.stage == 11 ||
            lastVisibleItem.stage == 15)) {
                // Update only this specific item
                View itemView = MainActivity.fragments[0].listView.getChildAt(idx - first);
                // ListView children are numbered from the first visible row, hence idx - first.
                // getView's return value is dropped, so only a row whose existing view getView
                // fills and returns is actually updated.
                if (itemView != null)
                    MainActivity.fragments[0].adapter.getView(idx, itemView, MainActivity.fragments[0].listView);
            }
        }
    }

    /**
     * Reloads both tabs and the pager, refreshes the queue and finished counters, the profile
     * network sample and the selection count, all behind the same throttle as refreshVisibleRows.
     */
    public void refreshAllLists() {
        // Throttle: run only after 60 skipped calls unless a reload is already flagged
        if (MainActivity.isReloading || refreshCounter > 60) {
            MainActivity.isReloading = true;
            refreshCounter = 0;
        } else {
            refreshCounter++;
            return;
        }

        // Update both adapters
        if (MainActivity.fragments[0] != null && MainActivity.fragments[0].adapter != null)
            MainActivity.fragments[0].adapter.notifyDataSetChanged();
        // Each adapter's notifyDataSetChanged queries DownloadQuery again, so both tabs are
        // rebuilt on each pass that gets through.
        if (MainActivity.fragments[1] != null && MainActivity.fragments[1].adapter != null)
            MainActivity.fragments[1].adapter.notifyDataSetChanged();

        // Update ViewPager
        if (MainActivity.pagerAdapter != null) MainActivity.pagerAdapter.notifyDataSetChanged();

        // Update counters
        int q = DownloadQuery.filter(0, 7, null).size();
        // Type 0 feeds the queue badge and type 1 the finished badge, each with filter 7 and a
        // null key, so the counts ignore the tab's own type filter and selected key.
        int f = DownloadQuery.filter(1, 7, null).size();
        MainActivity.finishedBadge.setText(f + "");
        MainActivity.queueBadge.setText(q + "");

        // The bottom navigation may be absent, unlike the two text badges, which are set without a
        // null check.
        if (MainActivity.bottomNav != null) {
            MainActivity.bottomNav.setBadgeCount(R.id.action_que, q);
            MainActivity.bottomNav.setBadgeCount(R.id.action_fin, f);
        }

        MainActivity.typeFilter = MainActivity.typeFilter;

        MainActivity.updateTitle();

		// Auto check profile mode
		if (!MainActivity.hasCategories && MainActivity.categories == 2 && SettingsPref.useProfiles) {
			// With 5 the count must go above 5, so the network is sampled again on every sixth
			// passing run after the first sample.
			final int stableCycle = 5;
			// The first passing run only records the current network type, and later runs compare
			// against it.
			if (pendingMode == 0) {
				// Initialize pending state without switching immediately
				pendingMode = AppUtils.isMobileNetwork() ? 1 : 2;
			} else {
				tickCounter++;
				// Example: tickCounter reaches 6, resets to 0, and if a 1 was pending and the
				// device is now off mobile, pendingMode becomes 2.
				if (tickCounter > stableCycle) {
					tickCounter = 0;
					int currentVLM = AppUtils.isMobileNetwork() ? 1 : 2;
					if (currentVLM != pendingMode) pendingMode = currentVLM;
				}
			}
		}

        // Update selection mode state if changed
        int s = DownloadQuery.snapshot().size();
        // The options menu is invalidated only when the snapshot size differs from the stored
        // count, so an unchanged selection costs no menu rebuild.
        if (MainActivity.selectedCount != s) {
            MainActivity.selectedCount = s;
            if (MainActivity.instance != null) MainActivity.instance.supportInvalidateOptionsMenu();
        }
    }


    // Native Ads helper

    public final NativeAdHelper nativeAdHelper = NativeAdHelper.getInstance(MainActivity.instance);

    /**
     * Adds ad slots only when ads are loaded and there are items. Beyond 5 items one slot is added
     * per 4 further items, rounding up: 5 items give 5, 6 give 7, 9 give 11, 13 give 16.
     */
    @Override
    public int getCount() {
        int realCount = items.size();
        if (!nativeAdHelper.ads.isEmpty() && realCount != 0) {
            return realCount + (realCount > 5 ? (realCount - 5) / 4 + 1 : 0);
        }
        return realCount;
    }

    @Override
    public Object getItem(int pos) {
        // Ad slots have no task, so callers that cast the result must handle null.
        if (nativeAdHelper.isAdSlot(pos, items.size())) return null; // Ad slot
        pos = nativeAdHelper.toAdjustedPosition(pos);
        if (pos < 0 || pos >= items.size()) return null; // Fallback
        return items.get(pos);
    }

    /**
     * Ad IDs are -1000 - pos, so position 6 gives -1006, and they stay the same for as long as the
     * ad sits at that position.
     */
    @Override
    public long getItemId(int pos) {
        // Stable ID for smooth scrolling (important with ads!)
        if (nativeAdHelper.isAdSlot(pos, items.size())) return -1000 - pos; // Stable ID for ads
        // Task rows use the task's hashCode, so a row keeps its ID when ads or sorting move it to
        // another position.
        int index = nativeAdHelper.toAdjustedPosition(pos);
        if (index < 0 || index >= items.size()) return pos; // Fallback
        DownloadTask task = (DownloadTask) items.get(index);
        return task == null ? index : task.hashCode();
    }

    @Override
    public int getItemViewType(int pos) {
        // With no items there are no ad slots, which matches getCount adding none in that case.
        if (items.isEmpty()) return 0;
        return nativeAdHelper.isAdSlot(pos, items.size()) ? 1 : 0; // 0=normal, 1=ad
    }

    @Override
    public int getViewTypeCount() {
        return 2; // normal + ad
    }

    @Override
    public boolean hasStableIds() {
        return true; // Stable IDs improve scrolling with ads
    }

    /**
     * Makes ad rows not clickable as list items.
     */
    @Override
    public boolean isEnabled(int pos) {
        return !nativeAdHelper.isAdSlot(pos, items.size());
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup group) {
        // Created once from the first parent's context and reused for all later task rows.
        if (inflater == null) inflater = LayoutInflater.from(group.getContext());

        if (nativeAdHelper.isAdSlot(pos, items.size())) {
            Activity context;
            // An Activity context is preferred for inflating the ad layout; MainActivity.instance
            // covers a parent whose context is not an Activity.
            if (group.getContext() instanceof Activity) {
                context = (Activity) group.getContext();
            } else {
                context = MainActivity.instance;
            }
            HashMap adViewIndexes = nativeAdHelper.adsByIndex;
            ArrayList ads = nativeAdHelper.ads;
            if (ads == null || ads.isEmpty()) {
                Log.d("NativeAdHelper", "[NATIVE_VIEW] No ads available for display");
            } else if (context == null) {
                Log.e("NativeAdHelper", "[NATIVE_VIEW] Cannot get ad view - context is null");
            } else {
                try {
                    // Cycles through the loaded ads as position grows: positions 0..5 map to 0,
                    // 6..10 to 1, 11..15 to 2, taken modulo the ad count, so with 2 ads position
                    // 11 shows ad 0.
                    int adIndex = (pos > 5 ? (pos - 6) / 5 + 1 : 0) % ads.size();
                    Log.d("NativeAdHelper", "[NATIVE_VIEW] Getting ad view for position " + pos + ", ad #" + adIndex);
                    View adRoot = convertView;
                    NativeAdView adView;
                    // A recycled ad view is kept only if adsByIndex says it already shows this ad;
                    // otherwise it is bound again below with the new ad.
                    if (convertView != null && convertView.findViewById(R.id.native_ad_view) != null) {
                        adView = (NativeAdView) convertView.findViewById(R.id.native_ad_view);
                        Integer shownIndex = (Integer) adViewIndexes.get(adView);
                        // Reused view already shows this ad
                        if (shownIndex != null && shownIndex.intValue() == adIndex) return convertView;
                    } else {
                        // Inflated without a parent, so the layout's root attributes are not
                        // applied against the list.
                        adRoot = LayoutInflater.from(context).inflate(R.layout.item_native_ad, null);
                        adView = (NativeAdView) adRoot.findViewById(R.id.native_ad_view);
                    }
                    if (adView == null) {
                        Log.e("NativeAdHelper", "[NATIVE_VIEW] adView is null after inflation");
                    } else {
                        NativeAd ad = (NativeAd) ads.get(adIndex);
                        if (ad == null) {
                            Log.e("NativeAdHelper", "[NATIVE_VIEW] nativeAd at index " + adIndex + " is null");
                        } else {
                            NativeAdHelper.bindAdToView(ad, adView);
                            // The map is keyed by view objects; clearing it past 20 entries bounds
                            // its size, and the cost is only that a recycled view gets bound
                            // again.
                            if (adViewIndexes.size() > 20) adViewIndexes.clear();
                            adViewIndexes.put(adView, adIndex);
                            return adRoot;
                        }
                    }
                } catch (Exception e) {
                    app.log.AppLog.logError(e,
                            new StringBuilder("[NATIVE_VIEW] Exception getting ad view: "), "NativeAdHelper");
                }
            }
            // Always return a View
            return ShimmerViews.anchorView;
        }

        // Check if convertView is an ad view
        if (convertView != null && convertView.findViewById(R.id.native_ad_view) != null) {
            convertView = null; // Don't reuse ad view for downloads
        }

        // Adjust position for real items
        pos = nativeAdHelper.toAdjustedPosition(pos);

        // Ensure position is valid
        if (pos >= items.size()) return ShimmerViews.anchorView;

        // Any failure in binding, such as a bad category index or a cast error, ends in the anchor
        // view instead of an exception out of the adapter.
        try {
            currentItem = (DownloadTask) items.get(pos);

            // ViewHolder pattern to optimize performance
            ShimmerViews holder = null;

            // Only try to reuse ViewHolder if convertView not null and doesn't have ad ID
            if (convertView != null && convertView.findViewById(R.id.native_ad_view) == null) {
                // A view without a ShimmerViews tag cannot be reused, and the next check sends it
                // to fresh inflation.
                holder = (ShimmerViews) convertView.getTag();
            }

            // Check ViewHolder validity
            if (holder == null) convertView = null;

            // Inflation builds the holder once per view, with its own bitmap and canvas for the
            // progress bar, and tags the view so later binds skip the findViewById calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_down, null);

                holder = new ShimmerViews();
                holder.subtitleView = (TextView) convertView.findViewById(R.id.textView1);
                holder.durationView = (TextView) convertView.findViewById(R.id.textView2);
                holder.titleView = (TextView) convertView.findViewById(R.id.textView3);
                holder.sizeView = (TextView) convertView.findViewById(R.id.textView4);
                holder.badgeImage = (ImageView) convertView.findViewById(R.id.progressBar1);

                holder.frontImage = (ImageView) convertView.findViewById(R.id.imageView01);
                holder.backImage = (ImageView) convertView.findViewById(R.id.imageView02_watermark);
                holder.coverImage = (ImageView) convertView.findViewById(R.id.imageView02);

                holder.rightPanel = (RelativeLayout) convertView.findViewById(R.id.relativeView01);
                holder.leftPanel = (RelativeLayout) convertView.findViewById(R.id.relativeView02);

                holder.topBar = convertView.findViewById(R.id.item_container);
                holder.bottomBar = convertView.findViewById(R.id.sdCardBadge);

                // Calendar icon shown next to the completion date
                holder.playIcon = (ImageView) convertView.findViewById(R.id.calendarIcon);

                // One pixel wider than the bar so the rounded rect drawn at full width fits inside
                // the buffer.
                holder.bitmap = Bitmap.createBitmap(ShimmerViews.width + 1, 18, Bitmap.Config.ARGB_8888);
                holder.canvas = new Canvas(holder.bitmap);
                holder.badgeImage.setScaleType(ImageView.ScaleType.FIT_XY);

                convertView.setTag(holder);
                // Clearing the flag forces the color setup below onto the freshly built holder.
                currentItem.wasRestored = false;
            }

            // Text colors and paints are set only when the task's flag is false, on its first bind
            // and after each new inflation, not on every bind.
            if (!currentItem.wasRestored) {
                currentItem.wasRestored = true;

                if (holder.subtitleView != null) holder.subtitleView.setTextColor(SettingsPref.nameColor);
                if (holder.durationView != null) holder.durationView.setTextColor(SettingsPref.infoColor);
                if (holder.titleView != null) holder.titleView.setTextColor(SettingsPref.infoColor);
                if (holder.sizeView != null) holder.sizeView.setTextColor(SettingsPref.infoColor);

                holder.fillPaint.setColor(SettingsPref.backColor);
                holder.updateGradient(MainActivity.instance.getResources().getColor(R.color.green),
                        MainActivity.instance.getResources().getColor(R.color.light_accent));
            }

            // Attach item to panels
            holder.rightPanel.setTag(R.id.imageView02, currentItem);
            // Both panels carry the bound task under the imageView02 key, so code holding either
            // panel can read the task back.
            holder.leftPanel.setTag(R.id.imageView02, currentItem);

            // Apply selection state
            if (MainActivity.selectedItems != null)
                holder.topBar.setActivated(MainActivity.selectedItems.contains(currentItem));

            // Set name and icon
            MainActivity.setTextSafe(holder.subtitleView, currentItem.fileName);
            // Front and back images share the category icon.
            MainActivity.setImageWithTag(holder.coverImage, fileTypeIcons[currentItem.category]);
            MainActivity.setImageWithTag(holder.backImage, fileTypeIcons[currentItem.category]);
            if (holder.bottomBar != null) {
                // Show the SD card badge only for SAF paths outside primary storage
                boolean isValidSAF = currentItem.filePath != null && currentItem.filePath.startsWith("SAF:") && 
                                     !currentItem.filePath.contains("primary%3A") && !currentItem.filePath.contains("primary:");
                // Matches both the encoded primary%3A and the plain primary: forms, so only SAF
                // paths naming other volumes show the SD badge.
                int va = isValidSAF ? View.VISIBLE : View.GONE;
                holder.bottomBar.setVisibility(va);
            }

            // Each bind clears the buffer and draws the full-width track with fillPaint; the state
            // branches below may paint a strokePaint bar over it.
            holder.bitmap.eraseColor(0);
            holder.bounds.set(0, 0, ShimmerViews.width, 18);
            holder.canvas.drawRoundRect(holder.bounds, holder.cornerRadius, holder.cornerRadius, holder.fillPaint);
            if (holder.playIcon != null) holder.playIcon.setVisibility(View.GONE);
            holder.frontImage.clearColorFilter();
            // The default padding is restored on every bind because the status 2 branch sets a
            // different right-only padding.
            int textPad = (int) (ShimmerViews.progress * 8);
            if (holder.titleView != null)
                holder.titleView.setPadding(textPad, 0, textPad, 0);

            // Status
            if (currentItem.stage == 10) {
                // Stage is checked before status, so a task in stages 10 to 17 shows its file step
                // whatever its status; stage 10 shows a waiting or info-request text by canResume.
                MainActivity.setImageWithTag(holder.frontImage, R.drawable.menu_help);
                MainActivity.setTextFromResource(holder.titleView, currentItem.canResume ?
                        R.string.waiting_for_connection : R.string.request_for_info);
                MainActivity.setTextSafe(holder.durationView, "");
                MainActivity.setTextSafe(holder.sizeView, "");
            } else if (currentItem.stage == 12 || currentItem.stage == 14) {
                MainActivity.setImageWithTag(holder.frontImage, R.drawable.stat_remove);
                MainActivity.setTextFromResource(holder.titleView, R.string.deleting_file);
                MainActivity.setTextSafe(holder.durationView, "");
                MainActivity.setTextSafe(holder.sizeView, "");
            } else if (currentItem.stage == 15 || currentItem.stage == 16 || currentItem.stage == 17) {
                // Copy state
                MainActivity.setTextSafe(holder.durationView, AppUtils.formatSize(currentItem.createdAt));
                MainActivity.setTextSafe(holder.sizeView, AppUtils.formatSize(currentItem.bytesBase));
                if (currentItem.stage == 15) {
                    // Copying to new path
                    MainActivity.setImageWithTag(holder.frontImage, R.drawable.stat_create);
                    MainActivity.setTextFromResource(holder.titleView, R.string.copied_to_new_file);
                    // Update progress bar at bottom
                    float b = (float) ShimmerViews.width * currentItem.createdAt / currentItem.bytesBase;
                    // Bar width is the copied share of bytesBase: with width 200, createdAt 50 and
                    // bytesBase 100 it is 100; the cap keeps counts past the total inside the
                    // buffer.
                    if (b > ShimmerViews.width) b = ShimmerViews.width;
                    holder.bounds.set(0, 0, b, 18);
                    holder.canvas.drawRoundRect(holder.bounds, holder.cornerRadius, holder.cornerRadius, holder.strokePaint);
                } else if (currentItem.stage == 16) {
                    // Delete old path
                    MainActivity.setImageWithTag(holder.frontImage, R.drawable.stat_remove);
                    MainActivity.setTextFromResource(holder.titleView, R.string.remove_old_file);
                } else if (currentItem.stage == 17) {
                    // Delete new path
                    MainActivity.setImageWithTag(holder.frontImage, R.drawable.stat_remove);
                    MainActivity.setTextFromResource(holder.titleView, R.string.remove_new_file);
                }
            } else if (currentItem.stage == 13) {
                // Rename new path
                MainActivity.setImageWithTag(holder.frontImage, R.drawable.stat_create);
                MainActivity.setTextFromResource(holder.titleView, R.string.rename_file);
                MainActivity.setTextSafe(holder.durationView, "");
                MainActivity.setTextSafe(holder.sizeView, "");
            } else if (currentItem.stage == 11) {
                // Creating new path
                MainActivity.setImageWithTag(holder.frontImage, R.drawable.stat_create);
                MainActivity.setTextFromResource(holder.titleView, R.string.creating_file);
                MainActivity.setTextSafe(holder.durationView, AppUtils.formatSize(currentItem.createdAt));
                MainActivity.setTextSafe(holder.sizeView, AppUtils.formatSize(currentItem.size));
                // Update progress bar at bottom
                float b = (float) ShimmerViews.width * currentItem.createdAt / currentItem.size;
                // Same proportion as the copy bar but against the final size: width 200, createdAt
                // 300, size 1000 gives 60.
                if (b > ShimmerViews.width) b = ShimmerViews.width;
                holder.bounds.set(0, 0, b, 18);
                holder.canvas.drawRoundRect(holder.bounds, holder.cornerRadius, holder.cornerRadius, holder.strokePaint);
            } else if (currentItem.status == 3) {
                MainActivity.setImageWithTag(holder.frontImage, R.drawable.stat_pause);
                MainActivity.setTextFromResource(holder.titleView, R.string.waiting_queue);
                MainActivity.setTextSafe(holder.durationView, "");
                MainActivity.setTextSafe(holder.sizeView, "");
            } else if (currentItem.status == 4) {
                MainActivity.setImageWithTag(holder.frontImage, R.drawable.ic_warning);
                // An empty remark falls back to the generic error text.
                if (currentItem.remark.length() == 0) {
                    MainActivity.setTextFromResource(holder.titleView, R.string.unknown_error);
                } else {
                    MainActivity.setTextSafe(holder.titleView, currentItem.remark);
                }
                MainActivity.setTextSafe(holder.durationView, "");
                MainActivity.setTextSafe(holder.sizeView, "");
            } else if (currentItem.status == 2) {
                MainActivity.setImageWithTag(holder.frontImage, R.drawable.stat_full);
                // With a positive fileSize the title shows that value as a date beside the
                // calendar icon in the regular font; otherwise it shows the speed in the bold
                // font.
                if (currentItem.fileSize > 0) {
                    MainActivity.setTextSafe(holder.titleView, AppUtils.formatDateTime(currentItem.fileSize));
                    if (holder.playIcon != null) holder.playIcon.setVisibility(View.VISIBLE);
                    if (holder.titleView != null) {
                    	holder.titleView.setPadding(0, 0, (int) (ShimmerViews.progress * 8), 0);
                        Typeface tfs = ResourcesCompat.getFont(holder.titleView.getContext(), R.font.tajawal_regular);
                        holder.titleView.setTypeface(tfs, Typeface.NORMAL);
                        holder.titleView.setTextSize(10);
					}
                } else {
                    MainActivity.setTextSafe(holder.titleView, AppUtils.formatSpeed(currentItem.elapsed));
                    if (holder.playIcon != null) holder.playIcon.setVisibility(View.GONE);
                    if (holder.titleView != null) {
                        Typeface tfs = ResourcesCompat.getFont(holder.titleView.getContext(), R.font.tajawal_bold);
                        holder.titleView.setTypeface(tfs, Typeface.BOLD);
                        holder.titleView.setTextSize(11);
					}
                }
                MainActivity.setTextSafe(holder.durationView, AppUtils.formatSize(currentItem.downloaded));
                MainActivity.setTextSafe(holder.sizeView, AppUtils.formatDuration(currentItem.lastBytes).toString());
                // Covers the track again in fillPaint, so this state draws no strokePaint bar.
                holder.bounds.set(0, 0, ShimmerViews.width, 18);
                holder.canvas.drawRoundRect(holder.bounds, holder.cornerRadius, holder.cornerRadius, holder.fillPaint);
            } else {
                // Status 0 gets a red stop icon and status 1 a green start icon; other statuses
                // keep the icon and tint set earlier in the bind.
                if (currentItem.status == 0) {
                    MainActivity.setImageWithTag(holder.frontImage, R.drawable.stat_stop);
                    holder.frontImage.setColorFilter(MainActivity.instance.getResources().getColor(R.color.red));
                } else if (currentItem.status == 1) {
                    // Picks the second start icon once the task has retried at least once.
                    if (currentItem.retryCount == 0) {
                        MainActivity.setImageWithTag(holder.frontImage, R.drawable.stat_start_1);
                    } else {
                        MainActivity.setImageWithTag(holder.frontImage, R.drawable.stat_start_2);
                    }
                    holder.frontImage.setColorFilter(MainActivity.instance.getResources().getColor(R.color.green));
                }
                // Status 1 with canResume shows the waiting text and no counts; stage 18 shows a
                // countdown from spareInt2 in seconds.
                if (currentItem.canResume && currentItem.status == 1) {
                    MainActivity.setTextFromResource(holder.titleView, R.string.waiting_for_connection);
                    MainActivity.setTextSafe(holder.durationView, "");
                    MainActivity.setTextSafe(holder.sizeView, "");
                } else if (currentItem.stage == 18) {
                    MainActivity.setTextSafe(holder.titleView, AppUtils.getStringSafe(R.string.download_resume_after)
                            + " " + currentItem.spareInt2 + " " + AppUtils.getStringSafe(R.string.seconds));
                    MainActivity.setTextSafe(holder.durationView, "");
                    MainActivity.setTextSafe(holder.sizeView, "");
                } else
                {
                    MainActivity.setTextSafe(holder.titleView, AppUtils.formatSpeed(currentItem.elapsed));
                    if (currentItem.isHls) {
                        try {
                            // For HLS tasks size is shown with a tilde as an estimate, and only
                            // when positive.
                            if (currentItem.size > 0) {
                                MainActivity.setTextSafe(holder.durationView, AppUtils.formatSize(currentItem.downloaded)
                                        + "/~" + AppUtils.formatSize(currentItem.size));
                            } else {
                                MainActivity.setTextSafe(holder.durationView, AppUtils.formatSize(currentItem.downloaded));
                            }
                            if (currentItem.lastTime > 0) {
                                MainActivity.setTextSafe(holder.sizeView, AppUtils.formatDuration(currentItem.lastBytes)
                                        + "/" + AppUtils.formatDuration(currentItem.lastTime));
                            } else {
                                MainActivity.setTextSafe(holder.sizeView, AppUtils.formatDuration(currentItem.lastBytes).toString());
                            }
                            // HLS progress comes from a percentage: width 200 and 40 percent give
                            // 80.
                            float b = ShimmerViews.width * currentItem.progressPercent / 100;
                            if (b > ShimmerViews.width) b = ShimmerViews.width;
                            holder.bounds.set(0, 0, b, 18);
                            holder.canvas.drawRoundRect(holder.bounds, holder.cornerRadius, holder.cornerRadius, holder.strokePaint);
                        } catch (Throwable err) {
                        }
                    } else {
                        // With no known size only the downloaded bytes and elapsed value are
                        // shown, and no bar is drawn.
                        if (currentItem.size == 0) {
                            MainActivity.setTextSafe(holder.durationView,
                                    AppUtils.formatSize(currentItem.segmentManager.downloadedBytes()));
                            MainActivity.setTextSafe(holder.sizeView, AppUtils.formatDuration(currentItem.lastBytes).toString());
                        } else {
                            try {
                                MainActivity.setTextSafe(holder.durationView,
                                        AppUtils.formatSize(currentItem.segmentManager.downloadedBytes())
                                                + "/" + AppUtils.formatSize(currentItem.size));
                                MainActivity.setTextSafe(holder.sizeView, AppUtils.formatDuration(currentItem.lastBytes)
                                        + "/" + AppUtils.formatDuration(currentItem.lastTime));

                                // With no active segments one bar shows downloaded bytes over
                                // size; otherwise the segment manager draws per-segment bars onto
                                // the holder's canvas.
                                if (currentItem.segmentManager.activeSegments() == 0) {
                                    float b = ShimmerViews.width * currentItem.segmentManager.downloadedBytes() / currentItem.size;
                                    if (b > ShimmerViews.width) b = ShimmerViews.width;
                                    holder.bounds.set(0, 0, b, 18);
                                    holder.canvas.drawRoundRect(holder.bounds, holder.cornerRadius, holder.cornerRadius, holder.strokePaint);
                                } else {
                                    currentItem.segmentManager.drawSegments(holder);
                                }
                            } catch (Throwable err) {
                            }
                        }
                    }
                }
            }

            // rendering on buffer
            holder.badgeImage.setImageBitmap(holder.bitmap);

            // Setting the same bitmap again makes the ImageView show what was just drawn into it.
            return convertView;
        } catch (Throwable err) {
            // Any failure in binding returns the anchor view, which the ad path also uses as its
            // fallback.
            return ShimmerViews.anchorView;
        }
    }

    /**
     * Builds a tab's item list: DownloadQuery filtering by tab type, the current type filter and
     * selected key, then the profile filter for the second tab, then the chosen sort.
     */
    private ArrayList updateList(int type) {
        // Load base items
        ArrayList base = DownloadQuery.filter(type, MainActivity.typeFilter, MainActivity.selectedKey);

        // PROFILE FILTER
        if (MainActivity.hasPendingDownload && MainActivity.pendingUrl != null && this == MainActivity.fragments[1].adapter) {
            // Applies only to the second tab's adapter while a pending download and URL are set;
            // it keeps tasks whose taskId appears in the list FavoriteListManager loads for that
            // URL.
            ArrayList ids = FavoriteListManager.getInstance(AppUtils.appContext).loadItems(MainActivity.pendingUrl);
            Iterator it = base.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                DownloadTask item = (DownloadTask) o;
                if (!ids.contains(item.taskId)) it.remove();
            }
        }

        // Optional sorting chosen in the UI
        switch (MainActivity.sortMode) {
            // sortMode 0 through 5 pick a p_2 comparator built with 4 through 9; any other value
            // keeps the order the query returned.
            case 0:
                Collections.sort(base, new p_2(4));
                break;
            case 1:
                Collections.sort(base, new p_2(5));
                break;
            case 2:
                Collections.sort(base, new p_2(6));
                break;

            case 3:
                Collections.sort(base, new p_2(7));
                break;

            case 4:
                Collections.sort(base, new p_2(8));
                break;

            case 5:
                Collections.sort(base, new p_2(9));
                break;
        }
        // Returns a list distinct from any earlier items field, so a reload never edits the list
        // being shown in place.
        return base;
    }


    @Override
    public void notifyDataSetChanged() {
        // The first tab's adapter queries type 0 and any other adapter type 1; fragments[0] must
        // be set, since a null there throws here outside the try.
        items = updateList(this != MainActivity.fragments[0].adapter ? 1 : 0);
        try {
            // Items are already replaced before this call, so a failure while notifying observers
            // is swallowed and the new list stays in place.
            super.notifyDataSetChanged();
        } catch (Throwable err) {
        }
    }
}
