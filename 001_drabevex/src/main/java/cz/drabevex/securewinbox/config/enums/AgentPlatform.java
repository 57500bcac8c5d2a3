/*
 * Four fixed platform constants: three operating systems and LDAP.
 */
package cz.drabevex.securewinbox.config.enums;

public enum AgentPlatform {
	WINDOWS, LINUX, MAC, LDAP;
}
