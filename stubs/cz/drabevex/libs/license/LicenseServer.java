/*
 * Stand-in for the maker's licence server client (cz.drabevex.libs.license.LicenseServer), which
 * cannot be had here. It makes the licence folder it is given and always refuses: no licence is
 * ever found, so every quantity is 0 and the program runs only as far as its own trial rules allow.
 */
package cz.drabevex.libs.license;

import cz.drabevex.libs.registration.Reginfo;

import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;

public class LicenseServer {

	/** Makes the licence folder that licence files are uploaded into, when it is missing. */
	public LicenseServer(String[] quantities, String product, String licensePath) {
		new File(licensePath).mkdirs();
	}

	public void setKey(String key) {
	}

	public void setAppMaintenanceDate(Calendar date) {
	}

	public void setDefaultMaintenanceEndDate(Calendar date) {
	}

	/** Looks for licences again: none is ever found. */
	public void refresh() {
	}

	public Collection<Reginfo> getLicenses() {
		return Collections.emptyList();
	}

	public int getLicenseRemaining(String quantity) {
		return 0;
	}
}
