/*
 * Loads the active account's torrent list off the main thread and passes it to a fragment
 * subclass's handleResult, where throwExceptions must be called to surface any failure.
 */
package com.meltelix.torrnado.task;

import android.support.v4.app.Fragment;

import com.app.task.ExceptionAwareTask;
import com.meltelix.torrnado.bo.Torrent;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.core.TorrentClient;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;

import java.util.List;

public abstract class ListTorrentsTask extends ExceptionAwareTask<List<Torrent>, Void> {
	@Override
	public List<Torrent> compute() throws AuthException, WrappedException, ProcessingException, ValidationException {
		// If listTorrents throws, handleResult receives null and throwExceptions rethrows the
		// cause.
		return listTorrents();
	}

	public ListTorrentsTask(Fragment fragment) {
		super(fragment);
	}

	public List<Torrent> listTorrents() throws AuthException, WrappedException, ProcessingException, ValidationException {
		return TorrentClient.getInstance(AppState.getInstance().getActiveAccount()).getTorrents();
	}

	/**
	 * getException marks the failure handled even when nothing was stored, so one call here
	 * satisfies the check in onPostExecute.
	 */
	public void throwExceptions() throws AuthException, WrappedException, ProcessingException, ValidationException {
		Throwable e = getException();
		// A stored Throwable of any other type is not rethrown.
		if (e instanceof ProcessingException) {
			throw (ProcessingException) e;
		} else if (e instanceof WrappedException) {
			throw (WrappedException) e;
		} else if (e instanceof AuthException) {
			throw (AuthException) e;
		} else if (e instanceof ValidationException) {
			throw (ValidationException) e;
		}
	}
}
