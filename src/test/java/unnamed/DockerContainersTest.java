package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * DockerContainers asks `sudo docker` (the docker stand-in of stubs/bin at /usr/bin/docker, whose
 * containers are the lines of /var/lib/docker-standin/containers) whether the host runs Docker and
 * maps the running containers to their IPs: by batched inspect (default bridge, else the
 * container's other network), by `docker exec ... hostname -i` for k8s containers; pause and stopped
 * containers are left out.
 */
class DockerContainersTest {

	static final Path DOCKER = Path.of("/usr/bin/docker");
	static final Path DATA = Path.of("/var/lib/docker-standin/containers");
	// sudo's secure_path finds a docker client here before /usr/bin: set aside while the test runs
	static final Path LOCAL_DOCKER = Path.of("/usr/local/bin/docker");

	@Test
	void mapsRunningContainersToTheirIps() throws Exception {
		Path aside = LOCAL_DOCKER.resolveSibling("docker.aside");
		boolean setAside = Files.exists(LOCAL_DOCKER, LinkOption.NOFOLLOW_LINKS);
		if (setAside)
			Files.move(LOCAL_DOCKER, aside);
		boolean linked = !Files.exists(DOCKER);
		if (linked)
			Files.createSymbolicLink(DOCKER, Path.of(System.getProperty("basedir", System.getProperty("user.dir")),
					"../stubs/bin/docker").toAbsolutePath().normalize());
		byte[] saved = Files.exists(DATA) ? Files.readAllBytes(DATA) : null;
		try {
			Files.deleteIfExists(DATA);
			assertFalse(newInstance().isDockerServer, "no daemon");

			StringBuffer data = new StringBuffer();
			Hashtable expected = new Hashtable();
			// 11 containers on the default bridge: two inspect batches
			for (int i = 1; i <= 11; i++) {
				String id = String.format("%012x", 0xabc000 + i);
				data.append(row(id, "nginx", "nginx -g daemon", "Up 2 hours", "web" + i, "bridge:172.17.0." + (i + 1)));
				expected.put(id, "172.17.0." + (i + 1));
			}
			data.append(row("0000000000c1", "redis", "redis-server", "Up 3 days", "cache", "app_default:172.18.0.3"));
			expected.put("0000000000c1", "172.18.0.3");
			data.append(row("0000000000c2", "pause:3.9", "/pause", "Up 5 days", "k8s_POD_api", "bridge:172.17.0.40"));
			data.append(row("0000000000c3", "myapp", "java -jar app.jar", "Up 5 days", "k8s_app_api", "pod:10.244.0.12"));
			expected.put("0000000000c3", "10.244.0.12");
			data.append(row("0000000000c4", "busybox", "sh", "Exited (0) 6 days ago", "old", "bridge:172.17.0.50"));
			// no default bridge IP, two networks: the first network's IP
			data.append(row("0000000000c5", "postgres", "postgres", "Up 1 day", "db", "app_default:172.18.0.5 backend:172.19.0.5"));
			expected.put("0000000000c5", "172.18.0.5");
			Files.createDirectories(DATA.getParent());
			Files.writeString(DATA, data);

			DockerContainers docker = newInstance();
			assertTrue(docker.isDockerServer);
			assertEquals(expected, docker.getRunningContainerIpDetails());
			assertEquals("172.18.0.3", docker.getContainerIp("0000000000c1"));
			assertEquals("", docker.getContainerIp("0000000000c4"));
			// docker0's IPv4 when the host has that bridge, else the loopback address
			NetworkInterface docker0 = NetworkInterface.getByName("docker0");
			String ip = "127.0.0.1";
			if (docker0 != null)
				for (InetAddress a : Collections.list(docker0.getInetAddresses()))
					if (a instanceof Inet4Address)
						ip = a.getHostAddress();
			assertEquals(ip, docker.getDockerHostInternalIp());
		} finally {
			if (saved != null)
				Files.write(DATA, saved);
			else
				Files.deleteIfExists(DATA);
			if (linked)
				Files.delete(DOCKER);
			if (setAside)
				Files.move(aside, LOCAL_DOCKER);
		}
	}

	/** A new DockerContainers, which probes docker (getDockerContainerInstance keeps the first one). */
	static DockerContainers newInstance() throws Exception {
		Constructor c = DockerContainers.class.getDeclaredConstructor();
		c.setAccessible(true);
		return (DockerContainers) c.newInstance();
	}

	static String row(String id, String image, String command, String status, String name, String networks) {
		return String.join("\t", id, image, command, "5 days ago", status, "", name, "0B (virtual 10MB)", networks) + "\n";
	}
}
