/*
 * Fetches the server settings for an account in the background and hands them to handleResult,
 * where throwExceptions must be called. The account comes from setAccount if that was called,
 * otherwise from the active account at run time.
 */
package com.meltelix.torrnado.task;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.app.task.ExceptionAwareTask;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.ServerSettings;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.core.TorrentClient;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;

public abstract class ServerSettingsTask extends ExceptionAwareTask<ServerSettings, Void> {
	private Account account;

	@Override
	public ServerSettings compute() throws AuthException, WrappedException, ProcessingException, ValidationException {
		return fetchServerSettings();
	}

	public ServerSettingsTask(Activity activity) {
		super(activity);
	}

	public ServerSettingsTask(Fragment fragment) {
		super(fragment);
	}

	/**
	 * Returns this so it can be chained before executeAsync. It must be called before the task
	 * starts, because fetchServerSettings reads the field on the background thread.
	 */
	public ServerSettingsTask setAccount(Account account) {
		this.account = account;
		return this;
	}

	public ServerSettings fetchServerSettings() throws AuthException, WrappedException, ProcessingException, ValidationException {
		if (account == null) {
			// The fallback is stored, so the field then holds the account actually used.
			account = AppState.getInstance().getActiveAccount();
		}
		return TorrentClient.getInstance(account).getSettings();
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
