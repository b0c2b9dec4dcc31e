package com.eg;

/**
 * The discovered servers in <install>/<module>/config/eg_discoveryParams.ini: one section per
 * server type, keyed "type:host:port".
 */
public class EgDiscInfo {

	private IniFile discFile = null;

	/**
	 * Read once here, so later changes to the file on disk are not seen.
	 */
	public EgDiscInfo(String module) {
		discFile = new IniFile(EgInstallInfo.getInstallDir() + "/" + module + "/config/eg_discoveryParams.ini");
	}

	/**
	 * Returns the section's keys, or an empty array when the file or section is missing.
	 */
	public String[] getAllServersOfType(String type, boolean flag) {
		return discFile.getVariables(type);
	}
}
