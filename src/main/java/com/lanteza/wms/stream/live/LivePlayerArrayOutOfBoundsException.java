/*
 * Unchecked exception type that carries no fields or message of its own.
 */
package com.lanteza.wms.stream.live;

public class LivePlayerArrayOutOfBoundsException extends RuntimeException
{
}
