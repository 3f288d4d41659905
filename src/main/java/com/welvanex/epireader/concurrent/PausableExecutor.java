package com.welvanex.epireader.concurrent;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An executor that can be paused: a task submitted while it is paused is held back, and runs once
 * it is resumed.
 */
public class PausableExecutor extends ThreadPoolExecutor {
	private boolean myIsPaused;
	private final ArrayList<Runnable> myHeldTasks = new ArrayList<Runnable>();

	public PausableExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	@Override
	public <T> Future<T> submit(Callable<T> task) {
		final RunnableFuture<T> future = newTaskFor(task);
		synchronized (myHeldTasks) {
			if (myIsPaused) {
				myHeldTasks.add(future);
				return future;
			}
		}
		execute(future);
		return future;
	}

	public void pause() {
		synchronized (myHeldTasks) {
			myIsPaused = true;
		}
	}

	public void resume() {
		final ArrayList<Runnable> tasks;
		synchronized (myHeldTasks) {
			myIsPaused = false;
			tasks = new ArrayList<Runnable>(myHeldTasks);
			myHeldTasks.clear();
		}
		for (Runnable task : tasks) {
			execute(task);
		}
	}
}
