/*
 * Serves both sides of a live stream. As a publisher it keeps every packet fed to it and remembers
 * the latest key frame, codec configs and onMetaData packet. As a player-side stream it writes
 * NetStream status and play-status messages for its client. Status messages go through
 * sendMessage, which wraps a handler name and AMF0 values in a ResponseFunction on this stream's
 * src. Publishing streams are built without a client, and every sender reads the client's chunk
 * size, so the senders are for streams that have one.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MediaStream implements IMediaStream, IMediaStreamMetaDataProvider
{
	protected MediaStreamMap streams;
	protected String name;
	/**
	 * Null for publishing streams; every sender and getBurstStartStop read it.
	 */
	protected Client client;
	protected int src;
	/**
	 * Stays null unless setPlayer is called.
	 */
	protected IMediaStreamPlay player = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * One AMFObj for chunk stream id 3 is reused by every status message this stream sends, so its
	 * last-header state carries from one message to the next.
	 */
	protected AMFObj respAMFDataObj = new AMFObj(3);
	protected boolean sendPlayStopLogEvent = false;

	/**
	 * Every packet added, in arrival order; this class only appends to it.
	 */
	protected List<AMFPacket> playPackets = new ArrayList<AMFPacket>();
	protected AMFPacket lastPacket = null;
	/**
	 * Each slot holds the most recent packet of its kind, replaced by addLivePacket and null until
	 * one arrives.
	 */
	protected AMFPacket lastKeyFrame = null;
	protected AMFPacket videoCodecConfig = null;
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket metaData = null;

	public MediaStream(MediaStreamMap streams, String name, Client client, int src)
	{
		this.streams = streams;
		this.name = name;
		this.client = client;
		this.src = src;
	}

	public void addLivePacket(AMFPacket packet)
	{
		// seq is the 1-based position in playPackets: the first packet gets 1, the tenth gets 10.
		packet.setSeq(this.playPackets.size()+1);
		this.playPackets.add(packet);
		this.lastPacket = packet;
		// The checks are exclusive and ordered. isVideoKeyFrame already excludes codec configs, so
		// a video config packet with frame type 1 lands in videoCodecConfig. A packet matching
		// none of them is kept only in the list.
		if(FLVUtils.isVideoKeyFrame(packet))
			this.lastKeyFrame = packet;
		else if(FLVUtils.isVideoCodecConfig(packet))
			this.videoCodecConfig = packet;
		else if(FLVUtils.isAudioCodecConfig(packet))
			this.audioCodecConfig = packet;
		else if(FLVUtils.isOnMetadataPacket(packet))
			this.metaData = packet;
	}

	public List<AMFPacket> getPlayPackets()
	{
		return this.playPackets;
	}

	public AMFPacket getLastPacket()
	{
		return this.lastPacket;
	}

	public AMFPacket getLastKeyFrame()
	{
		return this.lastKeyFrame;
	}

	/**
	 * The timecode is not used; the most recent config is returned, or null if none was seen.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return this.videoCodecConfig;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return this.audioCodecConfig;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return this;
	}

	/**
	 * Appends the latest onMetaData packet, if one was seen, to the caller's list; timecode is
	 * unused.
	 */
	public void onStreamStart(List<AMFPacket> packets, long timecode)
	{
		if(this.metaData!=null)
			packets.add(this.metaData);
	}

	public String getName()
	{
		return this.name;
	}

	/**
	 * Changes only the field; the MediaStreamMap key stays the name the stream had when it was
	 * added.
	 */
	public void setJustName(String name)
	{
		this.name = name;
	}

	public int getSrc()
	{
		return this.src;
	}

	public Client getClient()
	{
		return this.client;
	}

	/**
	 * Returns -1 when no client is attached, as with publishing streams.
	 */
	public int getClientId()
	{
		return this.client==null?-1:this.client.getClientId();
	}

	public MediaStreamMap getStreams()
	{
		return this.streams;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public IMediaStreamPlay getPlayer()
	{
		return this.player;
	}

	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	/**
	 * The state and receive getters below return fixed values, and nothing here changes them.
	 */
	public boolean isOpen()
	{
		return true;
	}

	public boolean isReceiveAudio()
	{
		return true;
	}

	public boolean isReceiveVideo()
	{
		return true;
	}

	public int getReceiveVideoFPS()
	{
		return -1;
	}

	public int getBufferTime()
	{
		return 0;
	}

	public String getStreamType()
	{
		return "live";
	}

	/**
	 * Builds vhost/app/name, so a stream named sample in Server's setup gives
	 * "localhost/live/sample"; a null name prints as "null".
	 */
	public String getContextStr()
	{
		IApplicationInstance appInstance = this.streams.getAppInstance();
		return appInstance.getVHost().getName()+"/"+appInstance.getName()+"/"+this.name;
	}

	public AMFObj getRespAMFDataObj()
	{
		return this.respAMFDataObj;
	}

	public boolean isSendPlayStopLogEvent()
	{
		return this.sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	/**
	 * Creates a fresh ResponseFunction for each message and puts the handler name first, then the
	 * bodies. The message is written and flushed with the client's chunk size, which is 128 for
	 * Client, and the function returns what the write reports.
	 */
	protected int sendMessage(OutputStream output, long timecode, int type, String handler, AMFData... bodies)
	{
		ResponseFunction func = new ResponseFunction(this.client, this.respAMFDataObj);
		func.createSeekMessage(handler);
		func.setSrc(this.src);
		func.setType(type);
		func.setTimecode(timecode);
		for(AMFData body : bodies)
			func.addBody(body);
		return func.write(output, true, this.client.getSendChunkSize());
	}

	protected AMFDataObj createInfo(String level, String code)
	{
		AMFDataObj info = new AMFDataObj();
		info.put("level", new AMFDataItem(level));
		info.put("code", new AMFDataItem(code));
		return info;
	}

	/**
	 * Sends an onStatus command of type 20. Its body is the number 0, then a null, then the info
	 * object, whose members are written in the order level, code, description, details.
	 */
	protected int sendStatus(OutputStream output, long timecode, String level, String code, String description, String details)
	{
		AMFDataObj info = createInfo(level, code);
		info.put("description", new AMFDataItem(description));
		info.put("details", new AMFDataItem(details));
		return sendMessage(output, timecode, 20, "onStatus", new AMFDataItem(0), new AMFDataItem(), info);
	}

	public int sendLivePlayStart(OutputStream output, String name, long timecode, long firstTimecode)
	{
		// firstTimecode is unused; Reset and Start are always both sent, with the name as details.
		return sendPlayStart(output, name, true, true, timecode, null);
	}

	public int sendPlayStart(OutputStream output, String name, boolean sendReset, boolean sendStart, long timecode, String details)
	{
		int written = 0;
		// A null details falls back to the name given.
		if(details==null)
			details = name;
		// Reset is written before Start, and the two byte counts are added.
		if(sendReset)
			written += sendStatus(output, timecode, "status", "NetStream.Play.Reset", "Playing and resetting "+name+".", details);
		if(sendStart)
			written += sendStatus(output, timecode, "status", "NetStream.Play.Start", "Started playing "+name+".", details);
		return written;
	}

	public int sendPlayStop(OutputStream output, long timecode, String name)
	{
		return sendStatus(output, timecode, "status", "NetStream.Play.Stop", "Stopped playing "+name+".", name);
	}

	public int sendLivePlaySwitch(OutputStream output, String name, long timecode)
	{
		return sendStatus(output, timecode, "status", "NetStream.Play.Transition", "Switched to "+name+".", name);
	}

	public int sendLivePlaySeek(OutputStream output, String name, long timecode)
	{
		return sendStatus(output, timecode, "status", "NetStream.Seek.Notify", "Seeked "+name+".", name);
	}

	public int sendPlayStatus(OutputStream output, long timecode, int code, double duration, long bytes)
	{
		// Code 1 selects Switch and any other code selects Complete.
		AMFDataObj info = createInfo("status", code==1?"NetStream.Play.Switch":"NetStream.Play.Complete");
		info.put("duration", new AMFDataItem(duration));
		// The long byte count is widened to a double, the only numeric AMF0 form here.
		info.put("bytes", new AMFDataItem(bytes));
		// Type 18 carries onPlayStatus as a data message rather than the type 20 command used by
		// onStatus.
		return sendMessage(output, timecode, 18, "onPlayStatus", info);
	}

	public void sendStreamNotFound(String name)
	{
		// Writes to the client's buffered output at timecode 0, so the message reaches the
		// connection only on the next Client.flush; the byte count is dropped.
		sendStatus(this.client.getOutput(), 0, "error", "NetStream.Play.StreamNotFound", "Failed to play "+name+"; stream not found.", name);
	}

	public byte[] getBurstStartStop(boolean start)
	{
		byte[] data = new byte[6];
		// A two-byte event code (31 for start, 32 for stop) is followed by this stream's src as
		// four bytes; src 1 with start gives 00 1F 00 00 00 01.
		BufferUtils.intToByteArray(start?31:32, data, 0, 2);
		BufferUtils.intToByteArray(this.src, data, 2, 4);
		// The control message has type 4 and src 0, whatever this stream's src is.
		AMFPacket packet = new AMFPacket(4, 0, data.length);
		packet.addData(data, 0, data.length);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// A new AMFObj for chunk stream 2 on every call means each burst message is encoded from
		// fresh chunk state; the bytes are returned, not sent.
		StreamUtils.packetOutput(output, 0, packet, 0, new AMFObj(2), null, this.client.getSendChunkSize(), true);
		return output.toByteArray();
	}

	public void notifyActionPlay(String name, double playStart, double playLen, int transition)
	{
		// Only logs; the name argument is not used, and the other values are printed as given.
		WMSLoggerFactory.getLogger(MediaStream.class).info("play "+getContextStr()+" start: "+playStart+" length: "+playLen+" transition: "+transition);
	}

	public void notifyActionStop()
	{
		WMSLoggerFactory.getLogger(MediaStream.class).info("stop "+getContextStr());
	}
}
