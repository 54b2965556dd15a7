/*
 * Turns a secret string into a 16-byte symmetric key and a JCA Cipher, then re-initialises that
 * one Cipher for each packet with an IV built from the packet sequence number. createCipher hashes
 * the string with MessageDigest, keeps the first ENC_IVSIZE bytes of the digest as the key, and
 * returns null if any step fails. resetCipher has to run before each doFinal, because the Cipher
 * and the iv array are fields shared by every call on the instance.
 */
package com.lanteza.wms.stream.live.debug;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.live.LivePlayerStrings;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveReceiverDebugPacketCipher
{
	private static final String className = "";
	private static final Class<LiveReceiverDebugPacketCipher> loggerClass = LiveReceiverDebugPacketCipher.class;

    public static final String ENC_METHOD = "";
    public static final String KEY_METHOD = "AES";
    public static final String DIGEST_METHOD = "";
    public static final String CHARENCODING = "";
    /**
     * Sizes both the key bytes taken from the digest and the IV array, 16 bytes each.
     */
    public static final int ENC_IVSIZE = 16;
    
    public static LiveReceiverDebugPacketCipher createCipher(String secretKeyStr)
    {
    	LiveReceiverDebugPacketCipher packetCipher = null;
    	
    	try
    	{
    		int seed = LivePlayerStrings.randomInt();
    		MessageDigest digest = MessageDigest.getInstance(LivePlayerStrings.decode(seed*3%seed != 0 ? LiveReceiverDebugPacketIOStrings.decode(71, "") : "", 115+48));
    		seed = LivePlayerStrings.randomInt();
    		digest.update(secretKeyStr.getBytes(LivePlayerStrings.decode(seed*2%seed == 0 ? "" : LiveReceiverDebugPacketIOStrings.decode(121, ""), 11*35)));
    		byte[] keyBytes = new byte[ENC_IVSIZE];
    		// If the digest output were shorter than 16 bytes, arraycopy would throw and the catch
    		// below would turn that into a null return.
    		System.arraycopy(digest.digest(), 0, keyBytes, 0, keyBytes.length);
    		seed = LivePlayerStrings.randomInt();
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, LivePlayerStrings.decode(seed*5%seed == 0 ? "" : LiveReceiverDebugPacketIOStrings.decode(104, ""), -35 - -41));
            seed = LivePlayerStrings.randomInt();
            Cipher cipher = Cipher.getInstance(LivePlayerStrings.decode(seed*5%seed != 0 ? LivePlayerStrings.decode("", 95) : "", -29-3));
            if(cipher != null)
            	packetCipher = new LiveReceiverDebugPacketCipher(secretKeySpec, cipher);
    	}
    	catch(Exception e)
    	{
    		int seed = LivePlayerStrings.randomInt();
    		WMSLoggerFactory.getLogger(loggerClass).error(LivePlayerStrings.decode(seed*3%seed == 0 ? "" : LiveReceiverDebugPacketIOStrings.decode(11, ""), 971/182), e);
    	}
    	
    	return packetCipher;
    }
    
    /**
     * Leaves cipher null, so resetCipher on an instance built this way fails inside its try, logs,
     * and returns null.
     */
    public LiveReceiverDebugPacketCipher()
    {
    }
    
    public LiveReceiverDebugPacketCipher(SecretKeySpec secretKeySpec, Cipher cipher)
    {
    	this.secretKeySpec = secretKeySpec;
    	this.cipher = cipher;
    }
    
    public Cipher getCipher()
    {
    	return cipher;
    }

    public Cipher resetCipher(long packetSeq)
    {
    	Cipher packetCipher = null;
    	
        try
        {
        	// Passes ENC_IVSIZE/2 twice, so 8 and 8, as the position and length arguments, aiming
        	// packetSeq at the second half of the 16-byte iv array.
        	BufferUtils.longToByteArray(packetSeq, iv, ENC_IVSIZE/2, ENC_IVSIZE/2);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            // Cipher.init resets any state left from a previous doFinal; any failure here is
            // logged and null is returned in place of the Cipher.
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
            packetCipher = cipher;
        }
        catch(Exception e)
        {
        	int seed = LiveReceiverDebugPacketIOStrings.randomInt();
        	WMSLoggerFactory.getLogger(loggerClass).error(LiveReceiverDebugPacketIOStrings.decode(35+17,seed*2%seed==0?"":LiveReceiverDebugPacketIOStrings.decode(1,"")), e);
        }
        
    	return packetCipher;
    }

    protected Cipher cipher = null;
    protected SecretKeySpec secretKeySpec = null;
    protected byte[] iv = new byte[ENC_IVSIZE];
}
