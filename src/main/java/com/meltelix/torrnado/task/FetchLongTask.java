/*
 * Calls getFreeSpace for the active account on a background thread and returns the Long to a
 * fragment subclass through handleResult.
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

public abstract class FetchLongTask extends ExceptionAwareTask<Long, Void> {
	@Override
	public Long compute() throws AuthException, WrappedException, ProcessingException, ValidationException {
		return fetchLong();
	}

	public FetchLongTask(Fragment fragment) {
		super(fragment);
	}

	public Long fetchLong() throws AuthException, WrappedException, ProcessingException, ValidationException {
		// The active account is looked up when the task runs, not when it is built.
		return TorrentClient.getInstance(AppState.getInstance().getActiveAccount()).getFreeSpace();
	}

	/**
	 * Must be called in handleResult. It marks the failure handled and rethrows it with its
	 * checked type, or returns normally if compute succeeded.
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
