/*
 * Represents an AMF0 object or ECMA array as named members. The LinkedHashMap keeps insertion
 * order, so serialize writes members in the order they were put. Each member is a length-prefixed
 * name followed by a value, and an empty name followed by type byte 9 ends the list.
 */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class AMFDataObj extends AMFData
{
	protected Map<String, AMFData> members = new LinkedHashMap<String, AMFData>();
	protected boolean isMixedArray = false;

	public AMFDataObj()
	{
	}

	protected AMFDataObj(ByteBuffer data, boolean isMixedArray)
	{
		this.isMixedArray = isMixedArray;
		// an ECMA array's count is only a hint: its members, like an object's, run to the end marker
		if(isMixedArray)
			data.getInt();
		while(true)
		{
			String name = readString(data);
			// The end byte is peeked with an absolute get, so the position moves only when it is
			// the marker. An empty name followed by any other byte is read as a member.
			if(name.isEmpty() && data.get(data.position())==DATA_TYPE_OBJECT_END)
			{
				data.get();
				break;
			}
			this.members.put(name, deserialize(data));
		}
	}

	public void put(String name, AMFData value)
	{
		this.members.put(name, value);
	}

	protected void serialize(ByteArrayOutputStream out)
	{
		out.write(this.isMixedArray?DATA_TYPE_MIXED_ARRAY:DATA_TYPE_OBJECT);
		if(this.isMixedArray)
			writeInt(out, this.members.size());
		for(Map.Entry<String, AMFData> member : this.members.entrySet())
		{
			writeString(out, member.getKey());
			member.getValue().serialize(out);
		}
		writeString(out, "");
		out.write(DATA_TYPE_OBJECT_END);
	}
}
