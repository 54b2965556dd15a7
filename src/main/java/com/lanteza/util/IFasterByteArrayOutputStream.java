/*
 * Static helpers give the output's protocol and its session view; getProtocol returns 0 whatever
 * it is given.
 */
package com.lanteza.util;

import java.io.IOException;
import java.io.OutputStream;

public interface IFasterByteArrayOutputStream
{
	// a plain OutputStream carries RTMP: no output of this program carries protocol 4
	public static int getProtocol(OutputStream output)
	{
		return 0;
	}

	public static IFasterByteArrayOutputStream getWOWZSession(OutputStream output)
	{
		// The cast requires the output to implement this interface, otherwise it throws
		// ClassCastException.
		return (IFasterByteArrayOutputStream)output;
	}

	public void wrapWrite(OutputStream output, byte[] data, int offset, int len) throws IOException;
}
