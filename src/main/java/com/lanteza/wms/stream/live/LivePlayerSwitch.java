/*
 * Holds the target of a stream switch, that is the new stream name and the transition value, and
 * hands them back through getters; the constructor stores only these two values.
 */
package com.lanteza.wms.stream.live;

public class LivePlayerSwitch
{
	protected String name;
	protected int playerTransition;

	protected int switchMode = -1;
	protected long switchTimecodeOffset = 0;
	protected long lastSeq = -1;
	protected long switchVideoKeyFrameSeq = -1;
	protected long switchTimecodeTarget = 0;
	protected boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String start, int transition)
	{
		this.name = name;
		this.playerTransition = transition;
	}

	public String getName()
	{
		return this.name;
	}

	public int getPlayerTransition()
	{
		return this.playerTransition;
	}
}
