/*
 * Shows a read-only summary of one torrent: speeds, ETA, progress, status, sizes, peers, dates,
 * creator and comment. onCreateView inflates the layout and caches its views. Each bindDetails
 * call stores the new TorrentDetails and rewrites every view from it, while the change sets it
 * receives are ignored. bindDetails must come after onCreateView, because refreshViews uses the
 * cached views without checking them for null.
 */
package com.meltelix.torrnado.ui.torrentdetail;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.TorrentChanges;
import com.meltelix.torrnado.bo.TorrentDetails;
import com.meltelix.torrnado.bo.TorrentFileChanges;
import com.meltelix.torrnado.bo.TorrentLocationChanges;
import com.meltelix.torrnado.bo.TorrentStatus;
import com.meltelix.torrnado.core.TorrentUtils;
import com.meltelix.torrnado.ui.helper.ProgressBarHelper;
import com.meltelix.torrnado.ui.helper.TransferFormatter;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

public class OverviewFragment extends TorrentDetailPage {

	private TextView torrentNameView;
	private ProgressBar progressBar;
	private TextView downSpeedView;
	private TextView downSpeedUnitView;
	private TextView upSpeedView;
	private TextView upSpeedUnitView;
	private TextView etaView;
	private TextView percentView;
	private TextView ratioView;
	private TextView statusView;
	private TextView errorView;
	private TextView totalSizeView;
	private TextView wantedSizeView;
	private TextView downloadedView;
	private TextView corruptedView;
	private TextView uploadedView;
	private TextView totalPeersView;
	private TextView peersToUsView;
	private TextView peersFromUsView;
	private TextView addedDateView;
	private TextView startedDateView;
	private TextView activityDateView;
	private TextView doneDateView;
	private TextView creatorView;
	private TextView commentView;
	/**
	 * The "kk" pattern gives hours 1 to 24, and the formatter uses the default locale and time
	 * zone.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy.MM.dd. kk:mm");
	private TorrentDetails details;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		View view = inflater.inflate(
				R.layout.fragment_torrent_details_overview, container, false);
		bindViews(view);
		return view;
	}

	/**
	 * Each lookup relies on the id existing in fragment_torrent_details_overview; a missing id
	 * leaves the field null, and refreshViews then fails on it.
	 */
	private void bindViews(View view) {
		torrentNameView = view.findViewById(R.id.torrent_name);
		progressBar = view.findViewById(R.id.progressBar);
		downSpeedView = view.findViewById(R.id.downSpeedTextView);
		downSpeedUnitView = (TextView) view
				.findViewById(R.id.downSpeedUnitTextView);
		upSpeedView = view.findViewById(R.id.upSpeedTextView);
		upSpeedUnitView = (TextView) view
				.findViewById(R.id.upSpeedUnitTextView);
		etaView = view.findViewById(R.id.etaTextView);
		percentView = view.findViewById(R.id.percentTextView);
		ratioView = view.findViewById(R.id.ratioTextView);
		statusView = view.findViewById(R.id.statusTextView);
		errorView = view.findViewById(R.id.errorTextView);
		totalSizeView = view.findViewById(R.id.totalSizeTextView);
		wantedSizeView = view.findViewById(R.id.wantedSizeTextView);
		downloadedView = view.findViewById(R.id.downloadedTextView);
		uploadedView = view.findViewById(R.id.uploadedTextView);
		corruptedView = view.findViewById(R.id.corruptedTextView);
		totalPeersView = view.findViewById(R.id.totalPeersTextView);
		peersToUsView = view.findViewById(R.id.peersToUsTextView);
		peersFromUsView = (TextView) view
				.findViewById(R.id.peersFromUsTextView);
		addedDateView = view.findViewById(R.id.addedDateTextView);
		startedDateView = (TextView) view
				.findViewById(R.id.startedDateTextView);
		activityDateView = (TextView) view
				.findViewById(R.id.activityDateTextView);
		doneDateView = view.findViewById(R.id.doneDateTextView);
		creatorView = view.findViewById(R.id.creatorTextView);
		commentView = view.findViewById(R.id.commentTextView);
	}

