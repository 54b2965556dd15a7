/*
 * Contract for a live player. init ties it to the stream it plays into and to the map of streams.
 * setName or switchName picks a source. play() starts playback, and the play method that takes an
 * output then writes packets into that output.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public interface ILivePlayer
{
	public void init(IMediaStream stream,MediaStreamMap streamMap);
	public int play(OutputStream output,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj, long outLen[]);
	public boolean play();
	public void switchPlay();
	public void setName(String _name, String _start, String _length,String _reset, double playStart, double playLen, int transition);
	public void switchName(String _name, String _start, String _length, String _reset, double playStart, double playLen, int transition);
}
