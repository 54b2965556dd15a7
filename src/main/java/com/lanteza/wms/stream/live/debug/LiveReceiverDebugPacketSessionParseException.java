/*
 * Unchecked exception type that adds nothing to RuntimeException.
 */
package com.lanteza.wms.stream.live.debug;

public class LiveReceiverDebugPacketSessionParseException extends RuntimeException
{
}
