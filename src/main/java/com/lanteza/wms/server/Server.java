/*
 * Builds an application with one or two live streams loaded from FLV files and attaches a player
 * whose client writes to the output file. It then replays all tags in timecode order, feeding each
 * tag to its publisher and letting the player write whatever is due after every tag. When a fourth
 * argument is given, the player switches to the second stream halfway through the first file's
 * tags. Per-kind byte and packet counts are printed at the end.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.VHost;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

// The start: plays FLV files, published as live streams, to one player's output. Its FLV reader is the publisher's stand-in.
public class Server
{
	public static void main(String[] args) throws IOException
	{
		if(args.length<2)
		{
			System.out.println("usage: java -jar wms-live.jar <output> <stream.flv> [length-ms] [switch.flv]");
			return;
		}

		ApplicationInstance appInstance = new ApplicationInstance(new VHost("localhost"), "live");
		MediaStreamMap streams = appInstance.getStreams();
		// A second stream exists only when a switch file is given, and each file's index becomes
		// the src of its tags and publisher.
		String[] names = new String[args.length>3?2:1];
		MediaStream[] publishers = new MediaStream[names.length];
		List<AMFPacket> tags = new ArrayList<AMFPacket>();
		for(int i=0;i<names.length;i++)
		{
			File file = new File(args[i==0?1:3]);
			names[i] = file.getName().replaceFirst("\\.flv$", "");
			// A missing file leaves publishers[i] null and adds no tags, so its name is never
			// registered.
			if(!file.exists())
				continue;
			publishers[i] = new MediaStream(streams, names[i], null, i);
			streams.addLiveStream(publishers[i]);
			tags.addAll(readFLV(file, i));
		}
		// The count is taken before sorting to fix the switch point: with 100 tags from the first
		// file, the switch comes after the 50th is fed.
		int firstTags = (int)tags.stream().filter(tag -> tag.getSrc()==0).count();

		try(OutputStream output = new FileOutputStream(args[0]))
		{
			Client client = new Client(1, output);
			MediaStreamLivePlay player = new MediaStreamLivePlay(new MediaStream(streams, null, client, 1));
			// The optional third argument is parsed as a double; without it, -1 is passed.
			boolean published = player.setName(names[0], args.length>2?Double.parseDouble(args[2]):-1);
			// The flush sends whatever setName wrote, including any not-found status, before the
			// check below.
			client.flush();
			if(!published)
			{
				System.out.println("stream not found: "+names[0]);
				return;
			}

			// List.sort is stable, so tags with equal timecodes keep list order, first file before
			// second.
			tags.sort(Comparator.comparingLong(AMFPacket::getAbsTimecode));
			long written = 0;
			// Slots in pairs, bytes then packets: audio 0-1, video 2-3, data 4-5 and dropped video
			// 6-7, as printed below.
			long outLen[] = new long[8];
			int firstFed = 0;
			for(AMFPacket tag : tags)
			{
				publishers[tag.getSrc()].addLivePacket(tag);
				// firstFed grows only on first-file tags, and the switch fires once, when it
				// equals half the count; with a single first-file tag, half is 0 and is never
				// matched.
				if(tag.getSrc()==0 && ++firstFed==firstTags/2 && names.length>1)
					player.switchName(names[1]);
				// play runs after every tag, and its return is added to the total.
				written += player.play(outLen);
				client.flush();
			}

			System.out.println("bytes written: "+written);
			System.out.println("audio: "+outLen[1]+" packets, "+outLen[0]+" bytes");
			System.out.println("video: "+outLen[3]+" packets, "+outLen[2]+" bytes");
			System.out.println("data: "+outLen[5]+" packets, "+outLen[4]+" bytes");
			System.out.println("dropped video: "+outLen[7]+" packets, "+outLen[6]+" bytes");
		}
	}

	protected static List<AMFPacket> readFLV(File file, int src) throws IOException
	{
		List<AMFPacket> tags = new ArrayList<AMFPacket>();
		try(DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
		{
			// Skips the signature, version and flags bytes, so the next int is the header length.
			input.skipNBytes(5);
			// the rest of the header, then the first previous tag size
			input.skipNBytes(input.readInt()-9+4);
			int type;
			// read() returns -1 at the end of the file, ending the loop; a file cut inside a tag
			// header throws EOFException from the reads below.
			while((type = input.read())>=0)
			{
				// The size is three bytes, the high two read as a short and shifted above the low
				// byte.
				int size = input.readUnsignedShort()<<8 | input.readUnsignedByte();
				// The timestamp's fourth byte supplies bits 24 to 31: lower bytes 0x000010 with an
				// extension of 0x01 give 16777232.
				long timecode = input.readUnsignedShort()<<8 | input.readUnsignedByte() | (long)input.readUnsignedByte()<<24;
				// Skips the three stream id bytes.
				input.skipNBytes(3);
				// The mask keeps the low five bits of the type byte, dropping the filter and
				// reserved bits.
				AMFPacket packet = new AMFPacket(type & 0x1f, src, size);
				packet.addData(input.readNBytes(size), 0, size);
				packet.setAbsTimecode(timecode);
				tags.add(packet);
				// Skips the previous-tag-size field after each tag.
				input.skipNBytes(4);
			}
		}
		return tags;
	}
}
