/*
 * Writes one AMF packet onto an RTMP chunk stream. The AMFObj carries the chunk id and the last
 * stream id and timecode sent on it. These decide between a full type-0 header and a type-1 header
 * with a timecode delta. The payload is then cut into pieces of chunkSize, each later piece behind
 * a type-3 header, and the total byte count is returned.
 */
package com.lanteza.wms.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class StreamUtils
{
	public static int packetOutput(OutputStream output, IMediaStream stream, AMFPacket packet, long timecode, AMFObj obj, byte[] workBuffer, int chunkSize, boolean referenceWrite)
	{
		return packetOutput(output, stream.getSrc(), packet, timecode, obj, workBuffer, chunkSize, referenceWrite);
	}

	public static int packetOutput(OutputStream output, int src, AMFPacket packet, long timecode, AMFObj obj, byte[] workBuffer, int chunkSize, boolean referenceWrite)
	{
		int size = packet.getSize();
		// A full header is needed when nothing has gone out on this chunk id, when the stream id
		// changed, or when the timecode went back, because a delta can't be negative; 1040 after
		// 1000 sends delta 40, while 900 after 1040 sends 900 whole.
		boolean fullHeader = obj.isNew() || obj.getLastSrc()!=src || timecode<obj.getLastTimecode();
		long headerTimecode = fullHeader?timecode:timecode-obj.getLastTimecode();
		boolean extended = headerTimecode>=0xffffff;
		// The state is stored only after the comparison above; stored any earlier, every delta
		// would come out as zero.
		obj.setLastHeader(src, timecode);

		byte[] header = new byte[16];
		int headerLen = 0;
		// The chunk id shares this byte with the two format bits, so it has to fit in six bits.
		header[headerLen++] = (byte)((fullHeader?0x00:0x40) | obj.getChunkId());
		// A time of 0xffffff or more puts 0xffffff here, and the real value goes into four extra
		// bytes.
		BufferUtils.intToByteArray((int)Math.min(headerTimecode, 0xffffff), header, headerLen, 3);
		BufferUtils.intToByteArray(size, header, headerLen+3, 3);
		header[headerLen+6] = (byte)packet.getType();
		headerLen += 7;
		if(fullHeader)
		{
			// the message stream id is little-endian
			for(int i=0;i<4;i++)
				header[headerLen++] = (byte)(src >> (8*i));
		}

		// Every continuation repeats the extended time, so a 300-byte packet at chunk size 128
		// with an extended time takes 16+128, 5+128 and 5+44 bytes, 326 in all.
		byte[] continuation = new byte[extended?5:1];
		continuation[0] = (byte)(0xc0 | obj.getChunkId());
		if(extended)
		{
			BufferUtils.intToByteArray((int)headerTimecode, header, headerLen, 4);
			headerLen += 4;
			BufferUtils.intToByteArray((int)headerTimecode, continuation, 1, 4);
		}

		int written = 0;
		int pos = 0;
		byte[] data = packet.getData();
		try
		{
			// Because this is a do-while loop, an empty packet still sends its header once.
			do
			{
				int len = Math.min(chunkSize, size-pos);
				if(pos==0)
					output.write(header, 0, headerLen);
				else
					output.write(continuation);
				if(referenceWrite)
					output.write(data, pos, len);
				else
				{
					// The copy path needs a workBuffer of at least min(chunkSize, size) bytes;
					// with referenceWrite set it is never touched and may be null.
					System.arraycopy(data, pos, workBuffer, 0, len);
					output.write(workBuffer, 0, len);
				}
				// Header bytes count toward the result, so it matches what the output received.
				written += (pos==0?headerLen:continuation.length)+len;
				pos += len;
			}
			while(pos<size);
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return written;
	}
}
