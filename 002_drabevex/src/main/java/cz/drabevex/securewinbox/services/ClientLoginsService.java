package cz.drabevex.securewinbox.services;

import org.jooq.Configuration;

/**
 * Client logins recorded in the client_logins table.
 */
public class ClientLoginsService extends ServiceBase {

	public ClientLoginsService(Configuration configuration, Configuration longTransactionConfiguration) {
		super(configuration, longTransactionConfiguration);
	}
}
