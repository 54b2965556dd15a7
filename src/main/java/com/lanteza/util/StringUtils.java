/*
 * Formats ints as zero-padded lowercase hex or decimal strings of a minimum width.
 */
package com.lanteza.util;

public class StringUtils
{
	public static String intToHexStr(int value, int digits)
	{
		return String.format("%0"+digits+"x", value);
	}

	public static String intToStr(int value, int width)
	{
		return String.format("%0"+width+"d", value);
	}
}
