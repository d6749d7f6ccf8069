package com.eg.apm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An uncaught error a Node.js process reports (the "error" object of its infra data): when it
 * happened, its message and stack, and the process that had it.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class NodeError {

	/**
	 * Kept as the text the agent sent; it is not parsed into a time here.
	 */
	private String errorTime;
	private String message;
	private String stack;
	private String processID;
	/**
	 * master and workerCount mirror the same keys of NodeInfra, so an error can be filed under the
	 * master or under its worker's process id.
	 */
	private boolean master;
	private int workerCount;

	public String getErrorTime() {
		return errorTime;
	}
	public void setErrorTime(String errorTime) {
		this.errorTime = errorTime;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getStack() {
		return stack;
	}
	public void setStack(String stack) {
		this.stack = stack;
	}
	public String getProcessID() {
		return processID;
	}
	public void setProcessID(String processID) {
		this.processID = processID;
	}
	public boolean isMaster() {
		return master;
	}
	public void setMaster(boolean master) {
		this.master = master;
	}
	public int getWorkerCount() {
		return workerCount;
	}
	public void setWorkerCount(int workerCount) {
		this.workerCount = workerCount;
	}
}
