/*
 * Writes the low len bytes of an int into an array, most significant byte first, so 0x1234 with
 * len 2 gives 0x12 0x34.
 */
package com.lanteza.util;

public class BufferUtils
{
	public static void intToByteArray(int value, byte[] bytes, int offset, int len)
	{
		for(int i=0;i<len;i++)
			bytes[offset+i] = (byte)(value >> (8*(len-1-i)));
	}
}
