package com.eg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * An ini file held as its lines: "[SECTION]" lines and "key=value" lines split at the first "=".
 * Comment and blank lines are kept, so saving writes the file back in its own order.
 */
public class IniFile {

	private String filePath = null;
	/**
	 * One String per line, without line ends. findSection and findKey return indexes into this
	 * list.
	 */
	private ArrayList lines = new ArrayList();

	public IniFile(String path) {
		filePath = path;
		// A missing file starts with no lines. setValue and saveFile then build the file from
		// nothing.
		if (!new File(path).isFile()) {
			return;
		}
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			try {
				String line = null;
				while ((line = br.readLine()) != null) {
					lines.add(line);
				}
			} finally {
				br.close();
			}
		} catch (Exception e) {
			// Lines read before the error stay in the list.
			System.out.println("Unable to read the ini file " + path + " : " + e);
		}
	}

	/**
	 * Opens the file to be updated and saved back with saveFile.
	 */
	public IniFile(String path, boolean update) {
		this(path);
	}

	private String getSection(String line) {
		String temp = line.trim();
		if (temp.startsWith("[") && temp.endsWith("]")) {
			// The text inside the brackets is not trimmed, so "[ A ]" gives " A ".
			return temp.substring(1, temp.length() - 1);
		}
		return null;
	}

	/**
	 * Returns the key of a "key=value" line, or null for a comment, blank or section line.
	 */
	private String getKey(String line) {
		String temp = line.trim();
		// After trimming, a line starting with ";" or "#" is a comment even if it holds "=". A
		// line with no "=" has no key.
		if (temp.startsWith(";") || temp.startsWith("#") || getSection(temp) != null || temp.indexOf("=") == -1) {
			return null;
		}
		// Split at the first "=", so "a=x=y" has key "a" and value "x=y".
		return temp.substring(0, temp.indexOf("=")).trim();
	}

	/**
	 * Returns the index of the section line, or -1 when the section is missing.
	 */
	private int findSection(String section) {
		for (int i = 0; i < lines.size(); i++) {
			// Section names match case-sensitively. Of two sections with the same name, the first
			// wins.
			if (section.equals(getSection((String) lines.get(i)))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the key's line within the section, or -1 when it is missing.
	 */
	private int findKey(String section, String key) {
		int start = findSection(section);
		if (start == -1) {
			return -1;
		}
		// The scan stops at the next section line, so a key is found only inside its own section.
		for (int i = start + 1; i < lines.size() && getSection((String) lines.get(i)) == null; i++) {
			if (key.equals(getKey((String) lines.get(i)))) {
				return i;
			}
		}
		return -1;
	}

	public String getValue(String section, String key) {
		int index = findKey(section, key);
		if (index == -1) {
			return null;
		}
		String line = ((String) lines.get(index)).trim();
		// An entry written "k=" gives "", not null.
		return line.substring(line.indexOf("=") + 1).trim();
	}

	public void setValue(String section, String key, String value) {
		int index = findKey(section, key);
		if (index != -1) {
			// The line is rebuilt, so " k = v " becomes "k=new", losing its spacing.
			lines.set(index, key + "=" + value);
			return;
		}
		int start = findSection(section);
		if (start == -1) {
			// A missing section is appended at the end of the file, followed by its key.
			lines.add("[" + section + "]");
			lines.add(key + "=" + value);
			return;
		}
		// the new entry goes after the last non-blank line of the section
		int last = start;
		for (int i = start + 1; i < lines.size() && getSection((String) lines.get(i)) == null; i++) {
			if (((String) lines.get(i)).trim().length() > 0) {
				last = i;
			}
		}
		// Blank lines after the section's last entry stay as its separator. "[A]","x=1","","[B]"
		// becomes "[A]","x=1","k=v","","[B]".
		lines.add(last + 1, key + "=" + value);
	}

	public String[] getVariables(String section) {
		ArrayList keys = new ArrayList();
		int start = findSection(section);
		for (int i = start + 1; start != -1 && i < lines.size() && getSection((String) lines.get(i)) == null; i++) {
			String key = getKey((String) lines.get(i));
			if (key != null) {
				keys.add(key);
			}
		}
		return (String[]) keys.toArray(new String[keys.size()]);
	}

	public void deleteValue(String section, String key) {
		int index = findKey(section, key);
		if (index != -1) {
			// Removes only the first line for this key within the section.
			lines.remove(index);
		}
	}

	public void saveFile() {
		try {
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8"));
			try {
				for (int i = 0; i < lines.size(); i++) {
					bw.write((String) lines.get(i));
					// Every line ends with the platform line separator, whatever the file used
					// before.
					bw.newLine();
				}
			} finally {
				bw.close();
			}
		} catch (Exception e) {
			System.out.println("Unable to save the ini file " + filePath + " : " + e);
		}
	}
}
