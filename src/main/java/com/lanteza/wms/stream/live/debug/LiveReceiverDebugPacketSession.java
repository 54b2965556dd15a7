/*
 * Records the packets of one live stream to disk as separate debug files, optionally encrypted,
 * for later inspection. init reads the settings from the stream's properties. writePacket hands
 * each packet to processPackets, either inline or as a queued Command on a ThreadPoolSerialRunner.
 * The first processPackets call runs resolve once: it applies the name filters, builds the output
 * folder, and records that folder per stream in a static map shared by all sessions. Each packet
 * then becomes one file named by its kind and counter, old regular files are trimmed, and the
 * manifest is rewritten.
 */
package com.lanteza.wms.stream.live.debug;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LivePacketSorterFactoryStrings;
import com.lanteza.wms.stream.live.LivePlayerStrings;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.ThreadPoolSerialRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;

public class LiveReceiverDebugPacketSession
{
	private static final Class<LiveReceiverDebugPacketSession> logClass = LiveReceiverDebugPacketSession.class;

	public static final String DEFAULT_PATTERN = "";
	public static final String MANIFESTNAME = "";
	/**
	 * Queue limit for multithreaded mode, checked with <= before adding, so the queue can reach
	 * 1001 waiting jobs; with 1001 already waiting, new packets are dropped.
	 */
	public static final int MAXJOBSWAITING = 1000;
	public static final int DEFAULT_MAXPACKET = 1000;
	
	protected IMediaStream stream = null;
	protected String encryptionKey = null;
	protected String folderStr = null;
	protected File folder = null;
	/**
	 * One-shot flag: resolve clears it first, so its setup runs only on the first processPackets
	 * call, even if that setup fails.
	 */
	protected boolean resolveFolder = true;
	/**
	 * Created by init only when multiThreaded is set; if it stays null in that mode, writePacket
	 * drops every packet.
	 */
	protected ThreadPoolSerialRunner serialRunner = null;
	/**
	 * Limits the queue-full warning to one per overflow episode; it is re-armed as soon as a job
	 * is accepted again.
	 */
	protected boolean logOverWaitingLimit = true;
	protected int maxPackets = DEFAULT_MAXPACKET;
	/**
	 * Holds the counters for each file kind and the first and last regular packet indexes; it is
	 * written to disk after every processed packet.
	 */
	protected LiveReceiverDebugPacketManifest manifest = new LiveReceiverDebugPacketManifest();
	/**
	 * Starts at -1 so that the first regular packet gets index 0 through the pre-increment in
	 * processPackets.
	 */
	protected long packetIndex = -1L;
	protected boolean multiThreaded = false;
	protected boolean deletePreviousRecordings = true;
	protected LiveReceiverDebugPacketCipher debugPacketCipher = null;
	protected List<Filter> filters = new ArrayList<Filter>();
	/**
	 * Starts true so that writePacket accepts packets before resolve has run; resolve may then
	 * turn it off according to the filters.
	 */
	protected AtomicBoolean isActive = new AtomicBoolean(true);

	/**
	 * Static and shared by every session, keyed by the stream key built in resolve. All access
	 * synchronizes on the map itself.
	 */
	protected static Map<String, File> streamPathMap = new HashMap<String, File>();
	
	class Filter
	{
		String pattern = null;
		boolean exclude = false;

		// Returns 1 to include, -1 to exclude, 0 when the pattern does not match
		final int match(String stream)
		{
			if (pattern.equals(""))
				return exclude ? -1 : 1;
			else if (pattern.startsWith(""))
			{
				// Suffix test: compares the end of the stream name with the pattern minus its
				// first character.
				if (stream.endsWith(pattern.substring(1)))
					return exclude ? -1 : 1;
			}
			else if (pattern.endsWith(""))
			{
				// Prefix test: compares the start of the stream name with the pattern minus its
				// last character.
				if (stream.startsWith(pattern.substring(0, pattern.length() - 1)))
					return exclude ? -1 : 1;
			}
			else if (stream.equals(pattern))
				return exclude ? -1 : 1;

			// No test succeeded, so this filter gives no verdict and resolve moves on to the next
			// filter.
			return 0;
		}
	}

	/**
	 * Queued unit of work; the runner calls it, and it writes its single packet through
	 * processPackets.
	 */
	class Command implements Runnable
	{
		protected AMFPacket packet = null;

		public Command(AMFPacket packet)
		{
			this.packet = packet;
		}

		public void run()
		{
			processPackets(packet);
		}
	}

	/**
	 * Removes a stream's earlier recording folder on the handler thread pool, so the packet path
	 * does not wait for the deletion. Any failure is only logged.
	 */
	class DeletePreviousRecording implements Runnable
	{
		private File file = null;

		public DeletePreviousRecording(File _file)
		{
			file = _file;
		}

