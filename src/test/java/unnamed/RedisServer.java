package unnamed;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import redis.clients.jedis.Jedis;

/**
 * A private Debian redis-server for the Redis tests, on a free loopback port, with no persistence;
 * extra server options (e.g. "--replicaof", "--cluster-enabled") are passed on. measuresIni lays
 * out the install tree the Redis and Elasticsearch tests read eg_measures.ini from.
 */
class RedisServer implements AutoCloseable {

	final int port;
	private final Process process;

	RedisServer(Path dir, String... options) throws Exception {
		// Binds port 0 for a free port, then releases it for redis-server.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.createDirectories(dir);
		List<String> cmd = new ArrayList<>(Arrays.asList("redis-server", "--port", "" + port, "--bind", "127.0.0.1",
				"--dir", dir.toString(), "--save", "", "--appendonly", "no"));
		cmd.addAll(Arrays.asList(options));
		// Server output goes to redis.log in dir.
		process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("redis.log").toFile()).start();
		// Polls up to 100 × 50 ms, about 5 s, until a PING is answered.
		for (int i = 0; i < 100; i++) {
			try (Jedis j = client()) {
				j.ping();
				return;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		// Only reached if the server never answered.
		throw new IllegalStateException("redis-server did not start on port " + port);
	}

	Jedis client() {
		return new Jedis("127.0.0.1", port);
	}

	/**
	 * The test's arguments for this server, then the given "-name value" pairs.
	 */
	String[] args(String... more) {
		List<String> args = new ArrayList<>(Arrays.asList("-host", "127.0.0.1", "-port", "" + port));
		args.addAll(Arrays.asList(more));
		return args.toArray(new String[0]);
	}

	public void close() throws Exception {
		// Waits for the process to end, so its port and directory are free afterwards.
		process.destroy();
		process.waitFor();
	}

	/**
	 * dir becomes the install directory, with the repo's install/agent/config/eg_measures.ini.
	 */
	static void measuresIni(Path dir) throws Exception {
		// basedir, else the working directory; the ini file lies in ../install from there.
		Path ini = new File(System.getProperty("basedir", System.getProperty("user.dir")), "../install/agent/config/eg_measures.ini").toPath();
		Files.createDirectories(dir.resolve("agent/config"));
		// Files.copy throws if the target exists, so this runs once per directory.
		Files.copy(ini, dir.resolve("agent/config/eg_measures.ini"));
		System.setProperty("eg.install.dir", dir.toString());
		// both bases keep the install directory of their first use
		RedisBase.installDir = dir.toString();
		// Set after eg.install.dir, so both read this directory.
		ElasticSearchBase.installDir = dir.toString();
	}

	/**
	 * The lines of the agent's DD data file of test, each split into its "$&$" fields.
	 */
	static List<String[]> ddLines(Path install, String test) throws Exception {
		List<String[]> lines = new ArrayList<>();
		for (String line : Files.readAllLines(install.resolve("agent/data/" + test + "_DD")))
			lines.add(line.split(java.util.regex.Pattern.quote("$&$"), -1));
		return lines;
	}
}
