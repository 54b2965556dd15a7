/*
 * Static lookup that takes the text first and the key second; the key changes nothing.
 */
package com.lanteza.wms.stream.live;

public class LivePlayerStrings
{
	// hidden-string accessor: no decoder is written, the text is handed back as it is given
	public static String decode(String text, int key)
	{
		return text;
	}
}
