/*
 * Holds a single static lookup whose key argument has no effect on what it returns.
 */
package com.lanteza.wms.stream.live;

public class LivePacketSorterFactoryStrings
{
	// hidden-string accessor: no decoder is written, the text is handed back as it is given
	public static String decode(int key, String text)
	{
		return text;
	}
}
