/*
 * Holds one captured AMF packet with the wall-clock time it was captured and three int indexes
 * (audio codec config, video codec config, onMetaData), giving LiveReceiverDebugPacketIO a single
 * object to write or rebuild. The fields are protected, so LiveReceiverDebugPacketIO, in the same
 * package, reads and assigns them directly instead of going through the accessors, and each setter
 * is a plain assignment.
 */
package com.lanteza.wms.stream.live.debug;

import com.lanteza.wms.amf.AMFPacket;

public class LiveReceiverDebugPacket
{
    /**
     * Stamps the current time and leaves the packet null and every index 0; readPacket starts from
     * this and then overwrites all of them with values from the file.
     */
    public LiveReceiverDebugPacket()
    {
        this.realTimecode = System.currentTimeMillis();
    }

    /**
     * The three indexes are copied as ints at construction, so later changes to the manifest do
     * not reach this packet; the AMFPacket reference itself is kept as given.
     */
    public LiveReceiverDebugPacket(LiveReceiverDebugPacketManifest packetManifest, AMFPacket packet)
    {
        this.audioCodecConfigIndex = packetManifest.audioCodecConfigIndex;
        this.videoCodecConfigIndex = packetManifest.videoCodecConfigIndex;
        this.onMetaDataIndex = packetManifest.onMetaDataIndex;
        this.packet = packet;
        this.realTimecode = System.currentTimeMillis();
    }
    
    public AMFPacket getPacket()
    {
        return this.packet;
    }

    public void setPacket(AMFPacket packet)
    {
        try
        {
            this.packet = packet;
        }
        catch(LiveReceiverDebugPacketNullPointerException e)
        {
        }
    }
    
    public long getRealTimecode()
    {
        return this.realTimecode;
    }

    public void setRealTimecode(long realTimecode)
    {
        try
        {
            this.realTimecode = realTimecode;
        }
        catch(LiveReceiverDebugPacketNullPointerException e)
        {
        }
    }

    public int getAudioCodecConfigIndex()
    {
        return this.audioCodecConfigIndex;
    }

    public void setAudioCodecConfigIndex(int audioCodecConfigIndex)
    {
        try
        {
            this.audioCodecConfigIndex = audioCodecConfigIndex;
        }
        catch(LiveReceiverDebugPacketNullPointerException e)
        {
        }
    }

    public int getVideoCodecConfigIndex()
    {
        return this.videoCodecConfigIndex;
    }

    public void setVideoCodecConfigIndex(int videoCodecConfigIndex)
    {
        try
        {
            this.videoCodecConfigIndex = videoCodecConfigIndex;
        }
        catch(LiveReceiverDebugPacketNullPointerException e)
        {
        }
    }

    public int getOnMetaDataIndex()
    {
        return this.onMetaDataIndex;
    }

    public void setOnMetaDataIndex(int onMetaDataIndex)
    {
        try
        {
            this.onMetaDataIndex = onMetaDataIndex;
        }
        catch(LiveReceiverDebugPacketNullPointerException e)
        {
        }
    }

    
    protected AMFPacket packet = null;
    protected long realTimecode = 0L;

    protected int audioCodecConfigIndex = 0;
    protected int videoCodecConfigIndex = 0;
    protected int onMetaDataIndex = 0;
}
