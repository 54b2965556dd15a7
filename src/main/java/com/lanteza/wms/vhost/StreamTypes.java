/*
 * Map from stream type name to entry; getStreamDef gives null for an unknown name.
 */
package com.lanteza.wms.vhost;

import java.util.HashMap;

public class StreamTypes extends HashMap<String, StreamItem>
{
	public StreamItem getStreamDef(String name)
	{
		return get(name);
	}
}
