/*
 * License service whose every answer is a constant: start does nothing, each licensed count is
 * 100, the two free-license checks never throw, and it reports an enterprise trial with 365 days
 * left for customer Unregistered. hasLicense is false while every has and hasEnough check is true,
 * so callers see a trial without a license yet are never limited by counts.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.securewinbox.ex.LicenseException;

public class MockLicenseService extends LicenseService {
	public MockLicenseService() {
		// These arguments go to the LicenseService constructor; getLicensePath here returns the
		// same licenses value directly.
		super("licenses", "", "db/passwords");
	}

	@Override
	public void start() {
	}

	@Override
	public boolean hasStationLicenses() {
		return true;
	}

	@Override
	public boolean hasUserLicenses() {
		return true;
	}

	@Override
	public String getLicenseCustomer() {
		return "Unregistered";
	}

	@Override
	public String formatLicenseCount(String licenseKey) {
		return "trial";
	}

	@Override
	public boolean isEnterpriseEdition() {
		return true;
	}

	@Override
	public boolean isTrial() {
		return true;
	}

	@Override
	public int trialDaysRemaining() {
		return 365;
	}

	@Override
	public boolean hasEnoughUserLicenses() {
		return true;
	}

	@Override
	public boolean hasEnoughDomainLicenses() {
		return true;
	}

	@Override
	public void checkFreeUserLicense() throws LicenseException {
	}

	@Override
	public void checkFreeDomainLicense() throws LicenseException {
	}

    @Override
    public String getLicensePath() {
        return "licenses";
    }

	@Override
	public boolean hasLicense() {
		return false;
	}

	@Override
	public int getLicensedUsers() {
		return 100;
	}

	@Override
	public int getLicensedUsersMargin() {
		return 100;
	}
	
	@Override
	public int getLicensedDomains() {
		return 100;
	}
	
	@Override
	public int getLicensedStations() {
		return 100;
	}
	
	@Override
	public int getLicensedUsersFeatureCbtClient() {
		return 100;
	}

	@Override
	public int getLicensedUsersFeatureFileManager() {
		return 100;
	}

	@Override
	public int getLicensedSafeboxes() {
		return 100;
	}

	@Override
	public int getLicensedSafeboxGroups() {
		return 100;
	}

	@Override
	public int getLicensedRecords() {
		return 100;
	}
	
}
