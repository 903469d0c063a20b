package com.ixvirio.offloader;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Serves the pager pages from a fixed list of fragments. A state adapter, so that the new list
 * ViewPagerActivity builds when the page settings change is shown rather than fragments kept
 * from the previous list.
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {
	private final List<Fragment> mFragments;

	public ViewPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
}
