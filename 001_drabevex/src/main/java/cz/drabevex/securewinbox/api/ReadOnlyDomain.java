/*
 * Domain settings (flags, names, officer quorum and counts, box settings, locale and properties)
 * exposed through getters only. Any change has to go through the separate Domain object returned
 * by copy().
 */
package cz.drabevex.securewinbox.api;

import cz.drabevex.securewinbox.beans.DomainProperties;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;

public interface ReadOnlyDomain {

	Integer getId();

	Boolean getEnabled();

	Boolean getEnableSharing();

	String getName();

	String getDescription();

	String getDomainName();

	Integer getOfficerQuorum();

	Integer getOfficerQuorumTarget();

	Integer getMinimumOfficerCount();

	Integer getDesiredOfficerCount();

	String getPasswordPattern();

	String getWhiteboxModulus();

	Integer getBoxAcl();

	Boolean getPrivateBox();

	Integer getDomainAdminId();

	Boolean getDeleted();

	String getLocale();

	DomainProperties getDomainProperties();

	Integer getPasswordPresetId();

	Integer getOfficerWithKeyShareCount();

	/**
	 * @return Vytvori kopii puvodniho objektu na moznost editace.
	 */
	Domain copy();

}
