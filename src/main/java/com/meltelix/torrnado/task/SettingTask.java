/*
 * Moves a torrent's download location on the active account's server, as a task bound to an
 * Activity. Afterwards, throwExceptions rethrows any recorded failure as one of four declared
 * types.
 */
package com.meltelix.torrnado.task;

import android.app.Activity;

import com.app.task.ExceptionAwareTask;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.core.TorrentClient;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;

public abstract class SettingTask extends ExceptionAwareTask<Void, Void> {

    private String torrentId;
    private String downloadDir;
    /**
     * Passed unchanged to setTorrentLocation, along with the torrent id and the directory.
     */
    private boolean moveData;



    public SettingTask(Activity activity, String torrentId, String downloadDir, boolean moveData) {
        super(activity);
        this.torrentId = torrentId;
        this.downloadDir = downloadDir;
        this.moveData = moveData;
    }

    @Override
    public Void compute() throws AuthException, WrappedException, ProcessingException, ValidationException {
        // The active account and its client are looked up when compute runs, so an account switch
        // after construction sends the change to the newly active account.
        TorrentClient.getInstance(AppState.getInstance().getActiveAccount()).setTorrentLocation(torrentId, downloadDir, moveData);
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
