/*
 * Checks StreamUtils.packetOutput byte for byte. A long packet has to be cut into chunks that
 * carry an extended timestamp, and the copying and referencing write paths have to give equal
 * bytes. The header has to switch between a full header and a delta header as the timecode and
 * stream id change, with one AMFObj carrying the state from call to call.
 */
package com.lanteza.wms.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class StreamUtilsTest
{
	protected static AMFPacket packet(int size)
	{
		byte[] data = new byte[size];
		for(int i=0;i<size;i++)
			data[i] = (byte)i;
		AMFPacket packet = new AMFPacket(9, 0, size);
		packet.addData(data, 0, size);
		return packet;
	}

	@Test
	public void cutsLongMessagesIntoChunksWithExtendedTimestamps()
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		AMFObj obj = new AMFObj(5);
		// 0x1000000 is above 0xffffff, so the timestamp is extended.
		int written = StreamUtils.packetOutput(output, 1, packet(300), 0x1000000, obj, null, 128, true);

		byte[] bytes = output.toByteArray();
		assertEquals(bytes.length, written);
		assertEquals(1+11+4+128+5+128+5+44, bytes.length);
		// Format 0 on chunk 5, timestamp field 0xffffff, length 300 as 0, 1, 44, type 9, stream id
		// 1 little-endian, then the extended value 0x01000000.
		byte[] header = {0x05, -1, -1, -1, 0, 1, 44, 9, 1, 0, 0, 0, 1, 0, 0, 0};
		assertArrayEquals(header, Arrays.copyOfRange(bytes, 0, 16));
		byte[] continuation = {(byte)0xc5, 1, 0, 0, 0};
		// Continuations sit at 16+128 = 144 and at 149+128 = 277, each made of the type-3 byte
		// 0xc5 and the extended timestamp.
		assertArrayEquals(continuation, Arrays.copyOfRange(bytes, 144, 149));
		assertArrayEquals(continuation, Arrays.copyOfRange(bytes, 277, 282));
		assertArrayEquals(Arrays.copyOfRange(packet(300).getData(), 128, 256), Arrays.copyOfRange(bytes, 149, 277));

		ByteArrayOutputStream copied = new ByteArrayOutputStream();
		// A fresh AMFObj makes the header full again, so the copy through a 128-byte work buffer
		// must give the same bytes.
		StreamUtils.packetOutput(copied, 1, packet(300), 0x1000000, new AMFObj(5), new byte[128], 128, false);
		assertArrayEquals(bytes, copied.toByteArray());
	}

	@Test
	public void writesTheDeltaUntilTheTimecodeGoesBackOrTheStreamChanges()
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		AMFObj obj = new AMFObj(5);
		StreamUtils.packetOutput(output, 1, packet(2), 1000, obj, null, 128, true);
		output.reset();
		StreamUtils.packetOutput(output, 1, packet(2), 1040, obj, null, 128, true);
		// 40 ms later on the same stream gives format 1 (0x45), delta 40, length 2, type 9 and
		// then the payload 0, 1.
		assertArrayEquals(new byte[]{0x45, 0, 0, 40, 0, 0, 2, 9, 0, 1}, output.toByteArray());

		output.reset();
		StreamUtils.packetOutput(output, 1, packet(2), 900, obj, null, 128, true);
		// Going back to 900 forces format 0 with the absolute value 900, written as 0x000384.
		assertArrayEquals(new byte[]{0x05, 0, 3, -124, 0, 0, 2, 9, 1, 0, 0, 0, 0, 1}, output.toByteArray());

		output.reset();
		StreamUtils.packetOutput(output, 2, packet(2), 950, obj, null, 128, true);
		// Changing the stream id forces a full header, even though 950 is later than 900.
		assertEquals(0x05, output.toByteArray()[0]);

		output.reset();
		obj.setNew(true);
		StreamUtils.packetOutput(output, 2, packet(2), 1000, obj, null, 128, true);
		// setNew(true) forces a full header, even with the same stream and a later timecode.
		assertEquals(0x05, output.toByteArray()[0]);
	}
}
