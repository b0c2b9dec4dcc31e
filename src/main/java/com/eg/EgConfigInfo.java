/*
 * Holds the manager config directory, built once at class load from EG_HOME.
 */
package com.eg;

public class EgConfigInfo {

	public static String egMgrConfigDir = EgInstallInfo.getInstallDir() + "/manager/config/";
}
