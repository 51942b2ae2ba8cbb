/*
 * Supplies a view pager with three fixed tabs, Configure, Calibrate and Maps, keyed by position 0
 * to 2. The pager calls getCount for the page total, getItem to build each page's fragment and
 * getPageTitle for each tab label, so all three must agree on the same position order.
 */
package com.welnelor.c3mobile.tabs;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.welnelor.c3mobile.R;
import com.welnelor.c3mobile.manageDeviceActivity.CalibrateFragment;
import com.welnelor.c3mobile.manageDeviceActivity.ConfigureFragment;
import com.welnelor.c3mobile.manageDeviceActivity.MapsFragment;

public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
	private Context context;
	private String tabTitles[];

	final int PAGE_COUNT = 3;

	public MyFragmentPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.context = context;
		// Titles are resolved once from string resources, in the same order as the cases in
		// getItem.
		tabTitles = new String[] { context.getString(R.string.Configure),
				context.getString(R.string.Calibrate),
				context.getString(R.string.Maps)};
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;

		// Each call builds a fresh fragment through its newInstance factory; any position outside
		// 0 to 2 returns null.
		switch (position) {
		case 0:
			fragment = ConfigureFragment.newInstance();
			break;
		case 1:
			fragment = CalibrateFragment.newInstance();
			break;
		case 2:
			fragment = MapsFragment.newInstance();
			break;
		}
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return tabTitles[position];
	}

}
