package com.bridano.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The two pages of MainActivity: 0 = recent chats, 1 = contacts. The positions must match
 * MainActivity.updatePage.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

	public SectionsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Debug.log("SectionsPagerAdapter::getItem position=" + position);
		if (position == 0)
			return new RecentChatsFragment();
		return new ContactListFragment();
	}

	@Override
	public int getCount() {
		return 2;
	}
}
