/*
 * View of a virtual host that gives its name and its table of stream types.
 */
package com.lanteza.wms.vhost;

public interface IVHost
{
	public String getName();
	public StreamTypes getStreamTypes();
}
