/*
 * Binds the compact torrent row in its colorblind layout: after the compact binding, it also
 * paints the row's statusIndicatorColor view with the status color from TorrentUtils.
 */
package com.meltelix.torrnado.ui.torrentlist.a;

import android.support.v4.app.Fragment;
import android.view.View;

import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.Torrent;
import com.meltelix.torrnado.core.TorrentUtils;

import java.util.List;

public class ColorblindTorrentAdapter extends CompactTorrentAdapter {

    public ColorblindTorrentAdapter(List<Torrent> torrents, Fragment fragment) {
        super(torrents, fragment, R.layout.item_torrent_compact1_colorblind);
    }

    @Override
    protected void bindView(View view, Torrent torrent, int position) {
        // Runs the full compact binding first. The colorblind layout must therefore also contain
        // every view that binding looks up.
        super.bindView(view, torrent, position);
        int color = TorrentUtils.getInstance().getStatusColor(torrent.status);
        view.findViewById(R.id.statusIndicatorColor).setBackgroundColor(color);
    }

}
