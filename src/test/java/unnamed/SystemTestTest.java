package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SystemTest reads the HP-UX vmstat layout and swapinfo's total line (the stand-ins of stubs/bin, on
 * the PATH and at /usr/sbin/swapinfo); its _DD lists the top processes from memlist.sh/cpulist.sh,
 * or with -useGlance from glance (the stand-in at /opt/perf/bin/glance).
 */
class SystemTestTest {

	@Test
	void reportsVmstatColumnsAndTopProcesses(@TempDir Path install) throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		// HP-UX's swapinfo and glance are run from their own folders
		List<Path> made = new ArrayList<Path>();
		link("/usr/sbin/swapinfo", "swapinfo", made);
		link("/opt/perf/bin/glance", "glance", made);
		try {
			run(install);
		} finally {
			for (int i = made.size() - 1; i >= 0; i--)
				Files.delete(made.get(i));
		}
	}

	void run(Path install) throws Exception {
		SystemTest test = new SystemTest(new String[] {"-host", "vm", "-duration", "1", "-port", "NULL"});
		assertTrue(test.executeTest(), test.errorMsg);
		Object[] v = ((EgResultSet) test.results.get("NULL|+Summary")).values;
		// The summary row has eight measures.
		assertEquals(8, v.length);
		double cpu = (Double) v[0], sys = (Double) v[1], swap = (Double) v[4], free = (Double) v[5];
		assertTrue(cpu >= sys && cpu <= 100 && sys >= 0, "cpu " + cpu + " sys " + sys);
		// At least one process, this test, is runnable while vmstat runs.
		assertTrue((Double) v[2] >= 1, "the run queue holds this test");
		assertTrue(swap >= 0, "swap used (MB) from swapinfo");
		// the free column is in pages: in KB it is near /proc/meminfo's MemFree
		double memFree = meminfo("MemFree"), memTotal = meminfo("MemTotal");
		// Allowed to differ by a tenth of total memory, because free memory changes between
		// vmstat's sample and this read.
		assertTrue(Math.abs(free - memFree) < memTotal / 10, free + " KB free, /proc/meminfo " + memFree);
		assertEquals(-5.0, v[7]);

		// The ten arguments of each _DD call; a[1] is set to the measure's name before each call.
		String[] a = {"SystemTest", "", "vm", "vm", "NULL", "NULL", "+Summary", "vm", "01/05/2024 10:00:00", "0"};
		SystemTest_DD dd = new SystemTest_DD("SystemTest");
		a[1] = "Free_memory";
		dd.Free_memory_dd(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], test);
		a[1] = "Cpu_util";
		dd.Cpu_util_dd(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], test);
		// With memory diagnosis off, this call writes no line: four calls give only the three
		// lines checked below.
		SystemTest noMemDD = new SystemTest(new String[] {"-host", "vm", "-duration", "1", "-enable_memory_diagnosis", "no"});
		a[1] = "Free_memory";
		dd.Free_memory_dd(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], noMemDD);
		SystemTest glance = new SystemTest(new String[] {"-host", "vm", "-duration", "1", "-useGlance", "yes"});
		dd.Free_memory_dd(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], glance);

		// The _DD calls write their lines to agent/data/SystemTest_DD under the install directory.
		List<String> lines = Files.readAllLines(install.resolve("agent/data/SystemTest_DD"));
		assertEquals(3, lines.size());
		int cpus = Runtime.getRuntime().availableProcessors();
		// process ~ % of RAM ~ priority ~ %mem: the JVM running this test is among the 10 biggest
		String[][] mem = rows(lines.get(0), "Free_memory");
		assertTrue(mem.length > 0 && mem.length <= 10);
		assertTrue(List.of(mem).stream().anyMatch(r -> r[0].equals("java")), lines.get(0));
		// process ~ %cpu / number of CPUs ~ priority ~ %cpu
		for (String[] r : rows(lines.get(1), "Cpu_util"))
			assertEquals(Double.parseDouble(r[3]) / cpus, Double.parseDouble(r[1]), 0.0001);
		// glance: pid ~ % of RAM ~ priority ~ %mem, most memory first
		String[][] g = rows(lines.get(2), "Free_memory");
		assertEquals(10, g.length);
		for (int i = 1; i < g.length; i++)
			assertTrue(Double.parseDouble(g[i - 1][1]) >= Double.parseDouble(g[i][1]));
		// Glance rows name the process by pid, not by name.
		assertTrue(List.of(g).stream().anyMatch(r -> r[0].equals("" + ProcessHandle.current().pid())));
	}

	/** Links the stand-in stubs/bin/name at path when nothing is there; adds what it made to made. */
	static void link(String path, String name, List<Path> made) throws Exception {
		Path at = Path.of(path);
		if (Files.exists(at))
			return;
		List<Path> dirs = new ArrayList<Path>();
		// Walks up to the first folder that exists, collecting the missing ones outermost first so
		// they can be created in order.
		for (Path d = at.getParent(); !Files.exists(d); d = d.getParent())
			dirs.add(0, d);
		for (Path d : dirs)
			made.add(Files.createDirectory(d));
		made.add(Files.createSymbolicLink(at, Path.of(System.getProperty("basedir", System.getProperty("user.dir")),
				"../stubs/bin/" + name).toAbsolutePath().normalize()));
	}

	static String[][] rows(String line, String measure) {
		// The -1 keeps trailing empty fields, so field 9 (the rows) and field 1 (the measure) keep
		// their positions.
		String[] f = line.split(Pattern.quote("$&$"), -1);
		assertEquals(measure, f[1]);
		String[] rows = f[9].split(Pattern.quote(EgTest_DD.resultSep));
		String[][] out = new String[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			out[i] = rows[i].split(Pattern.quote(EgTest_DD.fieldSep), -1);
			// Each row has exactly four fields: name or pid, share, priority and percentage.
			assertEquals(4, out[i].length, rows[i]);
		}
		return out;
	}

	static double meminfo(String key) throws Exception {
		for (String l : Files.readAllLines(Path.of("/proc/meminfo")))
			if (l.startsWith(key + ":"))
				return Double.parseDouble(l.split("\\s+")[1]);
		// Returns -1 when /proc/meminfo has no such key.
		return -1;
	}
}
