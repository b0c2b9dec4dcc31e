package com.eg;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts a program as the upgrade scripts do, in a JVM of its own with EG_HOME set, and reads and
 * writes the files of the install trees that the tests make.
 */
public class Programs {

	/** Runs java [jvm options] Class args, and returns what it printed on both streams. */
	public static String run(File egHome, String... javaArgs) throws Exception {
		// Uses the running JVM and class path, so the child sees the same classes as the test.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(javaArgs));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("EG_HOME", egHome.getPath());
		Process process = builder.start();
		// Read to the end before waiting, else a child filling the pipe would block forever.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return output;
	}

	/** Writes the lines, each ended by a newline, making the folders on the way. */
	public static File write(File file, String... lines) throws Exception {
		file.getParentFile().mkdirs();
		// No lines give an empty file, not a lone newline.
		Files.writeString(file.toPath(), lines.length == 0 ? "" : String.join("\n", lines) + "\n");
		return file;
	}

	public static String read(File file) throws Exception {
		return Files.readString(file.toPath());
	}
}
