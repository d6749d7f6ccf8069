/*
 * Runs as a daemon thread that, on every pass, reloads the offload socket settings from
 * eg_agentTests.ini and reads the agent's current test list. It then starts or stops two socket
 * servers, the Java one first and then the NodeJS one. A server is started when the settings ask
 * for the offload port or a matching test is listed, and it is not yet running. It is closed when
 * neither holds and it is running. The loop never ends; it only sleeps between passes.
 */
package unnamed;

import com.eg.EgAgentInfo;
import com.eg.EgInstallInfo;
import com.eg.apm.APMUtils;
import com.eg.apm.BTMOffloadAPMSocketConfiguration;

import java.util.ArrayList;

public class BTMOffloadServerSocketCreater extends Thread {

	private String logPrefix = " [" + getClass().getName() + "] ";
	private static final String threadName = "BTM Offload Server Socket Creator";

	public BTMOffloadServerSocketCreater() {
		this.setName(threadName);
		// Daemon status lets the JVM exit while this endless loop still runs, and it must be set
		// before the thread starts, which the constructor guarantees.
		this.setDaemon(true);
	}

	/**
	 * Thread for checking coonfiguration file status
	 */
	public void run() {
		APMUtils.initStartupLogger();
		APMUtils.startupLogger.trace(logPrefix + " " + threadName + " started !!!");
		BTMOffloadAPMSocketConfiguration btmOffloadAPMSocketConfiguration;
		while (true) {
			String configFile = "eg_agentTests.ini";
			// The settings are fetched anew on each pass, so a change to the port flag or the
			// interval takes effect at the next cycle without restarting the thread.
			btmOffloadAPMSocketConfiguration = BTMOffloadAPMSocketConfiguration
					.getBTMOffloadAPMSocketConfiguration(configFile);
			boolean is_open_port = btmOffloadAPMSocketConfiguration.isOpenOffloadPort();
			APMUtils.startupLogger.trace(logPrefix + " " + "Open Java BTM Offload Server Socket Port : {}",
					Boolean.valueOf(is_open_port));
			EgAgentInfo ewafileDetails = new EgAgentInfo("agent");
			ArrayList tests = ewafileDetails.getCurrentTests();
			APMUtils.startupLogger.trace(" Current tests:  {} ", tests);
			// open socketServer for JAVA
			socket4JavaTechnology(btmOffloadAPMSocketConfiguration, is_open_port, tests);
			//open socketServer for NodeJS
			socket4NodeJsTechnology(btmOffloadAPMSocketConfiguration, is_open_port, tests);
			// The interval is in minutes and the long literals keep the product in long
			// arithmetic, e.g. 5 gives 300000 ms, while 60000 minutes would give 3600000000, past
			// the int range. An interval of 0 starts the next pass at once.
			long sleepTime = (btmOffloadAPMSocketConfiguration.getCheckInterval() * 60L * 1000L);
			APMUtils.startupLogger.trace(logPrefix + " " + "Sleeping for {} mins", Long.valueOf(sleepTime / (60 * 1000)));
			suspendThread(sleepTime * 1);
		}

	}

	private void socket4NodeJsTechnology(BTMOffloadAPMSocketConfiguration btmOffloadAPMSocketConfiguration,
			boolean is_open_port, ArrayList tests) {
		boolean is_nodejs_sockt_open = false;
		boolean is_offload_test_found = false;
		// check whether abv socket port opened or not
		is_nodejs_sockt_open = com.eg.apm.AgentNodeSocketServer.isSocketServerStarted();

		// check whether Offload tests are enabled or not
		is_offload_test_found = isOffloadNodeJsTestsEnabled(tests);

		APMUtils.startupLogger
				.trace(logPrefix + " " + "Is any  NodeJS BTM tests running ? : {}", Boolean.valueOf(is_offload_test_found));

		// The decision uses only this pass's values: the server stays up while either the port
		// flag or a NodeJS test holds, and a running server is not started again.
		if (is_open_port || is_offload_test_found) {
			try {
				if (!is_nodejs_sockt_open) {
					com.eg.apm.AgentNodeSocketServer.startServer(btmOffloadAPMSocketConfiguration);
					System.out.println(new java.util.Date() + " BTM Offload NodeJS Server Socket Started : " + true);
				}
			} catch (Exception e) {
				// A failed start is only logged, so the next pass tries again if the server still
				// reports as not started.
				APMUtils.startupLogger.error(logPrefix + " " + "Unable to Start Offload NodeJS Server with Agent : {}",
						e);
			}
		} else {
			try {
				if (!is_open_port && !is_offload_test_found && is_nodejs_sockt_open) {
					com.eg.apm.AgentNodeSocketServer.closeServerSocket();
				}
			} catch (Exception e) {
				APMUtils.startupLogger.error(logPrefix + " " + "Unable to close BTM Offload NodeJS socket server", e);
			}
		}
		
	}