	private void refreshViews() {
		torrentNameView.setText(details.name);
		ProgressBarHelper.update(progressBar, details);
		// Each speed is split into a scaled number view and a separate unit view, both derived
		// from the same byte rate.
		downSpeedView.setText(TransferFormatter
				.formatScaledBytes(details.downSpeedInBytesPerSec));
		downSpeedUnitView.setText(TransferFormatter.speedUnit(details.downSpeedInBytesPerSec));
		upSpeedView.setText(TransferFormatter
				.formatScaledBytes(details.upSpeedInBytesPerSec));
		upSpeedUnitView.setText(TransferFormatter.speedUnit(details.upSpeedInBytesPerSec));
		etaView.setText(TransferFormatter.formatDuration(details.etaInSecs));
		percentView.setText(TransferFormatter.formatPercent(
				TorrentUtils.getInstance().getProgress(details), 1));
		ratioView.setText(TransferFormatter.formatNumber(details.ratio, false));
		// The label is picked by the status's position in TorrentStatus.values(), so
		// torrent_status_array must list its labels in the enum's declaration order. A null status
		// gives index -1, and the array lookup then throws.
		String statusText = getResources()
				.getStringArray(R.array.torrent_status_array)[Arrays.asList(
				TorrentStatus.values()).indexOf(details.status)];
		statusView.setText(statusText);
		ProgressBarHelper.updateErrorView(errorView, details);
		// Each size is shown as the formatted number, a space, and the unit chosen for the same
		// byte count.
		totalSizeView.setText(TransferFormatter.formatSize(details.totalSizeInBytes, false) + " " +
				TransferFormatter.sizeUnit(details.totalSizeInBytes));
		wantedSizeView.setText(TransferFormatter.formatSize(details.sizeWhenDoneInBytes, false) + " " +
				TransferFormatter.sizeUnit(details.sizeWhenDoneInBytes));
		downloadedView.setText(TransferFormatter.formatSize(
				details.downloadedSizeInBytes, false) + " " + TransferFormatter.sizeUnit(details.downloadedSizeInBytes));
		corruptedView.setText(TransferFormatter.formatSize(
				details.corruptedSizeInBytes, false) + " " + TransferFormatter.sizeUnit(details.corruptedSizeInBytes));
		uploadedView.setText(TransferFormatter.formatSize(
				details.uploadedSizeInBytes, false) + " " + TransferFormatter.sizeUnit(details.uploadedSizeInBytes));
		totalPeersView.setText(String.valueOf(details.peerCount));
		peersToUsView.setText(String.valueOf(details.peerCountSeedingToUs));
		peersFromUsView.setText(String.valueOf(details.peerCountGettingFromUs));
		// Dates arrive as seconds since the epoch in UTC and are shown in the device's time zone.
		addedDateView.setText(formatDate(details.addedDateInUtcSec));
		startedDateView.setText(formatDate(details.startedDateInUtcSec));
		activityDateView.setText(formatDate(details.lastActivityDateInUtcSec));
		doneDateView.setText(formatDate(details.doneDateInUtcSec));
		creatorView.setText(formatText(details.creator));
		commentView.setText(formatText(details.comment));
	}

	private String formatDate(Integer dateInUtcSec) {
		// Both null and 0 mean the date was never set and show "-".
		if (dateInUtcSec == null || dateInUtcSec == 0) {
			return "-";
		}
		// Casting to long before multiplying avoids int overflow: 1,000,000,000 s times 1000 is
		// 10^12, which is past the int limit.
		return dateFormat.format(new Date((long) dateInUtcSec * 1000));
	}

	private String formatText(String text) {
		// Null, empty or whitespace-only text all show "-", for example a comment of "   ".
		if (text == null || TextUtils.getTrimmedLength(text) == 0) {
			return "-";
		}
		return text;
	}

	@Override
	public void bindDetails(TorrentDetails details,
			TorrentChanges torrentChanges,
			TorrentLocationChanges locationChanges, HashSet<TorrentFileChanges> fileChanges) {
		// The field is set first because refreshViews reads only the field.
		this.details = details;
		refreshViews();
	}

}
