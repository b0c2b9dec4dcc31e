/*
 * Answers agent lookups for one module's hosts by reading eg_external.ini once in the constructor
 * and querying its sections on each call. Lookups of a host with no entry return null, and a
 * missing section gives an empty key list.
 */
package com.eg;

import com.egurkha.util.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The agents that monitor each host, from <install>/<module>/config/eg_external.ini:
 * [REMOTE_AGENTS] and [INTERNAL_AGENTS] hold host=agent, [AGENT_MAP] agent=name and
 * [EXTERNAL_AGENTS] host=agent,agent.
 */
public class EgExternalInfo {

	private IniFile externalFile = null;

	public EgExternalInfo(String module) {
		externalFile = new IniFile(EgInstallInfo.getInstallDir() + "/" + module + "/config/eg_external.ini");
	}

	public boolean isRemoteBased(String host) {
		return getRemoteAgentForHost(host) != null;
	}

	/**
	 * Returns null when the host has no [REMOTE_AGENTS] entry, which isRemoteBased relies on.
	 */
	public String getRemoteAgentForHost(String host) {
		return externalFile.getValue("REMOTE_AGENTS", host);
	}

	public String[] getAllRemoteAgents() {
		ArrayList agents = new ArrayList();
		String[] hosts = externalFile.getVariables("REMOTE_AGENTS");
		for (int i = 0; i < hosts.length; i++) {
			String agent = getRemoteAgentForHost(hosts[i]);
			// Hosts that share an agent yield it once, in order of first appearance.
			if (!agents.contains(agent)) {
				agents.add(agent);
			}
		}
		return (String[]) agents.toArray(new String[agents.size()]);
	}

	public String getAgentFor(String host) {
		return externalFile.getValue("INTERNAL_AGENTS", host);
	}

	public Hashtable getInternalAgentMap() {
		Hashtable agentMap = new Hashtable();
		String[] agents = externalFile.getVariables("AGENT_MAP");
		for (int i = 0; i < agents.length; i++) {
			agentMap.put(agents[i], externalFile.getValue("AGENT_MAP", agents[i]));
		}
		return agentMap;
	}

	public boolean hasExternalAgent(String host) {
		// A blank value counts as no external agent, the same as a missing key.
		return !StringUtils.isNull(externalFile.getValue("EXTERNAL_AGENTS", host));
	}

	public String[] getExternalAgentsForHost(String host) {
		// Splits at every comma and keeps empty, untrimmed fields, so "a,,b" gives three entries.
		return StringUtils.getTokens(externalFile.getValue("EXTERNAL_AGENTS", host), ",");
	}
}
