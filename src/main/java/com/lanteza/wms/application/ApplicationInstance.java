/*
 * Holds one application's name, its vhost, a property map and the MediaStreamMap of its streams.
 * The map is built with this instance, so streams can reach back to the vhost and application
 * names.
 */
package com.lanteza.wms.application;

import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class ApplicationInstance implements IApplicationInstance
{
	protected IVHost vhost;
	protected String name;
	protected WMSProperties properties = new WMSProperties();
	protected MediaStreamMap streams = new MediaStreamMap(this);

	public ApplicationInstance(IVHost vhost, String name)
	{
		this.vhost = vhost;
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}

	public IVHost getVHost()
	{
		return this.vhost;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public MediaStreamMap getStreams()
	{
		return this.streams;
	}
}
