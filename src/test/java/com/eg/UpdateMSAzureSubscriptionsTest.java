/*
 * Builds a manager config tree in a temporary folder and runs UpdateMSAzureSubscriptions in its
 * own JVM, with EG_HOME pointing at that tree. It then checks the results through IniFile and the
 * raw discovery file. The script's printed output is ignored.
 */
package com.eg;

import static com.eg.Programs.read;
import static com.eg.Programs.run;
import static com.eg.Programs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateMSAzureSubscriptionsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void movesConfiguredCredentialsIntoTheAzureConfig() throws Exception {
		File install = folder.getRoot();
		File config = new File(install, "manager/config");
		File discovery = write(new File(config, "eg_discoveryParams.ini"), "[MS_Azure_Cloud]",
				"MS_Azure_Cloud:azhost:7077=-Subscription_ID $unconfigured", "MS_Azure_Cloud:newhost:7077=-Subscription_ID $unconfigured");
		write(new File(config, "eg_specs.ini"), "[TESTS]", "MS_Azure_Cloud=AzureSubscriptionTest,AzureVmTest");
		write(new File(config, "eg_external.ini"), "[REMOTE_AGENTS]", "azhost=ragent1", "newhost=ragent1");
		// azhost has every credential. newhost has an $unconfigured tenant and an empty middle
		// field.
		write(new File(config, "eg_agents.ini"), "[ragent1]",
				"AzureSubscriptionTest:MS_Azure_Cloud:azhost=1,-Subscription_ID sub1 -tenant_id ten1 -client_id cid1 -client_password secret1,300",
				"AzureSubscriptionTest::newhost=1,-Subscription_ID sub2 -tenant_id $unconfigured -client_id cid2 -client_password secret2,300");

		run(install, "com.eg.UpdateMSAzureSubscriptions");

		IniFile azure = new IniFile(new File(config, "eg_msazureconfig.ini").getPath());
		// The tenant id is keyed under the remote agent's section.
		assertEquals("Tenant1", azure.getValue("ragent1", "ten1"));
		// The section joins agent, tenant id and tenant name with "~#~". The key joins
		// subscription and host, and the value joins client id and password.
		assertEquals("cid1~#~secret1", azure.getValue("ragent1~#~ten1~#~Tenant1", "sub1~#~azhost"));
		// The unconfigured tenant gets no entry.
		assertNull(azure.getValue("ragent1", "$unconfigured"));
		// The original lines stay, and only azhost gains a line with port NULL and its full
		// argument string.
		assertEquals("[MS_Azure_Cloud]\nMS_Azure_Cloud:azhost:7077=-Subscription_ID $unconfigured\nMS_Azure_Cloud:newhost:7077=-Subscription_ID $unconfigured\n"
				+ "MS_Azure_Cloud:azhost:NULL=-Subscription_ID sub1 -tenant_id ten1 -client_id cid1 -client_password secret1\n", read(discovery));
	}
}
