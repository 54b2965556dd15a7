/*
 * Drives a LivePlayer directly. A stream named camera is published in an application instance, and
 * a second stream plays it into a Client that writes into a byte buffer. Packets are added and
 * played one at a time. The buffer is then parsed with RTMPReader to check which frames a stalled
 * connection receives and what reset and resetNoLookup send again.
 */
package com.lanteza.wms.stream.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTMPReader;
import com.lanteza.wms.util.RTMPReader.Message;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class LivePlayerTest
{
	protected MediaStream published;
	protected ByteArrayOutputStream connection = new ByteArrayOutputStream();
	protected Client client = new Client(1, this.connection);
	protected MediaStreamLivePlay player;
	/**
	 * Filled in by every play call; the first test expects index 7 to count the frames held back
	 * and index 6 their bytes.
	 */
	protected long outLen[] = new long[8];

	@BeforeEach
	public void publishAndPlay()
	{
		ApplicationInstance appInstance = new ApplicationInstance(new VHost("localhost"), "live");
		this.published = new MediaStream(appInstance.getStreams(), "camera", null, 0);
		appInstance.getStreams().addLiveStream(this.published);
		this.player = new MediaStreamLivePlay(new MediaStream(appInstance.getStreams(), null, this.client, 1));
		// camera is published before this call, so starting has to succeed.
		assertTrue(this.player.setName("camera", -1));
	}

	// every 25 ms, video (a key frame each 500 ms) and audio by turns; the body ends with the timecode
	protected void publish(int from, int to, int flushBefore, int flushFrom) throws IOException
	{
		for(int tc=from;tc<to;tc+=25)
		{
			boolean video = tc%50==0;
			// 0x17 and 0x27 are AVC key and inter frames and 0xaf is AAC audio, all with byte 1
			// equal to 1, so RTMPReader never takes them for codec config.
			byte[] data = {(byte)(video?(tc%500==0?0x17:0x27):0xaf), 1, 0, 0, 0, (byte)(tc >> 8), (byte)tc};
			AMFPacket packet = new AMFPacket(video?9:8, 0, data.length);
			packet.addData(data, 0, data.length);
			packet.setAbsTimecode(tc);
			this.published.addLivePacket(packet);
			// Each packet is played as soon as it is added, so the player always sees the newest
			// one.
			this.player.play(this.outLen);
			// Bytes reach the connection only on flush; skipping flushes from flushBefore up to
			// flushFrom models a connection that takes nothing.
			if(tc<flushBefore || tc>=flushFrom)
				this.client.flush();
		}
	}

	protected List<Message> media(int skip) throws IOException
	{
		// Flushes first so bytes still held by the client are included.
		this.client.flush();
		byte[] bytes = this.connection.toByteArray();
		// skip has to land on a chunk boundary, or every header after it is misread.
		return RTMPReader.read(Arrays.copyOfRange(bytes, skip, bytes.length), 128).stream().filter(Message::isMedia).collect(Collectors.toList());
	}

	protected static int sourceTC(Message message)
	{
		// Reads the publish time from body bytes 5 and 6, big-endian; 1500 is 0x05, 0xdc.
		return (message.body()[5] & 0xff) << 8 | (message.body()[6] & 0xff);
	}

	@Test
	public void aPlayerThatFallsBehindGetsKeyFramesThenNothingUntilItCatchesUp() throws IOException
	{
		// the connection takes nothing from 1 s to 5 s
		publish(0, 6000, 1000, 5000);
		List<Message> media = media(0);

		for(Message message : media)
		{
			long tc = message.timecode();
			if(message.type()==9 && tc>2500 && tc<5000)
				assertTrue(message.isKeyFrame(), "only key frames past 1.5 s behind: "+tc);
			assertTrue(tc<=4000 || tc>5000, "nothing past 3 s behind: "+tc);
		}
		// Between 2.5 s and 4 s only the key frames at 3000, 3500 and 4000 remain, hence 3.
		assertEquals(3, media.stream().filter(m -> m.type()==9 && m.timecode()>2500 && m.timecode()<=4000).count());
		// the 27 inter frames from 2.55 s to 4 s, then all 20 frames up to 5 s
		assertEquals(47, this.outLen[7]);
		// Each held-back frame has a 7-byte body, so 47 frames make 329 bytes.
		assertEquals(47*7, this.outLen[6]);

		List<Message> caughtUp = media.stream().filter(m -> m.type()==9 && m.timecode()>5000).collect(Collectors.toList());
		assertTrue(caughtUp.get(0).isKeyFrame());
		assertEquals(5500, caughtUp.get(0).timecode());
		// Video resumes at the next key frame, 5500, and runs up to 5950 in 50 ms steps, which
		// makes 10 frames.
		assertEquals(10, caughtUp.size());
	}

	@Test
	public void resetStartsOverAtTheLiveEdgeAndResetNoLookupFromTheFirstPacket() throws IOException
	{
		// flushFrom 0 makes every packet flush at once.
		publish(0, 1200, 1200, 0);
		// Output written before the reset is skipped when reading.
		int mark = this.connection.size();
		LivePlayer livePlayer = (LivePlayer)this.player.livePlayer;
		livePlayer.reset(true);
		publish(1200, 1550, 1550, 0);

		byte[] bytes = this.connection.toByteArray();
		List<Message> statuses = RTMPReader.read(Arrays.copyOfRange(bytes, mark, bytes.length), 128);
		assertTrue(statuses.get(0).text().contains("NetStream.Play.Stop"));
		// Stop comes first in the new output, and Start is the third message.
		assertTrue(statuses.get(2).text().contains("NetStream.Play.Start"));
		// the inter frames wait for the next key frame
		List<Message> media = media(mark);
		// The key frame at 1000 is sent again first, audio continues, and the inter frames from
		// 1200 to 1450 wait for the key frame at 1500.
		assertEquals(List.of(1000, 1225, 1275, 1325, 1375, 1425, 1475, 1500, 1525), media.stream().map(LivePlayerTest::sourceTC).collect(Collectors.toList()));
		// Timecodes are rebased, so the restarted output begins at 0.
		assertEquals(0, media.get(0).timecode());

		mark = this.connection.size();
		livePlayer.resetNoLookup();
		this.player.play(this.outLen);
		List<Message> replayed = media(mark);
		assertEquals(1500, sourceTC(replayed.get(0)));
		for(int i=1;i<replayed.size();i++)
			assertEquals((i-1)*25, sourceTC(replayed.get(i)));
		// A single play sends 1500 first, then every published packet from 0 to 1525 in 25 ms
		// steps, 62 in all.
		assertEquals(1+62, replayed.size());
	}
}
