/*
 * Builds one AMF0 command message. The handler name, set by createSeekMessage, comes first and the
 * body values follow. They are serialized back to back into a packet of the chosen type and src,
 * and written through StreamUtils.packetOutput with the given chunk size.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.util.StreamUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class ResponseFunction
{
	protected IClient client;
	protected AMFObj obj;
	protected AMFDataList body = new AMFDataList();
	protected int src = 0;
	/**
	 * Type 20 is the default; MediaStream sets 18 for onPlayStatus.
	 */
	protected int type = 20;
	protected long timecode = 0;

	public ResponseFunction(IClient client, AMFObj obj)
	{
		this.client = client;
		this.obj = obj;
	}

	public void createSeekMessage(String name)
	{
		// Inserting at index 0 keeps the handler name first even if body values were added
		// earlier.
		this.body.add(0, new AMFDataItem(name));
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void addBody(AMFData data)
	{
		this.body.add(data);
	}

	public int write(OutputStream output, boolean flush, int chunkSize)
	{
		byte[] data = this.body.serialize();
		AMFPacket packet = new AMFPacket(this.type, this.src, data.length);
		packet.addData(data, 0, data.length);
		// The packet's absolute timecode is left at 0; the timecode passed here is the one used
		// for the header.
		int written = StreamUtils.packetOutput(output, this.src, packet, this.timecode, this.obj, null, chunkSize, true);
		try
		{
			if(flush)
				output.flush();
		}
		catch(IOException e)
		{
			// The flush's IOException is rethrown unchecked, so write keeps a plain int result.
			throw new UncheckedIOException(e);
		}
		return written;
	}
}
