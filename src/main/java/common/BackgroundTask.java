/*
 * Runs one task per instance. execute moves it from PENDING to RUNNING and calls onPreExecute on
 * the calling thread. It then runs doInBackground on a shared cached pool and posts the outcome to
 * the main looper, where the status becomes FINISHED.
 */
package common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work off the main thread, in the shape of AsyncTask: onPreExecute on the caller's thread,
 * doInBackground on a worker thread, then onPostExecute on the main thread
 * (not after cancel).
 */
public abstract class BackgroundTask<Params, Progress, Result> {
	public enum TaskStatus {
		PENDING,
		RUNNING,
		FINISHED
	}

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private volatile TaskStatus status = TaskStatus.PENDING;
	private volatile boolean cancelled;

	public BackgroundTask() {
	}

	public final TaskStatus getStatus() {
		return status;
	}

	@SafeVarargs
	public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
		if (status != TaskStatus.PENDING) throw new IllegalStateException("A task runs only once");
		status = TaskStatus.RUNNING;
		onPreExecute();
		EXECUTOR.execute(() -> {
			Result result = null;
			RuntimeException error = null;
			try {
				// A cancel before the worker starts skips doInBackground, leaving the result null.
				if (!cancelled) result = doInBackground(params);
			} catch (RuntimeException e) {
				error = e;
			}
			final Result done = result;
			final RuntimeException failure = error;
			MAIN.post(() -> {
				status = TaskStatus.FINISHED;
				// A RuntimeException from the worker is rethrown here on the main thread, so
				// onPostExecute does not run.
				if (failure != null) throw failure;
				if (!cancelled) onPostExecute(done);
			});
		});
		return this;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		if (status == TaskStatus.FINISHED) return false;
		// Only sets the flag; work already inside doInBackground keeps going, but onPostExecute is
		// then skipped.
		cancelled = true;
		return true;
	}

	public void onPreExecute() {
	}

	public abstract Result doInBackground(Params... params);

	public void onProgressUpdate(Progress... values) {
	}

	public void onPostExecute(Result result) {
	}
}
