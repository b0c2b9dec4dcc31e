package com.egurkha.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class EgUtilities {

	public static EgUtilities createInstance() {
		return new EgUtilities();
	}

	/**
	 * Runs the command and returns two lists of lines: index 0 its standard output, index 1 its
	 * error output. Returns null when the command cannot be run.
	 */
	public ArrayList getExecOutputLines(String command) {
		try {
			// exec(String) splits the command at whitespace, so no single argument can hold a
			// space.
			Process process = Runtime.getRuntime().exec(command);
			ArrayList outputLines = new ArrayList();
			outputLines.add(readLines(process.getInputStream()));
			outputLines.add(readLines(process.getErrorStream()));
			// The exit status is not part of the result, so a failing command still returns its
			// lines.
			process.waitFor();
			return outputLines;
		} catch (Exception e) {
			System.out.println("Unable to run the command " + command + " : " + e);
			return null;
		}
	}

	private ArrayList readLines(InputStream in) throws Exception {
		ArrayList lines = new ArrayList();
		// Decoded with the platform default charset.
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String line = null;
		while ((line = br.readLine()) != null) {
			lines.add(line);
		}
		br.close();
		return lines;
	}
}
