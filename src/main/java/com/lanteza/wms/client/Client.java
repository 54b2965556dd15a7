/*
 * Collects a connection's outgoing bytes in an in-memory buffer and sends them as one batch on
 * flush. Each batch is recorded on a ClientResponseTracker handed out by the write listener.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.application.WMSProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Client implements IClient
{
	protected int clientId;
	protected String flashVer = null;
	protected WMSProperties properties = new WMSProperties();
	protected ClientWriteListener writeListener = new ClientWriteListener();
	protected ByteArrayOutputStream output = new ByteArrayOutputStream();
	protected OutputStream connection;

	public Client(int clientId, OutputStream connection)
	{
		this.clientId = clientId;
		this.connection = connection;
	}

	/**
	 * Compares, part by part, the comma-separated numbers after the first space of flashVer with
	 * version, counting missing parts as 0. For example, "WIN 10,1,0" against {10,2} gives -1 at
	 * the second part. A null flashVer also gives -1.
	 */
	public int testFlashVersion(int[] version)
	{
		if(this.flashVer==null)
			return -1;
		String[] parts = this.flashVer.substring(this.flashVer.indexOf(' ')+1).split(",");
		for(int i=0;i<version.length;i++)
		{
			int part = i<parts.length?Integer.parseInt(parts[i].trim()):0;
			if(part!=version[i])
				return part<version[i]?-1:1;
		}
		return 0;
	}

	public int getLiveRepeaterCapabilities()
	{
		return 0;
	}

	public int getSendChunkSize()
	{
		return 128;
	}

	public String getFlashVer()
	{
		return this.flashVer;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public ClientWriteListener getWriteListener()
	{
		return this.writeListener;
	}

	public int getClientId()
	{
		return this.clientId;
	}

	public OutputStream getOutput()
	{
		return this.output;
	}

	public void flush() throws IOException
	{
		byte[] batch = this.output.toByteArray();
		// The buffer is emptied before the write, so anything buffered after this point belongs to
		// the next batch.
		this.output.reset();
		// The tracker is handed out before the write, so its size is already set while the bytes
		// are going out.
		ClientResponseTracker tracker = this.writeListener.onFlush(batch.length);
		this.connection.write(batch);
		this.connection.flush();
		// sent is raised only after both the write and the flush return.
		tracker.sent += batch.length;
	}
}
