/*
 * Parses bytes that the server wrote back into whole messages. For each chunk id it keeps the last
 * timecode, length, type, stream id and extended flag, so type-1 to type-3 headers inherit the
 * fields they omit. A message is emitted once its body reaches the stored length. Message adds the
 * FLV body checks the other tests use.
 */
package com.lanteza.wms.util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// reads back the RTMP messages of a server's chunk stream, as a player does
public class RTMPReader
{
	public record Message(int chunkId, int type, int src, long timecode, byte[] body)
	{
		public String text()
		{
			return new String(this.body, StandardCharsets.ISO_8859_1);
		}

		public boolean isMedia()
		{
			// An audio or video message with an empty body does not count as media.
			return (this.type==8 || this.type==9) && this.body.length>0;
		}

		public boolean isCodecConfig()
		{
			// Byte 1 equal to 0 marks a sequence header: codec id 7 (AVC) for video, or sound
			// format 10 (AAC) in the high nibble for audio.
			return this.body.length>1 && this.body[1]==0 && ((this.type==9 && (this.body[0] & 0xf)==7) || (this.type==8 && (this.body[0] & 0xf0)==0xa0));
		}

		public boolean isKeyFrame()
		{
			// High nibble 1 means a key frame, and byte 1 equal to 1 means an AVC frame rather
			// than its config.
			return this.type==9 && (this.body[0] & 0xf0)==0x10 && this.body[1]==1;
		}
	}

	public static List<Message> read(byte[] data, int chunkSize)
	{
		ByteBuffer input = ByteBuffer.wrap(data);
		Map<Integer, long[]> headers = new HashMap<Integer, long[]>();
		Map<Integer, ByteArrayOutputStream> bodies = new HashMap<Integer, ByteArrayOutputStream>();
		List<Message> messages = new ArrayList<Message>();
		while(input.hasRemaining())
		{
			int first = input.get() & 0xff;
			int format = first >> 6;
			int chunkId = first & 0x3f;
			// timecode, length, type, stream id, extended
			long[] header = headers.computeIfAbsent(chunkId, id -> new long[5]);
			ByteArrayOutputStream body = bodies.computeIfAbsent(chunkId, id -> new ByteArrayOutputStream());
			if(format<3)
			{
				long timecode = read(input, 3);
				if(format<2)
				{
					header[1] = read(input, 3);
					header[2] = input.get();
				}
				if(format==0)
					header[3] = Integer.reverseBytes(input.getInt());
				// The flag is kept per chunk id because type-3 chunks also carry the 4 extended
				// bytes, which are skipped below.
				header[4] = timecode==0xffffff?1:0;
				if(header[4]==1)
					timecode = input.getInt() & 0xffffffffL;
				// Type 0 gives an absolute time, while types 1 and 2 give a delta added to the
				// last time; 1000 followed by delta 40 gives 1040.
				header[0] = format==0?timecode:header[0]+timecode;
			}
			else if(header[4]==1)
				input.getInt();
			// A chunk holds at most chunkSize bytes of what is left of the body; input that ends
			// mid-chunk makes ByteBuffer throw BufferUnderflowException.
			byte[] chunk = new byte[(int)Math.min(chunkSize, header[1]-body.size())];
			input.get(chunk);
			body.writeBytes(chunk);
			if(body.size()==header[1])
			{
				messages.add(new Message(chunkId, (int)header[2], (int)header[3], header[0], body.toByteArray()));
				// The body is cleared, so the next message on this chunk id starts empty.
				body.reset();
			}
		}
		return messages;
	}

	protected static long read(ByteBuffer input, int len)
	{
		// Reads len bytes big-endian; 0x00, 0x03, 0x84 gives 900.
		long value = 0;
		for(int i=0;i<len;i++)
			value = value << 8 | (input.get() & 0xff);
		return value;
	}
}
