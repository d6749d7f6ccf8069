package unnamed;

import java.util.ArrayList;

/**
 * Runs one docker command for DockerContainers. The thread starts itself from the constructor;
 * the caller polls isDone() and then takes getOutput(), the command's standard output lines.
 */
public class DockerContainersThread extends Thread {

	// when the thread was created, in ms
	public long startTime;

	private DockerContainers parent;
	private String cmd;
	private String containerId;
	private ArrayList output = null;
	/**
	 * Volatile so the polling thread sees done, and the output written before it.
	 */
	private volatile boolean done = false;

	public DockerContainersThread(DockerContainers parent, String cmd) {
		this(parent, cmd, null);
	}

	/**
	 * containerId: the container the command is about, handed back by getContainerId().
	 */
	public DockerContainersThread(DockerContainers parent, String cmd, String containerId) {
		this.parent = parent;
		this.cmd = cmd;
		this.containerId = containerId;
		// Taken just before start(), so callers can measure the command's run time from it for a
		// timeout.
		startTime = System.currentTimeMillis();
		start();
	}

	public void run() {
		try {
			output = parent.executeCommand(cmd);
		} finally {
			// In finally, so done comes even when executeCommand throws; output then stays null.
			done = true;
		}
	}

	public boolean isDone() {
		return done;
	}

	/**
	 * The standard output lines of the command; null when it failed or is not done.
	 */
	public ArrayList getOutput() {
		return output;
	}

	public String getContainerId() {
		return containerId;
	}
}
