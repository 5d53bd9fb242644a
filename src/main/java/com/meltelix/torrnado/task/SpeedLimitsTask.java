/*
 * Sends new speed limits to the active account's server, as a task tied to a Fragment. Afterwards,
 * throwExceptions rethrows any recorded failure as one of four declared types.
 */
package com.meltelix.torrnado.task;

import android.support.v4.app.Fragment;

import com.app.task.ExceptionAwareTask;
import com.meltelix.torrnado.bo.SpeedLimits;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.core.TorrentClient;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;

public abstract class SpeedLimitsTask extends ExceptionAwareTask<Void, Void> {

    /**
     * Held by reference from the constructor, so changes made to it before compute runs are what
     * gets sent.
     */
    private SpeedLimits speedLimits;

    public SpeedLimitsTask(Fragment fragment, SpeedLimits speedLimits) {
        super(fragment);
        this.speedLimits = speedLimits;
    }

    @Override
    public Void compute() throws AuthException, WrappedException, ProcessingException, ValidationException {
        // The client is looked up for whichever account is active when compute runs.
        TorrentClient.getInstance(AppState.getInstance().getActiveAccount()).setSpeedLimits(speedLimits);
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
