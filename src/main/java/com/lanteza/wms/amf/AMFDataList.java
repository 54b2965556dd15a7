/*
 * Keeps an ordered list of AMF0 values with two wire forms. The public serialize writes the items
 * back to back with no header, as a command body. The protected one writes a strict array: type
 * 10, then a four-byte count, then the items. The ByteBuffer constructor reads values until the
 * buffer is exhausted.
 */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AMFDataList extends AMFData
{
	protected List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataList()
	{
	}

	public AMFDataList(ByteBuffer data)
	{
		while(data.hasRemaining())
			this.items.add(deserialize(data));
	}

	protected AMFDataList(ByteBuffer data, int count)
	{
		for(int i=0;i<count;i++)
			this.items.add(deserialize(data));
	}

	public void add(AMFData value)
	{
		this.items.add(value);
	}

	public void add(int index, AMFData value)
	{
		this.items.add(index, value);
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(AMFData item : this.items)
			item.serialize(out);
		return out.toByteArray();
	}

	protected void serialize(ByteArrayOutputStream out)
	{
		out.write(DATA_TYPE_ARRAY);
		writeInt(out, this.items.size());
		for(AMFData item : this.items)
			item.serialize(out);
	}
}
