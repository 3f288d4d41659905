/*
 * Lets a thread pool be held and released: pause() sets a flag under a lock, each worker checks
 * that flag in beforeExecute before its next task, and it waits there until resume() clears the
 * flag and wakes every waiter.
 */
package com.welvanex.epireader.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A pool whose work can be held back: while paused, its threads wait before each task. Tasks that
 * a subclass hands to another executor do not pass through these threads and are not held, so a
 * caller waiting on one of them on the main thread, which is where resume() is called, cannot
 * wait forever.
 */
public class PausableExecutor extends ThreadPoolExecutor {

	private boolean isPaused = false;
	private final Object pauseLock = new Object();

	public PausableExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		synchronized (pauseLock) {
			try {
				// A loop rather than an if, so a worker that wakes while the flag is still set
				// goes back to waiting.
				while (isPaused) {
					pauseLock.wait();
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag that the wait cleared; the task then runs without
				// waiting any longer.
				t.interrupt();
			}
		}
	}

	public void pause() {
		synchronized (pauseLock) {
			isPaused = true;
		}
	}

	public void resume() {
		synchronized (pauseLock) {
			isPaused = false;
			pauseLock.notifyAll();
		}
	}
}
