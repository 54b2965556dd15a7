/*
 * Stream type entry holding one properties object; the getter returns that same object, so changes
 * made through it persist.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.WMSProperties;

public class StreamItem
{
	protected WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return this.properties;
	}
}
