package unnamed;

import android.os.AsyncTask;

/**
 * Executes an AsyncTask on the thread pool executor.
 *
 */
public class AsyncTaskExecutor {
	private static AsyncTaskExecutor instance;
	/**
	 * Lazily created without synchronization, so it should be first called from one thread.
	 */
	public static final AsyncTaskExecutor getInstance() {
		if (instance == null) {
			instance = new AsyncTaskExecutor();
		}
		return instance;
	}
	/**
	 * For deploying single static instance of this executor. Ensures
	 * that this class cannot be instantiated.
	 */
	private AsyncTaskExecutor() {
	}

	public void execute(AsyncTask<Object, ?, ?> task, Object parameter) {
		// Executes on the shared thread pool so the task runs alongside others instead of queuing
		// serially.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] { parameter });
	}
}
