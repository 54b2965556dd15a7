/*
 * Checks that the body of the sample FLV's first tag, a script data tag, gives back identical
 * bytes after it is parsed into an AMFDataList and serialised again.
 */
package com.lanteza.wms.amf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class AMFDataListTest
{
	@Test
	public void onMetaDataSerializesBackToTheSameBytes() throws Exception
	{
		byte[] flv = Files.readAllBytes(Path.of("samples/sample.flv"));
		// the first tag, after the 9-byte header and the first previous tag size
		assertEquals(18, flv[13]);
		// The data size is the 24-bit big-endian value that follows the tag type.
		int size = (flv[14] & 0xff) << 16 | (flv[15] & 0xff) << 8 | (flv[16] & 0xff);
		// The body starts at 24, after the 13 leading bytes and the 11-byte tag header.
		byte[] body = Arrays.copyOfRange(flv, 24, 24+size);

		assertArrayEquals(body, new AMFDataList(ByteBuffer.wrap(body)).serialize());
	}
}
