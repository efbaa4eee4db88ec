/*
 * Lazily built process-wide singleton, created under the class lock, wrapping a cached pool that
 * reuses idle threads and starts new ones when all of them are busy.
 */
package com.veldelin.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 共用的线程池
 */
public class ThreadPoolUtil {
	private static ThreadPoolUtil instance;
	private ExecutorService pool = Executors.newCachedThreadPool();

	public static synchronized ThreadPoolUtil getInstance() {
		if (instance == null) {
			instance = new ThreadPoolUtil();
		}
		return instance;
	}

	public void execute(Runnable runnable) {
		pool.execute(runnable);
	}
}
