/*
 * Plays back a recorded debug packet session from disk as a media source. open reads the manifest,
 * takes the real timecode of the first packet, and derives a timecode offset from the first audio
 * and first video packets. writePackets walks packet files from the first index to the manifest's
 * last index, rebasing each packet's timecode by that offset and inserting codec config packets
 * whenever their index changes. Every file name is debugBasePath plus a name from
 * LiveReceiverDebugPacketSession, and when a key exists each file is read through a Cipher
 * obtained for its index. close puts the manifest, indices and offsets back to their initial
 * values.
 */
package com.lanteza.wms.stream.live.debug;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.live.LivePlayerStrings;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

public class MediaReaderDebugPacket implements IMediaReader
{
	private static final Class<MediaReaderDebugPacket> CLASS = MediaReaderDebugPacket.class;
	private static final String EMPTYTEXT = "";
	
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected MediaReaderItem mediaReaderItem = null;
	protected boolean isOpen = false;
	protected WMSProperties properties = new WMSProperties();
    /**
     * Null until open reads a manifest whose firstPacketIndex is not negative; getMetadata and
     * writePackets check it before touching any file.
     */
    protected LiveReceiverDebugPacketManifest manifest = null;
    protected String debugBasePath = null;
    /**
     * Real timecode of the first packet; writePackets measures elapsed time against it to decide
     * when to stop.
     */
    protected long firstRealTimecode = 0;
    /**
     * Stays -1 when open could not read the first packet, in which case getMetadata and
     * writePackets return nothing.
     */
    protected long firstIndex = -1;
    /**
     * Next packet index to read, kept across writePackets calls; -1 means start again at
     * firstIndex.
     */
    protected long currIndex = -1;
    /**
     * The smaller of the first audio and first video absolute timecodes, subtracted from every
     * packet written.
     */
    protected long timecodeOffset = -1;
    /**
     * Config index of the last audio config packet sent; a packet with a different index causes
     * the config to be sent again, and -1 means none has been sent yet.
     */
    protected int lastAudioCodecConfig = -1;
    protected int lastVideoCodecConfig = -1;
    protected IMediaReaderStreamPosition pos = null;
    protected String mediaExtension = null;
    /**
     * Null when no key is known, so packets are read without a Cipher.
     */
    protected LiveReceiverDebugPacketCipher debugPacketCipher = null;
	/**
	 * Taken from the media name in init, or else from the manifest in open.
	 */
	protected String encryptionKey=null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName)
	{
		// When EMPTYTEXT occurs in mediaName, the text from one character past it becomes the
		// encryption key and only the text before it is kept as the media name.
		int isid = mediaName.indexOf(EMPTYTEXT);
		if (isid >= 0)
		{
			encryptionKey = mediaName.substring(isid + 1);
			mediaName = mediaName.substring(0, isid);
		}

		this.appInstance = appInstance;
		this.stream = stream;
		this.mediaReadType = mediaReadType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		
        // Prefix for every manifest, packet, metadata and codec config file this reader opens.
        this.debugBasePath = this.basePath + EMPTYTEXT + this.mediaName + EMPTYTEXT;
        int seed = LivePlayerStrings.seed();
        WMSLoggerFactory.getLogger(CLASS).warn(LivePlayerStrings.decode(seed * 4 % seed == 0
                ? ""
                : LiveReceiverDebugPacketIOStrings.decode(99, ""), 26 + 41) + mediaName);
	}
	
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		// A null item leaves the previous extension in place while still clearing the stored item.
		if (mediaReaderItem != null)
			this.mediaExtension = mediaReaderItem.getFileExtension();
		this.mediaReaderItem = mediaReaderItem;
	}

	public void open(String pathArg, String optionsArg)
	{
       int nameSeed = LivePlayerStrings.seed();
       // The manifest file is looked up under debugBasePath.
       String manifestFileName = debugBasePath + LivePlayerStrings.decode(nameSeed * 5 % nameSeed != 0
               ? LivePlayerStrings.decode("", 64) : "", 96 + 124);
        File manifestFile = new File(manifestFileName);
        if (manifestFile.exists())
        {
            manifest = new LiveReceiverDebugPacketManifest();
            manifest.readProperties(manifestFile);

            // A negative first index leaves no packet to start from, so the manifest is dropped
            // and the reader stays closed.
            if (manifest.firstPacketIndex < 0)
            {
                int seed = LivePlayerStrings.seed();
                WMSLoggerFactory.getLogger(CLASS).warn(LivePlayerStrings.decode(seed * 4 % seed != 0
                        ? LiveReceiverDebugPacketIOStrings.decode(56, "")
                        : "", -3 - -27) + manifest.firstPacketIndex);
                manifest = null;
            }
        }
        else
        {
            int seed = LivePlayerStrings.seed();
            WMSLoggerFactory.getLogger(CLASS).warn(LivePlayerStrings.decode(seed * 5 % seed == 0
                    ? ""
                    : LiveReceiverDebugPacketIOStrings.decode(66, ""), 516 / 110) + manifestFileName);
        }
        
        if (manifest != null)
        {
        	// A key given in the media name takes precedence over the key stored in the manifest.
        	if(encryptionKey == null)
				encryptionKey = manifest.getEncryptionKey();
			if (encryptionKey!=null)
			{
				debugPacketCipher = LiveReceiverDebugPacketCipher.createCipher(encryptionKey);
			}
			
            String filename = debugBasePath + LiveReceiverDebugPacketSession.getPacketFilename(manifest.firstPacketIndex);
            // The first packet is read without strict error checking only to learn its real
            // timecode; if it cannot be read the reader still opens, but firstIndex stays -1, so
            // no packets are ever written.
            LiveReceiverDebugPacket debugPacket = readDebugPacket(filename, debugPacketCipher, manifest.firstPacketIndex,false);
            if (debugPacket != null)
            {
            	firstRealTimecode = debugPacket.realTimecode;
            	firstIndex = manifest.firstPacketIndex;

                int seed = LivePlayerStrings.seed();
                WMSLoggerFactory.getLogger(CLASS).info(LivePlayerStrings.decode(seed * 2 % seed != 0
                        ? LiveReceiverDebugPacketIOStrings.decode(44, "")
                        : "", 40 - -36) + debugPacket.realTimecode);
                
            	long audioTC = -1;
            	long videoTC = -1;
                // Scans forward until both a video packet (type 9) and an audio packet (type 8)
                // have been seen, or until the last index is reached.
                for(long i=manifest.firstPacketIndex;i<=manifest.lastPacketIndex;i++)
                {
                    filename = debugBasePath + LiveReceiverDebugPacketSession.getPacketFilename(i);
                    debugPacket = readDebugPacket(filename, debugPacketCipher, i,false);
                    if (debugPacket != null && debugPacket.packet != null)
                    {
                    	switch(debugPacket.packet.getType())
                    	{
                    		case 9:
                    			if (videoTC < 0)
                    				videoTC = debugPacket.packet.getAbsTimecode();
                    			break;
                    			
                    		case 8:
                    			if (audioTC < 0)
                    				audioTC = debugPacket.packet.getAbsTimecode();
                    			break;
                    	}
                    }
                    if (audioTC >= 0 && videoTC >= 0)
                    	break;
                }
            	
            	// Example: first video at 1200 and first audio at 1150 gives an offset of 1150;
            	// video at 1200 with no audio found gives 1200.
            	if (videoTC >= 0)
            		timecodeOffset = videoTC;
            	if (audioTC >= 0 && (timecodeOffset < 0 || audioTC < timecodeOffset))
            		timecodeOffset = audioTC;
            	
                seed = LivePlayerStrings.seed();
                WMSLoggerFactory.getLogger(CLASS).info(LivePlayerStrings.decode(seed * 4 % seed == 0
                        ? ""
                        : LivePlayerStrings.decode("", 29), 2 + 67) + timecodeOffset);
            }
            else
            {
                int seed = LivePlayerStrings.seed();
                WMSLoggerFactory.getLogger(CLASS).warn(LivePlayerStrings.decode(seed * 5 % seed == 0
                        ? ""
                        : LiveReceiverDebugPacketIOStrings.decode(116, ""), 63 * 43) + filename);
            }
        }
        
        // Opening depends only on a usable manifest, not on whether the first packet could be
        // read.
        if (manifest != null)
        {
        	isOpen = true;
        }
	}
	
	public void close()
	{
	    try
	    {
	        // Clearing currIndex to -1 makes the next writePackets start again at firstIndex.
	        isOpen = false;
	        
	        manifest = null;
	        firstRealTimecode = 0;
	        firstIndex = -1;
	        currIndex = -1;
	        timecodeOffset = -1;
	        lastAudioCodecConfig = -1;
	        lastVideoCodecConfig = -1;
	    }
	    catch (MediaReaderDebugPacketException e)
	    {
	    }
	}
	
	public boolean isOpen()
	{
		return isOpen;
	}

	public long getDuration()
	{
		return 0;
	}

	public long getLength()
	{
		return 0;
	}

	public String getPath()
	{
		return this.basePath;
	}

	public String getMediaExtension()
	{
		return this.mediaExtension;
	}
	
	public void rewind()
	{
	}

	public List getMetadata()
	{
        List<Object> metadataList = new ArrayList<Object>();
        LiveReceiverDebugPacket debugPacket = null;
        
        String filename;
        
        if (manifest != null)
        {
            // Without a readable first packet no metadata is returned, even when the manifest
            // lists some.
            if (firstIndex < 0)
            {
                // nothing to do here
            }
            else if (manifest.onMetaDataIndex >= 0)
            {
                // The manifest's onMetaDataIndex is only tested for being non-negative; the file
                // read is always metadata file number 0, decrypted with index 0.
                filename = debugBasePath + LiveReceiverDebugPacketSession.getOnMetadataFilename(0);
                debugPacket = readDebugPacket(filename, debugPacketCipher, 0,true);
                if (debugPacket != null)
                {
                    int seed = LiveReceiverDebugPacketIOStrings.seed();
                    WMSLoggerFactory.getLogger(CLASS).info(LiveReceiverDebugPacketIOStrings.decode(35 * 51,
                            seed * 3 % seed == 0 ? ""
                            : LivePlayerStrings.decode("", 79)) + filename);
                    // Wraps the packet's data without copying it; the returned list holds at most
                    // one entry.
                    metadataList.add(ByteBuffer.wrap(debugPacket.packet.getData()));
                }
            }
        }
        
		return metadataList;
	}

	public PlaylistSeekResult seek(long offset, int options)
	{
		return null;
	}
	
	/**
	 * Returns null after logging the file name when the file does not exist, otherwise whatever
	 * LiveReceiverDebugPacketIO.readPacket returns for it.
	 */
	private final LiveReceiverDebugPacket readDebugPacket(String filename, LiveReceiverDebugPacketCipher cipher, long index, boolean strictErrorChecking)
	{
        LiveReceiverDebugPacket debugPacket = null;
        File file = new File(filename);
        if (file.exists())
        {
        	Cipher debugCipher = null;
        	// A Cipher is obtained from resetCipher with the index passed in for every read; codec
        	// config files pass their config index here rather than a packet index.
        	if (cipher != null)
        		debugCipher = cipher.resetCipher(index);
            debugPacket = LiveReceiverDebugPacketIO.readPacket(file, debugCipher, strictErrorChecking);
        }
        else
        {
            int seed = LiveReceiverDebugPacketIOStrings.seed();
            WMSLoggerFactory.getLogger(CLASS).warn(LiveReceiverDebugPacketIOStrings.decode(549 / 91,
                    seed * 5 % seed == 0
                    ? ""
                    : LivePlayerStrings.decode("", 59)) + filename);
        }

        return debugPacket;
    }

    /**
     * Appends packets to packetBuffer starting at currIndex and returns the total size of
     * everything appended, config packets included; hitEnd is set when there is no manifest or
     * first packet, or once the last index has been passed.
     */
    public int writePackets(List<AMFPacket> packetBuffer, PlaylistCursor videoCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults results, long[] packetOffset, FastPlaySettings fps)
    {
        int packetSize = 0;

        LiveReceiverDebugPacket debugPacket = null;
        String filename;

        results.setHitEnd(false);

        if (manifest == null || firstIndex < 0)
        {
            results.setHitEnd(true);
            return packetSize;
        }

        // Each pass reads one packet file; the loop stops after the first packet that reaches the
        // time limit, which is still appended, or at the end of the session.
        while (true)
        {
            if (currIndex < 0)
                currIndex = firstIndex;
        
            if (currIndex > manifest.lastPacketIndex)
            {
                results.setHitEnd(true);
                return packetSize;
            }

            boolean exceededMaxTC = false;

            filename = debugBasePath + LiveReceiverDebugPacketSession.getPacketFilename(currIndex);
            debugPacket = readDebugPacket(filename, debugPacketCipher, currIndex, true);
            if (debugPacket != null && debugPacket.packet != null)
            {
                // Example: with firstRealTimecode 5000 and a max of 2000, a packet at real time
                // 7000 gives 2000 >= 2000, so it is the last packet appended in this call.
                if ((debugPacket.realTimecode - firstRealTimecode) >= playlistWriteControl.getMaxTC())
                    exceededMaxTC = true;
                
                long adjustTC = debugPacket.packet.getAbsTimecode() - timecodeOffset;
                // Packets stamped earlier than the offset are clamped to 0 instead of getting a
                // negative timecode.
                if (adjustTC < 0)
                    adjustTC = 0;
                
		        switch(debugPacket.packet.getType())
		        {
        		case 9:
		            // The config packet is appended ahead of the video packet and given the same
		            // adjusted timecode, so a player has the config before the frame that needs
		            // it.
		            if (debugPacket.videoCodecConfigIndex >= 0 && lastVideoCodecConfig != debugPacket.videoCodecConfigIndex)
		            {
            		    lastVideoCodecConfig = debugPacket.videoCodecConfigIndex;
            		    
		                filename = debugBasePath + LiveReceiverDebugPacketSession.getCodecConfigVideoFilename(debugPacket.videoCodecConfigIndex);
		                LiveReceiverDebugPacket debugPacketVideoConfig = readDebugPacket(filename, debugPacketCipher, debugPacket.videoCodecConfigIndex,true);
		                if (debugPacketVideoConfig != null)
		                {
		                    int seed = LiveReceiverDebugPacketIOStrings.seed();
		                    WMSLoggerFactory.getLogger(CLASS).info(LiveReceiverDebugPacketIOStrings.decode(31 * 3,
		                            seed * 4 % seed == 0
		                            ? ""
		                            : LiveReceiverDebugPacketIOStrings.decode(76, "")) + filename);
		                    debugPacketVideoConfig.packet.setAbsTimecode(adjustTC);
		                    packetSize += debugPacketVideoConfig.packet.getSize();
		                    packetBuffer.add(debugPacketVideoConfig.packet);
		                }
		            }
		            break;
        		case 8:
        		    if (debugPacket.audioCodecConfigIndex >= 0 && lastAudioCodecConfig != debugPacket.audioCodecConfigIndex)
                    {
        		    	// The index is recorded before the read, so a config file that fails to
        		    	// read is not tried again until a different config index appears.
        		    	lastAudioCodecConfig = debugPacket.audioCodecConfigIndex;
        		    	
                        filename = debugBasePath + LiveReceiverDebugPacketSession.getCodecConfigAudioFilename(debugPacket.audioCodecConfigIndex);
                        LiveReceiverDebugPacket debugPacketAudioConfig = readDebugPacket(filename, debugPacketCipher, debugPacket.audioCodecConfigIndex,true);
                        if (debugPacketAudioConfig != null)
                        {
                            int seed = LiveReceiverDebugPacketIOStrings.seed();
                            WMSLoggerFactory.getLogger(CLASS).info(LiveReceiverDebugPacketIOStrings.decode(53 - -23,
                                    seed * 2 % seed == 0
                                    ? ""
                                    : LivePlayerStrings.decode("", 66)) + filename);
                            debugPacketAudioConfig.packet.setAbsTimecode(adjustTC);
                            packetSize += debugPacketAudioConfig.packet.getSize();
                            packetBuffer.add(debugPacketAudioConfig.packet);
                        }
                    }
		            break;
		         }
                
                debugPacket.packet.setAbsTimecode(adjustTC);
                
                packetSize += debugPacket.packet.getSize();
                
                packetBuffer.add(debugPacket.packet);
            }

            // Advances even when the file was missing or unreadable, so gaps in the numbering are
            // skipped instead of stopping playback.
            currIndex++;

            if (exceededMaxTC)
                break;
        }
        
        return packetSize;
    }

    /**
     * This stream-writing variant writes nothing and returns 0; packets reach the caller only
     * through the list-based writePackets.
     */
    public int writePackets(IMediaStream stream, OutputStream out, AMFObj amfData1, AMFObj amfData2, AMFObj amfSize1, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results,
			long[] lastTimecode, FastPlaySettings fastPlaySettings, boolean dropVideoFrames)
	{
		return 0;
	}

	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj amfData1, AMFObj amfData2, AMFObj amfSize1, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results,
			long[] lastTimecode, FastPlaySettings fastPlaySettings, boolean dropVideoFrames)
	{
		return 0;
	}

	public int sendZeroLengthPacket(int packetType, int packetTimecode, boolean fullAgg, IMediaStream stream, OutputStream out, AMFObj amfData1, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results,
			long[] lastTimecode, boolean dropVideoFrames)
	{
		return 0;
	}

	public void startPlayback()
	{
	}

	public IMediaReaderStreamPosition getStreamPosition()
	{
		return pos;
	}

	public void setStreamPosition(IMediaReaderStreamPosition pos)
	{
		try
		{
			this.pos = pos;
		}
		catch (MediaReaderDebugPacketException e)
		{
		}
	}
	
	public void setProperties(WMSProperties properties)
	{
		try
		{
			// Merges the given properties into the existing set instead of replacing it, so keys
			// already present and not in the argument are kept.
			this.properties.putAll(properties);
		}
		catch (MediaReaderDebugPacketException e)
		{
		}
	}
}
