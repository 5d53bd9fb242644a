/*
 * Binds one torrent into a compact two-line row. The selection background and search highlighting
 * come from TorrentAdapter, and the percent figure is colored by status. Two spannable lines
 * follow. The first shows the ETA or status name, then the size. The second shows the error text,
 * or otherwise the speeds and the uploaded total. Views are looked up with findViewById on every
 * bind, and every view whose text or visibility varies is reset, because rows are reused.
 */
package com.meltelix.torrnado.ui.torrentlist.a;

import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.meltelix.torrnado.AppObj;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.Torrent;
import com.meltelix.torrnado.bo.TorrentStatus;
import com.meltelix.torrnado.core.TorrentUtils;
import com.meltelix.torrnado.ui.helper.TransferFormatter;

import java.util.Arrays;
import java.util.List;

public class CompactTorrentAdapter extends com.meltelix.torrnado.ui.torrentlist.a.TorrentAdapter {

    public CompactTorrentAdapter(List<Torrent> torrents, Fragment fragment) {
        // Uses the standard compact layout; the protected constructor lets a subclass pass its
        // own.
        this(torrents, fragment, R.layout.item_torrent_compact1);
    }

    // for the ColorblindTorrentAdapter subclass
    protected CompactTorrentAdapter(List<Torrent> torrents, Fragment fragment, int layoutId) {
        super(fragment, torrents, layoutId);
    }

