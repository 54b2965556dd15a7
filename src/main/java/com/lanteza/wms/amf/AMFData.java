/*
 * Reads and writes AMF0 values. deserialize reads a type byte from a ByteBuffer and builds an
 * item, an object or a list, and the object and list constructors call deserialize again for each
 * member. Each subclass's serialize writes the same layout back to a ByteArrayOutputStream.
 * Strings carry a two-byte big-endian length followed by UTF-8 bytes, and counts are four-byte
 * big-endian ints.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.BufferUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_OBJECT_END = 9;
	public static final int DATA_TYPE_ARRAY = 10;

	protected abstract void serialize(ByteArrayOutputStream out);

	protected static AMFData deserialize(ByteBuffer data)
	{
		// get() returns a signed byte, so a type byte above 127 comes out negative and falls
		// through to the exception.
		int type = data.get();
		switch(type)
		{
			case DATA_TYPE_NUMBER:
				return new AMFDataItem(type, data.getDouble());
			case DATA_TYPE_BOOLEAN:
				return new AMFDataItem(type, data.get()!=0);
			case DATA_TYPE_STRING:
				return new AMFDataItem(type, readString(data));
			case DATA_TYPE_NULL:
			case DATA_TYPE_UNDEFINED:
				return new AMFDataItem(type, null);
			case DATA_TYPE_OBJECT:
			case DATA_TYPE_MIXED_ARRAY:
				return new AMFDataObj(data, type==DATA_TYPE_MIXED_ARRAY);
			case DATA_TYPE_ARRAY:
				return new AMFDataList(data, data.getInt());
		}
		// Types with no case, such as 4 or 7, reach this throw after the type byte has already
		// been consumed.
		throw new IllegalArgumentException("AMF0 type not read: "+type);
	}

	protected static String readString(ByteBuffer data)
	{
		// The mask reads the length as unsigned, 0 to 65535; the bytes 0x80 0x00 give 32768, not
		// -32768.
		byte[] bytes = new byte[data.getShort() & 0xffff];
		data.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	protected static void writeString(ByteArrayOutputStream out, String value)
	{
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// The two writes form a big-endian length, and ByteArrayOutputStream.write keeps only the
		// low eight bits of each argument.
		out.write(bytes.length >> 8);
		out.write(bytes.length);
		out.writeBytes(bytes);
	}

	protected static void writeInt(ByteArrayOutputStream out, int value)
	{
		byte[] bytes = new byte[4];
		BufferUtils.intToByteArray(value, bytes, 0, 4);
		out.writeBytes(bytes);
	}
}
