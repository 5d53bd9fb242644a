/*
 * Lists the torrent's trackers, showing for each its announce host, tier, seeder and leecher
 * counts, and download count. bindDetails refills the list that onCreateView hands to the adapter,
 * and tells the adapter to redraw only while the page is visible.
 */
package com.meltelix.torrnado.ui.torrentdetail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.b.a.a.SelectableAdapter;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.TorrentChanges;
import com.meltelix.torrnado.bo.TorrentDetails;
import com.meltelix.torrnado.bo.TorrentFileChanges;
import com.meltelix.torrnado.bo.TorrentLocationChanges;
import com.meltelix.torrnado.bo.Tracker;
import com.meltelix.torrnado.core.TorrentUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TrackersFragment extends TorrentDetailPage {

	/**
	 * Created once and refilled in place rather than replaced, since this instance is the one
	 * passed to the adapter.
	 */
	private List<Tracker> trackers = new ArrayList<Tracker>();
	private TrackerAdapter trackerAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_torrent_details_trackers, container, false);
		ListView list = v.findViewById(R.id.listView);
		trackerAdapter = new TrackerAdapter(trackers);
		list.setAdapter(trackerAdapter);

		return v;
	}

	@Override
	public void bindDetails(TorrentDetails details, TorrentChanges changes, TorrentLocationChanges locationChanges,
			HashSet<TorrentFileChanges> fileChanges) {
		trackers.clear();
		trackers.addAll(details.trackers);
		// Before onCreateView the adapter is still null; isVisible is false then, so the notify is
		// skipped.
		if (isVisible()) {
			trackerAdapter.notifyDataSetChanged();
		}
	}

	class TrackerAdapter extends SelectableAdapter<Tracker> {

		public TrackerAdapter(List<Tracker> items) {
			super(getActivity(),TrackersFragment.this, items, R.layout.item_tracker);
		}

		@Override
		protected void bindView(View convertView, Tracker item, int position) {

			// The views are looked up again on every bind; no holder caches them.
			TextView announceTextView = convertView.findViewById(R.id.announceTextView);
			TextView tierTextView = convertView.findViewById(R.id.tierTextView);
			TextView peerCountTextView = convertView.findViewById(R.id.peerCountTextView);
			TextView downloadCountTextView = convertView.findViewById(R.id.downloadCountTextView);

			announceTextView.setText(TorrentUtils.getInstance().getHost(item.announce));
			tierTextView.setText(String.format(TrackersFragment.this.getString(R.string.torrent_detail_tracker_tier),
					item.tier));
			// The seeder and leecher counts both go into the peer-count view.
			peerCountTextView.setText(String.format(TrackersFragment.this.getString(R.string.torrent_detail_tracker_peer_count),
					formatCount(item.seederCount), formatCount(item.leecherCount)));
			downloadCountTextView.setText(String.format(
					TrackersFragment.this.getString(R.string.torrent_detail_tracker_download_count),
					formatCount(item.downloadCount)));

		}

		/**
		 * A null count shows the not-available string instead of a number.
		 */
		private String formatCount(Long count) {
			return count != null ? String.valueOf(count)
					: TrackersFragment.this.getString(R.string.torrent_detail_tracker_na);
		}

	}
}
