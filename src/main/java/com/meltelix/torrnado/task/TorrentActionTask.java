/*
 * Applies one TorrentAction to one or several torrents on the active account's server. The
 * Fragment constructor takes a collection and the Activity constructor a single torrent, and both
 * leave compute with a collection to pass to performAction. Afterwards, throwExceptions rethrows
 * any recorded failure as one of four declared types.
 */
package com.meltelix.torrnado.task;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.app.task.ExceptionAwareTask;
import com.meltelix.torrnado.bo.Torrent;
import com.meltelix.torrnado.bo.TorrentAction;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.core.TorrentClient;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Task for performing server actions
 *
 */
public abstract class TorrentActionTask extends ExceptionAwareTask<Void, Void> {

    /**
     * The Fragment constructor stores the caller's collection itself, so changes to it before
     * compute runs are seen.
     */
    private Collection<Torrent> torrents;
    private TorrentAction action;

    public TorrentActionTask(Fragment fragment, TorrentAction action, Collection<Torrent> torrents) {
        super(fragment);
        this.torrents = torrents;
        this.action = action;
    }

    public TorrentActionTask(Activity activity, TorrentAction action, Torrent torrent) {
        super(activity);
        // Wrapping the single torrent in a new list lets compute treat both constructors the same
        // way.
        this.torrents = new ArrayList<>();
        torrents.add(torrent);
        this.action = action;
    }

    /**
     * Performs an arbitrary torrent action, if success return, if failure throw the exception
     *
     * @return null
     */
    @Override
    public Void compute() throws AuthException, WrappedException, ProcessingException, ValidationException {
        // The client is looked up for whichever account is active when compute runs, not when the
        // task was built.
        TorrentClient.getInstance(AppState.getInstance().getActiveAccount()).performAction(action, torrents);
        return null;
    }

    /**
     * Rethrows the exception caught while the task ran, if it is one of the declared types
     */
    public void throwExceptions() throws AuthException, WrappedException, ProcessingException, ValidationException {
        Throwable exception = getException();
        // Types are checked in this order. A null, or any other Throwable, makes the call return
        // normally.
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
