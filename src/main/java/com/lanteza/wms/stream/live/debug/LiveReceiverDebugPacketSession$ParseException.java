package com.lanteza.wms.stream.live.debug;

public class LiveReceiverDebugPacketSession$ParseException extends RuntimeException
{
}
