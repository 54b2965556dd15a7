/*
 * Host with a fixed name whose stream types start with a single "live" entry, holding a fresh
 * StreamItem.
 */
package com.lanteza.wms.vhost;

public class VHost implements IVHost
{
	protected String name;
	protected StreamTypes streamTypes = new StreamTypes();

	public VHost(String name)
	{
		this.name = name;
		// Only "live" is registered, so a lookup of any other type returns null.
		this.streamTypes.put("live", new StreamItem());
	}

	public String getName()
	{
		return this.name;
	}

	public StreamTypes getStreamTypes()
	{
		return this.streamTypes;
	}
}