	private void socket4JavaTechnology(BTMOffloadAPMSocketConfiguration btmOffloadAPMSocketConfiguration,
			boolean is_open_port, ArrayList tests) {
		boolean is_java_socket_open = false;
		boolean is_offload_test_found = false;
		// check whether abv socket port opened or not
		is_java_socket_open = com.eg.apm.AgentJavaSocketServer.isSocketServerStarted();

		// check whether Offload tests are enabled or not
		is_offload_test_found = isOffloadTestsEnabled(tests);

		APMUtils.startupLogger.trace(logPrefix + " " + "Is any Java BTM tests running ? : {}",
				Boolean.valueOf(is_offload_test_found));

		if (is_open_port || is_offload_test_found) {
			try {
				if (!is_java_socket_open) {
					// On Windows no Docker lookup is made and the result is null, so isDockerHost
					// stays false and the container IP step is skipped.
					DockerContainers dockConObj = getDockerInstance();
					boolean isDockerHost = false;
					if (dockConObj != null) {
						isDockerHost = dockConObj.isDockerServer;
					}
					APMUtils.startupLogger.info(
							logPrefix + " " + "isDockerHost : {} , dockConObj : {}", isDockerHost, dockConObj);
					if (isDockerHost) {
						String dockerHostInternalIp = dockConObj.getDockerHostInternalIp();
						APMUtils.setContainerIp(dockerHostInternalIp);
					}

					com.eg.apm.AgentJavaSocketServer.startServer(btmOffloadAPMSocketConfiguration, isDockerHost);
					System.out.println(new java.util.Date() + " BTM Offload Server Socket Started : " + true);
				}
			} catch (Exception e) {
				APMUtils.startupLogger.error(logPrefix + " " + "Unable to Start Offload Server with Agent : {}", e);
			}
		} else {
			try {
				if (!is_open_port && !is_offload_test_found && is_java_socket_open) {
					com.eg.apm.AgentJavaSocketServer.closeServerSocket();
				}
			} catch (Exception e) {
				APMUtils.startupLogger.error(logPrefix + " " + "Unable to close BTM Offload socket server", e);
			}
		}
	}

	public DockerContainers getDockerInstance() {
		DockerContainers dockConObj = null;
		// Docker containers are only looked up on non-Windows hosts
		if (!EgInstallInfo.isWindows) {
			dockConObj = DockerContainers.getDockerContainerInstance();
		}
		return dockConObj;
	}

	/**
	 * Any exception from sleep, including an interrupt, is logged and swallowed, so the loop in
	 * run carries on instead of ending the thread.
	 */
	private void suspendThread(long sleepTime) {
		try {
			Thread.sleep(sleepTime);
		} catch (Exception e) {
			APMUtils.startupLogger.error(
					logPrefix + " " + "Exception in " + BTMOffloadServerSocketCreater.class.getSimpleName()
							+ " while suspending Thread... ",
					e);
		}

	}

	/**
	 * The list is matched with equals, so only the exact entries BusinessTransTest or
	 * KBusinessTransTest count, and a null or empty list gives false.
	 */
	private boolean isOffloadTestsEnabled(ArrayList tests) {
		boolean isOffloadTestEnabled = false;
		try {
			if (tests != null && tests.size() > 0) {
				if (tests.contains("BusinessTransTest") || tests.contains("KBusinessTransTest")) {
					isOffloadTestEnabled = true;
				}
			}
		} catch (Exception e) {
			APMUtils.startupLogger.error(logPrefix + " " + "Unable to check BTM offload testes ", e);
		}
		return isOffloadTestEnabled;
	}
	
	
	/**
	 * Works like isOffloadTestsEnabled, but checks for NodeTransTest or KNodeTransTest.
	 */
	private boolean isOffloadNodeJsTestsEnabled(ArrayList tests) {
		boolean isOffloadTestEnabled = false;
		try {
			if (tests != null && tests.size() > 0) {
				if (tests.contains("NodeTransTest") || tests.contains("KNodeTransTest")) {
					isOffloadTestEnabled = true;
				}
			}
		} catch (Exception e) {
			APMUtils.startupLogger.error(logPrefix + " " + "Unable to check NodeJS BTM offload testes ", e);
		}
		return isOffloadTestEnabled;
	}

}
