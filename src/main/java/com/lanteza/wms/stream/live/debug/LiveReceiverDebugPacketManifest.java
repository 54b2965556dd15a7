/*
 * Keeps a set of packet indices and an optional encryption key for live receiver debug data,
 * backed by a java.util.Properties map that is loaded from and saved to a file. readProperties
 * loads the file and then copies selected entries into the typed fields, falling back to each
 * field's current value. writeProperties does the reverse: it pushes the five index fields into
 * the map as strings and stores the whole map. I/O and parse errors are logged, not thrown, so
 * callers always get a usable object.
 */
package com.lanteza.wms.stream.live.debug;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.live.LivePlayerStrings;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Properties;

public class LiveReceiverDebugPacketManifest extends Properties
{
	private static final Class<LiveReceiverDebugPacketManifest> manifestClass = LiveReceiverDebugPacketManifest.class;
	private static final String EMPTY = "";

	/**
	 * Each index starts at -1, which stays in place until a setter or readProperties supplies a
	 * value.
	 */
	protected long firstPacketIndex = -1;
	protected long lastPacketIndex = -1;
	protected int audioCodecConfigIndex = -1;
	protected int videoCodecConfigIndex = -1;
	protected int onMetaDataIndex = -1;
	/**
	 * Stays null unless set or found in a loaded file.
	 */
	protected String encryptionKey = null;
	
	public LiveReceiverDebugPacketManifest()
	{
	}

