/*
 * Binds one torrent into the detailed row layout and marks R.id.checkBox as the row's selection
 * checkbox. Child views are found once per row view and kept in a ViewHolder stored as the view's
 * tag. Each bind then fills in the progress, the speeds with their limit markers, the ratio and
 * ratio limit, the sizes, the ETA, the error view and a status line. For downloading and seeding
 * torrents, that status line includes peer counts.
 */
package com.meltelix.torrnado.ui.torrentlist.a;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltelix.torrnado.AppObj;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.Torrent;
import com.meltelix.torrnado.bo.TorrentStatus;
import com.meltelix.torrnado.core.TorrentUtils;
import com.meltelix.torrnado.ui.helper.ProgressBarHelper;
import com.meltelix.torrnado.ui.helper.TransferFormatter;

import java.util.Arrays;
import java.util.List;

public class DetailedTorrentAdapter extends com.meltelix.torrnado.ui.torrentlist.a.TorrentAdapter {

    public DetailedTorrentAdapter(List<Torrent> torrents, Fragment fragment) {
        super(fragment, torrents, R.layout.item_torrent_detailed);
        setCheckBoxId(R.id.checkBox);
    }

    @Override
    protected void bindView(View view, Torrent torrent, int position) {
        // A reused row already carries its holder, so the lookups below run once per view. The tag
        // must hold nothing but a ViewHolder.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.mainContainer = view.findViewById(R.id.mainContainer);
            holder.nameView = view.findViewById(R.id.torrent_name);
            holder.progressBar = view.findViewById(R.id.progressBar);
            holder.percentView = view.findViewById(R.id.percentTextView);
            holder.downSpeedView = view.findViewById(R.id.downSpeedTextView);
            holder.upSpeedView = view.findViewById(R.id.upSpeedTextView);
            holder.ratioView = view.findViewById(R.id.ratioTextView);
            holder.ratioLimitView = view.findViewById(R.id.ratioLimitTextView);
            holder.sizeView = view.findViewById(R.id.sizeTextView);
            holder.uploadedView = view.findViewById(R.id.uploadedTextView);
            holder.downloadedView = view.findViewById(R.id.downloadedTextView);
            holder.etaView = view.findViewById(R.id.etaTextView);
            holder.errorView = view.findViewById(R.id.errorTextView);
            holder.statusView = view.findViewById(R.id.statusTextView);
            view.setTag(holder);
        }

        setSelectionBackground(torrent, holder.mainContainer);
        setHighlightedName(torrent, holder.nameView);

        ProgressBarHelper.update(holder.progressBar, torrent);
        // Same progress value as the compact row, but with " %" appended to the text.
        holder.percentView.setText(TransferFormatter.formatPercent(TorrentUtils.getInstance().getProgress(torrent), 0) + " %");

        StringBuilder sb = new StringBuilder(TransferFormatter.formatScaledBytes(torrent.downSpeedInBytesPerSec)).append(" ").append(TransferFormatter.speedUnit(torrent.downSpeedInBytesPerSec));
        // A bracket suffix appears when a per-torrent limit is active, showing that limit's KB/s
        // number. When no limit is active but session limits are not honored, it shows ∞ instead.
        // Otherwise there is no suffix. For example, an active limit of 500 gives "speed unit
        // [500]".
        if (torrent.isDownloadLimitActive || !torrent.honorSessionLimits) {
            sb.append(" [");
            if (torrent.isDownloadLimitActive) {
                sb.append(torrent.downloadLimitInKbPerSec);
            } else {
                sb.append('∞');
            }
            sb.append(']');
        }
        holder.downSpeedView.setText(sb);

