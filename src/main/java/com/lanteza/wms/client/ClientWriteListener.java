/*
 * Hands out one tracker per flush. onFlush stamps the pending tracker with the batch size, makes
 * it the last tracker and starts a fresh pending one.
 */
package com.lanteza.wms.client;

public class ClientWriteListener
{
	protected ClientResponseTracker pendingTracker = new ClientResponseTracker();
	protected ClientResponseTracker lastTracker = null;

	public ClientResponseTracker getPendingTracker()
	{
		return this.pendingTracker;
	}

	public ClientResponseTracker getLastTracker()
	{
		return this.lastTracker;
	}

	public ClientResponseTracker onFlush(long size)
	{
		this.pendingTracker.size = size;
		this.lastTracker = this.pendingTracker;
		this.pendingTracker = new ClientResponseTracker();
		return this.lastTracker;
	}
}
