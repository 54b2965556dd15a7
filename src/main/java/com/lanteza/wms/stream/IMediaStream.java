/*
 * Defines the view of a stream that players and status senders use. It covers identity and
 * context, receive settings, the latest packets and codec configs held for playback, and senders
 * that write NetStream status messages to an output.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;

import java.io.OutputStream;
import java.util.List;

public interface IMediaStream
{
	public String getName();
	public int getSrc();
	public IClient getClient();
	public int getClientId();
	public MediaStreamMap getStreams();
	public WMSProperties getProperties();
	public IMediaStreamPlay getPlayer();
	public boolean isOpen();
	public boolean isReceiveAudio();
	public boolean isReceiveVideo();
	public int getReceiveVideoFPS();
	public int getBufferTime();
	public String getStreamType();
	public String getContextStr();
	public AMFObj getRespAMFDataObj();
	public boolean isSendPlayStopLogEvent();
	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent);

	/**
	 * MediaStream returns its live list, so callers see packets as they are added.
	 */
	public List<AMFPacket> getPlayPackets();
	public AMFPacket getLastPacket();
	public AMFPacket getLastKeyFrame();
	/**
	 * The timecode argument allows choosing a config by time; MediaStream ignores it and returns
	 * the latest.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public IMediaStreamMetaDataProvider getMetaDataProvider();

	/**
	 * Each send method returns the sum of what its written messages report.
	 */
	public int sendLivePlayStart(OutputStream output, String name, long timecode, long firstTimecode);
	public int sendPlayStart(OutputStream output, String name, boolean sendReset, boolean sendStart, long timecode, String details);
	public int sendPlayStop(OutputStream output, long timecode, String name);
	public int sendLivePlaySwitch(OutputStream output, String name, long timecode);
	public int sendLivePlaySeek(OutputStream output, String name, long timecode);
	public int sendPlayStatus(OutputStream output, long timecode, int code, double duration, long bytes);
	public void sendStreamNotFound(String name);
	/**
	 * Returns the encoded bytes of a burst start or stop control message instead of writing them.
	 */
	public byte[] getBurstStartStop(boolean start);

	public void notifyActionPlay(String name, double playStart, double playLen, int transition);
	public void notifyActionStop();
}
