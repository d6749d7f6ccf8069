package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent's eg_apm.ini: the APM tests and their types, the pointcut lists and the
 * MISC_OPTIONS maximum length (32 when unset); a change of the file is read again at the next
 * question, and earlier answers are not kept.
 */
class EgAPMInfoTest {

	@Test
	void readsTheApmSettingsAndRereadsAChangedFile(@TempDir Path install) throws Exception {
		// The install directory must be set before the config classes build their file paths.
		System.setProperty("eg.install.dir", install.toString());
		new EgConfigInfo("agent");
		Path ini = Files.createDirectories(install.resolve("agent/config")).resolve("eg_apm.ini");
		Files.write(ini, Arrays.asList("[APM_TESTS]", "BusinessTransTest=1", "[APM_TEST_TYPE]",
				"BusinessTransTest=Java", "NodeTransTest=Node", "[POINTCUT_NAMES]", "jdbc=JDBC,SQL"));

		EgAPMInfo info = new EgAPMInfo("agent");
		assertTrue(info.isAPMTest("BusinessTransTest"));
		// NodeTransTest has a type but is not listed under APM_TESTS, so it is not an APM test.
		assertFalse(info.isAPMTest("NodeTransTest"));
		assertTrue(info.isAPMTypeJava("BusinessTransTest"));
		assertFalse(info.isAPMTypeJava("NodeTransTest"));
		// "sql" matches the configured "SQL", so the pointcut lookup ignores case.
		assertTrue(info.isPointCutInIni("jdbc", "sql"));
		assertEquals(32, info.getMaxLength());

		// The new file drops the type and pointcut sections. The following answers must come from
		// it, not from what was read before.
		Files.write(ini, Arrays.asList("[APM_TESTS]", "BusinessTransTest=1", "NodeTransTest=1",
				"[MISC_OPTIONS]", "MAX_LENGTH=64"));
		assertTrue(info.isAPMTest("NodeTransTest"));
		// The tests come back in the order the file lists them.
		assertEquals(Arrays.asList("BusinessTransTest", "NodeTransTest"), info.getAllApmTests());
		assertEquals(64, info.getMaxLength());
	}
}
