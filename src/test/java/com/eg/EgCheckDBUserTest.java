package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The DB login check against Debian's PostgreSQL, which .ci/run starts with the login role
 * egcheck (password egcheck) and its database egcheck: a good login prints TRUE, a bad password
 * the "does not exist" message, arguments out of order the usage.
 */
class EgCheckDBUserTest {

	/**
	 * The server must already listen on 5432; the test does not start it.
	 */
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/egcheck";

	@Test
	void checksALoginAgainstPostgresql() {
		assertEquals("TRUE", run("-driver", "org.postgresql.Driver", "-url", URL, "-user", "egcheck", "-password", "egcheck"));
		// A wrong password gets the same message as a missing user.
		assertEquals("User egcheck does not exist!",
				run("-driver", "org.postgresql.Driver", "-url", URL, "-user", "egcheck", "-password", "wrong"));
		// The arguments are positional: -url before -driver yields the usage text.
		assertEquals("Usage java UserCreate -url <url> -driver <driver> -user <username -password <password>",
				run("-url", URL, "-driver", "org.postgresql.Driver", "-user", "egcheck", "-password", "egcheck"));
	}

	/**
	 * This captures what main prints. System.out is restored in finally so a failure cannot leave
	 * later tests writing into the buffer, and trim drops the trailing line break.
	 */
	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			EgCheckDBUser.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString().trim();
	}
}
