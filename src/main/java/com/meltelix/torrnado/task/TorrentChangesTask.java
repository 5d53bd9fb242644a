/*
 * Sends torrent-level and per-file changes for one torrent to the active account's server, in a
 * single updateTorrent call, as a task bound to an Activity. Afterwards, throwExceptions rethrows
 * any recorded failure as one of four declared types.
 */
package com.meltelix.torrnado.task;

import android.app.Activity;

import com.app.task.ExceptionAwareTask;
import com.meltelix.torrnado.bo.TorrentChanges;
import com.meltelix.torrnado.bo.TorrentFileChanges;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.core.TorrentClient;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;

import java.util.Set;

public abstract class TorrentChangesTask extends ExceptionAwareTask<Void, Void> {

    private String torrentId;
    private TorrentChanges changes;
    /**
     * Per-file changes, sent together with the torrent-level changes for the same torrent id.
     */
    private Set<TorrentFileChanges> fileChanges;


    public TorrentChangesTask(Activity activity, String torrentId, TorrentChanges changes, Set<TorrentFileChanges> fileChanges) {
        super(activity);
        this.torrentId = torrentId;
        this.changes = changes;
        this.fileChanges = fileChanges;
    }

    @Override
    public Void compute() throws AuthException, WrappedException, ProcessingException, ValidationException {
        // The client is looked up for whichever account is active when compute runs.
        TorrentClient.getInstance(AppState.getInstance().getActiveAccount()).updateTorrent(torrentId, changes, fileChanges);
        return null;
    }

    public void throwExceptions() throws AuthException, WrappedException, ProcessingException, ValidationException {
        Throwable exception = getException();
        // Types are checked in this order. A null, or any other Throwable, returns normally.
        if (exception instanceof ProcessingException)
            throw (ProcessingException) exception;
        else if (exception instanceof WrappedException)
            throw (WrappedException) exception;
        else if (exception instanceof AuthException)
            throw (AuthException) exception;
        else if (exception instanceof ValidationException)
            throw (ValidationException) exception;
    }
}
