package cz.drabevex.securewinbox.api;

import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;

/**
 * Getters only; to change a domain, edit the Domain returned by copy() instead.
 */
public interface ReadOnlyDomain {

	Integer getId();

	Boolean getEnabled();

	Boolean getEnableSharing();

	String getName();

	String getDescription();

	String getDomainName();

	Integer getWhiteboxAdminThreshold();

	Integer getStagingWhiteboxThreshold();

	Integer getWhiteboxAdminCount();

	String getPasswordPattern();

	String getWhiteboxModullus();

	Integer getBoxAcl();

	Boolean getPrivateBox();

	Integer getDomainAdminId();

	Boolean getDeleted();

	String getLocale();

	/**
	 * @return Vytvori kopii puvodniho objektu na moznost editace.
	 */
	Domain copy();

}
