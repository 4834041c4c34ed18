/*
 * Lets AsyncTask subclasses run concurrently. executeParallel uses one shared cached thread pool
 * on Honeycomb and later, and plain execute before that.
 */
package com.lanlera.supersaver;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 支持任务并发执行的ASyncTask
 *
 */
@SuppressLint("NewApi")
public abstract class ParallelAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	/**
	 * A cached pool starts new threads when all are busy and reuses idle ones. It is shared by
	 * every subclass.
	 */
	public static ThreadPoolExecutor EXECUTOR = (ThreadPoolExecutor) Executors
			.newCachedThreadPool();

	public final AsyncTask<Params, Progress, Result> executeParallel(
			Params... params) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			return super.execute(params);
		} else {
			return executeOnExecutor(EXECUTOR, params);
		}
	}
}