	/**
	 * Loads every entry of the file into this map, then refreshes the fields. A missing or
	 * unreadable file is logged, and the fields are still refreshed from whatever the map already
	 * holds.
	 */
	public void readProperties(File inputFile)
	{
		FileReader inputFileReader = null;
		try
		{
			inputFileReader = new FileReader(inputFile);
			
			if(inputFileReader != null)
			{
				load(inputFileReader);
				inputFileReader.close();
				inputFileReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(manifestClass);
			int key = LivePlayerStrings.getKey();
			logger.error(LivePlayerStrings.decode((key * 2 % key == 0 ? "" : LivePlayerStrings.decode("", 16)), 192 / 56), e);
		}

		// Reached with an open reader only when load threw, because the success path closes the
		// reader and nulls it.
		if(inputFileReader != null)
		{
			try
			{
				inputFileReader.close();
				inputFileReader = null;
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(manifestClass);
				int key = LivePlayerStrings.getKey();
				logger.error(LivePlayerStrings.decode((key * 2 % key != 0 ? LivePlayerStrings.decode("", 113) : ""), 555 / 141), e);
			}
		}
		
		// Each field's current value is the default, so an absent or malformed entry leaves it
		// unchanged; on a fresh object a file lacking an entry leaves that field at -1.
		int firstKey = LivePlayerStrings.getKey();
		firstPacketIndex = getPropertyLong(LivePlayerStrings.decode((firstKey * 4 % firstKey != 0 ? LiveReceiverDebugPacketIOStrings.decode(42, "") : ""), 324 / 61), firstPacketIndex);
		int lastKey = LivePlayerStrings.getKey();
		lastPacketIndex = getPropertyLong(LivePlayerStrings.decode((lastKey * 4 % lastKey != 0 ? LivePlayerStrings.decode("", 112) : ""), 66 + 101), lastPacketIndex);
		int audioKey = LivePlayerStrings.getKey();
		audioCodecConfigIndex = getPropertyInt(LivePlayerStrings.decode((audioKey * 3 % audioKey == 0 ? "" : LivePlayerStrings.decode("", 5)), 63 * 13), audioCodecConfigIndex);
		int videoKey = LivePlayerStrings.getKey();
		videoCodecConfigIndex = getPropertyInt(LivePlayerStrings.decode((videoKey * 4 % videoKey != 0 ? LiveReceiverDebugPacketIOStrings.decode(55, "") : ""), 251 / 54), videoCodecConfigIndex);
		int metaDataKey = LivePlayerStrings.getKey();
		onMetaDataIndex = getPropertyInt(LivePlayerStrings.decode((metaDataKey * 5 % metaDataKey != 0 ? LivePlayerStrings.decode("", 14) : ""), 23 * 43), onMetaDataIndex);
		int encryptionPropertyKey = LivePlayerStrings.getKey();
		// Taken as a raw string with no parsing; absent means the field keeps its current value,
		// null by default.
		encryptionKey = getProperty(LivePlayerStrings.decode((encryptionPropertyKey * 2 % encryptionPropertyKey == 0 ? "" : LivePlayerStrings.decode("", 124)), 51 * 39), encryptionKey);
	}

	/**
	 * Returns the parsed int, or defaultValue when the key is absent or the text is not an int.
	 * For example "12" gives 12, while "abc" or "3000000000" (beyond int range) throws
	 * NumberFormatException, which is logged with the bad value, and the default is returned.
	 */
	public int getPropertyInt(String key, int defaultValue)
	{
		int ret = defaultValue;
		
		// A null default here makes an absent key distinguishable from a present one.
		String value = getProperty(key, null);
		
		if (value != null)
		{
			try
			{
				ret = Integer.parseInt(value);
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(manifestClass);
				int prefixKey = LiveReceiverDebugPacketIOStrings.getKey();
				String prefix = LiveReceiverDebugPacketIOStrings.decode(4 + 47, (prefixKey * 5 % prefixKey != 0 ? LiveReceiverDebugPacketIOStrings.decode(31, "") : ""));
				int suffixKey = LiveReceiverDebugPacketIOStrings.getKey();
				logger.error(prefix + value + LiveReceiverDebugPacketIOStrings.decode(-4 - 40, (suffixKey * 2 % suffixKey == 0 ? "" : LivePlayerStrings.decode("", 26))), e);
				ret = defaultValue;
			}
		}
		
		return ret;
	}

	/**
	 * Same contract as getPropertyInt but with long range, so "3000000000" parses to 3000000000
	 * instead of falling back to the default.
	 */
	public long getPropertyLong(String key, long defaultValue)
	{
		long ret = defaultValue;
		
		String value = getProperty(key, null);
		
		if (value != null)
		{
			try
			{
				ret = Long.parseLong(value);
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(manifestClass);
				int prefixKey = LiveReceiverDebugPacketIOStrings.getKey();
				String prefix = LiveReceiverDebugPacketIOStrings.decode(1049 / 157, (prefixKey * 2 % prefixKey == 0 ? "" : LiveReceiverDebugPacketIOStrings.decode(113, "")));
				int suffixKey = LiveReceiverDebugPacketIOStrings.getKey();
				logger.error(prefix + value + LiveReceiverDebugPacketIOStrings.decode(-42 - 36, (suffixKey * 4 % suffixKey != 0 ? LivePlayerStrings.decode("", 5) : "")), e);
				ret = defaultValue;
			}
		}
		
		return ret;
	}

	/**
	 * Entries are set before storing, so the file also contains any other entries already in the
	 * map, such as ones from an earlier readProperties.
	 */
	public void writeProperties(File outputFile)
	{
		int firstKey = LivePlayerStrings.getKey();
		// Concatenating with an empty string turns the number into its decimal text, so -1 is
		// stored as "-1".
		setProperty(LivePlayerStrings.decode((firstKey * 5 % firstKey == 0 ? "" : LivePlayerStrings.decode("", 15)), 7 * 17), EMPTY + firstPacketIndex);
		int lastKey = LivePlayerStrings.getKey();
		setProperty(LivePlayerStrings.decode((lastKey * 4 % lastKey == 0 ? "" : LiveReceiverDebugPacketIOStrings.decode(109, "")), 63 * 11), EMPTY + lastPacketIndex);
		int audioKey = LivePlayerStrings.getKey();
		setProperty(LivePlayerStrings.decode((audioKey * 4 % audioKey == 0 ? "" : LiveReceiverDebugPacketIOStrings.decode(11, "")), -9 - -46), EMPTY + audioCodecConfigIndex);
		int videoKey = LivePlayerStrings.getKey();
		setProperty(LivePlayerStrings.decode((videoKey * 4 % videoKey == 0 ? "" : LivePlayerStrings.decode("", 19)), 61 + 4), EMPTY + videoCodecConfigIndex);
		int metaDataKey = LivePlayerStrings.getKey();
		setProperty(LivePlayerStrings.decode((metaDataKey * 2 % metaDataKey == 0 ? "" : LiveReceiverDebugPacketIOStrings.decode(84, "")), 31 * 49), EMPTY + onMetaDataIndex);
		
		FileWriter outputFileWriter = null;
		
		try
		{
			// FileWriter replaces any existing contents of outputFile.
			outputFileWriter = new FileWriter(outputFile);
			
			if(outputFileWriter != null)
			{
				// The empty string is passed as the comment header that Properties.store writes
				// first.
				store(outputFileWriter, EMPTY);
				outputFileWriter.close();
				outputFileWriter = null;
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(manifestClass);
			int key = LivePlayerStrings.getKey();
			logger.error(LivePlayerStrings.decode((key * 4 % key == 0 ? "" : LiveReceiverDebugPacketIOStrings.decode(107, "")), 27 + 110), e);
		}

		// Only true if store threw after the writer opened; this closes it so the file handle is
		// not left open.
		if(outputFileWriter != null)
		{
			try
			{
				outputFileWriter.close();
				outputFileWriter = null;
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(manifestClass);
				int key = LivePlayerStrings.getKey();
				logger.error(LivePlayerStrings.decode((key * 3 % key != 0 ? LivePlayerStrings.decode("", 61) : ""), 49 * 15), e);
			}
		}
	}

	public long getFirstPacketIndex()
	{
		return firstPacketIndex;
	}

	/**
	 * The value is stored as given; nothing checks it against lastPacketIndex.
	 */
	public void setFirstPacketIndex(long packetIndex)
	{
		try
		{
			firstPacketIndex = packetIndex;
		}
		catch(LiveReceiverDebugPacketManifestException ee)
		{}
	}

	public long getLastPacketIndex()
	{
		return lastPacketIndex;
	}

	public void setLastPacketIndex(long packetIndex)
	{
		try
		{
			lastPacketIndex = packetIndex;
		}
		catch(LiveReceiverDebugPacketManifestException ee)
		{}
	}

	public int getAudioCodecConfigIndex()
	{
		return audioCodecConfigIndex;
	}

	public void setAudioCodecConfigIndex(int packetIndex)
	{
		try
		{
			audioCodecConfigIndex = packetIndex;
		}
		catch(LiveReceiverDebugPacketManifestException ee)
		{}
	}

	public int getVideoCodecConfigIndex()
	{
		return videoCodecConfigIndex;
	}

	public void setVideoCodecConfigIndex(int packetIndex)
	{
		try
		{
			videoCodecConfigIndex = packetIndex;
		}
		catch(LiveReceiverDebugPacketManifestException ee)
		{}
	}

	public int getOnMetaDataIndex()
	{
		return onMetaDataIndex;
	}

	public void setOnMetaDataIndex(int packetIndex)
	{
		try
		{
			onMetaDataIndex = packetIndex;
		}
		catch(LiveReceiverDebugPacketManifestException ee)
		{}
	}

	public String getEncryptionKey()
	{
		return encryptionKey;
	}

	/**
	 * The key is held in memory and can come from readProperties, but writeProperties does not
	 * write it to the file.
	 */
	public void setEncryptionKey(String encryptionKey)
	{
		try
		{
			this.encryptionKey = encryptionKey;
		}
		catch(LiveReceiverDebugPacketManifestException ee)
		{}
	}

}
