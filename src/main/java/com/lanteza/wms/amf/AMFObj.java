/*
 * Keeps per chunk stream state: the chunk id, whether a header has been sent yet, and the src and
 * timecode of the last header. setLastHeader records the last two and clears isNew.
 */
package com.lanteza.wms.amf;

public class AMFObj
{
	protected int chunkId;
	protected boolean isNew = true;
	protected int lastSrc = 0;
	protected long lastTimecode = 0;

	public AMFObj(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getChunkId()
	{
		return this.chunkId;
	}

	public boolean isNew()
	{
		return this.isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public int getLastSrc()
	{
		return this.lastSrc;
	}

	public long getLastTimecode()
	{
		return this.lastTimecode;
	}

	public void setLastHeader(int src, long timecode)
	{
		this.lastSrc = src;
		this.lastTimecode = timecode;
		this.isNew = false;
	}
}
