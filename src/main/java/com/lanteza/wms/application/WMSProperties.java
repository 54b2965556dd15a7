/*
 * Stores values under string keys; the getters convert a stored value through its toString and
 * return the default only when the key is absent or maps to null.
 */
package com.lanteza.wms.application;

import java.util.HashMap;

public class WMSProperties extends HashMap<String, Object>
{
	public String getPropertyStr(String name, String defaultValue)
	{
		Object value = get(name);
		return value==null?defaultValue:value.toString();
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = get(name);
		// A value that is not an integer string throws NumberFormatException.
		return value==null?defaultValue:Integer.parseInt(value.toString());
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = get(name);
		return value==null?defaultValue:Boolean.parseBoolean(value.toString());
	}
}
