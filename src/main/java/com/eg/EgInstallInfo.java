package com.eg;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class EgInstallInfo {

	/**
	 * The install directory, from the EG_HOME variable that the launcher scripts export.
	 */
	public static String getInstallDir() {
		// Null when EG_HOME is not set in the environment.
		return System.getenv("EG_HOME");
	}

	/**
	 * Copies the file to a temporary file beside the target, then moves it over the target in one
	 * step, so the target is never left half written.
	 */
	public static boolean atomicFileCopy(String from, String to) {
		File tempFile = null;
		try {
			File target = new File(to);
			// Made in the target's own directory because an atomic move needs both files on the
			// same file system.
			tempFile = File.createTempFile(target.getName(), ".tmp", target.getAbsoluteFile().getParentFile());
			Files.copy(new File(from).toPath(), tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// Where the file system cannot move atomically this throws, and the target keeps its
			// old content.
			Files.move(tempFile.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Removed on failure so no ".tmp" file is left beside the target.
			if (tempFile != null) {
				tempFile.delete();
			}
			return false;
		}
	}
}
