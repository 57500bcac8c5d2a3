package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;

/**
 * Common base of the reports that decrypt the passwords of the user's records (the passwords
 * report and the password search report).
 */
public abstract class AbstractSafePasswordsReportResource extends AbstractSafeResource {
}
