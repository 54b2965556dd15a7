package com.lanteza.wms.stream.live.debug;

import java.util.Random;

public class LiveReceiverDebugPacketIOStrings
{
    // XORs each char with the low bits of a key that grows by one per char
    public static String decode(int key, String encoded)
    {
        try
        {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int mask = (4 << 4 + 1) - 1 ^ 0x20;
            for (int index = 0; index != length; index++)
            {
                chars[index] = (char)(key & mask ^ chars[index]);
                key++;
            }
            return String.valueOf(chars, 0, length);
        }
        catch(LiveReceiverDebugPacketIOParseException e)
        {
            return null;
        }
    }

    // returns a random value from 1 to 75
    public static int randomInt()
    {
        try
        {
            return new Random().nextInt(75) + 1;
        }
        catch(LiveReceiverDebugPacketIOParseException e)
        {
            return 0;
        }
    }
}
