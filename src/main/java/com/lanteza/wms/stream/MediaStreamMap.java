/*
 * Indexes an application's streams by name in a concurrent map; adding a stream under a name
 * already present replaces the earlier one.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaStreamMap
{
	protected IApplicationInstance appInstance;
	protected Map<String, IMediaStream> streams = new ConcurrentHashMap<String, IMediaStream>();

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	public IMediaStream getStream(String name)
	{
		return this.streams.get(name);
	}

	public void addLiveStream(IMediaStream stream)
	{
		// The key is read once, at add time; a null name makes ConcurrentHashMap.put throw
		// NullPointerException.
		this.streams.put(stream.getName(), stream);
	}
}