    @Override
    protected void bindView(View view, Torrent torrent, int position) {
        View mainContainerView = view.findViewById(R.id.mainContainer);
        TextView percentView = view.findViewById(R.id.percent);
        TextView percentViewSymbol = view.findViewById(R.id.percent_symbol);
        TextView nameView = view.findViewById(R.id.torrentName);

        setSelectionBackground(torrent, mainContainerView);
        setHighlightedName(torrent, nameView);

        // lightGray (#cccccc) colors the ○ separators. gray (#777777) colors the clock and arrow
        // symbols.
        int lightGray = Color.parseColor("#cccccc");
        int gray = Color.parseColor("#777777");
        // One status color is shared by the number and the percent sign.
        int color = TorrentUtils.getInstance().getStatusColor(torrent.status);
        percentView.setTextColor(color);
        percentViewSymbol.setTextColor(color);

        // Only when downloadPerCent is exactly 1.0 and the status is one of these five does the
        // row show the ratio instead of the percentage, with the % sign hidden. For example, a
        // fully downloaded paused torrent with ratio 1.5 shows its ratio formatted by
        // formatFixedWidth with width 3.
        if (torrent.downloadPerCent == 1.00 && (torrent.status.equals(TorrentStatus.SEEDING)||torrent.status.equals(TorrentStatus.QUEUED_TO_SEED) || torrent.status.equals(TorrentStatus.PAUSED) || torrent.status.equals(TorrentStatus.FINISHED) || torrent.status.equals(TorrentStatus.QUEUED_TO_CHECK))) {
            percentViewSymbol.setVisibility(View.GONE);
            percentView.setText(TransferFormatter.formatFixedWidth(torrent.ratio, 3));
        }
        else {
            percentView.setText(TransferFormatter.formatPercent(TorrentUtils.getInstance().getProgress(torrent), 0));
            // VISIBLE must be restored here because a reused row may have hidden the sign.
            percentViewSymbol.setVisibility(View.VISIBLE);
        }

        SpannableStringBuilder transferLine = new SpannableStringBuilder();
        TextView symbol = view.findViewById(R.id.symbol);
        // Reset on each bind because the previous torrent may have changed the symbol's text or
        // visibility.
        symbol.setText("");
        symbol.setVisibility(View.VISIBLE);
        if (torrent.status.equals(TorrentStatus.DOWNLOADING) || torrent.status.equals(TorrentStatus.SEEDING)) {
            // From Jelly Bean on, a symbol prefix is shown in the symbol view at size 9. On older
            // versions the symbol view is hidden and the localized "eta" string leads the line
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                symbol.setText("\uD83D\uDD52 ");
                symbol.setTextSize(9);
                symbol.setTextColor(gray);
            } else {
                symbol.setVisibility(View.GONE);
                transferLine.append(AppObj.context.getString(R.string.eta)).append(" ");
            }
            transferLine.append(TransferFormatter.formatDuration(torrent.etaInSecs));
        } else {
            int idx = transferLine.length();
            int pausedColor = AppObj.context.getResources().getColor(R.color.torrent_paused);
            // The status name is picked by the enum constant's position, so torrent_status_array
            // must list its strings in the same order as TorrentStatus.values(). For example, the
            // third constant uses index 2.
            transferLine.append(AppObj.context.getResources().getStringArray(R.array.torrent_status_array)[Arrays.asList(TorrentStatus.values()).indexOf(torrent.status)]);
            if (torrent.status.equals(TorrentStatus.PAUSED)) {
                symbol.setText("▉ ▉  ");
                symbol.setTextSize(5);
                symbol.setTextColor(pausedColor);
            }
            // idx marks where the status text starts, so only that text is colored, not the
            // separator that follows.
            if (torrent.status.equals(TorrentStatus.PAUSED) || torrent.status.equals(TorrentStatus.FINISHED)) {
                transferLine.setSpan(new ForegroundColorSpan(pausedColor), idx, transferLine.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        int idx = transferLine.length();
        transferLine.append("  ○  ");
        transferLine.setSpan(new ForegroundColorSpan(lightGray), idx, transferLine.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // While incomplete, the line reads "downloaded unit/total unit". A complete torrent shows
        // only the total.
        if (torrent.downloadPerCent < 1.0) {
            transferLine.append(TransferFormatter.formatSize(torrent.downloadedSizeInBytes, true))
                    .append(" ")
                    .append(TransferFormatter.sizeUnit(torrent.downloadedSizeInBytes))
                    .append("/");
        }
        transferLine.append(TransferFormatter.formatSize(torrent.sizeWhenDoneInBytes, true))
                .append(" ")
                .append(TransferFormatter.sizeUnit(torrent.sizeWhenDoneInBytes));

        TextView transferLineView = view.findViewById(R.id.dataLine1);
        transferLineView.setText(transferLine);

        SpannableStringBuilder sizeLine = new SpannableStringBuilder();
        // An error shows only errorString, in the error color, in place of the speeds.
        if (torrent.error != 0 || !TextUtils.isEmpty(torrent.errorString)) {
            idx = sizeLine.length();
            sizeLine.append(torrent.errorString);
            sizeLine.setSpan(new ForegroundColorSpan(AppObj.context.getResources().getColor(R.color.torrent_error)), idx, sizeLine.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        } else {
            if (torrent.downloadPerCent < 1.0) {
                sizeLine.append(AppObj.context.getString(R.string.download_symbol));
                // Coloring only the last character assumes the download symbol string is a single
                // UTF-16 unit; the same holds for the upload symbol below.
                sizeLine.setSpan(new ForegroundColorSpan(gray), sizeLine.length() - 1, sizeLine.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sizeLine.append(' ')
                        .append(TransferFormatter.formatScaledBytes(torrent.downSpeedInBytesPerSec))
                        .append(" ")
                        .append(TransferFormatter.speedUnit(torrent.downSpeedInBytesPerSec))
                        .append("    ");
            }
            // FINISHED torrents show no upload speed.
            if(!torrent.status.equals(TorrentStatus.FINISHED)) {
                sizeLine.append(AppObj.context.getString(R.string.upload_symbol));
                sizeLine.setSpan(new ForegroundColorSpan(gray), sizeLine.length() - 1, sizeLine.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sizeLine.append(' ')
                        .append(TransferFormatter.formatScaledBytes(torrent.upSpeedInBytesPerSec))
                        .append(" ")
                        .append(TransferFormatter.speedUnit(torrent.upSpeedInBytesPerSec));
                // The separator appears only when the uploaded total will follow it.
                if (torrent.downloadPerCent == 1.00) {
                    idx = sizeLine.length();
                    sizeLine.append("  ○  ");
                    sizeLine.setSpan(new ForegroundColorSpan(lightGray), idx, sizeLine.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // For a complete FINISHED torrent, this uploaded total is the whole second line.
            if (torrent.downloadPerCent == 1.00) {
                sizeLine.append(TransferFormatter.formatSize(torrent.uploadedSizeInBytes, true))
                        .append(' ')
                        .append(TransferFormatter.sizeUnit(torrent.uploadedSizeInBytes))
                        .append(' ')
                        .append(AppObj.context.getString(R.string.compact1_adapter_uploaded));
            }
        }
        TextView sizeLineView = view.findViewById(R.id.dataLine2);
        sizeLineView.setText(sizeLine);
    }
}
