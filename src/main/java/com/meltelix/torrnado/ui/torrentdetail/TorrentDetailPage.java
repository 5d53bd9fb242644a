/*
 * Base for the detail screen's pages: while resumed, a page is listed by the host activity, which
 * binds it on each load and calls prepareSave before saving.
 */
package com.meltelix.torrnado.ui.torrentdetail;

import android.support.v4.app.Fragment;

import com.meltelix.torrnado.bo.TorrentChanges;
import com.meltelix.torrnado.bo.TorrentDetails;
import com.meltelix.torrnado.bo.TorrentFileChanges;
import com.meltelix.torrnado.bo.TorrentLocationChanges;

import java.util.HashSet;

public abstract class TorrentDetailPage extends Fragment {
	
	/**
	 * The host must be TorrentDetailsActivity, or this cast fails.
	 */
	@Override
	public void onResume() {
		((TorrentDetailsActivity) getActivity()).registerPage(this);
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		((TorrentDetailsActivity) getActivity()).unregisterPage(this);
	}
	
	public void prepareSave() {
		// called before saving; override in subclasses to update the pending changes
	}
	
	public void onShow() {
	}

	public void onHide() {
	}

	/**
	 * Called on every load, and on registration if details are already loaded.
	 */
	public abstract void bindDetails(TorrentDetails torrentDetails, TorrentChanges torrentChanges,
			TorrentLocationChanges locationChanges, HashSet<TorrentFileChanges> fileChanges);
}
