package com.veldelin.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 共用的线程池；任务可能停在 Looper.loop() 里，所以线程数不设上限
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
