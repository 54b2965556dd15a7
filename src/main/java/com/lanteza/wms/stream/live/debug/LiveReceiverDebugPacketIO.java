/*
 * Stores one LiveReceiverDebugPacket per file in a fixed layout and reads it back. writePacket
 * replaces the file and writes a 4-byte magic string, an int 1, a long 48, six ints (three
 * indexes, packet type, size, src), three longs (absolute timecode, sequence, real timecode), a
 * long payload length, and the payload, passed through the cipher when one is given. readPacket
 * checks the magic, reads the same fields while skipping the version, chunk size, size and
 * sequence, and rebuilds the packet. Both methods log and swallow every exception, so readPacket
 * signals failure only by returning null.
 */
package com.lanteza.wms.stream.live.debug;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.live.LivePlayerStrings;

import java.io.File;

import javax.crypto.Cipher;

public class LiveReceiverDebugPacketIO
{
	private static final String className = "";
	private static final Class<LiveReceiverDebugPacketIO> loggerClass = LiveReceiverDebugPacketIO.class;

    private static final String fileMode = "";
    /**
     * 4194304 is 4 MiB (4 x 1024 x 1024); the length check in readPacket uses the same number as a
     * literal.
     */
    private static final long maxPacketSize = 4194304L;
    
    public static LiveReceiverDebugPacket readPacket(File file, Cipher cipher, boolean decrypt)
    {
        WowzaRandomAccessFile packetFile = null;
        LiveReceiverDebugPacket readPacket = null;
        
        if (file.exists())
        {
            try
            {
                packetFile = new WowzaRandomAccessFile(file, "");
                if (packetFile != null)
                {
                    // Only the first four bytes are filled and compared with the magic string.
                    byte[] magicNumBytes = new byte[1024];
                    
                    long dataLength = 0;
                    packetFile.read(magicNumBytes, 0, 4);
                    
                    int seed = LivePlayerStrings.randomInt();
                    String charsetName = seed*5%seed != 0 ? LivePlayerStrings.decode("", 62) : "";
                    String magicNumRead = new String(magicNumBytes, 0, 4, LivePlayerStrings.decode(charsetName, 387/64));
                    
                    seed = LivePlayerStrings.randomInt();
                    if(LivePlayerStrings.decode(seed*4%seed != 0 ? LivePlayerStrings.decode("", 34) : "", 61-24).equals(magicNumRead))
                    {
                    	packetFile.readInt();
                    	packetFile.readLong();
                    	int audioCodecConfigIndex = packetFile.readInt();
                    	int videoCodecConfigIndex = packetFile.readInt();
                    	int onMetaDataIndex = packetFile.readInt();
                    	int packetType = packetFile.readInt();
                    	packetFile.readInt();
                    	int packetIdOrSize = packetFile.readInt();
  
                        long packetAbsTimecode = packetFile.readLong();
                        packetFile.readLong();
                        long realTimecode = packetFile.readLong();
                        dataLength = packetFile.readLong();
                        
                        // The header before the payload is 72 bytes (4 + 4 + 8 + 6 x 4 + 3 x 8 +
                        // 8), so in a 100-byte file at most 28 bytes remain, and a stored length
                        // of 40 is logged and rejected, leaving readPacket null.
                        if (dataLength <= 0L || dataLength > 4194304L || dataLength > packetFile.length()-packetFile.getFilePointer())
                        {
                            seed = LivePlayerStrings.randomInt();
                            WMSLoggerFactory.getLogger(loggerClass).warn(LivePlayerStrings.decode(seed*3%seed != 0 ? LiveReceiverDebugPacketIOStrings.decode(101, "") : "", -14-40-22)+dataLength+""+(packetFile.length()-packetFile.getFilePointer()));
                        }
                        else
                        {
	                        // When decrypt is false the payload is never read and the packet gets
	                        // this single zero byte as its data, so only the header fields are
	                        // recovered.
	                        byte[] data = new byte[1];
	                        
	                        if(decrypt)
	                        {
		                        // The int cast cannot overflow because the check above caps
		                        // dataLength at 4194304.
		                        data = new byte[(int)dataLength];
		                        
		                        packetFile.read(data);
		                        
		                        // With a null cipher the stored bytes are used as they are;
		                        // doFinal output can differ in length from dataLength, and it is
		                        // that output the AMFPacket receives.
		                        if (cipher != null)
		                        	data = cipher.doFinal(data);
	                        }
	                        
	                        readPacket = new LiveReceiverDebugPacket();
	                        if(readPacket != null)
	                        {
		                        readPacket.audioCodecConfigIndex = audioCodecConfigIndex;
		                        readPacket.videoCodecConfigIndex = videoCodecConfigIndex;
		                        readPacket.onMetaDataIndex = onMetaDataIndex;
		                        readPacket.realTimecode = realTimecode;
		                        // The int read into packetIdOrSize comes from the slot writePacket
		                        // fills from getSrc; the slot filled from getSize was skipped
		                        // above.
		                        readPacket.packet = new AMFPacket(packetType, packetIdOrSize, data);
		                        readPacket.packet.setAbsTimecode(packetAbsTimecode);
	                        }
                        }
                    }
                    else
                    {
                    	seed = LivePlayerStrings.randomInt();
                    	WMSLoggerFactory.getLogger(loggerClass).warn(LivePlayerStrings.decode(seed*2%seed == 0 ? "" : LiveReceiverDebugPacketIOStrings.decode(25, ""), 106-8)+magicNumRead);
                    }
                    
                    packetFile.close();
                }
            }
            catch(Exception e)
            {
            	int seed = LivePlayerStrings.randomInt();
            	WMSLoggerFactory.getLogger(loggerClass).error(LivePlayerStrings.decode(seed*5%seed != 0 ? LiveReceiverDebugPacketIOStrings.decode(107, "") : "", 63*11), e);
            }
        }
        
        // Runs after every path so a file opened before an exception still gets closed; on success
        // the file was already closed once above.
        if (packetFile != null)
            try
            {
                packetFile.close();
            }
            catch(Exception e)
            {
            	int seed = LivePlayerStrings.randomInt();
            	WMSLoggerFactory.getLogger(loggerClass).error(LivePlayerStrings.decode(seed*2%seed != 0 ? LiveReceiverDebugPacketIOStrings.decode(90, "") : "", 84-57), e);
            }
        
        return readPacket;
    }
    
