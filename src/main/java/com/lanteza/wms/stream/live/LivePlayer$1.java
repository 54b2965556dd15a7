package com.lanteza.wms.stream.live;

public class LivePlayer$1
{
	// hidden-string accessor: no decoder is written, the text is handed back as it is given
	public static String subSequence(String text, int key)
	{
		return text;
	}
}
