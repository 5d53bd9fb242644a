/*
 * Reads session statistics for the active account on a background thread and delivers them to a
 * fragment subclass through handleResult.
 */
package com.meltelix.torrnado.task;

import android.support.v4.app.Fragment;

import com.app.task.ExceptionAwareTask;
import com.meltelix.torrnado.bo.SessionStatistics;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.core.TorrentClient;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;

public abstract class SessionStatisticsTask extends ExceptionAwareTask<SessionStatistics, Void> {
	@Override
	public SessionStatistics compute() throws AuthException, WrappedException, ProcessingException, ValidationException {
		return fetchSessionStatistics();
	}

	public SessionStatisticsTask(Fragment fragment) {
		super(fragment);
	}

	public SessionStatistics fetchSessionStatistics() throws AuthException, WrappedException, ProcessingException, ValidationException {
		// The active account is resolved on the background thread each time the task runs.
		return TorrentClient.getInstance(AppState.getInstance().getActiveAccount()).getSessionStatistics();
	}

	/**
	 * Call from handleResult. It marks the failure as handled, then rethrows a
	 * ProcessingException, WrappedException, AuthException or ValidationException, checked in that
	 * order; with no failure it returns quietly.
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
