/*
 * Records one flushed batch: its size, set by ClientWriteListener.onFlush; the bytes sent, added
 * by Client.flush; and free-form key-value info.
 */
package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

public class ClientResponseTracker
{
	protected Map<String, Object> info = new HashMap<String, Object>();
	protected long size = 0;
	protected long sent = 0;

	public void putInfo(String key, Object value)
	{
		this.info.put(key, value);
	}

	public Object getInfo(String key)
	{
		return this.info.get(key);
	}

	public long getSize()
	{
		return this.size;
	}

	public long getSent()
	{
		return this.sent;
	}
}
