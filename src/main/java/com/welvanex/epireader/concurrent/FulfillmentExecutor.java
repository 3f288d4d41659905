package com.welvanex.epireader.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/* 
 * This is the thread pool manager for the fulfillment of acsm.
 * Submitted tasks run on the given rmsdk executor.
 */
public class FulfillmentExecutor extends PausableExecutor{

	/**
	 * Only target of execute(). This pool's own threads and workQueue never receive tasks through
	 * it.
	 */
	private ThreadPoolExecutor rmsdkExecutor;

	public FulfillmentExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue, 
			ThreadPoolExecutor actualExecutor) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.NANOSECONDS, workQueue);
		rmsdkExecutor = actualExecutor;
	}

	@Override
    public void execute(Runnable command) {
        // submit() wraps tasks and calls execute(), so futures also run on rmsdkExecutor.
        rmsdkExecutor.execute(command);
    }
	
}
