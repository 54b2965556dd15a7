/*
 * Unchecked exception with no members beyond those inherited from RuntimeException.
 */
package com.lanteza.wms.stream.live.debug;

public class LiveReceiverDebugPacketCipherArrayOutOfBoundsException extends RuntimeException
{
}
