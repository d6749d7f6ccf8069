/*
 * Starts the Java socket server on a free loopback port through JavaAgentServerSetup and drives it
 * with JavaAgentStandIn connections. The first test pings, sends data for an unregistered JVM,
 * then registers a component with pending settings and checks the exchange around them, their
 * acknowledgement and a heartbeat. The second test writes a GUID mapping and a custom pattern into
 * the install tree and checks that ComponentWatcher assigns the pattern to that GUID.
 */
package com.eg.apm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.jtm.MethodInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.JavaAgentStandIn;

/**
 * The Java socket server (started with no worker or queue settings) answers a ping, refuses the data of a JVM
 * nobody monitors, and sends a monitored JVM's pending settings back with its data until the agent acknowledges
 * them; a heartbeat is recorded.
 */
class AgentJavaSocketServerTest {

	/**
	 * The server looks up the sender by JvmGUID, so this GUID decides which component the data
	 * belongs to.
	 */
	private static MethodInfo request(String guid) {
		Hashtable props = new Hashtable();
		props.put("JvmGUID", guid);
		props.put("NodeID", "node-" + guid);
		return new MethodInfo("HTTP", 10, props);
	}

	@Test
	void pingUnknownJvmAndPendingSettings(@TempDir Path install) throws Exception {
		int port = JavaAgentServerSetup.startServer(install);
		JavaAgentStandIn client = new JavaAgentStandIn("127.0.0.1", port, "GUID-NONE", "none");
		client.connect();
		assertEquals("OFFLOAD - PONG", client.send("OFFLOAD - PING"));
		client.close();
		client.connect();
		// GUID-NONE was never registered, so its data is refused.
		assertEquals("UNMONITORED HOST", client.send(request("GUID-NONE")));
		client.close();

		// The settings are queued before the agent connects, so its second request finds them
		// pending.
		APMComponentIDRepository.registerJavaComponent("GUID-SOCK", "BusinessTransTest", "127.0.0.1", "9090", "Tomcat_server", "sock");
		JavaAPMComponent component = APMComponentIDRepository.getJavaAPMComponent("GUID-SOCK");
		HashMap props = new HashMap();
		props.put("Props", "BusinessTransTest");
		props.put("Slow_URL_Threshold", "1000.0");
		component.setPropsDetails("BusinessTransTest", props);

		JavaAgentStandIn agent = new JavaAgentStandIn("127.0.0.1", port, "GUID-SOCK", "sock-node");
		agent.connect();
		assertEquals("OK", agent.send(request("GUID-SOCK"))); // this connection becomes the JVM's
		// The pending settings come back ahead of the OK, as a list of the props map and OK.
		assertEquals(Arrays.asList(props, "OK"), agent.send(request("GUID-SOCK")));
		assertEquals(Status.MANAGED_OFFLOAD, component.getStatus());
		// The acknowledgement clears the pending settings, which the next assertion checks.
		assertEquals("OK", agent.send("ACK4BTM_!;-;!GUID-SOCK!;-;!BTM_PROPS_OK"));
		assertNull(component.getPropsDetails("BusinessTransTest"));
		assertEquals("OK", agent.send("HeartBeatCheck!;-;!GUID-SOCK"));
		agent.close();
		assertTrue(component.getHeartBeatTime() > 0);
		// The heartbeat time is also written to eg_apmdiscovery.ini as GUID=time.
		String discovery = new String(Files.readAllBytes(install.resolve("agent/config/eg_apmdiscovery.ini")), "UTF-8");
		assertTrue(discovery.contains("GUID-SOCK=" + component.getHeartBeatTime()), discovery);
	}

	@Test
	void customPatternOfHostPortGoesToItsJvm(@TempDir Path install) throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		JavaAgentServerSetup.writeGuid(install, "cpc", "9191", "GUID-CPC");
		Files.write(install.resolve("agent/config/eg_apm.ini"),
				"[CUSTOM_PATTERN_CONFIGURATION_BT]\ncpc:9191:Login=/login*\n".getBytes("UTF-8"));
		// Loads the name and port to GUID mapping just written, which computeCpcdata needs to
		// resolve cpc:9191 to GUID-CPC.
		APMUtils.readOffloadGuidDetails();
		APMComponentIDRepository.registerJavaComponent("GUID-CPC", "BusinessTransTest", "127.0.0.1", "9191", "Tomcat_server", "cpc");
		HashMap cpc = new ComponentWatcher().computeCpcdata("CUSTOM_PATTERN_CONFIGURATION_BT", new HashMap(), true);
		// The result is keyed by GUID, and the pattern name gets a "#B" suffix in it.
		assertEquals("/login*", ((HashMap) cpc.get("GUID-CPC")).get("Login#B"), cpc.toString());
	}
}
