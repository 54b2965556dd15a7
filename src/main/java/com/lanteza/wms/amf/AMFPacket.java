/*
 * Carries one message: its type, its src, a declared size, and a byte array that addData fills in
 * order. seq and absTimecode are set by whoever queues the packet.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

public class AMFPacket implements Cloneable
{
	protected int type;
	protected int src;
	protected int size;
	protected byte[] data;
	protected int dataLen = 0;
	protected long seq = 0;
	protected long absTimecode = 0;

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		// The array is sized to the declared size, and an addData that runs past it throws
		// IndexOutOfBoundsException from System.arraycopy.
		this.data = new byte[size];
	}

	public void addData(byte[] bytes, int offset, int len)
	{
		System.arraycopy(bytes, offset, this.data, this.dataLen, len);
		this.dataLen += len;
	}

	public int getType()
	{
		return this.type;
	}

	public int getSrc()
	{
		return this.src;
	}

	public int getSize()
	{
		return this.size;
	}

	public long getSeq()
	{
		return this.seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public long getAbsTimecode()
	{
		return this.absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public int getFirstByte()
	{
		return this.size>0?this.data[0] & 0xff:0;
	}

	public byte[] getData()
	{
		return this.data;
	}

	public ByteBuffer getDataBuffer()
	{
		return ByteBuffer.wrap(this.data, 0, this.size);
	}

	/**
	 * Only size shrinks; the array keeps its length, while getFirstByte and getDataBuffer use the
	 * new size.
	 */
	public void truncatePacket(int len)
	{
		this.size = len;
	}

	public AMFPacket clone()
	{
		return clone(false);
	}

	/**
	 * super.clone copies fields shallowly, so without copyData both packets share one data array.
	 */
	public AMFPacket clone(boolean copyData)
	{
		try
		{
			AMFPacket packet = (AMFPacket)super.clone();
			if(copyData)
				packet.data = this.data.clone();
			return packet;
		}
		catch(CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
