/*
 * Runnable by hand: seeds an agent config with test values and asks the generator for one host's
 * password, discarding the result.
 */
package cz.drabevex.securewinbox.passwords;

import cz.drabevex.securewinbox.beans.AgentConfig;

public class AdminPasswordGenratorTest {

	public static void main(String[] args) {
		AdminPasswordGeneratorService apg = new AdminPasswordGeneratorService();
		AgentConfig agentConfig = new AgentConfig("test");
		agentConfig.setSeedBase("test");

		apg.getPasswordFor("test-pc.example", "", agentConfig);
	}

}
