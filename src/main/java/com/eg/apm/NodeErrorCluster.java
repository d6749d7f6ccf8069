package com.eg.apm;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The errors of one monitored Node.js site since NodeErrorTest last took them: those of the master
 * process, and those of each worker process (by process id).
 */
public class NodeErrorCluster {

	private ArrayList<NodeError> master = new ArrayList<NodeError>();
	private HashMap<String, ArrayList<NodeError>> workers = new HashMap<String, ArrayList<NodeError>>();

	/**
	 * Both getters return the live collections, not copies, so callers add to and clear them in
	 * place.
	 */
	public ArrayList<NodeError> getMaster() {
		return master;
	}
	public HashMap<String, ArrayList<NodeError>> getWorkers() {
		return workers;
	}
}
