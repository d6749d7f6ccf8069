package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;

/**
 * Runs vmstat for SystemTest: a RunVmstat built with (repeat, period) sets the command to
 * "vmstat period repeat" (repeat samples, period seconds apart), and runCmd() runs it.
 */
public class RunVmstat {

	/**
	 * cmd is static, so each new RunVmstat changes the command runCmd runs for every caller. It is
	 * "vmstat 5 2" until one is built.
	 */
	private static String cmd = "vmstat 5 2";

	public RunVmstat(int repeat, int period) {
		cmd = "vmstat " + period + " " + repeat;
	}

	/**
	 * Runs vmstat and returns [0] its standard output lines and [1] its standard error lines;
	 * null when it cannot be started.
	 */
	public static ArrayList runCmd() {
		return EgUtilities.createInstance().getExecOutputLines(cmd);
	}
}
