/*
 * Sends a collection of server settings to the torrent client of the active account and keeps any
 * failure so the caller can rethrow it. compute does the upload and returns nothing. After that, a
 * subclass's result handling calls throwExceptions to turn the stored exception back into one of
 * the four checked types it declares.
 */
package com.meltelix.torrnado.task;

import android.app.Activity;

import com.app.task.ExceptionAwareTask;
import com.meltelix.torrnado.bo.ServerSetting;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.core.TorrentClient;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;

import java.util.Collection;

public abstract class SaveServerSettingsTask extends ExceptionAwareTask<Void, Void> {

    /**
     * Held by reference from construction until compute runs, so changes made to the collection in
     * between are sent as well.
     */
    private Collection<ServerSetting> settings;


    public SaveServerSettingsTask(Activity activity, Collection<ServerSetting> settings) {
        super(activity);
        this.settings = settings;
    }

    @Override
    public Void compute() throws AuthException, WrappedException, ProcessingException, ValidationException {
        // The client is looked up for whichever account is active when compute runs, not when the
        // task was built.
        TorrentClient.getInstance(AppState.getInstance().getActiveAccount()).updateSettings(settings);
        return null;
    }

    /**
     * Rethrows the stored exception only if it is one of the four declared types. With no
     * exception, or with one of any other type, it returns normally, so a caller cannot tell those
     * two cases apart here.
     */
    public void throwExceptions() throws AuthException, WrappedException, ProcessingException, ValidationException {
        Throwable exception = getException();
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