    public static void writePacket(File file, LiveReceiverDebugPacket debugPacket, Cipher cipher)
    {   
        WowzaRandomAccessFile packetFile = null;
    	if (file.exists())
    	{
            // Deleting first means no bytes from a longer earlier file survive past the end of the
            // new data.
            file.delete();
    	}
    	
        try
        {
        	int seed = LiveReceiverDebugPacketIOStrings.randomInt();
        	packetFile = new WowzaRandomAccessFile(file, LiveReceiverDebugPacketIOStrings.decode(426/65,seed*3%seed==0?"":LivePlayerStrings.decode("", 5)));
            if (packetFile != null)
            {
            	seed = LiveReceiverDebugPacketIOStrings.randomInt();
            	packetFile.writeBytes(LiveReceiverDebugPacketIOStrings.decode(33*23,seed*3%seed!=0?LiveReceiverDebugPacketIOStrings.decode(55,""):""));
            	packetFile.writeInt(1);
            	// 48 is the byte count of the six ints and three longs that follow (6 x 4 + 3 x
            	// 8).
            	packetFile.writeLong(48L); // size of the chunk
	        	packetFile.writeInt(debugPacket.audioCodecConfigIndex);
	        	packetFile.writeInt(debugPacket.videoCodecConfigIndex);
	        	packetFile.writeInt(debugPacket.onMetaDataIndex);
	        	// A null packet throws here; the catch logs it and the file keeps only the magic
	        	// and the fields already written.
	        	packetFile.writeInt(debugPacket.packet.getType());
	        	packetFile.writeInt(debugPacket.packet.getSize());
	        	packetFile.writeInt(debugPacket.packet.getSrc());
	        	packetFile.writeLong(debugPacket.packet.getAbsTimecode());
	            packetFile.writeLong(debugPacket.packet.getSeq());
	            packetFile.writeLong(debugPacket.realTimecode);
	            
	            byte[] data = debugPacket.packet.getData();
	            if(cipher != null)
	            	data = cipher.doFinal(data);
	            
	            // The length is written after the cipher runs, so it counts the stored bytes,
	            // which is what readPacket's length check compares against the file size.
	            packetFile.writeLong(data.length);
	            packetFile.write(data);
	            
	            packetFile.close();
            }
        }
        catch(Exception e)
        {
        	int seed = LiveReceiverDebugPacketIOStrings.randomInt();
        	WMSLoggerFactory.getLogger(loggerClass).error(LiveReceiverDebugPacketIOStrings.decode(43*29,seed*3%seed!=0?LivePlayerStrings.decode("", 20):""), e);
        }
        
        if (packetFile != null)
            try
            {
            	packetFile.close();
            }
            catch(Exception e)
            {
            	int seed = LiveReceiverDebugPacketIOStrings.randomInt();
            	WMSLoggerFactory.getLogger(loggerClass).error(LiveReceiverDebugPacketIOStrings.decode(27*47,seed*5%seed!=0?LiveReceiverDebugPacketIOStrings.decode(64,""):""), e);
            }
    }
}
