/*
 * Passes a torrent to the given account, either as a file URI through addTorrentFile or as a link
 * through addTorrentLink, on a background thread. The constructor chosen decides the mode: the Uri
 * constructors set uri and the String constructors set magnetUri. addTorrent takes the file path
 * whenever uri is non-null. Subclasses implement handleResult and must call throwExceptions there
 * to receive any failure.
 */
package com.meltelix.torrnado.task;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.app.task.ExceptionAwareTask;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.Location;
import com.meltelix.torrnado.core.TorrentClient;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ConnectionException;
import com.meltelix.torrnado.error.DecodeException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ServerException;
import com.meltelix.torrnado.error.UnsupportedException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;

public abstract class AddTorrentTask extends ExceptionAwareTask<Void, Void> {
	private Account account;
	private Uri uri;
	private String magnetUri;
	private boolean start;
	/**
	 * Only the Uri constructors set this; link tasks keep false.
	 */
	private boolean deleteFile;
	private Location location;

	@Override
	public Void compute() throws AuthException, WrappedException, ProcessingException, ValidationException, ConnectionException, UnsupportedException, DecodeException, ServerException {
		// Returns null, since success has no value; failures surface through throwExceptions.
		return addTorrent();
	}

	public AddTorrentTask(Activity activity, Account account, Uri uri, boolean start, boolean deleteFile, Location location) {
		super(activity);
		this.uri = uri;
		this.start = start;
		this.account = account;
		this.location = location;
		this.deleteFile = deleteFile;
	}

	public AddTorrentTask(Fragment fragment, Account account, Uri uri, boolean start, boolean deleteFile, Location location) {
		super(fragment);
		this.uri = uri;
		this.start = start;
		this.account = account;
		this.location = location;
		this.deleteFile = deleteFile;
	}

	public AddTorrentTask(Activity activity, Account account, String magnetUri, boolean start, Location location) {
		super(activity);
		this.magnetUri = magnetUri;
		this.start = start;
		this.account = account;
		this.location = location;
	}

	public AddTorrentTask(Fragment fragment, Account account, String magnetUri, boolean start, Location location) {
		super(fragment);
		this.magnetUri = magnetUri;
		this.start = start;
		this.account = account;
		this.location = location;
	}

	public Void addTorrent() throws AuthException, WrappedException, ProcessingException, ValidationException, ConnectionException, UnsupportedException, DecodeException, ServerException {
		// Uses the account passed in, not the active account that the other tasks look up.
		TorrentClient client = TorrentClient.getInstance(account);
		// A non-null uri wins, but no constructor sets both uri and magnetUri.
		if (uri != null) {
			client.addTorrentFile(uri, start, deleteFile, location);
		} else {
			client.addTorrentLink(magnetUri, start, location);
		}
		return null;
	}

	/**
	 * Marks the failure as handled via getException, then rethrows it as its checked type. It
	 * returns normally when compute succeeded or when the stored Throwable is none of the listed
	 * types.
	 */
	public void throwExceptions() throws AuthException, WrappedException, ProcessingException, ValidationException, ConnectionException, UnsupportedException, DecodeException, ServerException {
		Throwable e = getException();
		// Checks run in this order, so if one listed type extends another, the earlier branch
		// wins.
		if (e instanceof ProcessingException) {
			throw (ProcessingException) e;
		} else if (e instanceof WrappedException) {
			throw (WrappedException) e;
		} else if (e instanceof AuthException) {
			throw (AuthException) e;
		} else if (e instanceof ValidationException) {
			throw (ValidationException) e;
		} else if (e instanceof ServerException) {
			throw (ServerException) e;
		} else if (e instanceof DecodeException) {
			throw (DecodeException) e;
		} else if (e instanceof UnsupportedException) {
			throw (UnsupportedException) e;
		} else if (e instanceof ConnectionException) {
			throw (ConnectionException) e;
		}
	}
}
