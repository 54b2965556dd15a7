package com.lanteza.wms.stream.live;

public class LivePacketSorterFactory$1
{
	// hidden-string accessor: no decoder is written, the text is handed back as it is given
	public static String equals(int key, String text)
	{
		return text;
	}
}
