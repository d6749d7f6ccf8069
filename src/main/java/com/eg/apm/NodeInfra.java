package com.eg.apm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One infra report of a Node.js process (the "infra" object the Node.js agent sends): which
 * process it is (master or worker of a cluster, and the master's worker count) and its CPU,
 * memory, event loop and GC data. A test clears a part once it has reported it.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class NodeInfra {

	/**
	 * The key under which NodeInfraCluster keeps a worker's last report.
	 */
	private String processID;
	private boolean master;
	/**
	 * Only meaningful on the master's report.
	 */
	private int workerCount;
	/**
	 * Each part is null until reported, and a test sets it back to null once it has reported it,
	 * so readers check for null.
	 */
	private NodeCPU cpuUsage;
	private NodeMemory memoryUsage;
	private NodeEventloop eventloop;
	private NodeGC gc;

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
	public NodeCPU getCpuUsage() {
		return cpuUsage;
	}
	public void setCpuUsage(NodeCPU cpuUsage) {
		this.cpuUsage = cpuUsage;
	}
	public NodeMemory getMemoryUsage() {
		return memoryUsage;
	}
	public void setMemoryUsage(NodeMemory memoryUsage) {
		this.memoryUsage = memoryUsage;
	}
	public NodeEventloop getEventloop() {
		return eventloop;
	}
	public void setEventloop(NodeEventloop eventloop) {
		this.eventloop = eventloop;
	}
	public NodeGC getGc() {
		return gc;
	}
	public void setGc(NodeGC gc) {
		this.gc = gc;
	}
}
