/*
 * Caches one IniFile per path, so every getInstance caller for that path shares the same in-memory
 * lines until releaseInstance drops the entry; both methods synchronize on the class.
 */
package com.eg;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Hands out one shared IniFile per config path while a writer holds it.
 */
public class EgConfigFilesSync {

	private static Hashtable heldFiles = new Hashtable();

	public static synchronized IniFile getInstance(String path) {
		IniFile iniFile = (IniFile) heldFiles.get(path);
		if (iniFile == null) {
			iniFile = new IniFile(path, true);
			heldFiles.put(path, iniFile);
		}
		return iniFile;
	}

	public static synchronized void releaseInstance(IniFile iniFile) {
		Enumeration paths = heldFiles.keys();
		while (paths.hasMoreElements()) {
			Object path = paths.nextElement();
			// Matches by identity, so every path mapped to this object is dropped.
			if (heldFiles.get(path) == iniFile) {
				heldFiles.remove(path);
			}
		}
	}
}
