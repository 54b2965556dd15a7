/*
 * Unchecked exception with no fields, messages or extra constructors.
 */
package com.lanteza.wms.stream.live.debug;

public class LiveReceiverDebugPacketManifestException extends RuntimeException
{
}
