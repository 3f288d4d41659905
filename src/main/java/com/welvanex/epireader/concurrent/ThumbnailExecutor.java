/*
 * Executor whose execute hands each task to a separate ThreadPoolExecutor given at construction.
 * The pool settings passed to super are not the ones that run the tasks.
 */
package com.welvanex.epireader.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThumbnailExecutor extends PausableExecutor{

	private ThreadPoolExecutor rmsdkExecutor;

	public ThumbnailExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue, 
			ThreadPoolExecutor actualExecutor) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.NANOSECONDS, workQueue);
		rmsdkExecutor = actualExecutor;
	}

	// tasks run on the given rmsdk executor, not on this pool
	@Override
    public void execute(Runnable command) {
        rmsdkExecutor.execute(command);
    }
	
}
