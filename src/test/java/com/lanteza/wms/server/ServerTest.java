/*
 * Runs Server.main from end to end on sample FLV files and checks the RTMP bytes it writes. start
 * puts the output path first among the arguments and captures standard output while the server
 * runs. It then reads the file back and parses it with RTMPReader. Each test then checks the
 * parsed messages, the status codes found in their text and the counters the server printed.
 */
package com.lanteza.wms.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.util.RTMPReader;
import com.lanteza.wms.util.RTMPReader.Message;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ServerTest
{
	@TempDir
	protected Path dir;

	protected String printed;
	protected byte[] bytes;
	protected List<Message> messages;

	protected void start(String... args) throws Exception
	{
		// Argument zero is always the output file in the temporary directory; the test's own
		// arguments follow it, first the input and then an optional length and a file to switch
		// to.
		String[] all = new String[args.length+1];
		all[0] = this.dir.resolve("out.rtmp").toString();
		System.arraycopy(args, 0, all, 1, args.length);
		// System.out is restored in finally, so a failing run does not leave later tests printing
		// into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try
		{
			Server.main(all);
		}
		finally
		{
			System.setOut(out);
		}
		this.printed = printed.toString(StandardCharsets.UTF_8);
		this.bytes = Files.readAllBytes(Path.of(all[0]));
		// The reader splits chunks at 128 bytes, so parsing is right only while the server writes
		// with that chunk size.
		this.messages = RTMPReader.read(this.bytes, 128);
	}

	protected List<String> statuses()
	{
		// Codes are found by substring in message order; a message holding two codes adds both, in
		// the order of this array.
		List<String> codes = new ArrayList<String>();
		for(Message message : this.messages)
			for(String code : new String[]{"Play.Reset", "Play.Start", "Play.Complete", "Play.Stop", "Play.StreamNotFound", "Play.Transition"})
				if(message.text().contains("NetStream."+code))
					codes.add(code);
		return codes;
	}

	protected long count(int type)
	{
		// Codec configuration packets are left out, so the count can be compared with the packet
		// totals the server prints.
		return this.messages.stream().filter(m -> m.type()==type && !m.isCodecConfig()).count();
	}

	// the video config goes just before the first key frame, and the media timecodes start at 0
	protected void assertStart()
	{
		// Type 9 keeps the codec configuration here, so index 0 must be the config and index 1 the
		// first frame.
		List<Message> video = this.messages.stream().filter(m -> m.type()==9).collect(Collectors.toList());
		assertTrue(video.get(0).isCodecConfig());
		assertTrue(video.get(1).isKeyFrame());
		assertEquals(0, this.messages.stream().filter(Message::isMedia).findFirst().get().timecode());
		// The newline after the number stops a longer count that starts with the same digits from
		// matching.
		assertTrue(this.printed.contains("bytes written: "+this.bytes.length+"\n"));
		assertTrue(this.printed.contains("video: "+count(9)+" packets"));
	}

	@Test
	public void playsToTheEnd() throws Exception
	{
		start("samples/sample.flv");
		assertStart();
		// With no length, playback only sends Reset and Start, never Complete or Stop.
		assertEquals(List.of("Play.Reset", "Play.Start"), statuses());
		// the AAC config that goes ahead of the first audio is not counted
		assertTrue(this.printed.contains("audio: "+(this.messages.stream().filter(m -> m.type()==8).count()-1)+" packets"));
		assertTrue(this.printed.contains("dropped video: 0 packets"));
		List<Long> timecodes = this.messages.stream().filter(m -> m.type()==9).map(Message::timecode).collect(Collectors.toList());
		List<Long> sorted = new ArrayList<Long>(timecodes);
		Collections.sort(sorted);
		// Video timecodes must already be in non-decreasing order as sent.
		assertEquals(sorted, timecodes);
		// The last video timecode must be within 100 ms of 2000.
		assertEquals(2000, timecodes.get(timecodes.size()-1), 100);
	}

	@Test
	public void lengthZeroSendsOnlyTheKeyFrame() throws Exception
	{
		start("samples/sample.flv", "0");
		assertStart();
		// Length 0 still sends the video config and one key frame, then Complete and Stop, and no
		// audio media.
		assertEquals(List.of("Play.Reset", "Play.Start", "Play.Complete", "Play.Stop"), statuses());
		assertEquals(1, this.messages.stream().filter(Message::isKeyFrame).count());
		assertEquals(0, this.messages.stream().filter(m -> m.type()==8 && m.isMedia()).count());
		assertTrue(this.printed.contains("video: 2 packets"));
	}

	@Test
	public void lengthStopsOnceTheMediaReachIt() throws Exception
	{
		start("samples/sample.flv", "1000");
		assertStart();
		assertEquals(List.of("Play.Reset", "Play.Start", "Play.Complete", "Play.Stop"), statuses());
		List<Message> media = this.messages.stream().filter(Message::isMedia).collect(Collectors.toList());
		// The packet that reaches 1000 ms is still sent and ends playback, while the packet before
		// it is below 1000.
		assertTrue(media.get(media.size()-1).timecode()>=1000);
		assertTrue(media.get(media.size()-2).timecode()<1000);
		// Complete is second to last, leaving only the Stop message after it.
		assertTrue(this.messages.get(this.messages.size()-2).text().contains("NetStream.Play.Complete"));
	}

	@Test
	public void aStreamThatIsNotPublishedIsNotFound() throws Exception
	{
		start("samples/missing.flv");
		assertEquals(List.of("Play.StreamNotFound"), statuses());
		// An unpublished name yields exactly one message, the StreamNotFound status.
		assertEquals(1, this.messages.size());
		assertEquals("stream not found: missing", this.printed.trim());
	}

	@Test
	public void switchGoesOnWithTheSecondStreamFromItsKeyFrame() throws Exception
	{
		start("samples/sample.flv", "-1", "samples/switch.flv");
		assertStart();
		assertEquals(List.of("Play.Reset", "Play.Start", "Play.Transition"), statuses());
		// ISO-8859-1 maps each byte to one char, so a body read the same way appears in its source
		// file only if its bytes are unchanged.
		String first = new String(Files.readAllBytes(Path.of("samples/sample.flv")), StandardCharsets.ISO_8859_1);
		String second = new String(Files.readAllBytes(Path.of("samples/switch.flv")), StandardCharsets.ISO_8859_1);
		int transition = 0;
		// Finds the Transition status; media before it must come from the first file and media
		// after it from the second.
		while(!this.messages.get(transition).text().contains("NetStream.Play.Transition"))
			transition++;
		for(int i=0;i<this.messages.size();i++)
		{
			Message message = this.messages.get(i);
			if(message.isMedia() && !message.isCodecConfig())
				assertTrue((i<transition?first:second).contains(message.text()), "message "+i+" comes from its stream");
		}
		// After the switch, the video again starts with its codec config and then a key frame.
		List<Message> video = this.messages.subList(transition, this.messages.size()).stream().filter(m -> m.type()==9).collect(Collectors.toList());
		assertTrue(video.get(0).isCodecConfig());
		assertTrue(video.get(1).isKeyFrame());
	}
}
