/*
 * Copies Azure subscription credentials held in agent test settings into the manager's Azure and
 * discovery settings files. update finds every MS_Azure_Cloud component, gets the agents for it
 * through getAgents, and uses getResultantPattern to find the matching entry in eg_agents.ini for
 * the first test set up for that component type. getParameterList splits the second comma field of
 * that entry into flag and value pairs. When none of the four credential values is
 * "$unconfigured", generateTenantName picks a TenantN label for the tenant id, and the results go
 * to eg_msazureconfig.ini and eg_discoveryParams.ini. isTenantNameExist and getAllTenantNames read
 * eg_msazureconfig.ini under the install directory again on each call.
 */
package com.eg;

import com.egurkha.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class UpdateMSAzureSubscriptions{
	 	
	 /**
	  * Builds a map from each agent to the Azure servers it covers, then handles every agent and
	  * server pair. A pair is written out only when an entry in eg_agents.ini matches it and that
	  * entry carries all four credentials.
	  */
	 private void update(){
	 	
	 	EgDiscInfo egDiscInfo = new EgDiscInfo("manager");	 	
		/*extract  Azure server connection details  */
		String componentType = "MS_Azure_Cloud";
		// Each host is rebuilt as "host:NULL", and that form serves as the server string for agent
		// lookup, for pattern matching and inside the discovery key.
		String tenantDetailsEnding = ":NULL";
		ArrayList hostList = null;
		
		String[] hosts = egDiscInfo.getAllServersOfType(componentType , false);

		// With no Azure components there is nothing to update, so the method prints a note and
		// stops before any file is read.
		if(hosts == null || hosts.length == 0){
			System.out.println("No components found");		
			return ;
		}
		
		hostList = new ArrayList();

		for (int i = 0; i < hosts.length; i++) {		
			String hostName = hosts[i];
			// Keeps the text between the first and the last colon, so "a:h:b" gives "h" and
			// "a:h:x:b" gives "h:x".
			hostName = hostName.substring((hostName.indexOf(":") + 1), hostName.lastIndexOf(":"));
			hostList.add(hostName);
		}
		
		IniFile egagentmap = new IniFile(EgInstallInfo.getInstallDir() +"/manager/config/eg_agents.ini" );
		EgSpecsInfo specsInfo = new EgSpecsInfo("manager");
		// Keys are agent names and values are lists of server strings. Duplicates are skipped, so
		// an agent shared by several components lists each of them once.
		Hashtable agentlist = new Hashtable();
		for (int i = 0; i < hostList.size(); i++) {
			String eachHost = (String)hostList.get(i);
			String server = eachHost + tenantDetailsEnding; 
			List agentsList = getAgents(componentType , server); 
			if(agentsList != null && agentsList.size() > 0){
				for(int j=0;j < agentsList.size();j++){
					ArrayList servinstListperagent = new ArrayList();
					servinstListperagent.add(server);
					String  eachagent = (String)agentsList.get(j);					
					if(agentlist.containsKey(eachagent)){					
						ArrayList listofservers = (ArrayList) agentlist.get(eachagent);
						if(!listofservers.contains(server)){	
							listofservers.add(server);
						}
						agentlist.put(eachagent, listofservers);
					}else{
						agentlist.put(eachagent, servinstListperagent);
					}
				}
			}
		}
		
		ArrayList testListBasedOnDiscSetting  = new ArrayList();
		String[] testsList	= specsInfo.getTestsForServer(componentType);
		if(testsList != null && testsList.length>0){
			testListBasedOnDiscSetting = new ArrayList(Arrays.asList(testsList));
		}
		
		Enumeration agentlistForServers =agentlist.keys();  
		while (agentlistForServers.hasMoreElements()) {
			String agent  = (String)agentlistForServers.nextElement();			
			String agentVariables[] = egagentmap.getVariables(agent);
			
			ArrayList serverlistperagent =  (ArrayList) agentlist.get(agent);
			for (int j=0; serverlistperagent != null && j<serverlistperagent.size(); j++) {
				String tempServer = (String)serverlistperagent.get(j);
				String resultpat = "";
				
				 if (testListBasedOnDiscSetting != null && testListBasedOnDiscSetting.size()>0 ) {
					// Only the first test set up for the component type is used to find the
					// agent's entry. The other tests are never looked at.
					String selectedegspectemp = (String)testListBasedOnDiscSetting.get(0);
					resultpat = getResultantPattern(componentType , tempServer, selectedegspectemp , agentVariables );
					if(resultpat != null && !resultpat.equals("null") && resultpat.length() > 0){
						// The entry's value is split on commas, and only field 1, the second
						// field, is parsed below.
						String writetag =  egagentmap.getValue(agent,resultpat ); 
						ArrayList agentEntryFields = StringUtils.egTokenizer(writetag, ",");
						String tenantids="";
						String subid="";
						String clientid="";
						String clientsec="";
						for(int k=0;k<agentEntryFields.size();k++)
						{
							String unparsedtagprefix1 = (String)agentEntryFields.get(k);
							if (k==1)							
							{						
								// The list alternates flag and value, so the loop reads it two
								// items at a time. Unrecognised flags are ignored.
								ArrayList every_tag_value = getParameterList(unparsedtagprefix1,false);
								for(int d=0;d<every_tag_value.size();d+=2){
									String key = (String)every_tag_value.get(d);
									String value = (String)every_tag_value.get(d+1);
									if(key.equals("-Subscription_ID")){
										subid = value;
									}else if(key.equals("-tenant_id")){
										tenantids = value;
									}else if(key.equals("-client_id")){
										clientid = value;
									}else if(key.equals("-client_password")){
										clientsec = value;
									}
								}
									
							}
						}							
						
						if(
							(!tenantids.equalsIgnoreCase("$unconfigured")) && 
							(!subid.equalsIgnoreCase("$unconfigured")) && 
							(!clientid.equalsIgnoreCase("$unconfigured")) && 
							(!clientsec.equalsIgnoreCase("$unconfigured"))
						){ 
							
							// Host part before the first colon, so "h:NULL" gives "h". It becomes
							// part of the credential key.
							String server = tempServer.substring(0,tempServer.indexOf(":"));							
							String loginValue = clientid +"~#~"+ clientsec;
							// Rebuilds the four flags in a fixed order, and this becomes the
							// discovery parameter string for the component.
							String newValue = "-Subscription_ID " +  subid + " -tenant_id " + tenantids +" -client_id "+ clientid + " -client_password " + clientsec;							
							String subscription_name = generateTenantName(tenantids);
							
							// Taken from EgConfigFilesSync and given back with releaseInstance
							// after saveFile. The discovery file below is handled the same way.
							IniFile azureConfig = EgConfigFilesSync.getInstance(EgConfigInfo.egMgrConfigDir + "eg_msazureconfig.ini");
							// Under the agent's section, each tenant id key holds the TenantN
							// labels for that tenant, joined by "~#~".
							String tenantListPerServer = azureConfig.getValue(agent , tenantids);
							String existingName = "";
							
							if (!StringUtils.isNull(tenantListPerServer)) {
								ArrayList tenantListTemp = new ArrayList(Arrays.asList(StringUtils.getTokens(tenantListPerServer, "~#~")));
								int length = tenantListTemp.size();
								for (int inst=0;inst<length;inst++) {
									String in = (String)tenantListTemp.get(inst);
									
									// The match ignores case, and the stored spelling is kept so
									// that the section name written below matches the one saved
									// before.
									if(in.equalsIgnoreCase(subscription_name)){
										existingName = in;
									}
								}
								// append the name only once, and only when it is not listed yet
								if (StringUtils.isNull(existingName)) {
									tenantListPerServer = tenantListPerServer + "~#~" + subscription_name;
								}
										
							} else {
								tenantListPerServer = subscription_name;
							}
							
							azureConfig.setValue(agent , tenantids , tenantListPerServer);
							if(!StringUtils.isNull(existingName)){
								// For example, agent "A", tenant "t", label "Tenant1",
								// subscription "s" and host "h" give section "A~#~t~#~Tenant1" and
								// key "s~#~h", with value "client~#~secret".
								azureConfig.setValue(agent + "~#~" + tenantids + "~#~" + existingName , subid + "~#~" + server , loginValue);	
							}else{
								azureConfig.setValue(agent + "~#~" + tenantids + "~#~" + subscription_name , subid + "~#~" + server , loginValue);
							}
							
							azureConfig.saveFile();
							
							EgConfigFilesSync.releaseInstance(azureConfig);
														
							IniFile disparam = EgConfigFilesSync.getInstance(EgConfigInfo.egMgrConfigDir + "eg_discoveryParams.ini");
							// The key is the component type, a colon, then the server string, for
							// example "MS_Azure_Cloud:h:NULL".
							disparam.setValue(componentType , componentType + ":" +tempServer , newValue);
							disparam.saveFile();						
							EgConfigFilesSync.releaseInstance(disparam);
							
						}
					}
					
					
					
				}	
			}
		}
	 }
	 

	 
	 /**
	  * Returns true when any remote agent's section lists tenantName under the key tenantkey,
	  * compared without case. It returns false when there are no remote agents or no labels.
	  */
	 private boolean isTenantNameExist(String tenantName , String tenantkey){
		 boolean exists = false;
		 EgExternalInfo externalinfo =  new  EgExternalInfo("manager");
	 	 String[] allAgents = externalinfo.getAllRemoteAgents();	 	
		 
		 if(allAgents != null && allAgents.length > 0){
			 
			 ArrayList tenantNameList = new ArrayList();			 
			 IniFile azureUserNamePasswd = new  IniFile(EgInstallInfo.getInstallDir() +"/manager/config/eg_msazureconfig.ini" );
			 for(int aa=0;aa<allAgents.length;aa++){
				 String agenttemp = allAgents[aa];
				 
				 // Reads only the one key for this tenant, so labels used by other tenants are not
				 // counted here.
				 String tenantListPerServer = azureUserNamePasswd.getValue(agenttemp , tenantkey);
				 if (!StringUtils.isNull(tenantListPerServer)) {
					 ArrayList tenantListTemp = new ArrayList(Arrays.asList(StringUtils.getTokens(tenantListPerServer, "~#~")));
					 int length = tenantListTemp.size();
				 	 for (int i=0;i<length;i++) {
				 		 tenantNameList.add(((String)tenantListTemp.get(i)).toLowerCase());
				 	 }
				 }
			 }
			 
			 if(tenantNameList != null && tenantNameList.contains(tenantName.toLowerCase())){
				 exists = true;
			 }else{
				 exists = false;
			 }
		 }
		return exists;	
	 }
	 
	 
	 /**
	  * Gathers every label under every key of each remote agent's section, lowercased and without
	  * duplicates. It returns an empty list when there are no remote agents.
	  */
	 private ArrayList getAllTenantNames(){
		 ArrayList tenantNameList = new ArrayList();
		 EgExternalInfo externalinfo =  new  EgExternalInfo("manager");
	 	 String[] allAgents = externalinfo.getAllRemoteAgents();
		 
	 	 if(allAgents != null && allAgents.length > 0){
	 		IniFile azureUserNamePasswd = new  IniFile(EgInstallInfo.getInstallDir() +"/manager/config/eg_msazureconfig.ini" );
			 for(int aa=0;aa<allAgents.length;aa++){
				 String agenttemp = allAgents[aa];
			 
				 String[] tenantskeys = azureUserNamePasswd.getVariables(agenttemp);
				 if(tenantskeys != null && tenantskeys.length>0){
					 for(int j=0;j<tenantskeys.length;j++){
						 String tenantListPerServer = azureUserNamePasswd.getValue(agenttemp , tenantskeys[j]);
						 if (!StringUtils.isNull(tenantListPerServer)) {
							 ArrayList tenantListTemp = new ArrayList(Arrays.asList(StringUtils.getTokens(tenantListPerServer, "~#~")));
							 int length = tenantListTemp.size();
						 	 for (int i=0;i<length;i++) {
						 		String temp = ((String)tenantListTemp.get(i)).toLowerCase();
						 		if(!tenantNameList.contains(temp)){
						 			tenantNameList.add(temp);
						 		}
						 	 }
						 }
					 }
				 }
			 }
	 	 }
		 return tenantNameList;
	 }
	 

  /**
   * Tries Tenant1 to Tenant99 in order. A label this tenant already uses wins at once. Otherwise
   * the first label that no tenant uses is kept. Example: Tenant1 is taken by another tenant,
   * Tenant2 is free and Tenant3 is listed for this tenant, so the result is Tenant3. Without
   * Tenant3 it would be Tenant2. If all 99 labels are taken by others, it returns "".
   */
  private String generateTenantName(String tenantkey){
	 String finalTenantName = "" ;
	  for(int jj=1;jj<100;jj++){
		  String subscription_name = "Tenant"+jj;		
		  
		  if(isTenantNameExist(subscription_name , tenantkey)){
			  finalTenantName = subscription_name;
			  break;
		  }else {
			  // The full list is rebuilt on each pass, so the settings file can be read up to 99
			  // times.
			  ArrayList tenant_list=  getAllTenantNames();
			  if(tenant_list != null && tenant_list.contains(subscription_name.toLowerCase())){
				  
			  }else if(finalTenantName.length() == 0){
				  // The first free name is kept while the later names are checked for one that
				  // this tenant already uses.
				  finalTenantName = subscription_name;
			  }	
			 
		  } 			  
	 }	 
	 return finalTenantName;
 }
  
 	
	/**
	 * Returns the list of agents for a server: the main agent first, followed by any external
	 * agents.
	 */
	private List getAgents(String componentType, String server) {

		EgExternalInfo egExternalInfo = new EgExternalInfo("manager");				
		List agentName = new ArrayList();

		
		Hashtable allAgents = egExternalInfo.getInternalAgentMap();

		String agent = "";
		
		// convert host:port to host only

		if (server.indexOf(":") > -1) {
			// Oracle_server cuts at the first colon and other types cut at the last one, so
			// "h:NULL" becomes "h".
			if (componentType.equals("Oracle_server")) {
				server = server.substring(0, server.indexOf(":"));
			}
			else{
				server = server.substring(0, server.lastIndexOf(":"));
			}
		}

		// A remote-monitored host takes its remote agent. Otherwise the host's own agent name is
		// mapped through the internal agent table when that table has an entry for it.
		if (egExternalInfo.isRemoteBased(server)) {
			agent = egExternalInfo.getRemoteAgentForHost(server);
		} else {
			agent = egExternalInfo.getAgentFor(server);

			if (agent != null) {
				if ((allAgents != null) && (allAgents.containsKey(agent))) {
					agent = (String) allAgents.get(agent);
				}
			} else {
				// With no agent found, the host name itself is used as the agent name.
				agent = server;
			}
		}
		
		agentName.add(agent);		
		if (egExternalInfo.hasExternalAgent(server)) {
			// External agents are appended after the main agent, so the same server is also
			// handled for each of them.
			agentName.addAll(Arrays.asList(egExternalInfo.getExternalAgentsForHost(server)));	
		}

		return agentName;
	}	
	 
	/**
	 * Returns the first of four candidate names that appears in vars, tried in this order:
	 * test:type:server, test:type:host, test::server, test::host. For example, test "T" and server
	 * "h:NULL" give "T:MS_Azure_Cloud:h:NULL", then "T:MS_Azure_Cloud:h", then "T::h:NULL", then
	 * "T::h".
	 */
	private String getResultantPattern(String componentType ,String temp,String currentdbinst,String[] vars){		
		String tempstring = null;
		String tempstring2=currentdbinst+":"+ componentType + ":"+temp;
		
		// temp must contain a colon. The host part is the text before the first colon.
		String first_server_instance= temp.substring(0,temp.indexOf(":"));
		String tempstring3= currentdbinst+":"+ componentType +":"+first_server_instance;
		String tempstring4= currentdbinst+"::"+ first_server_instance;
		
		String tempstring5=currentdbinst+"::"+ temp;
		List list = Arrays.asList(vars);
		if(list.contains(tempstring2)){
			tempstring = tempstring2;
		}
		
		else if(list.contains(tempstring3)){
			tempstring=tempstring3;
		}
		
		else if(list.contains(tempstring5)){
			tempstring = tempstring5;
		}
		
		else if(list.contains(tempstring4)) {
			tempstring = tempstring4;
		}
		
		
		
		// Null when no candidate matches, and update then skips the pair.
		return tempstring;
	}
    /**
     * Splits a string of flags into a flat list that alternates tag and value. For example, "-a 1
     * -b 2" gives [-a, 1, -b, 2]. With lowerCase set, only the tags are lowercased, not the
     * values.
     */
    private ArrayList getParameterList(String parameters, boolean lowerCase) {
 	   String tagsprefix=" -";
               ArrayList paramList = new ArrayList();

               String param1 = parameters;
               String param2 = parameters;
               String beforeValue ="";

               // Any text before the first dash is dropped.
               parameters = parameters.substring(parameters.indexOf("-"));
               int tempIndex = parameters.indexOf(tagsprefix);

               while (tempIndex != -1) {
                       param1 = parameters.substring(0, tempIndex);

                       // a tag with no value of its own takes the following segment as its value
                       if (param1.trim().indexOf(" ") == -1) {
                               String tempParam = parameters.substring(param1.length() + 1);
                               tempParam = tempParam.substring(0, tempParam.indexOf(tagsprefix));
                               param1 = param1 + " " + tempParam;
                               // tempIndex is moved to the end of the merged text, so the later
                               // substring(tempIndex + 1) resumes after the borrowed value. For
                               // "-a -b x -c y", "-a" gets "-b x" and parsing goes on at "-c y".
                               tempIndex = param1.length();
                       }
                       // A quoted value may hold " -", so the segment is extended to the next
                       // quote. The quotes stay in the value: "-a \"x -y\" -b z" gives value "\"x
                       // -y\"".
                       if (param1.indexOf("\"") != -1) {
                               String remaining = parameters.substring(tempIndex);
                               String tempParam = remaining.substring(0, remaining.indexOf("\"") + 1);
                               param1 = param1 + tempParam;
                               tempParam = param1.substring(0, param1.indexOf(" "));
                               param2 = param1.substring(param1.indexOf(" ") + 1);

                               if (lowerCase) {
                                       paramList.add(tempParam.trim().toLowerCase());
                               } else {
                                       paramList.add(tempParam.trim());
                               }
                               paramList.add(param2.trim());
                               // Parsing goes on after the closing quote. If nothing is left, the
                               // loop ends.
                               parameters = remaining.substring(remaining.indexOf("\"") + 1).trim();

                               if (parameters.length() == 0) {
                                       tempIndex = -1;
                               } else {
                                       tempIndex = parameters.indexOf(tagsprefix);
                               }
                       } else {
                               // A segment that starts with "- " is part of the previous tag's
                               // value. For "-a x - y -b z", "-a" ends up with "x - y".
                               if (param1.startsWith("- ")) {

                                       int ind = paramList.indexOf(beforeValue);
                                       String tempParam = (String) paramList.get(ind + 1);
                                       tempParam = tempParam + " " + param1;
                                       paramList.remove(ind + 1);
                                       // The old value is removed and the joined one added at the
                                       // end of the list, so the previous tag's value must be the
                                       // last item for the pairs to stay aligned.
                                       paramList.add(tempParam);

                                       parameters = parameters.substring(param1.length() + 1);
                               } else {

                                       // The tag runs up to the first space, and the rest of the
                                       // segment is its value.
                                       param2 = param1.substring(0, param1.indexOf(" "));
                                       param1 = param1.substring(param1.indexOf(" ") + 1);

                                       if (lowerCase) {
                                               paramList.add(param2.trim().toLowerCase());
                                               beforeValue = param2.trim().toLowerCase();
                                       } else {
                                               paramList.add(param2.trim());
                                               beforeValue = param2.trim();
                                       }
                                       paramList.add(param1.trim());

                                       parameters = parameters.substring(tempIndex + 1);
                               }
                               tempIndex = parameters.indexOf(tagsprefix);
                       }
               }


               // The last segment has no following " -", so it is handled here by the same rules
               // as inside the loop.
               if (parameters.length() > 0) {

                       if (parameters.startsWith("- ")) {
                               int ind = paramList.indexOf(beforeValue);
                               String tempParam = (String) paramList.get(ind + 1);
                               tempParam = tempParam + " " + parameters;
                               paramList.remove(ind + 1);
                               paramList.add(tempParam);

                       } else {

                               param2 = parameters.substring(0, parameters.indexOf(" "));
                               param1 = parameters.substring(parameters.indexOf(" ") + 1);

                               if (lowerCase) {
                                       paramList.add(param2.trim().toLowerCase());
                               } else {
                                       paramList.add(param2.trim());
                               }
                               paramList.add(param1.trim());
                       }
               }
               return paramList;
       }

 	
	
  /**
   * Runs one full update pass and then returns.
   */
  public static void main(String[] args){  
	  new UpdateMSAzureSubscriptions().update();
  }
}