		public void run()
		{
			try
			{
				if (file != null && file.exists())
				{
					WMSLoggerFactory.getLogger(logClass).info(LivePlayerStrings.decode("", -59) + file.getAbsoluteFile());
					FileUtils.deleteDirectory(file);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(LivePlayerStrings.decode("", 4)+file+LivePlayerStrings.decode("", 1683), e);
			}
		}
	}
	
	public LiveReceiverDebugPacketSession(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Each property lookup passes the current field value as its default, so a missing property
	 * keeps the initial value.
	 */
	public void init()
	{
		WMSProperties props = stream.getProperties();

		folderStr = props.getPropertyStr(LivePacketSorterFactoryStrings.decode(261, ""), folderStr);

		encryptionKey = props.getPropertyStr(LivePacketSorterFactoryStrings.decode(9, ""), encryptionKey);
		maxPackets = props.getPropertyInt(LivePacketSorterFactoryStrings.decode(5, ""), maxPackets);
		multiThreaded = props.getPropertyBoolean(LivePacketSorterFactoryStrings.decode(5, ""), multiThreaded);
		deletePreviousRecordings = props.getPropertyBoolean(LivePacketSorterFactoryStrings.decode(405, ""), deletePreviousRecordings);

		if (multiThreaded)
		{
			ThreadPool threadPool = Server.getInstance().getHandlerThreadPool();
			serialRunner = new ThreadPoolSerialRunner(threadPool);
		}

		String patterns = props.getPropertyStr(LivePacketSorterFactoryStrings.decode(57, ""), null);
		if (patterns != null)
		{
			// The patterns are split on a separator and trimmed, and empty pieces are skipped. A
			// leading marker character is stripped and sets exclude to true in the first branch or
			// false in the second.
			String parts[] = patterns.split(LivePacketSorterFactoryStrings.decode(55, ""));
			if (parts != null && parts.length > 0)
			{
				for (int i = 0; i < parts.length; i++)
				{
					String streamNamePattern = parts[i].trim();
					if (streamNamePattern.length() > 0)
					{
						Filter f = new Filter();
						if (streamNamePattern.startsWith(""))
						{
							f.exclude = true;
							streamNamePattern = streamNamePattern.substring(1);
						}
						else if (streamNamePattern.startsWith(""))
						{
							f.exclude = false;
							streamNamePattern = streamNamePattern.substring(1);
						}

						f.pattern = streamNamePattern;
						// Filters keep their configuration order, which matters because resolve
						// stops at the first filter that gives a verdict.
						filters.add(f);
					}
				}
			}
		}
	}

	/**
	 * Not synchronized; it runs on whichever thread handles the first packet, which is the
	 * runner's thread in multithreaded mode.
	 */
	private final void resolve()
	{
		if (resolveFolder)
		{
			resolveFolder = false;
			WMSLoggerFactory.getLogger(logClass).info(LivePlayerStrings.decode("", 38) + stream.getContextStr() + LivePlayerStrings.decode("", 2709) + (encryptionKey != null) + LivePlayerStrings.decode("", 703) + maxPackets + LivePlayerStrings.decode("", 945) + multiThreaded + LivePlayerStrings.decode("", 329) + deletePreviousRecordings + LivePlayerStrings.decode("", 5) + filters.size());

			String streamName = stream.getName();
			
			if (filters.size() > 0)
			{
				// With filters present, the session is inactive unless a filter includes the
				// stream. For example, with [exclude X, include-all], stream X gets -1 and stays
				// inactive, while any other stream gets 1.
				isActive.set(false);
				boolean match = false;
				for (Filter filter : filters)
				{
					int result = filter.match(streamName);
					if (result > 0)
					{
						WMSLoggerFactory.getLogger(logClass).info(LivePlayerStrings.decode("", 855) + stream.getContextStr() + LivePlayerStrings.decode("", 477) +streamName + "" + filter.pattern);
						match = true;
						isActive.set(true);
						break;
					}
					else if (result < 0)
					{
						WMSLoggerFactory.getLogger(logClass).info(LivePlayerStrings.decode("", 38) + stream.getContextStr() + LivePlayerStrings.decode("", 87) +streamName + "" + filter.pattern);
						isActive.set(false);
						match = true;
						break;
					}
				}
				
				// Reached when no filter gave a verdict, in which case the session stays inactive.
				if (!match)
				{
					WMSLoggerFactory.getLogger(logClass).info(LivePlayerStrings.decode("", -12) + stream.getContextStr() + LivePlayerStrings.decode("", 105) +streamName);
				}
			}
			
			if (isActive.get())
			{
				Map<String, String> vars = new HashMap<String, String>();
				String streamKey = "";
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				if (appInstance != null)
				{
					IVHost vHost = appInstance.getVHost();
					if (vHost != null)
					{
						vars.put(LivePlayerStrings.decode("", 216), vHost.getName());
						vars.put(LivePlayerStrings.decode("", 5), vHost.getHomePath());
						// The stream key joins the vhost, application, instance and stream names,
						// so that restarts of the same stream find their previous folder in
						// streamPathMap.
						streamKey += vHost.getName()+LivePlayerStrings.decode("", 21);
					}
		
					vars.put(LivePlayerStrings.decode("", 84), appInstance.getApplication().getName());
					vars.put(LivePlayerStrings.decode("", 3), appInstance.getName());
		
					streamKey += appInstance.getApplication().getName()+""+appInstance.getName()+""+stream.getName(); 
				}
		
				vars.put(LivePlayerStrings.decode("", 29), stream.getName());
		
				SimpleDateFormat folderDateFormat = new SimpleDateFormat(LivePlayerStrings.decode("", 12));
				vars.put(LivePlayerStrings.decode("", 1591), folderDateFormat.format(stream.getElapsedTime().getDate()));
		
				// The home directory is expanded first and then added to vars, so that folderStr
				// can refer to it in the next expansion.
				String homeDir = SystemUtils.expandEnvironmentVariables(LivePlayerStrings.decode("", 2793), vars);
				vars.put(LivePlayerStrings.decode("", 3), homeDir);
	
				folderStr = SystemUtils.expandEnvironmentVariables(folderStr, vars);
				
				try
				{
					folder = new File(folderStr);
					if (folder != null)
					{
						// If the folder still does not exist after mkdirs, folder becomes null and
						// processPackets writes nothing for this session.
						folder.mkdirs();
						WMSLoggerFactory.getLogger(logClass).info(LivePlayerStrings.decode("", 60) + stream.getContextStr() + LivePlayerStrings.decode("", 5) + folder.exists() + LivePlayerStrings.decode("", 195) + folder.getAbsolutePath());
						
						if (folder.exists())
						{
							File prevFile = null;
							
							// The lookup and replacement happen under one lock, so two sessions
							// with the same key cannot both take the same previous folder.
							synchronized(streamPathMap)
							{
								prevFile = streamPathMap.get(streamKey);
								streamPathMap.put(streamKey, folder);
							}
							
							// A previous folder is deleted only when its path differs from the new
							// one; a session that resolves to the same path keeps its existing
							// files.
							if (prevFile != null && deletePreviousRecordings && !prevFile.equals(folder))
							{
								Server.getInstance().getHandlerThreadPool().execute(new DeletePreviousRecording(prevFile));
							}
						}
						else
							folder = null;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(LivePlayerStrings.decode("", -83) + stream.getContextStr() + LivePlayerStrings.decode("", -58), e);
				}
		
				if (encryptionKey != null)
				{
					vars.clear();
					vars.put(LivePlayerStrings.decode("", 151), stream.getName());
					// The encryption key may contain variables for the stream name and a generated
					// ID; both are expanded before the cipher is built.
					String transId = SystemUtils.expandEnvironmentVariables(LivePlayerStrings.decode("", 21)+RTMPRequestAdapter.fN(ModuleConnect.getN(271)), vars);
					vars.put(LivePlayerStrings.decode("", 10), transId);
		
					encryptionKey = SystemUtils.expandEnvironmentVariables(encryptionKey, vars);
					debugPacketCipher = LiveReceiverDebugPacketCipher.createCipher(encryptionKey);
				}
			}
		}
	}
	
	/**
	 * processPackets uses this name both to write a regular packet and later to delete it, so the
	 * name must depend only on the index.
	 */
	public static String getPacketFilename(long index)
	{
		return LivePacketSorterFactoryStrings.decode(29, "")+String.format(LivePacketSorterFactoryStrings.decode(79, ""), index)+LivePacketSorterFactoryStrings.decode(765, "");
	}

	public static String getCodecConfigVideoFilename(long index)
	{
		return LivePacketSorterFactoryStrings.decode(3111, "")+String.format(LivePacketSorterFactoryStrings.decode(1599, ""), index)+LivePacketSorterFactoryStrings.decode(37, "");
	}

	public static String getCodecConfigAudioFilename(long index)
	{
		return LivePlayerStrings.decode("", 47)+String.format(LivePlayerStrings.decode("", 5), index)+LivePlayerStrings.decode("", 437);
	}
 
	public static String getOnMetadataFilename(long index)
	{
		return LivePacketSorterFactoryStrings.decode(210, "")+String.format(LivePacketSorterFactoryStrings.decode(391, ""), index)+LivePacketSorterFactoryStrings.decode(6, "");
	}

	public void processPackets(AMFPacket packet)
	{
		try
		{
			resolve();
			if (isActive.get())
			{
				if (folder != null)
				{
					int packetType = packet.getType();
					String outFilename = folder.getAbsolutePath()+"";
		
					long count = 0L;
		
					String outPacketFilename = null;
		
					// Video (9) and audio (8) codec-config packets and metadata messages (15, 18)
					// get their own counters and file names. Other packets of these types, and all
					// other types, fall through to regular numbering below.
					switch (packetType)
					{
					case 9:
						if (FLVUtils.isVideoCodecConfig(packet))
						{
							count = ++manifest.videoCodecConfigIndex;
							outPacketFilename = outFilename + getCodecConfigVideoFilename(count);
						}
						break;
					case 8:
						if (FLVUtils.isAudioCodecConfig(packet))
						{
							count = ++manifest.audioCodecConfigIndex;
							outPacketFilename = outFilename + getCodecConfigAudioFilename(count);
						}
						break;
					case 15:
					case 18:
						if (FLVUtils.isOnMetadataPacket(packet))
						{
							count = ++manifest.onMetaDataIndex;
							outPacketFilename = outFilename + getOnMetadataFilename(count);
						}
						break;
					}
		
					if (outPacketFilename == null)
					{
						count = ++packetIndex;
						outPacketFilename = outFilename + getPacketFilename(count);
					}
		
					// The manifest passed here already holds the counters incremented for this
					// packet.
					LiveReceiverDebugPacket debugPacket = new LiveReceiverDebugPacket(manifest, packet);
		
					try
					{
						Cipher cipher = null;
						// The cipher is reset with this file's counter, so each file is encrypted
						// on its own. Counters of different kinds can be equal, for example the
						// first video config file and regular packet 1 both use 1.
						if (debugPacketCipher != null)
							cipher = debugPacketCipher.resetCipher(count);
		
						LiveReceiverDebugPacketIO.writePacket(new File(outPacketFilename), debugPacket, cipher);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(logClass).warn(LivePacketSorterFactoryStrings.decode(18, "") + stream.getContextStr() + LivePacketSorterFactoryStrings.decode(235, "") + outPacketFilename + LivePacketSorterFactoryStrings.decode(539, ""), e);
					}
		
					// Keep at most maxPackets regular packet files on disk
					if (packetIndex >= 0L)
					{
						if (manifest.firstPacketIndex < 0L)
							manifest.firstPacketIndex = packetIndex;
		
						manifest.lastPacketIndex = packetIndex;
		
						while ((manifest.lastPacketIndex - manifest.firstPacketIndex) > maxPackets)
						{
							String deletePacketFilename = outFilename + getPacketFilename(manifest.firstPacketIndex);
							manifest.firstPacketIndex++;
		
							try
							{
								File deletePacketFile = new File(deletePacketFilename);
								if (deletePacketFile.exists())
									deletePacketFile.delete();
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(logClass).warn(LivePacketSorterFactoryStrings.decode(15, "") + stream.getContextStr() + LivePacketSorterFactoryStrings.decode(197, "") + deletePacketFilename + LivePacketSorterFactoryStrings.decode(6, ""), e);
							}
						}
					}
		
					// The manifest is rewritten even when the packet write above failed, so it
					// always shows the current counters.
					String manifestFilename = outFilename + LivePacketSorterFactoryStrings.decode(1073, "");
					try
					{
						manifest.writeProperties(new File(manifestFilename));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(logClass).warn(LivePacketSorterFactoryStrings.decode(945, "") + stream.getContextStr() + LivePacketSorterFactoryStrings.decode(70, "") + manifestFilename + LivePacketSorterFactoryStrings.decode(3, ""), e);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Catches everything, so a failure while recording is only logged and never reaches
			// the caller of writePacket.
			WMSLoggerFactory.getLogger(logClass).warn(LivePacketSorterFactoryStrings.decode(323, "") + stream.getContextStr() + LivePacketSorterFactoryStrings.decode(3, ""), e);
		}
	}

	public void writePacket(AMFPacket packet)
	{
		// Transcoder output streams are never recorded. Once resolve has made the session
		// inactive, packets are dropped here without being queued.
		if (!stream.isTranscodeResult() && isActive.get())
		{
			// Without multiThreaded, the packet is written inline on the caller's thread.
			if (multiThreaded)
			{
				if (serialRunner != null)
				{
					int jobsWaiting = serialRunner.getJobsWaiting();
					if (jobsWaiting <= MAXJOBSWAITING)
					{
						serialRunner.addJob(new Command(packet));
						logOverWaitingLimit = true;
					}
					else
					{
						if (logOverWaitingLimit)
						{
							WMSLoggerFactory.getLogger(logClass).warn(LivePlayerStrings.decode("", 1647) + stream.getContextStr() + LivePlayerStrings.decode("", 30) + MAXJOBSWAITING + LivePlayerStrings.decode("", 67) + jobsWaiting);
							logOverWaitingLimit = false;
						}
					}
				}
			}
			else
				processPackets(packet);
		}
	}
}
