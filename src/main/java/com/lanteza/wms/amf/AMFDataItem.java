/*
 * Holds one AMF0 scalar (number, boolean, string, null or undefined) as a type code and a boxed
 * value. serialize writes the type byte and then the value, in the layout AMFData.deserialize
 * reads back.
 */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class AMFDataItem extends AMFData
{
	protected int type;
	protected Object value;

	public AMFDataItem()
	{
		this(DATA_TYPE_NULL, null);
	}

	public AMFDataItem(String value)
	{
		this(DATA_TYPE_STRING, value);
	}

	public AMFDataItem(double value)
	{
		this(DATA_TYPE_NUMBER, value);
	}

	protected AMFDataItem(int type, Object value)
	{
		this.type = type;
		this.value = value;
	}

	protected void serialize(ByteArrayOutputStream out)
	{
		out.write(this.type);
		// Null and undefined have no case here, so only their type byte is written.
		switch(this.type)
		{
			case DATA_TYPE_NUMBER:
				out.writeBytes(ByteBuffer.allocate(8).putDouble((Double)this.value).array());
				break;
			case DATA_TYPE_BOOLEAN:
				out.write((Boolean)this.value?1:0);
				break;
			case DATA_TYPE_STRING:
				writeString(out, (String)this.value);
				break;
		}
	}
}
