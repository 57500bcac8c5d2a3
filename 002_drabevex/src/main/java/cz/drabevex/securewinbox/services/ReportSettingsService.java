package cz.drabevex.securewinbox.services;

import org.jooq.Configuration;

/**
 * Report settings saved in the report_settings table.
 */
public class ReportSettingsService extends ServiceBase {

	public ReportSettingsService(Configuration configuration, Configuration longTransactionConfiguration) {
		super(configuration, longTransactionConfiguration);
	}
}
