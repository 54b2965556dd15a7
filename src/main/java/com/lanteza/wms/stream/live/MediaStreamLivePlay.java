/*
 * Fills a media stream's play slot with a LivePlayer. The constructor registers itself on the
 * parent stream, then builds and initialises the player. setName picks the source and starts
 * playback. Each later play call sends the pending audio, video and data packets to the parent
 * client's output, and counters are written into outLen.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;

public class MediaStreamLivePlay implements IMediaStreamPlay
{
	protected MediaStream parent;
	protected ILivePlayer livePlayer;
	/**
	 * Audio, video and data each keep their own header state, so the timecode deltas of one never
	 * mix with another; the constructor argument is the chunk id that StreamUtils writes.
	 */
	protected AMFObj audioObj = new AMFObj(4);
	protected AMFObj videoObj = new AMFObj(5);
	protected AMFObj dataObj = new AMFObj(6);

	public MediaStreamLivePlay(MediaStream parent)
	{
		this.parent = parent;
		// The parent points at this object before the LivePlayer is built and initialised.
		parent.setPlayer(this);
		this.livePlayer = new LivePlayer(this);
		this.livePlayer.init(parent, parent.getStreams());
	}

	public IMediaStream getParent()
	{
		return this.parent;
	}

	public void switchPlay()
	{
		this.livePlayer.switchPlay();
	}

	public boolean setName(String name, double playLen)
	{
		// The parent receives the name before the player is named and started.
		this.parent.setJustName(name);
		this.livePlayer.setName(name, null, null, null, 0, playLen, 0);
		return this.livePlayer.play();
	}

	public void switchName(String name)
	{
		this.livePlayer.switchName(name, null, null, null, 0, -1, 0);
	}

	public int play(long outLen[])
	{
		// The client's output is looked up on every call, so the parent must have a client before
		// play is called.
		return this.livePlayer.play(this.parent.getClient().getOutput(), this.audioObj, this.videoObj, this.dataObj, outLen);
	}
}
