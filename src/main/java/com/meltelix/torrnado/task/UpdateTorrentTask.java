/*
 * Passes a torrent id, path, old name and new name to the active account's renameTorrentPath on a
 * background thread, for a fragment subclass. handleResult gets no value and must call
 * throwExceptions to learn whether the call failed.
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

public abstract class UpdateTorrentTask extends ExceptionAwareTask<Void, Void> {
	private String torrentId;
	private String path;
	private String newName;
	private String name;

	@Override
	public Void compute() throws AuthException, WrappedException, ProcessingException, ValidationException {
		return updateTorrent();
	}

	/**
	 * The constructor takes path, name and newName in that order, and updateTorrent passes them to
	 * renameTorrentPath in the same order after torrentId.
	 */
	public UpdateTorrentTask(Fragment fragment, String torrentId, String path, String name, String newName) {
		super(fragment);
		this.torrentId = torrentId;
		this.path = path;
		this.name = name;
		this.newName = newName;
	}

	public Void updateTorrent() throws AuthException, WrappedException, ProcessingException, ValidationException {
		TorrentClient.getInstance(AppState.getInstance().getActiveAccount()).renameTorrentPath(torrentId, path, name, newName);
		// Always null; success is known only by throwExceptions returning normally.
		return null;
	}

	/**
	 * Rethrows only the four listed types, checked in this order.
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
