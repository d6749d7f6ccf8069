package com.eg.apm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One cache (Redis) call of a Node.js request: its time (ms), server host and port, and the
 * command.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class NodeCache {

	/**
	 * Whole milliseconds; 0 when the JSON has no resTime.
	 */
	private int resTime;
	private String host;
	/**
	 * Kept as text as received; null when the key is missing.
	 */
	private String port;
	private String command;

	public int getResTime() {
		return resTime;
	}
	public void setResTime(int resTime) {
		this.resTime = resTime;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public String getCommand() {
		return command;
	}
	public void setCommand(String command) {
		this.command = command;
	}
}
