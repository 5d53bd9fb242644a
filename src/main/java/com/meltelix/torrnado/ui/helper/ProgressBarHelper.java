/*
 * Draws a torrent's progress bar and error line from a Torrent. The progress value and the status
 * colour come from TorrentUtils; this file only scales and applies them.
 */
package com.meltelix.torrnado.ui.helper;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltelix.torrnado.bo.Torrent;
import com.meltelix.torrnado.core.TorrentUtils;

/**
 * Shows a torrent's progress, in its status colour, and its error line.
 */
public class ProgressBarHelper {

    /**
     * The progress (check progress while checking) is scaled to the bar's max and rounded down,
     * like the percent text.
     */
    public static void update(ProgressBar progressBar, Torrent torrent) {
        double progress = TorrentUtils.getInstance().getProgress(torrent);
        // The cast truncates a fraction between 0 and 1: with a max of 1000, a progress of 0.4567
        // sets 456.
        progressBar.setProgress((int) (progress * progressBar.getMax()));
        // The tint is replaced on every update, so a change of status recolours the bar.
        progressBar.setProgressTintList(ColorStateList.valueOf(
                TorrentUtils.getInstance().getStatusColor(torrent.status)));
    }

    /**
     * Shown with the server's error text when there is a nonzero error code or a non-empty error
     * string, as in the compact row; hidden otherwise.
     */
    public static void updateErrorView(TextView errorView, Torrent torrent) {
        if (torrent.error != 0 || !TextUtils.isEmpty(torrent.errorString)) {
            errorView.setVisibility(View.VISIBLE);
            // An error code with an empty error string shows a visible but empty line.
            errorView.setText(torrent.errorString);
        } else {
            errorView.setVisibility(View.GONE);
        }
    }
}
