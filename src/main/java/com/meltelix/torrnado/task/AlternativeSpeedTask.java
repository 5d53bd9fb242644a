/*
 * Toggles the server's alternative speed limits for the active account, as a task tied to a
 * Fragment. compute does the work. Afterwards, throwExceptions lets the caller rethrow whatever
 * failure the task recorded, as one of four declared types. Subclasses supply the rest of the
 * task.
 */
package com.meltelix.torrnado.task;

import android.support.v4.app.Fragment;

import com.app.task.ExceptionAwareTask;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.core.TorrentClient;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;

/**
 * Task for performing server actions
 *
 */
public abstract class AlternativeSpeedTask extends ExceptionAwareTask<Void, Void> {

    public AlternativeSpeedTask(Fragment fragment) {
        super(fragment);
    }

    /**
     * Performs alternative speeds toggle, if success return, if failure throw the exception
     *
     * @return null
     */
    @Override
    public Void compute() throws AuthException, WrappedException, ProcessingException, ValidationException {
        // The active account is read when compute runs, not when the task is built.
        TorrentClient client = TorrentClient.getInstance(AppState.getInstance().getActiveAccount());
        // The new state is the inverse of the cached settings; without cached settings, nothing is
        // sent.
        if (client.getCachedSettings() != null)
            client.setAltSpeedEnabled(!client.getCachedSettings().speedLimits.isAlternativeLimitActive);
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
