package com.eg;

import com.egurkha.util.StringUtils;

/**
 * The tests configured per server type in section [TESTS] of
 * <install>/<module>/config/eg_specs.ini, comma separated.
 */
public class EgSpecsInfo {

	private IniFile specsFile = null;

	public EgSpecsInfo(String module) {
		specsFile = new IniFile(EgInstallInfo.getInstallDir() + "/" + module + "/config/eg_specs.ini");
	}

	public String[] getTestsForServer(String type) {
		String tests = specsFile.getValue("TESTS", type);
		// Checked first because getTokens on "" would return one empty field rather than no tests.
		if (StringUtils.isNull(tests)) {
			return new String[0];
		}
		return StringUtils.getTokens(tests, ",");
	}
}
