/*
 * Builds a new WMSLogger on every call over the java.util.logging logger named after the class,
 * and keeps a shared concurrent map of global log values.
 */
package com.lanteza.wms.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class WMSLoggerFactory
{
	protected static Map<String, Object> globalLogValues = new ConcurrentHashMap<String, Object>();

	public static WMSLogger getLogger(Class<?> cls)
	{
		// A null class maps to the empty name, which is the root logger.
		return new WMSLogger(Logger.getLogger(cls==null?"":cls.getName()));
	}

	public static void putGlobalLogValue(String key, Object value)
	{
		globalLogValues.put(key, value);
	}

	public static boolean isGlobalLogValueSet(String key)
	{
		return globalLogValues.containsKey(key);
	}
}
