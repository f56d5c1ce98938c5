/*
 * Tasks enter through addTask and leave through removeTask; every start goes through processQueue,
 * which also runs when a running task is removed.
 */
package io.dcloud.streamdownload;

import java.util.ArrayList;
import java.util.List;

/**
 * The queue of download tasks: at most MAX_RUNNING run at once, each on its own thread, the
 * others wait in order of priority (higher first), then of arrival.
 */
public class DownloadManager {
	private static final int MAX_RUNNING = 3;
	private static final DownloadManager sInstance = new DownloadManager();
	private final List<DownloadTask> waiting = new ArrayList<DownloadTask>();
	private final List<DownloadTask> running = new ArrayList<DownloadTask>();

	public static DownloadManager getInstance() {
		return sInstance;
	}

	public synchronized void addTask(DownloadTask task) {
		int i = 0;
		// Example: with waiting priorities 10, 9, 9, a new 9 goes to index 3, after the equal
		// ones, and a new 10 goes to index 1.
		while (i < waiting.size() && waiting.get(i).getPriority() >= task.getPriority()) {
			i++;
		}
		waiting.add(i, task);
		processQueue();
	}

	/** A finished or withdrawn task leaves the queue, and its slot goes to the next. */
	public synchronized void removeTask(DownloadTask task) {
		waiting.remove(task);
		// Only a task that was running frees a slot, so only then are waiting ones started.
		if (running.remove(task)) {
			processQueue();
		}
	}

	/** Removes the waiting tasks of an app; its running ones finish. */
	public synchronized void removeAppTasks(String appId) {
		for (int i = waiting.size() - 1; i >= 0; i--) {
			// Tasks with a null appId never match.
			if (appId.equals(waiting.get(i).appId)) {
				waiting.remove(i);
			}
		}
	}

	/** Starts waiting tasks while fewer than MAX_RUNNING run. */
	public synchronized void processQueue() {
		while (!waiting.isEmpty() && running.size() < MAX_RUNNING) {
			DownloadTask task = waiting.remove(0);
			running.add(task);
			new Thread(task, "download").start();
		}
	}
}
