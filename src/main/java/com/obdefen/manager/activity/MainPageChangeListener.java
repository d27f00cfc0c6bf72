/*
 * Keeps MainActivity's static state in step with the ViewPager. On each page change it records the
 * selected tab, switches the active list adapter, and copies that tab's sort and type filter from
 * the filter bar. For tab 0 (queue) or tab 1 (finished) it also updates the icons, the toolbar
 * titles and the bottom navigation. Apart from the icons and updateBottomTabs, which use the held
 * activity instance, all the state touched is static.
 */
package com.obdefen.manager.activity;

import androidx.viewpager.widget.ViewPager;

import com.obdefen.manager.R;

public final class MainPageChangeListener implements ViewPager.OnPageChangeListener {
    public final MainActivity activity;

    public MainPageChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // State 0 is ViewPager's idle state, so isReloading is true only while no drag or settle
        // is in progress.
        MainActivity.isReloading = (state == 0);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        // A page becomes current only if its fragment exists. The selection is cleared before
        // listAdapter switches to that fragment's adapter.
        if (MainActivity.fragments[position] != null) {
            MainActivity.fullFlag = position;
            MainActivity.clearSelection();
            MainActivity.listAdapter = MainActivity.fragments[MainActivity.fullFlag].adapter;
        }

        MainActivity.pagerAdapter.notifyDataSetChanged();

        if (MainActivity.filterBar != null) {
            MainActivity.filterBar.setTab(position);
            // Tab 0 takes the queue sort and type, and every other tab takes the finished ones.
            MainActivity.sortMode = (MainActivity.filterBar.tab == 0) ? MainActivity.filterBar.queueSort : MainActivity.filterBar.finishedSort;
            MainActivity.typeFilter = (MainActivity.filterBar.tab == 0) ? MainActivity.filterBar.queueType : MainActivity.filterBar.finishedType;
            MainActivity.updateTitle();
            MainActivity.refreshAdapters();
        }

        // Positions other than 0 and 1 leave the icons, titles and bottom navigation unchanged.
        switch (position) {
            case 0:
                activity.queueIcon.setImageResource(R.drawable.stat_start_big);
                activity.finishedIcon.setImageResource(R.drawable.stat_success);
                MainActivity.toolbar.setTitle(R.string.queue);
                MainActivity.titleView.setText(MainActivity.toolbar.getTitle());
                MainActivity.subtitleView.setText(MainActivity.toolbar.getSubtitle());

                // Sync the pill navigation selection
                if (MainActivity.bottomNav != null) {
                    // Tab 0 selects bottom-nav item 4, and tab 1 selects item 5.
                    MainActivity.bottomNav.selectItem(4, true);
                }
                activity.updateBottomTabs(0);
                break;
            case 1:
                activity.queueIcon.setImageResource(R.drawable.stat_start);
                activity.finishedIcon.setImageResource(R.drawable.stat_success_big);
                MainActivity.toolbar.setTitle(R.string.finished);
                MainActivity.titleView.setText(MainActivity.toolbar.getTitle());
                MainActivity.subtitleView.setText(MainActivity.toolbar.getSubtitle());

                // Sync the pill navigation selection
                if (MainActivity.bottomNav != null) {
                    MainActivity.bottomNav.selectItem(5, true);
                }
                activity.updateBottomTabs(1);
                break;
        }
    }
}
