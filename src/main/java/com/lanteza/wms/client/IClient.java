/*
 * Declares the client queries a stream makes: version comparison and repeater capabilities.
 */
package com.lanteza.wms.client;

public interface IClient
{
	public int testFlashVersion(int[] version);
	public int getLiveRepeaterCapabilities();
}
