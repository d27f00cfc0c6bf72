/*
 * Two-page adapter for the main screen: page 0 is the queue and page 1 is the finished list. Each
 * page is a new MainActivity.PageFragment that gets its index in its arguments. Each getPageTitle
 * call also recounts downloads through DownloadQuery and writes the queue and finished counts into
 * the badge text views and the bottom navigation badges. As a result, every title request
 * refreshes those badges too.
 */
package com.obdefen.manager.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.obdefen.manager.R;
import com.obdefen.manager.view.PillBottomNavigation;

import app.download2.DownloadQuery;
import app.log.AppLog;
import app.util.AppUtils;

import java.util.ArrayList;

public final class MainPagerAdapter extends FragmentPagerAdapter {
	public int finishedCount;
	public int queueCount;
	public int currentTabCount;

	public MainPagerAdapter(FragmentManager fm) {

		super(fm);

	}

	@Override
	public final int getCount() {
		return 2;
	}

	@Override
	public final Fragment getItem(int i) {

		Fragment fragment = new MainActivity.PageFragment();

		Bundle bundle = new Bundle();
		// The page index goes under the same argument key that WebPagerAdapter uses.
		bundle.putInt("  \u0660  ", i);

		fragment.setArguments(bundle);

		return fragment;
	}


	@Override
	public final CharSequence getPageTitle(int i) {

		// Only this page's count uses MainActivity.typeFilter. The queue and finished badge counts
		// always use filter 7 for pages 0 and 1.
		currentTabCount = DownloadQuery.filter(i, MainActivity.typeFilter, null).size();
		queueCount = DownloadQuery.filter(0, 7, null).size();
		finishedCount = DownloadQuery.filter(1, 7, null).size();

		StringBuilder str = new StringBuilder("");
		ArrayList titles = MainActivity.sectionTitles;

		if (MainActivity.finishedBadge != null)
			MainActivity.finishedBadge.setText(finishedCount + "");

		if (MainActivity.queueBadge != null)
			MainActivity.queueBadge.setText(queueCount + "");

		int a = queueCount;
		int b = finishedCount;
		PillBottomNavigation bottomNav = MainActivity.bottomNav;
		if (bottomNav != null) {
			bottomNav.setBadgeCount(R.id.action_que, a);
			MainActivity.bottomNav.setBadgeCount(R.id.action_fin, b);
		}

		// Page 0 gets the queue label and any other index gets the finished label. The count
		// suffix is added only when the filtered count is non-zero.
		str.append(AppUtils.getStringSafe(i == 0 ? R.string.queue : R.string.finished));
		if (currentTabCount != 0) {
			str.append(AppLog.concat(new StringBuilder(" ("), currentTabCount, ")"));
		}

		return str.toString();
	}


}
