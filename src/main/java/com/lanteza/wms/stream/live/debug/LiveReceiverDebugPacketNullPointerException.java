/*
 * Unchecked exception with no members of its own, named in the catch clause of every
 * LiveReceiverDebugPacket setter.
 */
package com.lanteza.wms.stream.live.debug;

public class LiveReceiverDebugPacketNullPointerException extends RuntimeException
{
}
