package com.mitaren.general;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs submitted tasks on a pool of threads, one per processor, and hands them back once all have
 * run.
 */
public class MultiThreadJob {

	/**
	 * Daemon threads, so a pool that is never shut down does not keep the JVM alive.
	 */
	private ExecutorService pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), task -> {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		return thread;
	});
	private List<Runnable> tasks = new ArrayList<Runnable>();
	private List<Future<?>> futures = new ArrayList<Future<?>>();

	public void submitTask(Runnable task) {
		tasks.add(task);
		futures.add(pool.submit(task));
	}

	/**
	 * Waits for every submitted task and gives the tasks back in submission order.
	 */
	public List<Runnable> getResults() throws InterruptedException, ExecutionException {
		try {
			// Futures are awaited in submission order. The first failure throws
			// ExecutionException, while the other tasks keep running.
			for (Future<?> future : futures) future.get();
		} finally {
			// After this, submitTask is rejected by the shut-down pool.
			pool.shutdown();
		}
		return tasks;
	}
}
