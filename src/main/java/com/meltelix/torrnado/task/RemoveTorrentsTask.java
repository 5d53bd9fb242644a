/*
 * Calls removeTorrents for a collection of torrents on the active account on a background thread,
 * passing the deleteFiles flag. It then calls the subclass's handleResult on the main thread. The
 * task can be owned by an activity or a fragment, and the result is dropped if that owner is gone
 * by then.
 */
package com.meltelix.torrnado.task;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.app.task.ExceptionAwareTask;
import com.meltelix.torrnado.bo.Torrent;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.core.TorrentClient;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;

import java.util.Collection;

public abstract class RemoveTorrentsTask extends ExceptionAwareTask<Void, Void> {
	/**
	 * The caller's collection itself is kept, not a copy, and it is read on the background thread,
	 * so it should stay unchanged until the task ends.
	 */
	private Collection<Torrent> torrents;
	private boolean deleteFiles;

	@Override
	public Void compute() throws AuthException, WrappedException, ProcessingException, ValidationException {
		return removeTorrents();
	}

	public RemoveTorrentsTask(Activity activity, Collection<Torrent> torrents, boolean deleteFiles) {
		super(activity);
		this.torrents = torrents;
		this.deleteFiles = deleteFiles;
	}

	public RemoveTorrentsTask(Fragment fragment, Collection<Torrent> torrents, boolean deleteFiles) {
		super(fragment);
		this.torrents = torrents;
		this.deleteFiles = deleteFiles;
	}

	public Void removeTorrents() throws AuthException, WrappedException, ProcessingException, ValidationException {
		TorrentClient.getInstance(AppState.getInstance().getActiveAccount()).removeTorrents(torrents, deleteFiles);
		// Only success or failure matters; throwExceptions in handleResult reports a failure.
		return null;
	}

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
