/*
 * Wraps a java.util.logging Logger, mapping debug to FINE, info to INFO and error to SEVERE.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSLogger
{
	protected Logger logger;

	public WMSLogger(Logger logger)
	{
		this.logger = logger;
	}

	public boolean isDebugEnabled()
	{
		return this.logger.isLoggable(Level.FINE);
	}

	public void debug(String message)
	{
		this.logger.fine(message);
	}

	public void info(String message)
	{
		this.logger.info(message);
	}

	public void error(String message)
	{
		this.logger.severe(message);
	}

	public void info(String comment, IMediaStream stream, String category, String event, int status, String context)
	{
		// Joins the fields with spaces; a null stream prints as a dash and a null comment adds
		// nothing, so play, start, 0, ctx, null and "note" give "play start 0 ctx - note".
		this.logger.info(category+" "+event+" "+status+" "+context+" "+(stream==null?"-":stream.getContextStr())+(comment==null?"":" "+comment));
	}
}
