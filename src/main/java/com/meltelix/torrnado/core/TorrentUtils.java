/*
 * Provides stateless helpers, through one shared instance, for the torrent list the app shows.
 * These include in-place filters by tracker, download directory, state and name, a sort by a
 * chosen order and direction, and derived values such as progress, tracker hosts, distinct
 * directories and status colours. Each filter removes non-matching torrents through the list's
 * iterator, so the list passed in must support removal and is changed in place. A null tracker,
 * directory or name leaves the list untouched. normalizePath gives paths one shared form for the
 * database upgrade and the client.
 */
package com.meltelix.torrnado.core;

import android.net.Uri;

import com.meltelix.torrnado.AppObj;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.Filter;
import com.meltelix.torrnado.bo.SortingDirection;
import com.meltelix.torrnado.bo.SortingOrder;
import com.meltelix.torrnado.bo.Torrent;
import com.meltelix.torrnado.bo.TorrentStatus;
import com.meltelix.torrnado.bo.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TorrentUtils {
    private static TorrentUtils instance;

    private TorrentUtils() {
    }

    public static synchronized TorrentUtils getInstance() {
        if (instance == null) {
            instance = new TorrentUtils();
        }
        return instance;
    }

    public void filterByTracker(List<Torrent> torrents, String trackerHost) {
        if (trackerHost != null) {
            for (final Iterator<Torrent> torrentIt = torrents.iterator(); torrentIt.hasNext(); ) {
                Torrent torrent = torrentIt.next();
                boolean found = false;
                for (Tracker tracker : torrent.trackers) {
                    if (tracker.announce.contains(trackerHost)) {
                        found = true;
                    }
                    if (found) {
                        break;
                    }
                }
                if (!found) {
                    torrentIt.remove();
                }
            }
        }
    }

    public void filterByDownloadDir(List<Torrent> torrents,
                                    String downloadDir) {
        if (downloadDir != null) {
            for (final Iterator<Torrent> torrentIt = torrents.iterator(); torrentIt.hasNext(); ) {
                Torrent torrent = torrentIt.next();
                // The match is whole-string and case-insensitive, and a torrent with a null
                // downloadDir is removed. Both sides need the same normalization, since "/dl/" and
                // "/dl" do not match here.
                if (!downloadDir.equalsIgnoreCase(torrent.downloadDir)) {
                    torrentIt.remove();
                }
            }
        }
    }

    /**
     * The filter must not be null; filter values without a case below keep every torrent.
     */
    public void filterByState(List<Torrent> torrents, Filter filter) {
        Iterator<Torrent> torrentIt = torrents.iterator();
        switch (filter) {
            case ACTIVE:
                while (torrentIt.hasNext()) {
                    Torrent torrent = torrentIt.next();
                    // ACTIVE keeps torrents that are being checked or have at least one peer in
                    // either direction.
                    if (torrent.status != TorrentStatus.CHECKING &&
                            torrent.peerCountSeedingToUs <= 0 &&
                            torrent.peerCountGettingFromUs <= 0) {
                        torrentIt.remove();
                    }
                }
                break;
            case DOWNLOADED:
                while (torrentIt.hasNext()) {
                    Torrent torrent = torrentIt.next();
                    // Only torrents whose downloadPerCent is exactly 1 are kept, so 0.999 counts
                    // as not downloaded.
                    if (torrent.downloadPerCent != 1) {
                        torrentIt.remove();
                    }
                }
                break;
            case DOWNLOADING:
                while (torrentIt.hasNext()) {
                    Torrent torrent = torrentIt.next();
                    if (!(torrent.status == TorrentStatus.DOWNLOADING ||
                            torrent.status == TorrentStatus.QUEUED_TO_DOWNLOAD)) {
                        torrentIt.remove();
                    }
                }
                break;
            case SEEDING:
                while (torrentIt.hasNext()) {
                    Torrent torrent = torrentIt.next();
                    if (!(torrent.status == TorrentStatus.SEEDING ||
                            torrent.status == TorrentStatus.QUEUED_TO_SEED)) {
                        torrentIt.remove();
                    }
                }
                break;
            case FINISHED:
                while (torrentIt.hasNext()) {
                    Torrent torrent = torrentIt.next();
                    if (torrent.status != TorrentStatus.FINISHED) {
                        torrentIt.remove();
                    }
                }
                break;
            case PAUSED:
                while (torrentIt.hasNext()) {
                    Torrent torrent = torrentIt.next();
                    if (torrent.status != TorrentStatus.PAUSED) {
                        torrentIt.remove();
                    }
                }
                break;
            case ERROR:
                while (torrentIt.hasNext()) {
                    Torrent torrent = torrentIt.next();
                    // ERROR keeps a torrent with a nonzero error code or a non-empty error string.
                    if (torrent.error == 0 &&
                            (torrent.errorString == null ||
                                    torrent.errorString.equals(""))) {
                        torrentIt.remove();
                    }
                }
                break;
            default:
                break;
        }
    }

    public void filterByName(List<Torrent> torrents, String name) {
        if (name != null) {
            // Splitting on single spaces means every word must appear in the lowercased name, in
            // any order. The terms themselves are not lowercased, so an upper-case term never
            // matches, and a double space yields an empty term that always matches. Example:
            // "ubuntu iso" keeps "Ubuntu-Desktop.ISO".
            String[] terms = name.split(" ");
            for (final Iterator<Torrent> torrentIt = torrents.iterator(); torrentIt.hasNext(); ) {
                Torrent torrent = torrentIt.next();
                for (int i = 0; i < terms.length; i++) {
                    if (!torrent.name.toLowerCase().contains(terms[i])) {
                        torrentIt.remove();
                        // Stopping after the first missing term is required because the torrent is
                        // already removed, and a second remove on the iterator would throw.
                        break;
                    }
                }
            }
        }
    }

    public void sortTorrents(List<Torrent> torrents, SortingOrder sortBy,
                             SortingDirection sortDir) {
        // Each comparator defines the ascending order and DESC reverses it; a sortBy without a
        // case leaves the list unsorted.
        Comparator<Torrent> comparator = null;
        switch (sortBy) {
            case AGE:
                comparator = new Comparator<Torrent>() {
                    @Override
                    public int compare(Torrent torrent, Torrent other) {
                        // The arguments are swapped, so ascending order lists the most recently
                        // added torrent first.
                        return Double.compare(other.addedDateInUtcSec, torrent.addedDateInUtcSec);
                    }
                };
                break;
            case ACTIVITY:
                comparator = new Comparator<Torrent>() {
                    @Override
                    public int compare(Torrent torrent, Torrent other) {
                        // Swapped like AGE, so ascending order puts the most recently active
                        // torrent first.
                        return Double.compare(other.lastActivityDateInUtcSec, torrent.lastActivityDateInUtcSec);
                    }
                };
                break;
            case ETA:
                comparator = new Comparator<Torrent>() {
                    @Override
                    public int compare(Torrent torrent, Torrent other) {
                        return Double.compare(torrent.etaInSecs, other.etaInSecs);
                    }
                };
                break;
            case NAME:
                comparator = new Comparator<Torrent>() {
                    @Override
                    public int compare(Torrent torrent, Torrent other) {
                        return torrent.name.compareTo(other.name);
                    }
                };
                break;
            case PROGRESS:
                comparator = new Comparator<Torrent>() {
                    @Override
                    public int compare(Torrent torrent, Torrent other) {
                        // Ties on download fraction fall back to ratio progress and then to raw
                        // ratio, so fully downloaded torrents are ordered by how near they are to
                        // their seed limit.
                        int result = Double.compare(torrent.downloadPerCent, other.downloadPerCent);
                        if (result == 0) {
                            result = Double.compare(getRatioProgress(torrent), getRatioProgress(other));
                            if (result == 0) {
                                result = Double.compare(torrent.ratio, other.ratio);
                            }
                        }
                        return result;
                    }
                };
                break;
            case QUEUE:
                comparator = new Comparator<Torrent>() {
                    @Override
                    public int compare(Torrent torrent, Torrent other) {
                        return Double.compare(torrent.queuePosition, other.queuePosition);
                    }
                };
                break;
            case RATIO:
                comparator = new Comparator<Torrent>() {
                    @Override
                    public int compare(Torrent torrent, Torrent other) {
                        return Double.compare(torrent.ratio, other.ratio);
                    }
                };
                break;
            case SIZE:
                comparator = new Comparator<Torrent>() {
                    @Override
                    public int compare(Torrent torrent, Torrent other) {
                        return Double.compare(torrent.totalSizeInBytes, other.totalSizeInBytes);
                    }
                };
                break;
            case STATE:
                comparator = new Comparator<Torrent>() {
                    @Override
                    public int compare(Torrent torrent, Torrent other) {
                        // Statuses are ordered by their enum declaration position, with the name
                        // breaking ties; indexOf gives -1 for a null status, which places it first
                        // in ascending order.
                        List<TorrentStatus> statuses = Arrays.asList(TorrentStatus.values());
                        int result = Double.compare(statuses.indexOf(torrent.status),
                                statuses.indexOf(other.status));
                        if (result == 0) {
                            result = torrent.name.compareTo(other.name);
                        }
                        return result;
                    }
                };
                break;
        }
        if (comparator != null) {
            if (sortDir == SortingDirection.ASC) {
                // Collections.sort is stable, so torrents that compare equal keep their previous
                // relative order.
                Collections.sort(torrents, comparator);
            } else {
                Collections.sort(torrents, Collections.<Torrent>reverseOrder(comparator));
            }
        }
    }

    public double getRatioProgress(Torrent torrent) {
        // A missing, non-positive, NaN or infinite limit counts as fully reached and yields 1.
        // Otherwise the ratio is divided by the effective limit, e.g. ratio 1.5 over a limit of
        // 2.0 gives 0.75.
        if (torrent.seedRatioLimit == null || !(torrent.seedRatioLimit > 0) ||
                torrent.seedRatioLimit.equals(Double.POSITIVE_INFINITY)) {
            return 1;
        }
        return torrent.ratio / torrent.effectiveSeedRatioLimit;
    }

    public String getHost(String url) {
        // Returns null when the string has no host part, such as a bare word without a scheme.
        return Uri.parse(url).getHost();
    }

    public List<String> getTrackerHosts(Torrent torrent) {
        List<String> trackers = new ArrayList<String>();
        for (Tracker tracker : torrent.trackers) {
            // Duplicate hosts within one torrent are kept here; getAllTrackerHosts removes them.
            String host = getHost(tracker.announce);
            if (host != null) {
                trackers.add(host);
            }
        }
        return trackers;
    }

    public List<String> getAllTrackerHosts(List<Torrent> items) {
        // The set drops duplicate hosts across torrents before the list is sorted in
        // case-sensitive String order.
        Set<String> trackers = new LinkedHashSet<String>();
        for (Torrent item : items) {
            trackers.addAll(getTrackerHosts(item));
        }
        List<String> trackerList = new ArrayList<String>(trackers);
        Collections.sort(trackerList);
        return trackerList;
    }

    public List<String> getDownloadDirs(List<Torrent> items) {
        // Exact duplicates collapse to one entry, but paths that differ only in case stay separate
        // even though filterByDownloadDir treats them as one.
        Set<String> downloadDirs = new LinkedHashSet<String>();
        for (Torrent item : items) {
            if (item.downloadDir != null) {
                downloadDirs.add(item.downloadDir);
            }
        }
        List<String> downloadDirList = new ArrayList<String>(downloadDirs);
        Collections.sort(downloadDirList);
        return downloadDirList;
    }

    public double getProgress(Torrent torrent) {
        // While a torrent is checking or waiting to check, its check fraction is reported instead
        // of its download fraction.
        if (torrent.status == TorrentStatus.CHECKING ||
                torrent.status == TorrentStatus.QUEUED_TO_CHECK) {
            return torrent.checkPerCent;
        }
        return torrent.downloadPerCent;
    }


    public int getStatusColor(TorrentStatus status) {
        int statusColor;
        // Statuses without a listed case fall back to the primary colour; a null status throws in
        // the switch.
        switch (status) {
            case QUEUED_TO_CHECK:
            case QUEUED_TO_DOWNLOAD:
            case CHECKING:
            case DOWNLOADING:
                statusColor = AppObj.context.getResources().getColor(R.color.torrent_primary);
                break;
            case FINISHED:
            case PAUSED:
                statusColor = AppObj.context.getResources().getColor(R.color.torrent_paused);
                break;
            case SEEDING:
                statusColor = AppObj.context.getResources().getColor(R.color.torrent_seeding);
                break;
            default:
                statusColor = AppObj.context.getResources().getColor(R.color.torrent_primary);
        }
        return statusColor;
    }

    public String normalizePath(String path) {
        if (path != null) {
            // Trims, turns backslashes into slashes and drops one trailing slash, e.g. " C:\dl\ "
            // becomes "C:/dl". By the same rules "a//" keeps one slash, "/" becomes empty, and
            // null is returned unchanged.
            path = path.trim().replace("\\", "/");
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
        }
        return path;
    }
}
