/*
 * Hosts a ViewPager whose FragmentPagerAdapter creates a QuickstartFragment for each position on
 * demand and hands it the position index. The adapter's count is the only bound on the positions.
 */
package com.misania.tachl.tensiontamer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Fifteen swipeable quick start pages, one QuickstartFragment per position.
 */
public class QuickStart extends FragmentActivity {
	/**
	 * Positions run from 0 to 14; AppTest swipes to index 14 as the last page.
	 */
	private static final int PAGES = 15;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quickstart);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return new QuickstartFragment(position);
			}

			@Override
			public int getCount() {
				return PAGES;
			}
		});
	}
}
