package com.eg.apm;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The infra data of one monitored Node.js site: the last report of the master process, the last
 * report of each worker process (by process id), the master's worker count, and the CPU and
 * memory dump files stored since a test last took them.
 */
public class NodeInfraCluster {

	/**
	 * A new master report replaces the previous one; nothing is merged.
	 */
	private NodeInfra master;
	private HashMap<String, NodeInfra> workers = new HashMap<String, NodeInfra>();
	private int workerCount;
	private ArrayList<String> cpuDumpList = new ArrayList<String>();
	private ArrayList<String> memoryDumpList = new ArrayList<String>();

	public NodeInfra getMaster() {
		return master;
	}
	public void setMaster(NodeInfra master) {
		this.master = master;
	}

	/**
	 * The workers map itself (process id to its last report), not a copy.
	 */
	public HashMap<String, NodeInfra> getWorkers() {
		return workers;
	}
	/**
	 * A later report for the same process id replaces the earlier one.
	 */
	public void setWorker(String processID, NodeInfra worker) {
		workers.put(processID, worker);
	}
	public int getWorkerCount() {
		return workerCount;
	}
	public void setWorkerCount(int workerCount) {
		this.workerCount = workerCount;
	}

	/**
	 * Adds the path of a stored CPU dump.
	 */
	public synchronized void setCpuDump(String path) {
		cpuDumpList.add(path);
	}
	/**
	 * Returns a copy, so the caller can iterate it while other threads keep adding paths.
	 */
	public synchronized ArrayList<String> cloneCpuDumpList() {
		return new ArrayList<String>(cpuDumpList);
	}
	public synchronized void clearCpuDumpList() {
		cpuDumpList.clear();
	}

	/**
	 * Adds the path of a stored memory dump.
	 */
	public synchronized void setMemoryDump(String path) {
		memoryDumpList.add(path);
	}
	public synchronized ArrayList<String> cloneMemoryDumpList() {
		return new ArrayList<String>(memoryDumpList);
	}
	public synchronized void clearMemoryDumpList() {
		memoryDumpList.clear();
	}
}
