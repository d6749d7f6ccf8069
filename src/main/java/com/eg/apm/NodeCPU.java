package com.eg.apm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Pojo class holding the CPU usage a Node.js process reports ("cpuUsage" of its infra data):
 * user and system CPU in percent and in time.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class NodeCPU {

	/**
	 * Jackson fills these through the setters by JSON key; a missing key leaves 0,
	 * indistinguishable from a reported 0, and unknown keys are skipped.
	 */
	private double userPct;
	private double systemPct;
	private double userTime;
	private double systemTime;

	public double getUserPct() {
		return userPct;
	}
	public void setUserPct(double userPct) {
		this.userPct = userPct;
	}
	public double getSystemPct() {
		return systemPct;
	}
	public void setSystemPct(double systemPct) {
		this.systemPct = systemPct;
	}
	public double getUserTime() {
		return userTime;
	}
	public void setUserTime(double userTime) {
		this.userTime = userTime;
	}
	public double getSystemTime() {
		return systemTime;
	}
	public void setSystemTime(double systemTime) {
		this.systemTime = systemTime;
	}
}
