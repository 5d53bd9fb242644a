/*
 * Supplies the five detail pages to the pager, creating each on demand by position. It tells pages
 * through onShow and onHide when they become or stop being the visible one.
 */
package com.meltelix.torrnado.ui.torrentdetail;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.meltelix.torrnado.AppObj;
import com.meltelix.torrnado.R;

public class TorrentDetailsPagerAdapter extends FragmentPagerAdapter {
	
	/**
	 * Titles by position from a string array; getPageTitle expects at least five entries.
	 */
	private String[] pageTitles = AppObj.context.getResources().getStringArray(R.array.torrent_detail_pages);
	
	private TorrentDetailPage currentPage;
	
	public TorrentDetailsPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	@Override
	public Fragment getItem(int position) {
		TorrentDetailPage page;
		
		// Positions 0 to 4 match getCount; any other position gives null.
		switch (position) {
			case 0:
				page = new OverviewFragment();
				break;
			case 1:
				page = new TorrentSettingsFragment();
				break;
			case 2:
				page = new TorrentFilesFragment();
				break;
			case 3:
				page = new PeersFragment();
				break;
			case 4:
				page = new TrackersFragment();
				break;
			default:
				page = null;
				break;
		}
		
		return page;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		
		// setPrimaryItem can repeat for the same page, so onHide and onShow fire only when the
		// primary page actually changes.
		if (!object.equals(currentPage)) {
			if (currentPage != null) {
				currentPage.onHide();
			}

			currentPage = (TorrentDetailPage) object;
			currentPage.onShow();
		}
	}

	@Override
	public int getCount() {
		return 5;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return pageTitles[position];
	}

}
