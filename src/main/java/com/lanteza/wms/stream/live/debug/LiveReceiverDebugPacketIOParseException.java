/*
 * Unchecked exception with no members of its own; LiveReceiverDebugPacketIOStrings catches it in
 * decode and randomInt, returning null and 0.
 */
package com.lanteza.wms.stream.live.debug;

public class LiveReceiverDebugPacketIOParseException extends RuntimeException
{
}
