/*
 * Holds one session's uuid, its start time (also as epoch seconds), its duration and its location
 * as plain properties. The class is Serializable so that a queue of them can be written to local
 * storage and read back.
 */
package com.sylefen.embeddedagent;

import java.io.Serializable;

/**
 * A finished session waiting in the session queue to be sent.
 */
class AgentSession implements Serializable {

	/**
	 * Changing this value makes sessions stored earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private long duration;
	private long startTime;
	private long startTimeEpochSeconds;
	private String uuid;
	/**
	 * A {latitude, longitude} pair, or null while unset.
	 */
	private double[] location;

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getStartTimeEpochSeconds() {
		return startTimeEpochSeconds;
	}

	public void setStartTimeEpochSeconds(long startTimeEpochSeconds) {
		this.startTimeEpochSeconds = startTimeEpochSeconds;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public double[] getLocation() {
		return location;
	}

	public void setLocation(double[] location) {
		this.location = location;
	}
}
