/*
 * Plays a named stream for its parent, switching names and writing pending packets.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamPlay
{
	public IMediaStream getParent();
	public void switchPlay();
	public boolean setName(String name, double playLen);
	public void switchName(String name);
	public int play(long outLen[]);
}
