/*
 * Static helper whose only method ignores the application instance and the client and returns the
 * given name unchanged, including null.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;

public class MediaStreamMediaCasterUtils
{
	// this program has no media caster, so a name maps to itself
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String name)
	{
		return name;
	}
}