        sb = new StringBuilder(TransferFormatter.formatScaledBytes(torrent.upSpeedInBytesPerSec)).append(" ").append(TransferFormatter.speedUnit(torrent.upSpeedInBytesPerSec));
        // The same suffix rule as above, applied to the upload side.
        if (torrent.isUploadLimitActive || !torrent.honorSessionLimits) {
            sb.append(" [");
            if (torrent.isUploadLimitActive) {
                sb.append(torrent.uploadLimitInKbPerSec);
            } else {
                sb.append('∞');
            }
            sb.append(']');
        }
        holder.upSpeedView.setText(sb);

        holder.ratioView.setText(TransferFormatter.formatNumber(torrent.ratio, false));

        // effectiveSeedRatioLimit is compared as a boxed Double, so it must not be null. Finite
        // values use two decimals in the device's default locale.
        if (torrent.effectiveSeedRatioLimit.equals(Double.POSITIVE_INFINITY)) {
            holder.ratioLimitView.setText(R.string.ratio_limit_infinite);
        } else {
            holder.ratioLimitView.setText(String.format("%.2f", torrent.effectiveSeedRatioLimit));
        }

        sb = new StringBuilder(AppObj.context.getString(R.string.size)).append(' ').append(TransferFormatter.formatSize(torrent.sizeWhenDoneInBytes, false)).append(' ').append(TransferFormatter.sizeUnit(torrent.sizeWhenDoneInBytes));
        // The total size is added in parentheses only when it differs from the size when done.
        if (torrent.sizeWhenDoneInBytes != torrent.totalSizeInBytes) {
            sb.append(" (").append(TransferFormatter.formatSize(torrent.totalSizeInBytes, false)).append(" ").append(TransferFormatter.sizeUnit(torrent.totalSizeInBytes)).append(")");
        }
        holder.sizeView.setText(sb);

        sb = new StringBuilder(AppObj.context.getString(R.string.uploaded)).append(' ').append(TransferFormatter.formatSize(torrent.uploadedSizeInBytes, false)).append(' ').append(TransferFormatter.sizeUnit(torrent.uploadedSizeInBytes));
        holder.uploadedView.setText(sb);

        sb = new StringBuilder(AppObj.context.getString(R.string.downloaded)).append(' ').append(TransferFormatter.formatSize(torrent.downloadedSizeInBytes, false)).append(' ').append(TransferFormatter.sizeUnit(torrent.downloadedSizeInBytes));
        holder.downloadedView.setText(sb);

        // Unlike the compact row, the ETA is shown for every status.
        holder.etaView.setText(AppObj.context.getString(R.string.eta) + ": " + TransferFormatter.formatDuration(torrent.etaInSecs));

        ProgressBarHelper.updateErrorView(holder.errorView, torrent);

        String statusText;
        if (torrent.status.equals(TorrentStatus.DOWNLOADING)) {
            // Both format strings take two numbers: peers sending to us (or, when seeding, getting
            // from us) first, then the total peer count.
            statusText = String.format(AppObj.context.getString(R.string.downloading_status_with_peers), torrent.peerCountSeedingToUs, torrent.peerCount);
        } else if (torrent.status.equals(TorrentStatus.SEEDING)) {
            statusText = String.format(AppObj.context.getString(R.string.seeding_status_with_peers), torrent.peerCountGettingFromUs, torrent.peerCount);
        } else {
            // Looks the status name up by enum position, so the string array must follow
            // TorrentStatus order.
            statusText = AppObj.context.getResources().getStringArray(R.array.torrent_status_array)[Arrays.asList(TorrentStatus.values()).indexOf(torrent.status)];
        }

        holder.statusView.setText(statusText);
    }

    /**
     * Caches the row's child views so bindView skips repeated findViewById calls.
     */
    private static class ViewHolder {
        public View mainContainer;
        public TextView nameView;
        public ProgressBar progressBar;
        public TextView percentView;
        public TextView downSpeedView;
        public TextView upSpeedView;
        public TextView ratioView;
        public TextView ratioLimitView;
        public TextView sizeView;
        public TextView uploadedView;
        public TextView downloadedView;
        public TextView etaView;
        public TextView errorView;
        public TextView statusView;
    }
}
