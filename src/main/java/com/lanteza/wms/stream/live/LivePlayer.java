/*
 * Streams a live stream's buffered packets to one client, either as a continuous feed (playAll)
 * or, when the requested play length is zero, as a single key-frame snapshot (playKeyFrame). Each
 * play call takes the packets after the last sequence number it sent and rebases their timecodes
 * on the first packet sent. It also decides which video frame types and whether audio to drop when
 * the client falls behind, and can cross over to another stream at a video key frame when
 * switchName has queued a switch. State lives in fields guarded by lock and is cleared by the
 * reset methods. A LiveTracker records the timecode span of each write so that a later call can
 * measure how far behind the client is.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Describes one write batch: the first and last absolute timecodes written and the bytes
	 * written. playAllInternal stores one with the client's pending response tracker and later
	 * compares the acknowledged share of its bytes with its timecode span to find the client's
	 * lag.
	 */
	protected class LiveTracker
	{
		public long totalLen;
		public long firstTC;
		public long lastTC;
		/**
		 * Comes from the outer trackerSeqSource, so trackers made later always get a larger
		 * number; playAllInternal ignores trackers numbered below trackerStartSeq.
		 */
		public long trackerSeq;
		
		public LiveTracker()
		{
			totalLen=0;
			firstTC = -1;
			lastTC = -1;
			trackerSeq = ++LivePlayer.this.trackerSeqSource;
		}
	}
	
	/**
	 * Counter shared by all LiveTracker instances of this player; it is increased once per tracker
	 * and never reset.
	 */
	protected long trackerSeqSource;

	/**
	 * Play wrapper whose getParent() is the client-side media stream that output is written to;
	 * the stream passed to play() is the source of the packets.
	 */
	protected IMediaStreamPlay stream;

	/**
	 * Scratch buffer passed to StreamUtils.packetOutput; checkWorkBuffer grows it to at least the
	 * client's send chunk size before each batch.
	 */
	protected byte[] workBuffer = null;

	protected boolean isDebugLog = false;
	/**
	 * Sequence number of the last packet handled from the source buffer, or -1 for "start from the
	 * beginning or the instant-on point"; the next batch resumes at lastSeq+1.
	 */
	protected long lastSeq = -1;

	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	/**
	 * Timecode of the last audio, video or data packet sent, after rebasing, as returned by the
	 * getters and written to the global log values.
	 */
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first packet sent; later packets are sent as their offset from it
	 * unless sendOriginalTimecodes is set.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	
	/**
	 * True until the opening key frame and metadata have been sent; while true, buffering and
	 * instant-on selection apply.
	 */
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;
	/**
	 * Set after a sequence gap, on video re-enable or after heavy frame dropping; video packets
	 * are then skipped until a key frame arrives.
	 */
	protected boolean waitForKeyFrame = true;

	/**
	 * Client lag in milliseconds measured by the latest batch, returned by getLastTimecodeOffset.
	 */
	protected long lastTCOffset = 0;
	/**
	 * Bit mask of video frame types to send, one bit per frame type as tested by testVideoFrame; 7
	 * sends all, 3 drops the third type, 1 keeps only the first (key frames), 0 sends no filtered
	 * video.
	 */
	protected int lastTCFilter = 7;

	/**
	 * Tracker of the most recent batch; its lastTC is the newest timecode handed to the client.
	 */
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Timecode span, in milliseconds, that instant-on left buffered behind the newest packet; it
	 * is taken out of the lag so the intended buffer is not counted as delay.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * trackerSeq of the tracker created when playback started; older trackers come from before a
	 * reset and are not used to measure lag.
	 */
	protected long trackerStartSeq = -1;
	
	protected boolean sendStreamNotFound = true;

	/**
	 * When set, the first send waits until the buffered span reaches the smaller of the client
	 * buffer time and maximumLiveLatency.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	protected long waitForBufferFillStarTime = -1;
	/**
	 * Upper limit, in milliseconds, on how long the initial buffer wait may be for, whatever the
	 * client's buffer time.
	 */
	protected int maximumLiveLatency = 8000;

	protected boolean disableLowBandwidthThrottling = false;
	
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;

	/**
	 * Lag thresholds in milliseconds; above each one a further video frame type is dropped, and
	 * above behindDropAudio audio is dropped too.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;

	/**
	 * Receive settings seen at the last send; a change between calls triggers a seek message, an
	 * empty audio packet or a wait for a key frame.
	 */
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;

	/**
	 * Play request values from setName; playLen of 0 selects the key-frame snapshot mode, a
	 * positive playLen ends playback once the rebased timecode reaches it, and the default -1
	 * plays without a limit.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected int playTransition = 0;

	/**
	 * Set once playback has ended, either after the snapshot or after playLen is reached; the play
	 * methods then write nothing until a reset.
	 */
	protected boolean playlistEnd = false;
	/**
	 * Set the first time the source buffer is found empty; after that instant-on only runs if
	 * waitForBufferFill is also set.
	 */
	protected boolean bufferEmptyOnce = false;

	protected Object lock = new Object();
	/**
	 * Pending switch request; switchName sets it from another thread and playAll clears it once
	 * the switch has been made.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	
	/**
	 * When set, packets keep their absolute source timecodes instead of being rebased on
	 * firstPacketTC; init reads it and a client reporting live repeater capabilities turns it on.
	 */
	protected boolean sendOriginalTimecodes = false;
	
	/**
	 * Packets written since creation; comparing it with startPacketsSent shows whether the current
	 * call wrote anything, which drives the burst start and end markers.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	/**
	 * Passed to StreamUtils.packetOutput; after enough samples it is set from whether the average
	 * recent packet size reaches referenceWritePacketSizeThreshold.
	 */
	protected boolean referenceWrite = true;
	/**
	 * Ring of the last 8 sent packet sizes; avgPacketSizeTotal is kept equal to their sum so the
	 * average costs one division.
	 */
	protected int avgPacketSizes[] = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;
	
	/**
	 * When false, isBurstCapable is never re-evaluated and stays at its last value.
	 */
	private boolean burstCheck = true;
	
	private PacketTimecodeDebug timecodeDebug = null;
	/**
	 * Debug counters for checking how sent timecodes track wall-clock time, one set for audio and
	 * one for video; created only when logging is enabled in init.
	 */
	private class PacketTimecodeDebug
	{
    	long videoStartMillis = -1;
    	long videoStartTC = -1;
    	long videoLastTC = -1;
    	int videoCount = 0;
    	long audioStartMillis = -1;
    	long audioStartTC = -1;
    	long audioLastTC = -1;
    	int audioCount = 0;
    	long lastLogMillis = -1;
	}
	
	/**
	 * The player holds only the play wrapper; init must run before playback to load properties.
	 */
	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}

	/**
	 * Monitor that guards all playback state; the play, close and reset methods synchronize on it.
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Replaces the monitor; a thread already inside a synchronized block keeps holding the old
	 * object, so the swap should happen before playback starts.
	 */
	public void setLock(Object lock)
	{
		try 
		{
			this.lock = lock;
		}
		catch (LivePlayerArrayOutOfBoundsException e){}
	}

	/**
	 * Asks the client through testFlashVersion with an empty version array and treats a
	 * non-negative result as support for the two-byte seek marker packets; no client means false.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream) 
	{
		IClient client = stream.getClient();
		if(client!=null)
			return client.testFlashVersion(new int[]{})>=0;

		return false;
	}
	
	/**
	 * Same test as isEnhancedSeekCapable; it decides whether burst start and end markers are
	 * written around each batch.
	 */
	protected boolean isBurstCapable(IMediaStream stream) 
	{
		IClient client = stream.getClient();
		if(client!=null)
			return client.testFlashVersion(new int[]{})>=0;

		return false;
	}	

	/**
	 * Writes the stream's burst-start bytes ahead of a batch when the client supports them;
	 * exceptions from the write are ignored so a failed marker does not stop the packets.
	 */
	protected void sendBurstStart(OutputStream output,IMediaStream stream) 
	{
		if(isBurstCapable)
		{
			byte[] data = stream.getBurstStartStop(true);
			try
			{
				// Protocol 4 outputs are written through their session's wrapWrite; others get the
				// raw bytes.
				if(IFasterByteArrayOutputStream.getProtocol(output)==4)
					IFasterByteArrayOutputStream.getWOWZSession(output).wrapWrite(output,data,0,data.length);
				else
					output.write(data);
			}
			catch(Exception e){}		
		}
	}

	protected void sendBurstEnd(OutputStream output,IMediaStream stream) 
	{
		if(isBurstCapable)
		{
			byte[] data = stream.getBurstStartStop(false);
			try
			{
				if(IFasterByteArrayOutputStream.getProtocol(output)==4)
					IFasterByteArrayOutputStream.getWOWZSession(output).wrapWrite(output,data,0,data.length);
				else
					output.write(data);
			}
			catch(Exception e){}			
		}
	}

	/**
	 * Sends one packet through StreamUtils; the first packet of a call (packetsSent still equal to
	 * startPacketsSent) is preceded by the burst-start marker, and the counter increase later lets
	 * the caller decide to send the burst end.
	 */
	protected int packetOutput(OutputStream output,IMediaStream stream, AMFPacket packet, long lasttc,AMFObj obj,byte[] workBuffer,int outChunkSize)
	{
		if(startPacketsSent==packetsSent)
			sendBurstStart(output, stream);
		packetsSent++;
		return StreamUtils.packetOutput(output, stream, packet, lasttc, obj, workBuffer, outChunkSize,referenceWrite);
	}

	/**
	 * Writes a crossover sequence with every packet at timecode lasttc: an empty audio packet, a
	 * five-byte video packet for codec 7 or 12, a play status and a play start, another empty
	 * audio packet, then an optional data message followed by seekPacket, and finally the last key
	 * frame with its config packet, optional seek markers and firstKeyFramePacket. Returns the
	 * total bytes written.
	 */
	protected int doSwitch(IMediaStream stream,OutputStream output,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj, long outLen[], long lasttc, byte videoFrame, AMFPacket seekPacket, AMFPacket firstKeyFramePacket, AMFPacket lastKeyFramePacket)
	{
		int written = 0;
		Client client = (Client)stream.getClient();
		int outChunkSize = client.getSendChunkSize();

		checkWorkBuffer(outChunkSize);

		// Zero-length audio packet used as an audio marker; its size adds nothing to outLen[0] but
		// the audio packet count still goes up.
		AMFPacket packet = new AMFPacket(8,stream.getSrc(),0);
		if(packet!=null)
		{
			outLen[0]+=0;outLen[1]++;
			written+=packetOutput(output, stream, packet, lasttc, audioObj, workBuffer, outChunkSize);
			audioObj.setNew(true);
		}

		AMFPacket videoPacket = null;
		// The low four bits of the frame byte hold the video codec id; only ids 7 and 12 get the
		// five-byte packet, whose first byte is 16 plus that id.
		if((videoFrame & 0xf)==7 || (videoFrame & 0xf)==12)
		{
			videoPacket = new AMFPacket(9,stream.getSrc(),5);
			if(videoPacket!=null)
			{
				byte[] data = new byte[5];
				data[0] = (byte) (16+(videoFrame & 0xf));
				data[1] = 2;
				data[2] = 0;
				data[3] = 0;
				data[4] = 0;
				videoPacket.addData(data,0,data.length);
			}		
		}

		if(videoPacket!=null)
		{
			outLen[2]+=videoPacket.getSize();outLen[3]++;
			written+=packetOutput(output, stream, videoPacket, lasttc, videoObj, workBuffer, outChunkSize);
			videoObj.setNew(true);
		}

		// The play status and play start go between the two empty audio packets.
		written += stream.sendPlayStatus(output,lasttc,1,0,0);		
		written += stream.sendPlayStart(output,stream.getName(),true,true,lasttc,null);

		if(packet!=null)
		{
			outLen[0]+=0;outLen[1]++;
			written+=packetOutput(output, stream, packet, lasttc, audioObj, workBuffer, outChunkSize);
			audioObj.setNew(true);
		}		

		// The seek packet is preceded by a type-18 data function carrying one named item.
		if(seekPacket!=null)
		{
			ResponseFunction func = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
			func.createSeekMessage(LivePlayerStrings.decode("", 59 * 51));
			func.setSrc(stream.getSrc());
			func.setType(18);
			func.setTimecode(lasttc);
			AMFDataObj keepAliveParms = new AMFDataObj();
			keepAliveParms.put(LivePlayerStrings.decode("", 85 + 118), new AMFDataItem(LivePlayerStrings.decode("", 14 - -11)));
			func.addBody(keepAliveParms);
			written += func.write(output,true,outChunkSize);

			written+=packetOutput(output, stream, seekPacket, lasttc, dataObj, workBuffer, outChunkSize);
		}

		// For codec 7 or 12 the key frame gets a five-byte config packet and, on capable clients,
		// start and end seek markers around it; other codecs send the bare key frame.
		if(lastKeyFramePacket!=null)
		{
			byte lastVideoFrame = (byte)lastKeyFramePacket.getFirstByte();

			AMFPacket configPacket = null;
			if((lastVideoFrame & 0xf)==7 || (lastVideoFrame & 0xf)==12)
			{
				configPacket = new AMFPacket(9,stream.getSrc(),5);
				if(configPacket!=null)
				{
					byte[] data = new byte[5];
					data[0] = (byte) (16+(lastVideoFrame & 0xf));
					data[1] = 2;
					data[2] = 0;
					data[3] = 0;
					data[4] = 0;
					configPacket.addData(data,0,data.length);
				}		
			}

			if(isEnhancedSeekCapable && configPacket!=null)
				written+=packetOutput(output, stream, getEnhanceSeekPacket(stream,lastVideoFrame,true), lasttc, videoObj, workBuffer, outChunkSize);

			if(configPacket!=null)
			{
				outLen[2]+=configPacket.getSize();outLen[3]++;
				written+=packetOutput(output, stream, configPacket, lasttc, videoObj, workBuffer, outChunkSize);
			}

			outLen[2]+=lastKeyFramePacket.getSize();outLen[3]++;
			written+=packetOutput(output, stream, lastKeyFramePacket, lasttc, videoObj, workBuffer, outChunkSize);

			if(isEnhancedSeekCapable && configPacket!=null)
				written+=packetOutput(output, stream, getEnhanceSeekPacket(stream,lastVideoFrame,false), lasttc, videoObj, workBuffer, outChunkSize);
		
			if(firstKeyFramePacket!=null)
				written+=packetOutput(output, stream, firstKeyFramePacket, lasttc, videoObj, workBuffer, outChunkSize);
		}

		return written;
	}


	/**
	 * Loads playback tuning from the parent stream's properties, falling back to the field
	 * defaults when a property is missing or props is null.
	 */
	public void init(IMediaStream stream,MediaStreamMap streamMap)
	{
		WMSProperties props = this.stream.getParent().getProperties();
		
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		
		if(props!=null)
		{
			this.disableLowBandwidthThrottling = props.getPropertyBoolean(LivePlayerStrings.decode("", 1586 / 237), this.disableLowBandwidthThrottling);
			this.instantOn = props.getPropertyBoolean(LivePlayerStrings.decode("", 789 / 138), this.instantOn);
			this.instantOnBufferTime = props.getPropertyInt(LivePlayerStrings.decode("", 42 - -27), this.instantOnBufferTime);
			this.waitForBufferFill = props.getPropertyBoolean(LivePlayerStrings.decode("", 559 / 134), this.waitForBufferFill);
			this.waitForBufferKeyFrame = props.getPropertyBoolean(LivePlayerStrings.decode("", -11 - 34), this.waitForBufferKeyFrame);
			this.behindDropDFrames = props.getPropertyInt(LivePlayerStrings.decode("", 395 / 66), this.behindDropDFrames);
			this.behindDropPFrames = props.getPropertyInt(LivePlayerStrings.decode("", -39 - 13), this.behindDropPFrames);
			this.behindDropKFrames = props.getPropertyInt(LivePlayerStrings.decode("", 454 / 113), this.behindDropKFrames);
			// The audio drop threshold starts from the key-frame threshold, so it follows that
			// setting unless its own property is set.
			this.behindDropAudio=this.behindDropKFrames;
			this.behindDropAudio= props.getPropertyInt(LivePlayerStrings.decode("", 55 * 23), this.behindDropAudio);
			this.maximumLiveLatency = props.getPropertyInt(LivePlayerStrings.decode("", -24 - -41), this.maximumLiveLatency);
			
			this.sendOriginalTimecodes = props.getPropertyBoolean(LivePlayerStrings.decode("", 80 + 14),this.sendOriginalTimecodes);
			
	    	this.referenceWritePacketSizeThreshold = props.getPropertyInt(LivePlayerStrings.decode("", 913 / 179),this.referenceWritePacketSizeThreshold);
	    	this.referenceWrite = props.getPropertyBoolean(LivePlayerStrings.decode("", 53 - 17),this.referenceWrite);
	    	this.burstCheck = props.getPropertyBoolean(LivePlayerStrings.decode("", 8 - -58),this.burstCheck);
    	
			// Per-packet timecode logging is on when its property is set or when debug logging is
			// enabled for this class.
			if(props.getPropertyBoolean(LivePlayerStrings.decode("", 842 / 180), false) || this.isDebugLog)
				this.timecodeDebug = new PacketTimecodeDebug();
		}
	}

	/**
	 * Tests whether a video frame byte passes a frame-type mask: bits 4 and 5 give the frame type,
	 * and bit (type-1) of the mask must be set.
	 */
	protected boolean testVideoFrame(int videoFrame,int packetVideoFrame)
	{
		// Example: frame byte 0x27 gives type 2 and bit value 2; mask 3 passes it, mask 1 rejects
		// it, and a key frame byte 0x17 passes mask 1.
		return (videoFrame & (1 << ((packetVideoFrame & 0x30) >> 4)-1)) != 0;
	}

	/**
	 * Grows workBuffer to at least minSize; it never shrinks, so a later smaller chunk size keeps
	 * the larger buffer.
	 */
	protected void checkWorkBuffer(int minSize)
	{
		boolean resize=false;
		if(workBuffer==null)
			resize=true;
		else if(workBuffer.length<minSize)
			resize=true;

		if(resize)
			workBuffer = new byte[minSize];
	}

	/**
	 * Builds a two-byte video packet whose first byte has frame-type nibble 5 with the codec from
	 * firstByte, and whose second byte is 0 for the start marker or 1 for the end marker.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream,int firstByte,boolean startRequest)
	{
		try
		{
			AMFPacket packet = new AMFPacket(9,stream.getSrc(),2);
			byte[] data = new byte[2];
			// Example: firstByte 0x17 gives first byte 0x57.
			data[0] = (byte)(0x50 | (firstByte & 0xf));
			data[1] = (byte)(startRequest?0:1);
			packet.addData(data,0,data.length);
			return packet;
		}
		catch(LivePlayerArrayOutOfBoundsException e){}
		return null;
	}
	
	/**
	 * Snapshot mode for playLen of 0: sends play start, metadata, the stream's latest key frame
	 * with codec config, an empty audio packet and, for codec 7 or 12, a closing five-byte video
	 * packet, then a play status and play stop. Every packet is stamped timecode 0, and setting
	 * playlistEnd makes later calls write nothing.
	 */
	protected int playKeyFrame(IMediaStream stream,OutputStream output,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj, long outLen[])
	{
		int written = 0;
	
		if(!this.stream.getParent().isOpen())
			return 0;
		
		if(playlistEnd)
			return 0;
		
		// Marks where this call's packets start so the burst markers wrap only what it writes.
		startPacketsSent = this.packetsSent;
		
		synchronized(lock)
		{
			int lasttc=0;

			Client client = (Client)this.stream.getParent().getClient();
			int outChunkSize = client.getSendChunkSize();
			
			checkWorkBuffer(outChunkSize);

			// Capability checks are redone on each snapshot call because the client may change
			// between plays.
			this.isEnhancedSeekCapable = this.isEnhancedSeekCapable(this.stream.getParent());
			
			if(this.burstCheck)
				this.isBurstCapable = this.isBurstCapable(this.stream.getParent());

			AMFPacket lastPacket=null;

			// With no key frame buffered yet nothing is written and playlistEnd stays false, so a
			// later call tries again.
			if((lastPacket = this.getLastKeyFrame(stream)) != null)
			{
				int videoCodec = FLVUtils.getVideoCodec(lastPacket.getFirstByte());
				long tc=0;

				// A play stop left over from an earlier play is sent before the new play start;
				// sendPlayStop is then armed for this play's own stop.
				if(!sentPlayStart)
				{
					if(sendPlayStop)
					{
						written += this.stream.getParent().sendPlayStop(output,tc,this.stream.getParent().getName());
						sendPlayStop = false;
					}

					written += this.stream.getParent().sendLivePlayStart(output,this.stream.getParent().getName(),tc,firstPacketTC);
					sentPlayStart = true;
					
					sendPlayStop = true;
					
		            this.stream.getParent().setSendPlayStopLogEvent(true);
					WMSLoggerFactory.putGlobalLogValue(LivePacketSorterFactoryStrings.decode(728 / 175, ""),new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(),LivePacketSorterFactoryStrings.decode(48 - 11, ""),LivePacketSorterFactoryStrings.decode(794 / 249, ""),200,this.stream.getParent().getName());
					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(),this.playStart,this.playLen,this.playTransition);

					dataObj.setNew(true);
					audioObj.setNew(true);
					videoObj.setNew(true);
				}

				// sendFirstKeyFrame is true after construction or reset, so the snapshot is sent
				// at most once per reset.
				if(sendFirstKeyFrame)
				{
					// Metadata from the provider goes out as a data function, then each packet's
					// AMF list is parsed and sent as a type-18 packet; an unparsable or empty
					// packet is skipped. When an application property is set, an extra item may be
					// put at the front of the list depending on the client's version string or
					// profile property.
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if(metaDataProvider!=null)
					{
						List<AMFPacket> metaPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaPackets,0);
						if(metaPackets.size()>0)
						{
							ResponseFunction func = new ResponseFunction(this.stream.getParent().getClient(),this.stream.getParent().getRespAMFDataObj());
							func.createSeekMessage(LivePacketSorterFactoryStrings.decode(-35 - 36, ""));
							func.setSrc(this.stream.getParent().getSrc());
							func.setType(18);
							func.setTimecode(tc);
							AMFDataObj keepAliveParms = new AMFDataObj();
							keepAliveParms.put(LivePacketSorterFactoryStrings.decode(114 + 61, ""), new AMFDataItem(LivePacketSorterFactoryStrings.decode(639 / 211, "")));
							func.addBody(keepAliveParms);
							written += func.write(output,true,outChunkSize);

							for(AMFPacket metaPacket : metaPackets)
							{
								AMFDataList onMetaDataList = null;
								ByteBuffer data = metaPacket.getDataBuffer();
								if (data != null && data.limit() > 0)
								{
									try
									{
										onMetaDataList = new AMFDataList(data);
									}
									catch (Exception e)
									{}
								}

								if (onMetaDataList != null)
								{
									if (this.stream.getParent().getStreams().getAppInstance().getProperties()
											.getPropertyBoolean(LivePacketSorterFactoryStrings.decode(33 * 45, ""), false))
									{
										String includeFlashVer = this.stream.getParent().getStreams().getAppInstance().getProperties()
												.getPropertyStr(LivePacketSorterFactoryStrings.decode(58 - 51, ""), "");
										String flashVer = client.getFlashVer();
										String profileId = client.getProperties().getPropertyStr(LivePacketSorterFactoryStrings.decode(234 / 73, ""), "");
										if (!includeFlashVer.isEmpty())
										{
											if (includeFlashVer.endsWith(""))
											{
												if (flashVer.startsWith(includeFlashVer.substring(0, includeFlashVer.length()-1)))
													onMetaDataList.add(0, new AMFDataItem(LivePacketSorterFactoryStrings.decode(118 / 32, "")));
											}
											else
											{
												if (flashVer.equals(includeFlashVer) || profileId.equals(includeFlashVer))
													onMetaDataList.add(0, new AMFDataItem(LivePacketSorterFactoryStrings.decode(49 - 46, "")));
											}
										}
										else
											WMSLoggerFactory.getLogger(null).error(LivePacketSorterFactoryStrings.decode(476 / 76, ""));
									}
									byte b[] = onMetaDataList.serialize();
									AMFPacket dataPacket = new AMFPacket(18, 0, b.length);
									dataPacket.addData(b, 0, b.length);
									written+=packetOutput(output, this.stream.getParent(), dataPacket, tc, dataObj, workBuffer, outChunkSize);								
								}
							}

						}
					}
					
					// The codec config packet is requested for the key frame's timecode; the seek
					// markers are only sent when that config step ran this time.
					boolean didSendVideoCodecConfig = false;
					if(sendFirstVideoFrame)
					{
						AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(lastPacket.getAbsTimecode());
						if(videoConfigPacket!=null)
						{
							written+=packetOutput(output, this.stream.getParent(), videoConfigPacket, tc, videoObj, workBuffer, outChunkSize);
						}
						sendFirstVideoFrame = false;
						didSendVideoCodecConfig = true;
					}

					if(didSendVideoCodecConfig && this.isEnhancedSeekCapable)
						written+=packetOutput(output, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(),lastPacket.getFirstByte(),true), lasttc, videoObj, workBuffer, outChunkSize);

					// The key frame counts toward the video byte and packet totals in outLen[2]
					// and outLen[3].
					outLen[2]+=lastPacket.getSize();outLen[3]++;
					written+=packetOutput(output, this.stream.getParent(), lastPacket, tc, videoObj, workBuffer, outChunkSize);					

					if(didSendVideoCodecConfig && this.isEnhancedSeekCapable)
						written+=packetOutput(output, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(),lastPacket.getFirstByte(),false), lasttc, videoObj, workBuffer, outChunkSize);					

					AMFPacket audioPacket = new AMFPacket(8,stream.getSrc(),0);
					if(audioPacket!=null)
					{
						outLen[0]+=0;outLen[1]++;
						written+=packetOutput(output, this.stream.getParent(), audioPacket, tc, audioObj, workBuffer, outChunkSize);
						audioObj.setNew(true);
					}

					// The closing five-byte video packet has first byte 23 (16 plus 7) whatever
					// the codec, for both codec 7 and 12.
					if(videoCodec==7 || videoCodec==12)
					{
						AMFPacket videoPacket = new AMFPacket(9,stream.getSrc(),5);
						if(videoPacket!=null)
						{
							outLen[2]+=5;outLen[3]++;
							byte[] data = new byte[5];
							data[0] = 23;
							data[1] = 2;
							data[2] = 0;
							data[3] = 0;
							data[4] = 0;
							videoPacket.addData(data,0,data.length);
							written+=packetOutput(output, this.stream.getParent(), videoPacket, tc, videoObj, workBuffer, outChunkSize);
						}		
					}

					if(this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(),LivePacketSorterFactoryStrings.decode(607 / 102, ""),LivePacketSorterFactoryStrings.decode(49 * 49, ""),200,this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}

					// The stop log event fires only if a play start armed it, so a stop is logged
					// once per start.
					written += this.stream.getParent().sendPlayStatus(output,tc,2,0,0);
					written += this.stream.getParent().sendPlayStop(output,tc,this.stream.getParent().getName());

					sendPlayStop = false;
					sendFirstKeyFrame = false;
				}

				// Reached only when a key frame was found, whether or not the snapshot was sent in
				// this call.
				playlistEnd = true;
			}
		}

		// The burst end is written only if packetOutput wrote at least one packet in this call.
		if(startPacketsSent!=this.packetsSent)
			this.sendBurstEnd(output, this.stream.getParent());
		
		return written;
	}
	
	/**
	 * Returns the source's buffered packet list, or null if the source throws
	 * LivePlayerArrayOutOfBoundsException.
	 */
	@SuppressWarnings("unchecked")
	protected List<AMFPacket> getPlayPackets(IMediaStream stream)
	{
		try
		{
			return stream.getPlayPackets();
		}
		catch (LivePlayerArrayOutOfBoundsException e){}
		return null;
	}
	
	/**
	 * Returns the source's latest buffered video key frame, or null on
	 * LivePlayerArrayOutOfBoundsException.
	 */
	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		try
		{
			return stream.getLastKeyFrame();
		}
		catch (LivePlayerArrayOutOfBoundsException e){}
		return null;
	}

	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		try
		{
			return stream.getLastPacket();
		}
		catch (LivePlayerArrayOutOfBoundsException e){}
		return null;
	}

	/**
	 * Scans from the newest packet back and returns the absolute timecode of the newest audio
	 * packet in [0] and the newest video packet in [1], each -1 if none exists.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> playPackets)
	{
		AMFPacket packet;
		long packetTC;
		int packetType;
		long outTC[] = new long[2];

		outTC[0] = -1;
		outTC[1] = -1;
		
		for(int i=playPackets.size()-1;i>=0;i--)
		{
			packet = playPackets.get(i);
			packetType = packet.getType();
			packetTC = packet.getAbsTimecode();

			if(packetType==8)
			{
				if(outTC[0]==-1)
					outTC[0]=packetTC;
			}
			else if(packetType==9)
			{
				if(outTC[1]==-1)
					outTC[1]=packetTC;
			}
			
			// Stops as soon as both kinds are found, so only the tail of the list is read in the
			// usual case.
			if(outTC[0]>=0 && outTC[1]>=0)
				break;
		}
		return outTC;
	}

	/**
	 * Plays the current source, then, if that pass reached a pending switch point, renames the
	 * output stream, moves lastSeq to the target's key frame and plays the target in the same call
	 * so no gap is left.
	 */
	protected int playAll(IMediaStream stream,OutputStream output,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj, long outLen[])
	{
		int written=0;

		startPacketsSent = this.packetsSent;
		
		// This pass is what sets switchTimecodeFound when the current stream reaches the switch
		// timecode.
		written+=playAllInternal(stream, output, audioObj, videoObj, dataObj, outLen);
			
		LivePlayerSwitch livePlayerSwitch = null;
		IMediaStream switchStream = null;

		if((livePlayerSwitch = this.liveSwitch.get())!=null)
		{
			if(livePlayerSwitch.switchTimecodeFound)
			{
				this.sendPlaySwitch = true;
				this.sendFirstAudioFrame = true;
				this.sendFirstVideoFrame = true;
				// switchVideoKeyFrameSeq is one less than the target key frame's sequence, so the
				// next pass resumes exactly at that key frame.
				this.lastSeq = livePlayerSwitch.switchVideoKeyFrameSeq;
				
				((MediaStream)this.stream.getParent()).setJustName(livePlayerSwitch.getName());
				
				// The source is looked up again under the new name, which is now the switch
				// target.
				switchStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				
				this.stream.getParent().getPlayer().switchPlay();				
				
				this.liveSwitch.set(null);
			}
		}

		// The second pass shares this call's burst bracket and outLen totals.
		if(switchStream!=null)		
			written+=playAllInternal(switchStream, output, audioObj, videoObj, dataObj, outLen);

		if(startPacketsSent!=this.packetsSent)
			this.sendBurstEnd(output, this.stream.getParent());
		
		return written;
	}
	
	/**
	 * Continuous mode: picks the start index in the source buffer, measures client lag to choose a
	 * frame filter and audio drop, advances any pending switch, then writes each packet with
	 * rebased timecodes and stores a LiveTracker for the batch. Returns the bytes written.
	 */
	@SuppressWarnings("unchecked")
	protected int playAllInternal(IMediaStream stream,OutputStream output,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj, long outLen[])
	{
		int written=0;

		int i;
		long lastSentSeq = -1;
		int videoFrame;
		int videoCodec;

		if(!this.stream.getParent().isOpen())
			return 0;
		
		if(playlistEnd)
			return 0;

		boolean receiveAudio,receiveVideo;

		int receiveVideoFPS,outChunkSize;

		// The receive flags are read together under the parent stream's monitor so the three
		// values belong to one setting.
		synchronized(this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}		
				
		long nowTimecode = System.currentTimeMillis();

		// Logs the wall-clock gap between successive calls when timecode debugging is on.
		if(this.timecodeDebug !=null)
		{
			long logDebugDiffMillis = 0;
			if(this.timecodeDebug.lastLogMillis>=0)
				logDebugDiffMillis = nowTimecode - this.timecodeDebug.lastLogMillis;
			this.timecodeDebug.lastLogMillis = nowTimecode;
			
			String message = LivePacketSorterFactoryStrings.decode(53 * 57, "")+this.stream.getParent().getContextStr()+LivePacketSorterFactoryStrings.decode(15 * 33, "")+logDebugDiffMillis;
			if(isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(message);
			else
				WMSLoggerFactory.getLogger(null).info(message);
		}
		
		// Everything below runs under lock, so close and reset cannot change lastSeq or the flags
		// while a batch is being chosen and written.
		synchronized(this.lock)
		{
			LivePlayerSwitch livePlayerSwitch = this.liveSwitch.get();
			
			List<AMFPacket> playPackets = getPlayPackets(stream);
			
			AMFPacket lastPacket = stream.getLastKeyFrame();

			// Capability and timecode-mode checks run once after each reset, not on every call.
			if(checkStreamProperties)
			{
				this.isEnhancedSeekCapable = this.isEnhancedSeekCapable(this.stream.getParent());
				
				if(this.burstCheck)
					this.isBurstCapable = this.isBurstCapable(this.stream.getParent());

				IClient streamClient = this.stream.getParent().getClient();
		    	// A client with live repeater capabilities gets absolute timecodes from here on.
		    	if(streamClient!=null && streamClient.getLiveRepeaterCapabilities()>0)
		    		this.sendOriginalTimecodes = true;					
				
		    	checkStreamProperties = false;
			}

			Client client = (Client)this.stream.getParent().getClient();

			outChunkSize = client.getSendChunkSize();

			// Default filter and offset for this batch; they change only when a usable tracker
			// shows lag or the client asks for a lower frame rate.
			int newTCFilter=7;
			boolean newDropAudio=false;
			long newTCOffset = 0;
			// key frame picked by instantOn
			AMFPacket lastKeyFrame = null;
			// Created at the first packet actually written in this batch; its trackerSeq also
			// gives the start marker on the first send.
			LiveTracker newLiveTracker = null;

			// The write listener supplies the last acknowledged tracker for lag and the pending
			// tracker that this batch's LiveTracker goes into.
			ClientWriteListener clientWriteListener = client.getWriteListener();
			
			// Tracker info is keyed per source id so several streams on one client keep separate
			// trackers.
			String trackerKey = LivePacketSorterFactoryStrings.decode(-30 - -46, "")+this.stream.getParent().getSrc(); 

			findPacketSend:
			{
				int totalPackets = playPackets.size();
			
				// An empty buffer writes nothing and turns off instant-on for later calls unless
				// waitForBufferFill is set.
				if(totalPackets==0)
				{
					bufferEmptyOnce = true;
					break findPacketSend;				
				}

				AMFPacket firstPacket = playPackets.get(0);
				
				// Initial buffering: on the first call the wall-clock start is noted; until
				// minBufferTime of wall time has passed the batch is held back while the buffered
				// span is shorter than minBufferTime. After that the hold is dropped unless
				// waitForBufferKeyFrame keeps it.
				if(this.waitForBufferFill && this.sendFirstKeyFrame)
				{
					boolean doneBuffering = true;
					// Example: buffer time 3000 and latency cap 8000 give 3000; a buffer spanning
					// 2000 ms is held until it reaches 3000 ms or 3000 ms of wall time pass.
					long minBufferTime = Math.min(this.stream.getParent().getBufferTime(), this.maximumLiveLatency);
					// The first call only records the start time and keeps doneBuffering true, so
					// the span check still runs.
					if(this.waitForBufferFillStarTime==-1)
						this.waitForBufferFillStarTime = nowTimecode;
					else if(nowTimecode - this.waitForBufferFillStarTime > minBufferTime )
					{
						if(!this.waitForBufferKeyFrame)
							doneBuffering = false;
					}
					if(doneBuffering)
					{
						if(minBufferTime>0)
						{
							AMFPacket lastPacketT = playPackets.get(totalPackets-1);
							if(lastPacketT.getAbsTimecode() - firstPacket.getAbsTimecode() < minBufferTime)
								break findPacketSend;	
	
							// With waitForBufferKeyFrame and no key frame yet, the wait continues
							// once more than two video packets are buffered.
							if(this.waitForBufferKeyFrame && lastPacket==null)
							{
								int keyFrames = 0;
								for(i=0;i<totalPackets;i++)
								{
									if(playPackets.get(i).getType()==9)
									{
										keyFrames++;
										if(keyFrames>2)
											break;
									}
								}
								if(keyFrames>2)
									break findPacketSend;
							}						
						}
					}
				}

				// Resume index is lastSeq minus the first buffered sequence plus one; for example
				// first seq 100 and lastSeq 104 give index 5, the packet with seq 105.
				long lastSeq=firstPacket.getSeq();
				if(this.lastSeq == -1)
					i=0;
				else
					i=(int)(this.lastSeq-lastSeq+1);
				
				// A lastSeq older than the whole buffer gives a negative index; playback restarts
				// at the oldest packet and the gap check below sets waitForKeyFrame.
				if(i<0)
					i=0;
				
				// Nothing newer than lastSeq is buffered, so this batch writes nothing.
				if(i>=totalPackets)
					break findPacketSend;	

				// Instant-on: instead of starting at the oldest packet, the first send starts near
				// the newest data, about one buffer time back and at a key frame.
				if((!bufferEmptyOnce || this.waitForBufferFill) && this.instantOn && sendFirstKeyFrame)
				{
					int firstSeq = -1;
					long lastTimecode=-1;
					AMFPacket packet = null;
					int packetType = 0;
					long audioTC;

					// trackerBufferTime is set to the span between the newest packet and each
					// earlier one until the start point is fixed, so it ends up as the span kept
					// behind the newest packet.
					trackerBufferTime = 0;
					
					// This local value, the client buffer time, hides the instantOnBufferTime
					// field; the field is still used below through this.
					long instantOnBufferTime = this.stream.getParent().getBufferTime();
					
					// Walks back from the newest packet over audio and video only; data packets do
					// not affect the start point.
					for(i=totalPackets-1;i>=0;i--)
					{
						packet = playPackets.get(i);
						packetType = packet.getType();
						if(packetType==9 || packetType==8)
						{
							audioTC = packet.getAbsTimecode();
							if(lastTimecode==-1)
								lastTimecode = audioTC;
							else 
							{
								if(firstSeq==-1)
									trackerBufferTime = lastTimecode - audioTC;

								// The start point is first fixed at the packet where the span from
								// the newest packet exceeds the client buffer time.
								if(firstSeq==-1 && (lastTimecode-audioTC) > instantOnBufferTime)
									firstSeq = i;
							}

							if(packetType==9)
							{
								boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
								// On clients with enhanced seek the scan goes on back to a key
								// frame beyond the buffer time, and past further key frames until
								// the span reaches the instantOnBufferTime field when that is
								// positive; the frames between it and the live point are replayed
								// later.
								if(this.isEnhancedSeekCapable)
								{
									if(firstSeq!=-1 && isKeyFrame)
									{
										lastKeyFrame = packet;
										firstSeq = i;
										if(this.instantOnBufferTime<=0 || (lastTimecode-audioTC) >= this.instantOnBufferTime)
											break;
									}
								}
								else if(isKeyFrame)
								{
									lastKeyFrame = packet;
									firstSeq = i;
								}
							}
							// Without enhanced seek the scan stops at whichever comes first, the
							// newest key frame or the buffer-time point.
							if(!this.isEnhancedSeekCapable && firstSeq!=-1)
								break;
						}
					}

					// If no start point was found the whole buffer is sent.
					if(firstSeq<0)
						firstSeq=0;

					i=firstSeq;
				}

				// Starting at index 0 after an earlier send with a sequence gap means packets were
				// lost, so video waits for a key frame.
				if(i==0 && this.lastSeq!=-1 && playPackets.get(i).getSeq()!=this.lastSeq+1)
					waitForKeyFrame = true;

				ClientResponseTracker lastTracker = clientWriteListener.getLastTracker();
				LiveTracker lastLiveTracker = lastTracker==null?null:(LiveTracker)lastTracker.getInfo(trackerKey);

				// The lag is measured only if the acknowledged tracker belongs to this play
				// (trackerSeq at least trackerStartSeq) and a batch has been sent since the reset.
				if(lastLiveTracker!=null && this.lastSentLiveTracker!=null && lastLiveTracker.trackerSeq >= this.trackerStartSeq)
				{
					long lastTrackerSent = lastTracker.getSent();
					long lastTrackerSize = lastTracker.getSize();
					// Estimates the timecode the client has received by scaling the tracker's
					// timecode span by its acknowledged byte share; for example firstTC 1000,
					// lastTC 2000 and 500 of 1000 bytes acknowledged give 1500.
					long sentTC = lastLiveTracker.firstTC + ((lastLiveTracker.lastTC-lastLiveTracker.firstTC) * lastTrackerSent / lastTrackerSize);
					// Lag is the newest timecode handed out minus the received estimate minus the
					// intended instant-on buffer; for example 5000 - 1500 - 200 = 3300, which with
					// the defaults drops audio and sets the filter to 0.
					long diffTC = this.lastSentLiveTracker.lastTC - sentTC - this.trackerBufferTime;

					newTCOffset = diffTC;
				
					// The thresholds apply from the highest down, so only the strongest matching
					// filter is chosen.
					if(!this.disableLowBandwidthThrottling)
					{
						if(diffTC>behindDropAudio)
							newDropAudio = true;
						if(diffTC>behindDropKFrames)
							newTCFilter = 0;
						else if(diffTC>behindDropPFrames)
							newTCFilter = 1;
						else if(diffTC>behindDropDFrames)
							newTCFilter = 3;
					}
					// Filter changes are logged at debug level with the lag values behind them.
					if(lastTCFilter!=newTCFilter)
					{
						WMSLoggerFactory.getLogger(LivePlayer.class).debug(LivePacketSorterFactoryStrings.decode(382 / 67, "")+trackerKey+LivePacketSorterFactoryStrings.decode(364 / 71, "")+lastTCFilter+""+newTCFilter+LivePacketSorterFactoryStrings.decode(58 - 3, "")+diffTC+LivePacketSorterFactoryStrings.decode(26 + 33, "")+this.lastSentLiveTracker.lastTC+LivePacketSorterFactoryStrings.decode(99 / 31, "")+lastLiveTracker.lastTC+LivePacketSorterFactoryStrings.decode(23 * 47, "")+trackerBufferTime+LivePacketSorterFactoryStrings.decode(15 * 55, "")+lastTC);							
					}

					lastTCFilter = newTCFilter;
				}
			
				// The offset is reset to 0 when no usable tracker exists, so a stale lag is not
				// reported.
				this.lastTCOffset = newTCOffset;

				// A receive frame rate of -2 drops the third frame type and -3 keeps only key
				// frames, unless lag has already chosen a stricter filter; -3 also waits for a key
				// frame.
				if(receiveVideoFPS<-1)
				{
					if(receiveVideoFPS==-2 && newTCFilter==7)
						newTCFilter = 3;
					else if(receiveVideoFPS==-3 && (newTCFilter==7 || newTCFilter==3))
					{
						newTCFilter = 1;
						waitForKeyFrame = true;
					}
				}

				// Timecode gap, in milliseconds, within which the two streams count as aligned and
				// the switch needs no offset.
				long diffTime = 300;
				
				// Switch preparation runs over several calls: decide the timecode offset, choose
				// where to start reading the target buffer, then find a target key frame and the
				// timecode in this stream at which to cross.
				if(livePlayerSwitch!=null)
				{
					IMediaStream ms = this.stream.getParent().getStreams().getStream(livePlayerSwitch.getName());

					List<AMFPacket> switchPlayPackets = null;
					if(ms!=null)
						switchPlayPackets = ms.getPlayPackets();
					
					// switchMode -1 means not decided; transition 12 forces mode 1, which here
					// leaves the offset at 0 because diff is never computed.
					if(livePlayerSwitch.switchMode==-1)
					{
						if(livePlayerSwitch.getPlayerTransition()==12)
							livePlayerSwitch.switchMode = 1;
					
						long switchAudioTime = -1;
						long switchVideoTime = -1;
						boolean checkAudio = false;
						boolean checkVideo = false;
						long diff = 0;
						
						if(livePlayerSwitch.switchMode==-1)
						{
							int switchMode = 1;
							
							if(switchPlayPackets!=null && switchPlayPackets.size()>0)
							{
					 			// The gap between the streams is taken from their newest audio and
					 			// newest video timecodes, using the smaller of the two when both
					 			// exist; for example a video gap of -120 and an audio gap of 400
					 			// give -120, within 300, so mode 0.
					 			long times[] = this.getLastPacketTimecodes(playPackets);
								long switchTimes[] = this.getLastPacketTimecodes(switchPlayPackets);
								
								if(times[0]>=0 && switchTimes[0]>=0)
								{
									checkAudio = true;
									switchAudioTime = switchTimes[0] - times[0];
								}

								if(times[1]>=0 && switchTimes[1]>=0)
								{
									checkVideo = true;
									switchVideoTime = switchTimes[1] - times[1];
								}
								
								if(checkAudio && checkVideo)
								{
									if(Math.abs(switchVideoTime) < Math.abs(switchAudioTime))
										diff = switchVideoTime;
									else
										diff = switchAudioTime;
								}
								else if(checkVideo)
									diff = switchVideoTime;
								else
									diff = switchAudioTime;
								
								if(Math.abs(diff)<=diffTime)
									switchMode = 0;
							}
							
							livePlayerSwitch.switchMode = switchMode;
						}
						
						// Mode 0 crosses at matching timecodes; mode 1 adds the measured gap when
						// mapping the target key frame back to this stream's timeline.
						switch(livePlayerSwitch.switchMode)
						{
							case 0:
								livePlayerSwitch.switchTimecodeOffset = 0;
								break;

							case 1:
								livePlayerSwitch.switchTimecodeOffset = diff;
								break;
						}
						
					}
					
					// Only on the first attempt: the timecode span still to be sent from this
					// stream (index i to the end) is measured, and the target buffer is entered
					// the same span back from its newest audio or video packet.
					if(livePlayerSwitch.lastSeq==-1)
					{
						if(switchPlayPackets!=null)
						{
							int totalSwitchPackets = switchPlayPackets.size();
							
							if(totalSwitchPackets>0)
							{
								long lastSwitchAudioTime = -1;
								long firstSwitchAudioTime = -1;
								long lastSwitchVideoTime = -1;
								long firstSwitchVideoTime = -1;
								for(int j=i;j<totalPackets;j++)
								{
									AMFPacket packet = playPackets.get(j);
									int packetType = packet.getType();
									long tmpLastTC = packet.getAbsTimecode();
									if(packetType==8)
									{
										if(firstSwitchAudioTime==-1)
											firstSwitchAudioTime = tmpLastTC;
										lastSwitchAudioTime = tmpLastTC;
									}
									else if(packetType==9)
									{
										if(firstSwitchVideoTime==-1)
											firstSwitchVideoTime = tmpLastTC;
										lastSwitchVideoTime = tmpLastTC;
									}
								}

								// The larger of the audio and video spans is used; a kind with no
								// packets gives 0 for its span.
								long lastPacketTimeDiff = Math.max(lastSwitchVideoTime-firstSwitchVideoTime, lastSwitchAudioTime-firstSwitchAudioTime);
								
								long seekSwitchAudioTime = -1;
								long seekSwitchVideoTime = -1;
								int startSwitchfirstSeq=-1;
								for(int j=totalSwitchPackets-1;j>=0;j--)
								{
									AMFPacket packet = switchPlayPackets.get(j);
									int packetType = packet.getType();
									long tmpLastTC = packet.getAbsTimecode();
									if(packetType==8)
									{
										if(seekSwitchAudioTime==-1)
											seekSwitchAudioTime = tmpLastTC;
										else if(seekSwitchAudioTime - tmpLastTC >= lastPacketTimeDiff)
										{
											startSwitchfirstSeq=j;
											break;
										}
									}
									else if(packetType==9)
									{
										if(seekSwitchVideoTime==-1)
											seekSwitchVideoTime = tmpLastTC;
										else if(seekSwitchVideoTime - tmpLastTC >= lastPacketTimeDiff)
										{
											startSwitchfirstSeq=j;
											break;
										}
									}
								}
								if(startSwitchfirstSeq<0)
									startSwitchfirstSeq=0;
								livePlayerSwitch.lastSeq = switchPlayPackets.get(startSwitchfirstSeq).getSeq();
							}
						}
					}
					// The target buffer is read onward from the chosen point, and each key frame
					// found sets the key frame to resume at and the crossing timecode; the last
					// key frame in the scan wins, and once one is set later calls skip this
					// search.
					if(livePlayerSwitch.lastSeq>=0 && livePlayerSwitch.switchVideoKeyFrameSeq<0 && switchPlayPackets!=null)
					{
						int switchTotalPackets = switchPlayPackets.size();
						if(switchTotalPackets>0)
						{
							long switchLastSeq=switchPlayPackets.get(0).getSeq();
							int j;
							// lastSeq is at least 0 here, so the index is always computed from it;
							// a result below 0 starts at the first target packet.
							if(livePlayerSwitch.lastSeq==-1)
								j=0;
							else
								j=(int)(livePlayerSwitch.lastSeq-switchLastSeq+1);
							
							if(j<0)
								j=0;
	
							if(j<switchTotalPackets)
							{
								for(;j<switchTotalPackets;j++)
								{
									AMFPacket packet = switchPlayPackets.get(j);

									long tmpLastSeq = packet.getSeq();
									int packetType = packet.getType();
									livePlayerSwitch.lastSeq = tmpLastSeq;
									if(packetType==9 && FLVUtils.isVideoKeyFrame(packet))
									{
										long tmpLastTC = packet.getAbsTimecode();
										livePlayerSwitch.switchVideoKeyFrameSeq = tmpLastSeq-1;
										livePlayerSwitch.switchTimecodeTarget = tmpLastTC+livePlayerSwitch.switchTimecodeOffset;
									}
								}
							}
						}
 
					}						
				}

				// Re-enabling video after playback started must wait for a key frame; disabling
				// only updates the remembered setting.
				if(!sendFirstKeyFrame)
				{
					if(lastReceiveVideo != receiveVideo)
					{
						if(receiveVideo)
							waitForKeyFrame = true;
						lastReceiveVideo = receiveVideo;
					}
				}				
				
				// The buffer is sized once before the loop because every packet in this batch uses
				// the same chunk size.
				this.checkWorkBuffer(outChunkSize);
				for(;i<totalPackets;i++)
				{
					AMFPacket packet = playPackets.get(i);
					AMFObj obj = null;
					
					long tmpLastTC = packet.getAbsTimecode();
					long curTC=0;
					int Packetlen=0;

					int packetType = packet.getType();
					
					// When this stream's video reaches the crossing timecode the batch stops
					// before that packet, and playAll takes over with the target stream.
					if(livePlayerSwitch!=null && packetType==9 && livePlayerSwitch.switchVideoKeyFrameSeq>=0 && tmpLastTC >= livePlayerSwitch.switchTimecodeTarget && !livePlayerSwitch.switchTimecodeFound)
					{
						livePlayerSwitch.switchTimecodeFound = true;
						break;
					}

					switch(packetType)
					{
						case 8:
							if(receiveAudio && !newDropAudio)
							{
								// The first packet sent of any type sets the timecode base, so it
								// goes out at 0.
								if(firstPacketTC==-1)
								{
									curTC = 0;
									firstPacketTC = tmpLastTC;
								}
								else
									curTC = tmpLastTC - firstPacketTC;

								if(this.sendOriginalTimecodes)
									curTC = tmpLastTC;							
								
								// Audio older than the base would get a negative timecode and is
								// skipped; data packets below are clamped to 0 instead.
								if(curTC<0)
									break;
								
								obj = audioObj;
								lastTC = curTC;
								lastAudioTC = curTC;
								Packetlen=packet.getSize();
								outLen[0]+=Packetlen;outLen[1]++;
							}
							break;
						case 9:
							videoFrame = packet.getFirstByte();
							videoCodec = FLVUtils.getVideoCodec(videoFrame);
							
							// Video of codec 7 or 12 passes even with video turned off, in
							// truncated form below.
							if(receiveVideo || videoCodec==7 || videoCodec==12)
							{
								boolean sendVideo = false;
								if(newTCFilter==7)
									sendVideo = true;
								else
									sendVideo = this.testVideoFrame(newTCFilter,videoFrame);

								if(sendVideo)
								{
									// While waiting, every non-key frame is skipped without
									// updating lastTC; the first key frame ends the wait.
									if(waitForKeyFrame)
									{
										if(FLVUtils.isVideoKeyFrame(packet))
										{
											WMSLoggerFactory.getLogger(LivePlayer.class).debug(LivePacketSorterFactoryStrings.decode(59 * 7, ""));
											waitForKeyFrame = false;
										}
										else
											break;
									}

									if(firstPacketTC==-1)
									{
										curTC = 0;
										firstPacketTC = tmpLastTC;
									}
									else
										curTC = tmpLastTC - firstPacketTC;

									if(this.sendOriginalTimecodes)
										curTC = tmpLastTC;
									
									if(curTC<0)
										break;
								
									obj = videoObj;
									lastTC = curTC;
									lastVideoTC = curTC;
				
									// With video off, a copy cut to at most five bytes is sent, so
									// the original buffered packet is not altered.
									if(!receiveVideo && (videoCodec==7 || videoCodec==12))
									{
										int truncLen = Math.min(packet.getSize(),5);										
										packet = packet.clone();
										packet.truncatePacket(truncLen);
									}									
										
									Packetlen = packet.getSize();
									outLen[2]+=Packetlen;outLen[3]++;
								}
								else
								{
									// Frames removed by the filter are counted in outLen[6] and
									// outLen[7] and not written.
									Packetlen = packet.getSize();
									outLen[6]+=Packetlen;outLen[7]++;
								}
							}
							break;
						case 15:
						case 18:
							if(firstPacketTC==-1)
							{
								curTC = 0;
								firstPacketTC = tmpLastTC;
							}
							else
								curTC = tmpLastTC - firstPacketTC;
							
							if(this.sendOriginalTimecodes)
								curTC = tmpLastTC;							

							if(curTC<0)
								curTC = 0;
							
							obj = dataObj;
							lastTC = curTC;
							lastDataTC = curTC;
							outLen[4]+=packet.getSize();outLen[5]++;
							break;
						default:
							WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(LivePacketSorterFactoryStrings.decode(51 * 5, "")+packet.getType());
							break;
					}
					
					// Only packets with a counted size feed the 8-slot size ring; data and empty
					// packets are left out.
					if(Packetlen>0)
					{
						avgPacketSizeTotal-=this.avgPacketSizes[(int)(this.avgPacketSizeCount%this.avgPacketSizes.length)];
						avgPacketSizeTotal+=Packetlen;
						this.avgPacketSizes[(int)(this.avgPacketSizeCount%this.avgPacketSizes.length)] = Packetlen;
						this.avgPacketSizeCount++;
					}
					
					// obj is set only when the packet passed its type's checks; everything below
					// writes that packet together with any preceding setup.
					if(obj!=null)
					{
						// Play start goes out with the first packet written, reporting
						// firstPacketTC as the start offset, or 0 with absolute timecodes.
						if(!sentPlayStart)
						{
							if(sendPlayStop)
							{
								written += this.stream.getParent().sendPlayStop(output,curTC,this.stream.getParent().getName());
								sendPlayStop = false;
							}

							written += this.stream.getParent().sendLivePlayStart(output,this.stream.getParent().getName(),curTC,this.sendOriginalTimecodes?0:firstPacketTC);
							sentPlayStart = true;

							sendPlayStop = true;
							
				            this.stream.getParent().setSendPlayStopLogEvent(true);
							WMSLoggerFactory.putGlobalLogValue(LivePacketSorterFactoryStrings.decode(57 * 53, ""),new Long(0));
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(),LivePacketSorterFactoryStrings.decode(21 * 39, ""),LivePacketSorterFactoryStrings.decode(9 + 56, ""),200,this.stream.getParent().getName());
							this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(),this.playStart,this.playLen,this.playTransition);

							dataObj.setNew(true);
							audioObj.setNew(true);
							videoObj.setNew(true);
						}
						
						// After a switch the live play-switch notice and the new source's metadata
						// go out before its first packet.
						if(sendPlaySwitch)
						{
							sendPlaySwitch = false;
							
							written += this.stream.getParent().sendLivePlaySwitch(output,stream.getName(),curTC);
							
							IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
							List<AMFPacket> metaPackets = new ArrayList<AMFPacket>();
							if(metaDataProvider!=null)
								metaDataProvider.onStreamStart(metaPackets,packet.getAbsTimecode());
							if(metaPackets.size()>0)
							{
								for(AMFPacket metaPacket : metaPackets)
									written+=packetOutput(output, this.stream.getParent(), metaPacket, curTC, dataObj, workBuffer, outChunkSize);
							}
						}

						// The batch tracker spans the absolute timecodes of the first and last
						// packets written.
						if(newLiveTracker==null)
						{
							newLiveTracker = new LiveTracker();
							newLiveTracker.firstTC = tmpLastTC;
						}
						newLiveTracker.lastTC = tmpLastTC;

						boolean didSendVideoCodecConfig = false;
						// Opening sequence: metadata handled as in the snapshot, then the
						// instant-on key frame or else the source's latest key frame, with codec
						// config and seek markers, before the current packet.
						if(sendFirstKeyFrame)
						{
							IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
							if(metaDataProvider!=null)
							{
								List<AMFPacket> metaPackets = new ArrayList<AMFPacket>();
								metaDataProvider.onStreamStart(metaPackets,packet.getAbsTimecode());
								if(metaPackets.size()>0)
								{
									ResponseFunction func = new ResponseFunction(this.stream.getParent().getClient(),this.stream.getParent().getRespAMFDataObj());
									func.createSeekMessage(LivePacketSorterFactoryStrings.decode(-56 - -46, ""));
									func.setSrc(this.stream.getParent().getSrc());
									func.setType(18);
									func.setTimecode(curTC);
									AMFDataObj keepAliveParms = new AMFDataObj();
									keepAliveParms.put(LivePacketSorterFactoryStrings.decode(32 - -22, ""), new AMFDataItem(LivePacketSorterFactoryStrings.decode(27 - -64, "")));
									func.addBody(keepAliveParms);
									written += func.write(output,true,outChunkSize);

									for(AMFPacket metaPacket : metaPackets)
									{
										AMFDataList onMetaDataList = null;
										ByteBuffer data = metaPacket.getDataBuffer();
										if (data != null && data.limit() > 0)
										{
											try
											{
												onMetaDataList = new AMFDataList(data);
											}
											catch (Exception e)
											{}
										}

										if (onMetaDataList != null)
										{
											if (this.stream.getParent().getStreams().getAppInstance().getProperties()
													.getPropertyBoolean(LivePacketSorterFactoryStrings.decode(13 * 39, ""), false))
											{
												String includeFlashVer = this.stream.getParent().getStreams().getAppInstance().getProperties()
														.getPropertyStr(LivePacketSorterFactoryStrings.decode(67 + 123, ""), "");
												String flashVer = client.getFlashVer();
												String profileId = client.getProperties().getPropertyStr(LivePacketSorterFactoryStrings.decode(53 + 99, ""), "");
												if (!includeFlashVer.isEmpty())
												{
													if (includeFlashVer.endsWith(""))
													{
														if (flashVer.startsWith(includeFlashVer.substring(0, includeFlashVer.length()-1)))
															onMetaDataList.add(0, new AMFDataItem(LivePacketSorterFactoryStrings.decode(-28 - 56, "")));
													}
													else
													{
														if (flashVer.equals(includeFlashVer) || profileId.equals(includeFlashVer))
															onMetaDataList.add(0, new AMFDataItem(LivePacketSorterFactoryStrings.decode(59 * 47, "")));
													}
												}
												else
													WMSLoggerFactory.getLogger(null).error(LivePacketSorterFactoryStrings.decode(43 * 49, ""));
											}
											byte b[] = onMetaDataList.serialize();
											AMFPacket dataPacket = new AMFPacket(18, 0, b.length);
											dataPacket.addData(b, 0, b.length);
											written+=packetOutput(output, this.stream.getParent(), dataPacket, curTC, dataObj, workBuffer, outChunkSize);								
										}
									}
								}
							}
							
							// fromInstantOn means the key frame was picked by the instant-on scan,
							// so frames between it and the current index can be replayed.
							boolean fromInstantOn = true;
							AMFPacket lastVideoPacket = null;
							
							if(lastKeyFrame!=null)
								lastVideoPacket = lastKeyFrame;
							else
							{
								fromInstantOn = false;
								lastVideoPacket = this.getLastKeyFrame(stream);
							}
								
							// With video turned off no opening key frame is sent.
							if(!receiveVideo)
								lastVideoPacket=null;

							if(lastVideoPacket!=null)
							{
								lastPacket = lastVideoPacket;
								
								// The config packet is taken at the key frame's timecode so it
								// matches the frames that follow.
								if(sendFirstVideoFrame)
								{
									AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(lastPacket.getAbsTimecode());
									if(videoConfigPacket!=null)
									{
										written+=packetOutput(output, this.stream.getParent(), videoConfigPacket, curTC, obj, workBuffer, outChunkSize);
									}
									sendFirstVideoFrame = false;
									didSendVideoCodecConfig = true;
								}

								if(didSendVideoCodecConfig && this.isEnhancedSeekCapable)
									written+=packetOutput(output, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(),lastPacket.getFirstByte(),true), curTC, obj, workBuffer, outChunkSize);

								// The opening key frame is stamped with the current packet's
								// timecode, so it shows at the start point rather than at its own
								// older time.
								outLen[2]+=lastPacket.getSize();outLen[3]++;
								written+=packetOutput(output, this.stream.getParent(), lastPacket, curTC, videoObj, workBuffer, outChunkSize);									
								videoObj.setNew(true);
								videoCodec = FLVUtils.getVideoCodec(lastPacket);
								if(this.isEnhancedSeekCapable)
								{
									// Buffer index of the key frame derived from its sequence
									// number and the first buffered sequence; out-of-range values
									// skip the replay.
									int keyFrameStartIdx = (int)(lastPacket.getSeq() - lastSeq + 1);
						
									if(fromInstantOn)
										this.waitForKeyFrame = false;
									
									if(fromInstantOn && keyFrameStartIdx>=0 && keyFrameStartIdx<totalPackets)
									{
										int videoPacketsSent = 0;
										// resend the video between the key frame and the current packet
										for(int j=keyFrameStartIdx;j<i;j++)
										{
											AMFPacket videoPacket = playPackets.get(j);
											if(videoPacket.getType()==9)
											{
												// Replayed frames of codec 7 or 12 are copied and
												// their three-byte composition offset at byte 2 is
												// increased by how far each frame lies before the
												// current packet, which keeps presentation times
												// right when all are stamped with curTC; other
												// codecs skip frame type 3.
												if((videoCodec==7 || videoCodec==12) && videoPacket.getSize()>=5)
												{
													videoPacket = videoPacket.clone(true);
													byte[] vdata = videoPacket.getData();
													// Example: current packet at 10000 and replayed
													// frame at 9800 add 200 to that frame's offset.
													long ts = packet.getAbsTimecode() - videoPacket.getAbsTimecode();
													BufferUtils.intToByteArray((int)(FLVUtils.getPtsOffSetFromDts(vdata)+ts), vdata, 2, 3);
												}
												else if(FLVUtils.getFrameType(videoPacket.getFirstByte())==3)
													continue;												
												outLen[2]+=videoPacket.getSize();outLen[3]++;
												written+=packetOutput(output, this.stream.getParent(), videoPacket, curTC, videoObj, workBuffer, outChunkSize);
												videoPacketsSent++;
											}
										}
									}
								}
								if(didSendVideoCodecConfig && this.isEnhancedSeekCapable)
									written+=packetOutput(output, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(),lastPacket.getFirstByte(),false), curTC, obj, workBuffer, outChunkSize);
								
								didSendVideoCodecConfig = false;
							}
							
							// Lag measurement from now on only uses trackers at or after this
							// batch.
							this.trackerStartSeq = newLiveTracker.trackerSeq;
							sendFirstKeyFrame = false;
							
							this.lastReceiveAudio = receiveAudio;
							this.lastReceiveVideo = receiveVideo;
							this.lastReceiveVideoFPS = receiveVideoFPS;							
						}
						else if(this.lastReceiveAudio != receiveAudio)
						{
							// Turning audio back on sends a live seek notice; any change writes an
							// empty audio packet as a marker.
							if(receiveAudio)
								written += this.stream.getParent().sendLivePlaySeek(output,this.stream.getParent().getName(),curTC);
							
							AMFPacket audioPacket = new AMFPacket(8,stream.getSrc(),0);
							if(audioPacket!=null)
							{
								outLen[0]+=0;outLen[1]++;
								written+=packetOutput(output, this.stream.getParent(), audioPacket, curTC, audioObj, workBuffer, outChunkSize);
							}
							
							this.lastReceiveAudio = receiveAudio;
						}


						// The first audio packet after start or a switch is preceded by an empty
						// audio packet and the audio codec config; the first video packet by the
						// video codec config.
						if(sendFirstAudioFrame || sendFirstVideoFrame)
						{
							if(packetType==8 && sendFirstAudioFrame)
							{
								AMFPacket audioPacket = new AMFPacket(8,stream.getSrc(),0);
								if(audioPacket!=null)
								{
									outLen[0]+=0;outLen[1]++;
									written+=packetOutput(output, this.stream.getParent(), audioPacket, curTC, audioObj, workBuffer, outChunkSize);
									audioObj.setNew(true);									
								}
								
								AMFPacket audioCodecConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
								if(audioCodecConfigPacket!=null)
								{
									written+=packetOutput(output, this.stream.getParent(), audioCodecConfigPacket, curTC, obj, workBuffer, outChunkSize);
								}
								
								sendFirstAudioFrame = false;
							}
							else if(packetType==9 && sendFirstVideoFrame)
							{
								AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
								if(videoConfigPacket!=null)
								{
									written+=packetOutput(output, this.stream.getParent(), videoConfigPacket, curTC, obj, workBuffer, outChunkSize);
								}								
								
								sendFirstVideoFrame = false;
								didSendVideoCodecConfig = true;
							}
						}
						
						// The first 30 packets of each type reset the baseline, so it settles on
						// the thirtieth; later packets log the drift between their expected send
						// time and now.
						if(this.timecodeDebug!=null)
						{
							long nt = System.currentTimeMillis();

							if(packetType==8)
							{
								if(this.timecodeDebug.audioCount<30)
								{
									this.timecodeDebug.audioStartMillis = nt;
									this.timecodeDebug.audioStartTC = curTC;
									this.timecodeDebug.audioCount++;
									this.timecodeDebug.audioLastTC = curTC;
								}
								else
								{
									String ftb = StringUtils.intToHexStr(packet.getFirstByte() & 0xff, 2);
									String ps = StringUtils.intToStr(packet.getSize(), 5);
									// Drift is baseline wall time plus timecode elapsed since the
									// baseline, minus now; positive means the packet is going out
									// early.
									long tcd = (this.timecodeDebug.audioStartMillis + (curTC - this.timecodeDebug.audioStartTC)) - nt;
									String tcds = ""+tcd;
									if(tcd>0)
										tcds = " "+tcd;
									long ctcd = curTC - this.timecodeDebug.audioLastTC;
									String message = LivePacketSorterFactoryStrings.decode(55 * 19, "")+this.stream.getParent().getContextStr()+LivePacketSorterFactoryStrings.decode(81 - 14, "")+ftb+LivePacketSorterFactoryStrings.decode(622 / 175, "")+ps+LivePacketSorterFactoryStrings.decode(1545 / 254, "")+curTC+""+ctcd+""+nt+""+tcds;
									if(isDebugLog)
										WMSLoggerFactory.getLogger(null).debug(message);
									else
										WMSLoggerFactory.getLogger(null).info(message);
									
									this.timecodeDebug.audioLastTC = curTC;
								}
							}
							else if(packetType==9)
							{
								if(this.timecodeDebug.videoCount<30)
								{
									this.timecodeDebug.videoStartMillis = nt;
									this.timecodeDebug.videoStartTC = curTC;
									this.timecodeDebug.videoLastTC = curTC;
									this.timecodeDebug.videoCount++;
								}
								else
								{
									String ftb = StringUtils.intToHexStr(packet.getFirstByte() & 0xff, 2);
									String ps = StringUtils.intToStr(packet.getSize(), 5);
									long tcd = (this.timecodeDebug.videoStartMillis + (curTC - this.timecodeDebug.videoStartTC)) - nt;
									String tcds = ""+tcd;
									if(tcd>0)
										tcds = " "+tcd;
									long ctcd = curTC - this.timecodeDebug.videoLastTC;
									String message = LivePacketSorterFactoryStrings.decode(127 + 14, "")+this.stream.getParent().getContextStr()+LivePacketSorterFactoryStrings.decode(-15 - -3, "")+ftb+LivePacketSorterFactoryStrings.decode(-43 - -54, "")+ps+LivePacketSorterFactoryStrings.decode(23 - 5, "")+curTC+""+ctcd+""+nt+""+tcds;
									if(isDebugLog)
										WMSLoggerFactory.getLogger(null).debug(message);
									else
										WMSLoggerFactory.getLogger(null).info(message);
									this.timecodeDebug.videoLastTC = curTC;
								}
					        }
						}
						
						// When config was just sent for this packet, capable clients get the start
						// and end seek markers around it.
						if(didSendVideoCodecConfig && this.isEnhancedSeekCapable)
							written+=packetOutput(output, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(),packet.getFirstByte(),true), curTC, obj, workBuffer, outChunkSize);

						written+=packetOutput(output, this.stream.getParent(), packet, curTC, obj, workBuffer, outChunkSize);

						if(didSendVideoCodecConfig && this.isEnhancedSeekCapable)
							written+=packetOutput(output, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(),packet.getFirstByte(),false), curTC, obj, workBuffer, outChunkSize);
					}
					// lastSentSeq also advances over skipped packets, so they are not examined
					// again next call.
					lastSentSeq = packet.getSeq();
	
					// Reaching the requested length ends the play with a play status and play stop
					// and stops every later batch.
					if(playLen>0 && curTC>=Math.round(playLen))
					{
			            if(this.stream.getParent().isSendPlayStopLogEvent())
			            {
			                this.stream.getParent().setSendPlayStopLogEvent(false);
					        WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(),LivePacketSorterFactoryStrings.decode(53 * 51, ""),LivePacketSorterFactoryStrings.decode(989 / 175, ""),200,this.stream.getParent().getName());
					        this.stream.getParent().notifyActionStop();
			            }
			            
			            written += this.stream.getParent().sendPlayStatus(output,curTC,2,0,0);
			            written += this.stream.getParent().sendPlayStop(output,curTC,this.stream.getParent().getName());
	
			            playlistEnd = true;			            
			            
						break;
					}
				}

				// After filters 0 or 1 dropped inter frames, the next batch must start at a key
				// frame.
				if(newTCFilter==0 || newTCFilter==1)
					waitForKeyFrame = true;			
				
				if(lastSentSeq != -1)
					this.lastSeq=lastSentSeq;
			}
			
			// After more than 16 size samples the average of the last 8 decides referenceWrite;
			// for example an average of 620 with threshold 500 turns it on, and a threshold of 0
			// or less leaves it as configured.
			long totalPacketsAvr = 0;
			if(this.avgPacketSizeCount>this.avgPacketSizes.length << 1)
			{
				totalPacketsAvr = this.avgPacketSizeTotal / this.avgPacketSizes.length;
				if(this.referenceWritePacketSizeThreshold>0)
					this.referenceWrite = totalPacketsAvr>=this.referenceWritePacketSizeThreshold;
			}
			
			// Per-batch debug line with bytes written, average size, filter, time since the last
			// batch, lag and the reference-write flag.
			if(isDebugLog)
			{
				long nt = System.currentTimeMillis();
				long timeDiff = this.lastSendTime==-1?0:nt - this.lastSendTime;
				this.lastSendTime = nt;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(LivePacketSorterFactoryStrings.decode(781 / 113, "")+this.stream.getParent().getClientId()+LivePacketSorterFactoryStrings.decode(3 - -41, "")+written+""+totalPacketsAvr+LivePacketSorterFactoryStrings.decode(596 / 166, "")+newTCFilter+LivePacketSorterFactoryStrings.decode(95 - 29, "")+timeDiff+LivePacketSorterFactoryStrings.decode(95 - 38, "")+newTCOffset+LivePacketSorterFactoryStrings.decode(310 / 88, "")+this.referenceWrite);
			}

			// The tracker records the bytes written so far by this pass and is handed to the
			// pending response tracker, where a later call reads it back once the bytes are
			// acknowledged.
			if(newLiveTracker!=null)
			{
				newLiveTracker.totalLen = written;
				this.lastSentLiveTracker=newLiveTracker;
				clientWriteListener.getPendingTracker().putInfo(trackerKey, newLiveTracker);
			}
		}

		return written;
	}

	/**
	 * Snapshot mode when playLen is exactly 0, continuous mode otherwise;
	 * LivePlayerArrayOutOfBoundsException is absorbed and writes nothing.
	 */
	public int play(IMediaStream stream,OutputStream output,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj, long outLen[])
	{
		try
		{
			if(this.playLen == 0)
				return playKeyFrame(stream,output,audioObj,videoObj,dataObj, outLen);

			return playAll(stream,output,audioObj,videoObj,dataObj, outLen);
		}
		catch (LivePlayerArrayOutOfBoundsException e){}
		return 0;
	}

	/**
	 * Looks up the source by the output stream's current name, which changes after a switch, and
	 * writes nothing if the stream is closed or not found.
	 */
	public int play(OutputStream output,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj, long outLen[])
	{
		try
		{
			if(!this.stream.getParent().isOpen())
				return 0;
			
			int written = 0;
			IMediaStream stream = null;
	
			if ((stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName())) != null)
				written += this.play(stream,output, audioObj, videoObj, dataObj, outLen);
	
			return written;
		}
		catch (LivePlayerArrayOutOfBoundsException e){}
		return 0;
	}

	/**
	 * Reports only whether the output stream is open; the passed stream is not used.
	 */
	public boolean play(IMediaStream stream)
	{
		try
		{
			if(!this.stream.getParent().isOpen())
				return false;
			
			return true;
		}
		catch (LivePlayerArrayOutOfBoundsException e){}
		return false;
	}

	/**
	 * Sends a stream-not-found notice the first time the source is missing; the flag stays off
	 * until a reset turns it back on.
	 */
	public boolean play()
	{
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if(stream==null && this.sendStreamNotFound)
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());	
			
		this.sendStreamNotFound = false;
		
		return stream!=null;
	}

	/**
	 * Clearing lastSeq makes the next batch start from the buffer's start or the instant-on point.
	 */
	public void close()
	{
		synchronized(this.lock)
		{
			lastSeq = -1;
		}
	}

	/**
	 * Returns all playback state to its starting values under lock and drops any pending switch;
	 * with findLast, lastSeq is set to the newest buffered packet so playback resumes with packets
	 * that arrive afterwards.
	 */
	protected void resetInternal(boolean reset,boolean findLast)
	{
		IMediaStream stream;
		AMFPacket packet;

		synchronized(this.lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;			
			lastTC = -1;
			firstPacketTC = -1;
			sendFirstKeyFrame=true;
			checkStreamProperties = true;
			sendFirstVideoFrame=true;
			sendFirstAudioFrame=true;
			sentPlayStart=false;
			lastSendTime=-1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			
			this.lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;

			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			
			playlistEnd=false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			liveSwitch.set(null);
			sendPlaySwitch = false;
			
			if(findLast)
			{
				if((stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName())) != null)
				{
					if((packet = this.getLastPacket(stream)) != null)
						lastSeq = packet.getSeq();
				}
			}
		}
	}

	/**
	 * Logs and notifies a stop if a play start armed it, then resets without looking up the
	 * source, so the next send starts at the buffer's start or instant-on point.
	 */
	public void resetNoLookup()
	{
		if(this.stream.getParent().isSendPlayStopLogEvent())
		{
			this.stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(LivePacketSorterFactoryStrings.decode(23 - -12, ""),new Long(this.lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(),LivePacketSorterFactoryStrings.decode(-62 - 10, ""),LivePacketSorterFactoryStrings.decode(21 * 27, ""),200,this.stream.getParent().getName());
			this.stream.getParent().notifyActionStop();
        }
        
		resetInternal(true,false);
	}
	
	/**
	 * Like resetNoLookup but skips past the packets already buffered, so playback continues from
	 * new data.
	 */
	public void reset(boolean seek)
	{
		if(this.stream.getParent().isSendPlayStopLogEvent())
		{
			this.stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(LivePacketSorterFactoryStrings.decode(19 * 21, ""),new Long(this.lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(),LivePacketSorterFactoryStrings.decode(61 - -57, ""),LivePacketSorterFactoryStrings.decode(12 + 110, ""),200,this.stream.getParent().getName());
			this.stream.getParent().notifyActionStop();
        }
        
		resetInternal(seek,true);
	}


	/**
	 * These operations have no effect on a live player; length and size report 0.
	 */
	public void seek(int timecode){}
	public void interruptPlay(){}
	public void switchPlay(){}
	public void startPlay(){}
	public void pause(int pauseNotifyCode,long timecode){}
	public void pauseRaw(int pauseNotifyCode,long timecode){}
	public void setBufferTime(int bufferTime){}
	public void shutdown(){}
	public double length() {return 0;}
	public long size() {return 0;}


	/**
	 * Keeps only the play range and transition; the string arguments are ignored here.
	 */
	public void setName(String _name, String _start, String _length,String _reset, double playStart, double playLen, int transition)
	{
		try
		{
			this.playStart = playStart;
			this.playLen = playLen;
			this.playTransition = transition;
		}
		catch (LivePlayerArrayOutOfBoundsException e){}
	}

	public void stopName(String _name, String _start, String _length,String _reset, double playStart, double playLen, int transition)
	{
	}
	/**
	 * Queues a switch to another stream; the name is first mapped through
	 * MediaStreamMediaCasterUtils when the current stream type's properties enable it.
	 */
	public void switchName(String _name, String _start, String _length, String _reset, double playStart, double playLen, int transition)
	{
		IMediaStream ms = this.stream.getParent();
		
		IApplicationInstance appInstance = ms.getStreams().getAppInstance();
		String streamType=stream.getParent().getStreamType();
		boolean enableMapping = false;
		
		// With no definition for the stream type, mapping stays off.
		StreamItem streamTypeItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if(streamTypeItem!=null)
			enableMapping = streamTypeItem.getProperties().getPropertyBoolean(LivePacketSorterFactoryStrings.decode(540 / 152, ""), enableMapping);
		
		if(enableMapping)
		{
			IClient client = ms.getClient();	
			
			_name=MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, client, _name);
		}		
		
		// Setting the atomic reference replaces any pending switch; playAllInternal picks it up on
		// its next batch.
		this.liveSwitch.set(new LivePlayerSwitch(_name, _start, transition));
	}

	/**
	 * Lag in milliseconds measured by the most recent batch, 0 when none could be measured.
	 */
	public long getLastTimecodeOffset()
	{
		return this.lastTCOffset;
	}

	public long getLastSentVideoTC()
	{
		return this.lastVideoTC;
	}

	public long getLastSentAudioTC()
	{
		return this.lastAudioTC;
	}	
	
	public long getLastSentDataTC()
	{
		return this.lastDataTC;
	}

	/**
	 * Frame-type mask in force after the last lag measurement, 7 when nothing has been dropped.
	 */
	public int getLastVideoFilter()
	{
		return this.lastTCFilter;
	}
	
	/**
	 * Puts the last sent timecode, clamped to 0, into a global log value only when no value is set
	 * yet.
	 */
	public void updateLoggingValues()
	{
		long tc = this.lastTC;
		if(tc<0)
			tc = 0;
		if(!WMSLoggerFactory.isGlobalLogValueSet(LivePlayerStrings.decode("", -30 - -50)))
			WMSLoggerFactory.putGlobalLogValue(LivePlayerStrings.decode("", 668 / 114),new Long(tc));
	}
    
}
