/*
 * Shares one cached thread pool per process: idle threads are reused, and new ones are created
 * without limit when all are busy.
 */
package com.evtatra.voicechat.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务线程池, 每个进程一个
 */
public class ThreadPoolManager {
	private static final ThreadPoolManager instance = new ThreadPoolManager();
	private final ExecutorService pool = Executors.newCachedThreadPool();

	public static ThreadPoolManager getInstance() {
		return instance;
	}

	public void execute(Runnable task) {
		pool.execute(task);
	}
}
