/*
 * Runs compute on a background thread and hands its result to handleResult on the main thread,
 * storing any checked failure for the subclass to collect. Delivery happens only while the owning
 * activity or fragment is still shown. After delivery the task demands that getException was
 * called.
 */
package com.app.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ConnectionException;
import com.meltelix.torrnado.error.DecodeException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ServerException;
import com.meltelix.torrnado.error.UnsupportedException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;

public abstract class ExceptionAwareTask<Result, Progress> extends AsyncTask<Void, Progress, Result> {
	private boolean exceptionHandled;
	private Activity activity;
	private Fragment fragment;
	private Throwable exception;

	public ExceptionAwareTask(Activity activity) {
		this.activity = activity;
	}

	public ExceptionAwareTask(Fragment fragment) {
		this.fragment = fragment;
	}

	public abstract Result compute() throws AuthException, WrappedException, ProcessingException, ValidationException, ConnectionException, UnsupportedException, DecodeException, ServerException;

	public abstract void handleResult(Result result);

	@Override
	protected final Result doInBackground(Void... params) {
		Result result = null;
		try {
			result = compute();
		} catch (Throwable e) {
			// Runtime exceptions escape the background thread; any other Throwable, including an
			// Error, is kept for getException.
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;

			exception = e;
		}
		// Null whenever compute threw.
		return result;
	}

	@Override
	public final void onPostExecute(Result result) {
		// If the activity is finishing, or the fragment is hidden and is not a DialogFragment with
		// a showing dialog, the result is dropped and the getException check is skipped.
		if ((activity == null || !activity.isFinishing()) && (fragment == null || fragment.isVisible() || (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null && ((DialogFragment) fragment).getDialog().isShowing()))) {
			handleResult(result);
			if (!exceptionHandled && !isCancelled())
				throw new RuntimeException("The throwExceptions method must be called in handleResult, to handle possible exceptions occurred in doInBackground()!");
		}
	}

	/**
	 * Returns the exception thrown in the doInBackground method.
	 * After this call onPostExecute will not throw a runtime exception, so the returned exception has to be handled.
	 */
	protected final Throwable getException() {
		exceptionHandled = true;
		return exception;
	}

	@SuppressLint("NewApi")
	public AsyncTask<Void, Progress, Result> executeAsync() {
		// From Honeycomb on, plain execute() runs tasks one at a time, so the thread-pool executor
		// is used to let them run in parallel.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) : execute();
	}
}
