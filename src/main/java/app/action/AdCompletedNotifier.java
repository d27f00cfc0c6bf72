package app.action;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.obdefen.manager.R;
import com.obdefen.manager.activity.WebActivity;

import com.ads.control.AppOpenAdShow;

import app.ads.AdFailureListener;
import app.drawer.FilterBar;
import app.drawer.NavItem;

/**
 * A task posted to run later; kind picks the job and the type that target must have.
 */
public final class AdCompletedNotifier implements Runnable {
    public final Object target;
    public final int kind;

    public AdCompletedNotifier(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 11:
                // A listener set after the app-open ad finished still hears about it.
                AppOpenAdShow.notifyAdCompleted((AppOpenAdShow.AppOpenAdListener) target);
                return;
            case 22: {
                // After a tab switch, scrolls the type row so that tab's selected chip is in view.
                FilterBar bar = (FilterBar) target;
                HorizontalScrollView scrollView = bar.scrollView;
                int selectedTypeId = (bar.tab == 0) ? bar.queueType : bar.finishedType;
                for (int i = 0; i < bar.typesContainer.getChildCount(); i++) {
                    View chip = bar.typesContainer.getChildAt(i);
                    if (chip instanceof TextView && Integer.valueOf(selectedTypeId).equals(chip.getTag(R.id.type_id_tag))) {
                        scrollView.smoothScrollTo(chip.getLeft(), 0);
                        return;
                    }
                }
                return;
            }
            case 23: {
                // End of a nav tab's fade-out: the tab is hidden and put back at rest.
                View container = ((NavItem) target).container;
                container.setVisibility(View.GONE);
                container.setTranslationY(0.0f);
                return;
            }
            case 24:
                // The carousel's bounds changed, so its items are laid out again.
                ((CarouselLayoutManager) target).requestLayout();
                return;
            case 28: {
                // The ad-block hint is shown once.
                WebActivity activity = (WebActivity) target;
                if (activity.isFinishing()) {
                    return;
                }
                Toast.makeText(activity, R.string.tutorial_ad_blocker_desc, Toast.LENGTH_LONG).show();
                SharedPreferences prefs = WebActivity.prefs;
                prefs.edit().putBoolean("adblock_tooltip_shown", true).apply();
                return;
            }
            default:
                // 29: the retry of a failed browser home ad.
                ((AdFailureListener) target).owner.loadHomeAd();
        }
    }
}
