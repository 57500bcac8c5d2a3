/*
 * Three fixed constants, NETBIOS, FQDN and SID, with no behaviour of their own.
 */
package cz.drabevex.securewinbox.config.enums;

public enum StationNameMethod {
	NETBIOS, FQDN, SID
}
