/*
 * Shows a torrent's peers in a list, or a message in the list's place when there are none.
 * onCreateView builds the views and hands the peers list to a PeersAdapter. bindDetails later
 * refills that list from TorrentDetails and notifies the adapter. updateEmptyState runs after both
 * steps to choose which of the two views is visible, and PeersAdapter fills one item_peer row per
 * Peer.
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
import com.meltelix.torrnado.bo.Peer;
import com.meltelix.torrnado.bo.TorrentChanges;
import com.meltelix.torrnado.bo.TorrentDetails;
import com.meltelix.torrnado.bo.TorrentFileChanges;
import com.meltelix.torrnado.bo.TorrentLocationChanges;
import com.meltelix.torrnado.ui.helper.TransferFormatter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PeersFragment extends TorrentDetailPage {

	private ListView peersListView;
	private TextView noPeersTextView;
	
	private PeersAdapter peersAdapter;
	/**
	 * Created with the fragment rather than the view, so a recreated view starts from the peers of
	 * the last bind instead of an empty list.
	 */
	private List<Peer> peers = new ArrayList<Peer>();
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = 
				inflater.inflate(R.layout.fragment_torrent_details_peers, container, false);

		peersListView = rootView.findViewById(R.id.listView);
		noPeersTextView = rootView.findViewById(R.id.noPeersTextView);

		peersAdapter = new PeersAdapter(peers);
		peersListView.setAdapter(peersAdapter);
		
		// Needed at creation as well as after binding, because the list may already hold peers
		// from an earlier bind or may still be empty.
		updateEmptyState();
		
		return rootView;
	}

	
	@Override
	public void bindDetails(TorrentDetails torrentDetails,
			TorrentChanges changedData, 
			TorrentLocationChanges locationChanges,
			HashSet<TorrentFileChanges> torrentFileChanges) {

		// Needs onCreateView to have run, since the adapter and both views are set there, and
		// torrentDetails.peers must be non-null or addAll throws. Clearing first makes peers
		// absent from the new details drop out instead of piling up.
		peers.clear();
		peers.addAll(torrentDetails.peers);
		peersAdapter.notifyDataSetChanged();
		
		updateEmptyState();
	}
	

	
	/**
	 * INVISIBLE keeps each hidden view's layout space, so the screen does not shift when the state
	 * flips.
	 */
	private void updateEmptyState() {
		if (peers.isEmpty()) {
			peersListView.setVisibility(View.INVISIBLE);
			noPeersTextView.setVisibility(View.VISIBLE);
			
		} else {
			peersListView.setVisibility(View.VISIBLE);
			noPeersTextView.setVisibility(View.INVISIBLE);
		}
	}
	
	
	/******************************************
	 * 
	 * PeersAdapter
	 * 
	 ******************************************/

	class PeersAdapter extends SelectableAdapter<Peer> {

		public PeersAdapter(List<Peer> peers) {
			super(PeersFragment.this.getActivity(), PeersFragment.this, peers, R.layout.item_peer);
		}

		@Override
		protected void bindView(View view, Peer peer, int position) {

			TextView addressTextView = view.findViewById(R.id.addressTextView);
			TextView clientNameTextView = view.findViewById(R.id.clientNametextView);
			TextView portTextView = view.findViewById(R.id.portTextView);
			TextView progressTextView = view.findViewById(R.id.progressTextView);
			TextView upSpeedTextView = view.findViewById(R.id.upSpeedTextView);
			TextView downSpeedTextView = view.findViewById(R.id.downSpeedTextView);
			TextView upSpeedUnitTextView = view.findViewById(R.id.upSpeedUnitTextView);
			TextView downSpeedUnitTextView = view.findViewById(R.id.downSpeedUnitTextView);


			// rateToPeer feeds the up columns and rateToClient the down columns; each number and
			// its unit come from the same rate so that they describe one quantity.
			addressTextView.setText(peer.address);
			clientNameTextView.setText(peer.clientName);
			portTextView.setText(String.valueOf(peer.port));
			progressTextView.setText(TransferFormatter.formatPercent(peer.progress, 0));
			upSpeedTextView.setText(TransferFormatter.formatScaledBytes(peer.rateToPeerInBytePerSec));
			downSpeedTextView.setText(TransferFormatter.formatScaledBytes(peer.rateToClientInBytePerSec));
			upSpeedUnitTextView.setText(TransferFormatter.speedUnit(peer.rateToPeerInBytePerSec));
			downSpeedUnitTextView.setText(TransferFormatter.speedUnit(peer.rateToClientInBytePerSec));
		}
	}
}
