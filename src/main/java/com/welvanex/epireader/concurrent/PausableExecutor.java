package com.welvanex.epireader.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A pool whose work can be held back. While paused, submitted tasks wait here (their futures are
 * returned at once) and resume() hands them on in order. The pause sits in submit(), since the
 * subclasses hand execute() to another executor.
 */
public class PausableExecutor extends ThreadPoolExecutor {

	private boolean isPaused = false;
	private final List<Runnable> heldTasks = new ArrayList<Runnable>();

	public PausableExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	@Override
	public <T> Future<T> submit(Callable<T> task) {
		synchronized (heldTasks) {
			if (isPaused) {
				RunnableFuture<T> future = newTaskFor(task);
				heldTasks.add(future);
				return future;
			}
		}
		return super.submit(task);
	}

	public void pause() {
		synchronized (heldTasks) {
			isPaused = true;
		}
	}

	public void resume() {
		List<Runnable> tasks;
		synchronized (heldTasks) {
			isPaused = false;
			tasks = new ArrayList<Runnable>(heldTasks);
			heldTasks.clear();
		}
		for (Runnable task : tasks) {
			execute(task);
		}
	}
}
