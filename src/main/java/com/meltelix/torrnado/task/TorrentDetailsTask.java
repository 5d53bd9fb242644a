/*
 * Loads the details of one torrent, named by its id, from the active account in the background and
 * passes them to an activity subclass's handleResult.
 */
package com.meltelix.torrnado.task;

import android.app.Activity;

import com.app.task.ExceptionAwareTask;
import com.meltelix.torrnado.bo.TorrentDetails;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.core.TorrentClient;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;

public abstract class TorrentDetailsTask extends ExceptionAwareTask<TorrentDetails, Void> {
	/**
	 * Fixed at construction and passed unchanged to getTorrentDetails.
	 */
	private String torrentId;

	@Override
	public TorrentDetails compute() throws AuthException, WrappedException, ProcessingException, ValidationException {
		// If this throws, handleResult gets null, so it should call throwExceptions before using
		// the result.
		return fetchTorrentDetails();
	}

	public TorrentDetailsTask(Activity activity, String torrentId) {
		super(activity);
		this.torrentId = torrentId;
	}

	public TorrentDetails fetchTorrentDetails() throws AuthException, WrappedException, ProcessingException, ValidationException {
		return TorrentClient.getInstance(AppState.getInstance().getActiveAccount()).getTorrentDetails(torrentId);
	}

	/**
	 * Reading the failure through getException is what stops onPostExecute from throwing after
	 * handleResult; other Throwable types are not rethrown.
	 */
	public void throwExceptions() throws AuthException, WrappedException, ProcessingException, ValidationException {
		Throwable e = getException();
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
