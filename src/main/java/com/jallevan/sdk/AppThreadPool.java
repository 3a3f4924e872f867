/*
 * Lazily creates two process-wide executors and returns the one the flag selects, reusing it on
 * later calls.
 */
package com.jallevan.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 新建线程池
 */
public final class AppThreadPool {
	private static ExecutorService mCached = null;
	private static ExecutorService mFixed = null;
	private static final int MAX_THREAD_COUNT = 5;

	/**
	 * Synchronized so concurrent first calls cannot each create a pool.
	 */
	public synchronized static ExecutorService getTheadPool(boolean isCached){
		if(isCached){	
			if(null==mCached)
				mCached = Executors.newCachedThreadPool();
			return mCached;
		}else{	
			if(null==mFixed)
				mFixed = Executors.newFixedThreadPool(MAX_THREAD_COUNT);
			return mFixed;
		}
	}
}
