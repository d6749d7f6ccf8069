package com.eg.apm;

import com.eg.IniFile;

import java.util.HashMap;

/**
 * Serialises the use of the APM ini files shared by the agent's threads: getInstance gives the
 * caller the file freshly read, and holds it for that caller alone until releaseInstance.
 */
public class EgApmFilesSync {

	// path -> IniFile held now (absent when free)
	private static HashMap inUse = new HashMap();

	public static IniFile getInstance(String path) {
		return getInstance(path, true);
	}

	/**
	 * Waits until no other caller holds path, then gives it read from disk; loadNow as IniFile's.
	 */
	public static IniFile getInstance(String path, boolean loadNow) {
		// Not reentrant: a caller asking twice for the same path without releasing waits forever.
		synchronized (inUse) {
			while (inUse.containsKey(path)) {
				try {
					// wait releases inUse so releaseInstance can run; an interrupt is ignored and
					// waiting goes on.
					inUse.wait();
				} catch (InterruptedException e) {
				}
			}
			IniFile ini = new IniFile(path, loadNow);
			inUse.put(path, ini);
			return ini;
		}
	}

	public static void releaseInstance(IniFile ini) {
		synchronized (inUse) {
			// IniFile keeps Object.equals, so this removes by identity; notifyAll because waiters
			// may wait for different paths.
			inUse.values().remove(ini);
			inUse.notifyAll();
		}
	}
}
