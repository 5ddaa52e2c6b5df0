package in.ellaria.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's own task class, after android.os.AsyncTask. doInBackground runs on the executor the
 * task is started on; onPostExecute, onCancelled and onProgressUpdate run on the main looper.
 * onPreExecute runs on the thread that starts the task.
 *
 * The executors are plain java.util.concurrent.Executors, so they are also handed to
 * android.os.AsyncTask subclasses, and executeOnExecutor takes any Executor, including
 * android.os.AsyncTask.THREAD_POOL_EXECUTOR.
 *
 * This class declares no member type named Status: its subclasses in in.ellaria.database use the
 * plain name Status for in.ellaria.database.Status.
 */
public abstract class AsyncTask<Params, Progress, Result>
{

	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
	private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
	private static final int KEEP_ALIVE_SECONDS = 30;

	/**
	 * Tasks started on this pool run in parallel.
	 */
	public static final Executor THREAD_POOL_EXECUTOR;

	static
	{
		ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
				KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(128), newThreadFactory("AsyncTask"));
		threadPoolExecutor.allowCoreThreadTimeOut(true);
		THREAD_POOL_EXECUTOR = threadPoolExecutor;
	}

	/**
	 * Runs one task at a time, in the order they were started (sends). execute() uses it.
	 */
	public static final Executor SERIAL_EXECUTOR = new SerialExecutor();

	/**
	 * A queue and thread of its own for database work, one task at a time, in order.
	 */
	public static final Executor DB_SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(newThreadFactory("AsyncTask db"));

	/**
	 * A queue and thread of its own for receiving messages from the server, one task at a time,
	 * in order.
	 */
	public static final Executor RECEIVE_MESSAGES_SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(newThreadFactory("AsyncTask receive"));

	/**
	 * Four threads, for the sticker downloads.
	 */
	public static final Executor QUAD_THREAD_EXECUTOR = Executors.newFixedThreadPool(4, newThreadFactory("AsyncTask quad"));

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final FutureTask<Result> mFuture;

	private Params[] mParams;

	private final AtomicBoolean mStarted = new AtomicBoolean();

	private final AtomicBoolean mCancelled = new AtomicBoolean();

	private final AtomicBoolean mTaskInvoked = new AtomicBoolean();

	public AsyncTask()
	{
		Callable<Result> worker = new Callable<Result>()
		{
			@Override
			public Result call() throws Exception
			{
				mTaskInvoked.set(true);
				Result result = null;
				try
				{
					result = doInBackground(mParams);
				}
				catch (Throwable tr)
				{
					mCancelled.set(true);
					throw tr;
				}
				finally
				{
					postResult(result);
				}
				return result;
			}
		};

		mFuture = new FutureTask<Result>(worker)
		{
			@Override
			protected void done()
			{
				try
				{
					postResultIfNotInvoked(get());
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				catch (ExecutionException e)
				{
					throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
				}
				catch (CancellationException e)
				{
					postResultIfNotInvoked(null);
				}
			}
		};
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute()
	{
	}

	protected void onPostExecute(Result result)
	{
	}

	protected void onProgressUpdate(Progress... values)
	{
	}

	protected void onCancelled(Result result)
	{
	}

	public final boolean isCancelled()
	{
		return mCancelled.get();
	}

	/**
	 * Once cancelled, onCancelled runs instead of onPostExecute. With mayInterruptIfRunning the
	 * thread running doInBackground is interrupted.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning)
	{
		mCancelled.set(true);
		return mFuture.cancel(mayInterruptIfRunning);
	}

	public final AsyncTask<Params, Progress, Result> execute(Params... params)
	{
		return executeOnExecutor(SERIAL_EXECUTOR, params);
	}

	/**
	 * A task runs once: starting it a second time throws IllegalStateException.
	 */
	public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params)
	{
		if (!mStarted.compareAndSet(false, true))
		{
			throw new IllegalStateException("Cannot execute task: a task can be executed only once");
		}

		onPreExecute();

		mParams = params;
		exec.execute(mFuture);

		return this;
	}

	/**
	 * Called from doInBackground; onProgressUpdate gets the values on the main looper unless the
	 * task was cancelled.
	 */
	protected final void publishProgress(final Progress... values)
	{
		if (!isCancelled())
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					onProgressUpdate(values);
				}
			});
		}
	}

	private void postResultIfNotInvoked(Result result)
	{
		if (!mTaskInvoked.get())
		{
			postResult(result);
		}
	}

	private void postResult(final Result result)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				finish(result);
			}
		});
	}

	private void finish(Result result)
	{
		if (isCancelled())
		{
			onCancelled(result);
		}
		else
		{
			onPostExecute(result);
		}
	}

	private static ThreadFactory newThreadFactory(final String name)
	{
		return new ThreadFactory()
		{
			private final AtomicInteger mCount = new AtomicInteger(1);

			@Override
			public Thread newThread(Runnable r)
			{
				Thread thread = new Thread(r, name + " #" + mCount.getAndIncrement());
				thread.setDaemon(true);
				return thread;
			}
		};
	}

	/**
	 * Hands its tasks one at a time, in order, to THREAD_POOL_EXECUTOR.
	 */
	private static class SerialExecutor implements Executor
	{
		private final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();

		private Runnable mActive;

		@Override
		public synchronized void execute(final Runnable r)
		{
			mTasks.offer(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						r.run();
					}
					finally
					{
						scheduleNext();
					}
				}
			});
			if (mActive == null)
			{
				scheduleNext();
			}
		}

		protected synchronized void scheduleNext()
		{
			if ((mActive = mTasks.poll()) != null)
			{
				THREAD_POOL_EXECUTOR.execute(mActive);
			}
		}
	}
}
