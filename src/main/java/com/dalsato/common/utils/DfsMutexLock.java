package com.dalsato.common.utils;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Reentrant, so a thread that holds it may take it again; each lock needs its unlock.
 */
public class DfsMutexLock {
	private final ReentrantLock lock = new ReentrantLock();

	public void lock()
	{
		lock.lock();
	}

	public void unlock()
	{
		lock.unlock();
	}
}
