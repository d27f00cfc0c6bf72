/*
 * Two-page adapter for the web screen. Each page is a new WebActivity.ListPageFragment carrying
 * its index under the same argument key MainPagerAdapter uses. Page 0 is titled as bookmarks and
 * any other index as history.
 */
package com.obdefen.manager.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.obdefen.manager.R;
import app.util.AppUtils;

public final class WebPagerAdapter extends FragmentPagerAdapter {
	public WebPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public final int getCount() {
		return 2;
	}

	@Override
	public final Fragment getItem(int i) {
		Fragment listPageFragment = new WebActivity.ListPageFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("  \u0660  ", i);
		listPageFragment.setArguments(bundle);
		return listPageFragment;
	}

	@Override
	public final CharSequence getPageTitle(int i) {
		return AppUtils.getStringSafe(i == 0 ? R.string.bookmarks_s : R.string.history_s);
	}
}
