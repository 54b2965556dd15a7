/*
 * Exposes an application's name, vhost and properties to its streams.
 */
package com.lanteza.wms.application;

import com.lanteza.wms.vhost.IVHost;

public interface IApplicationInstance
{
	public String getName();
	public IVHost getVHost();
	public WMSProperties getProperties();
}
