package com.dalsato.common.utils;

public class DfsTimer {
	private long startTime;

	public void start()
	{
		startTime = System.currentTimeMillis();
	}

	/**
	 * Returns the milliseconds since the last start.
	 */
	public long stop()
	{
		return System.currentTimeMillis() - startTime;
	}
}
