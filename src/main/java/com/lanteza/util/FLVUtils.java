package com.lanteza.util;

import com.lanteza.wms.amf.AMFPacket;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FLVUtils
{
	// the AMF0 string onMetaData: its type, its length (10) and its text
	protected static final byte[] ON_METADATA = "\u0002\u0000\nonMetaData".getBytes(StandardCharsets.US_ASCII);

	public static int getVideoCodec(int firstByte)
	{
		return firstByte & 0x0f;
	}

	public static int getVideoCodec(AMFPacket packet)
	{
		return getVideoCodec(packet.getFirstByte());
	}

	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x0f;
	}

	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		return packet.getType()==9 && getFrameType(packet.getFirstByte())==1 && !isVideoCodecConfig(packet);
	}

	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		int codec = getVideoCodec(packet.getFirstByte());
		return packet.getType()==9 && (codec==7 || codec==12) && packet.getSize()>1 && packet.getData()[1]==0;
	}

	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		return packet.getType()==8 && (packet.getFirstByte() >> 4)==10 && packet.getSize()>1 && packet.getData()[1]==0;
	}

	public static boolean isOnMetadataPacket(AMFPacket packet)
	{
		return packet.getType()==18 && packet.getSize()>=ON_METADATA.length && Arrays.equals(packet.getData(), 0, ON_METADATA.length, ON_METADATA, 0, ON_METADATA.length);
	}

	public static int getPtsOffSetFromDts(byte[] data)
	{
		return (data[2] << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
	}
}
