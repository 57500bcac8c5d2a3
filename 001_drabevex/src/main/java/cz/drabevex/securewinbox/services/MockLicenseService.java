/*
 * Stands in for LicenseService by overriding its checks with fixed answers: an unregistered trial
 * with 365 days left, 100 users, domains and stations, both user and station licenses, enterprise
 * edition and no stored licenses. The free-license checks never throw and start does no work, so
 * callers see every limit as met.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.registration.Reginfo;
import cz.drabevex.securewinbox.ex.LicenseException;

import java.util.Collection;
import java.util.Collections;

/**
 * License service stub reporting a trial with all editions enabled
 *
 */
public class MockLicenseService extends LicenseService {
	
	public MockLicenseService() {
		// The first argument equals the path that getLicensePath returns.
		super("licenses", "", "db/passwords");
	}

	@Override
	public void start() {
		// DO NOTHING
	}

	@Override
	public boolean hasLicense() {
		// Reports no registered license, while isTrial still reports an active trial.
		return false;
	}

	@Override
	public boolean isTrial() {
		return true;
	}

	@Override
	public String getLicenseCustomer() {
		return "Unregistered Trial";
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
	public boolean hasStationLicenses() {
		return true;
	}

	@Override
	public boolean hasUserLicenses() {
		return true;
	}

	@Override
	public Collection<Reginfo> getLicenses() {
		// An immutable empty set, so callers cannot add to it.
		return Collections.emptySet();
	}
	
	@Override
	public boolean isEnterpriseEdition() {
		return true;
	}

	@Override
	public String getLicensePath() {
		return "licenses";
	}

	@Override
	public int trialDaysRemaining() {
		return 365;
	}

	@Override
	public String formatLicenseCount(String licenseKey) {
		// Returns the same text for every key, null included, since the argument is unused.
		return "trial";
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
		// DO NOTHING
	}

	@Override
	public void checkFreeDomainLicense() throws LicenseException {
		// DO NOTHING
	}
}
