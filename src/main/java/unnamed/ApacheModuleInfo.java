/*
 * Command-line tool that runs the Apache binary with -l under a given server root and looks
 * through its output for the worker, perchild and prefork module names. Each match is written on
 * its own line to logs/.egurkha_info under the root, and "NONE" is written when nothing matched.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;

class ApacheModuleInfo {
	String root = null;
	String serverRoot = null;

	public static void main(String a[]) {
		// Expects exactly the form "-serverRoot <dir>"; a[1] is the root directory.
		if (a.length < 2 || !a[0].startsWith("-serverRoot")) {
			System.out.println("Usage : java ApacheModuleInfo -serverRoot <apache server root>");
			return;
		}
		File f = new File(a[1]);
		if (!f.exists()) {
			System.out.println("Directory  " + a[1] + " is not exits ");
			return;
		}

		// The trailing slash lets root + "bin/httpd" and root + "logs/..." form valid paths.
		if (!a[1].endsWith("/"))
			a[1] = a[1] + "/";
		ApacheModuleInfo apc = new ApacheModuleInfo();
		apc.root = a[1];
		apc.serverRoot = apc.root + "bin/httpd";
		f = new File(apc.serverRoot);

		if (!f.exists()) {
			System.out.println("Script file   " + apc.serverRoot + " is not exits ");
			return;
		}
		// The -l option makes httpd list its compiled-in modules.
		apc.serverRoot = apc.serverRoot + " -l";
		apc.getData();


	}

	public void getData() {
		String str = null;
		ArrayList ar = new ArrayList();
		BufferedReader br = executeProgram(serverRoot);
		if (br == null) {
			System.out.println("Cannot execute " + serverRoot + " script ");
			return;
		}
		try {
			while ((str = br.readLine()) != null) {

				// Lowercasing makes the match case-insensitive; a line containing several names
				// adds each, and repeated lines add duplicates.
				str = str.toLowerCase();
				if (str.indexOf("worker") != -1)
					ar.add("worker");

				if (str.indexOf("perchild") != -1)
					ar.add("perchild");


				if (str.indexOf("prefork") != -1)
					ar.add("prefork");


			}

		} catch (Exception e) {
		}
		try {
			br.close();
		} catch (Exception e) {
		}
		BufferedWriter bwStream = null;
		String path = root + "logs/.egurkha_info";

		try {
			bwStream = new BufferedWriter(new FileWriter(path));
		} catch (Exception e) {
			System.out.println(path + " cannot be found");

		}
		// "NONE" marks that no known module name was found.
		if (ar.size() == 0)
			ar.add("NONE");
		for (int i = 0; i < ar.size(); i++) {
			String data = (String) ar.get(i);
			try {
				int len = data.length();
				bwStream.write(data, 0, len);
				bwStream.newLine();
			} catch (Exception e) {
			}

		}
		try {
			bwStream.close();
		} catch (Exception e) {
		}

	}

	/**
	 * Returns a reader over the process's standard output, or null when the command cannot be
	 * started.
	 */
	private BufferedReader executeProgram(String execute) {

		Runtime rt = Runtime.getRuntime();
		Process prs = null;
		BufferedReader in = null;
		try {
			prs = rt.exec(execute);
			in = new BufferedReader(new InputStreamReader(prs.getInputStream()));
		} catch (Exception io) {
			return null;
		}
		return in;
	}
}
