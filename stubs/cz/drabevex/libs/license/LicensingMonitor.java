/*
 * Stand-in for the maker's licence monitor (cz.drabevex.libs.license.LicensingMonitor), which
 * cannot be had here. It reports what its LicenseServer stand-in finds: no licence, no customer.
 */
package cz.drabevex.libs.license;

import cz.drabevex.libs.app.AdminNotificationService;
import cz.drabevex.libs.app.Application;
import cz.drabevex.libs.app.TemplateService;

public class LicensingMonitor {

	public static class Status {
		public final int quantity;

		Status(int quantity) {
			this.quantity = quantity;
		}
	}

	private final LicenseServer licenseServer;

	public LicensingMonitor(Application app, LicenseServer licenseServer, TemplateService templateService,
			AdminNotificationService notificationService, boolean notifyOnStart) {
		this.licenseServer = licenseServer;
	}

	public void refresh() {
		licenseServer.refresh();
	}

	public String getCompanyName() {
		return null;
	}

	public String getCustomerName() {
		return null;
	}

	public Status getStatus(String quantity) {
		return new Status(licenseServer.getLicenseRemaining(quantity));
	}
}
