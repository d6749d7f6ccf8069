package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WapTest runs fakewap (the stand-in in stubs/bin, on the PATH) through a gateway on a loopback
 * port that serves a WML deck: WML and connection available with the response time; an error
 * text in the deck or, in strict mode, a page that is no WML make the WML unavailable; without
 * a gateway the connection is unavailable.
 */
class WapTestTest {

	@Test
	void checksTheDeckThroughTheGateway(@TempDir Path install) throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Paths ending in .wml get a WML deck with the WML content type; any other path gets HTML.
		gateway.createContext("/", ex -> {
			boolean wml = ex.getRequestURI().getPath().endsWith(".wml");
			byte[] body = (wml ? "<wml><card id=\"main\"><p>Hello</p></card></wml>" : "<html>Hello</html>").getBytes();
			ex.getResponseHeaders().set("Content-Type", wml ? "text/vnd.wap.wml" : "text/html");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		gateway.start();
		// Kept as text so the last run, made after the server stops, reuses the same port.
		String port = "" + gateway.getAddress().getPort();
		String deck = "http://127.0.0.1:" + port + "/index.wml";
		try {
			Object[] v = run("-host", "127.0.0.1", "-port", port, "-url", deck, "-strict");
			assertEquals(100.0, v[0]);
			assertEquals(100.0, v[1]);
			// The response time is checked only against a loose range, since it varies from run to
			// run.
			assertTrue((Double) v[2] >= 0 && (Double) v[2] < 10);

			assertArrayEquals(new Object[] {0.0, 100.0, -1.0}, run("-host", "127.0.0.1", "-port", port, "-url", deck,
					"-errorPattern", "Hello"));
			assertArrayEquals(new Object[] {0.0, 100.0, -1.0}, run("-host", "127.0.0.1", "-port", port, "-url",
					"http://127.0.0.1:" + port + "/index.html", "-strict"));
		} finally {
			gateway.stop(0);
		}
		// This runs after stop(0), so nothing answers on the port any more.
		assertArrayEquals(new Object[] {100.0, 0.0, -1.0}, run("-host", "127.0.0.1", "-port", port, "-url", deck));
	}

	static Object[] run(String... args) {
		WapTest test = new WapTest(args);
		assertTrue(test.executeTest(), test.errorMsg);
		// args[5] must be the -url value, the row's descriptor; every caller passes host, port and
		// url in that order.
		return ((EgResultSet) test.results.get("NULL|+" + args[5])).values;
	}
}
