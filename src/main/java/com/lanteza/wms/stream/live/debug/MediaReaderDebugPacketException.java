/*
 * Unchecked exception with no members of its own, caught by MediaReaderDebugPacket around its
 * state updates.
 */
package com.lanteza.wms.stream.live.debug;

public class MediaReaderDebugPacketException extends RuntimeException
{
}
