package com.lanteza.wms.stream.live;

public class LivePlayer$ArrayOutOfBoundsException extends RuntimeException
{
}
