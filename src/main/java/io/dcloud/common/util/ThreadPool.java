/*
 * One process-wide pool of three threads runs background tasks; tasks beyond three wait in the
 * executor's queue.
 */
package io.dcloud.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
	private static final ThreadPool sSelf = new ThreadPool();
	private final ExecutorService executor = Executors.newFixedThreadPool(3);

	public static ThreadPool self() {
		return sSelf;
	}

	public void addThreadTask(Runnable task) {
		executor.execute(task);
	}
}
