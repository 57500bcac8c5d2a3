/*
 * Three values, NONE, USER and BOTH, with no fields or behavior.
 */
package cz.drabevex.securewinbox.server;

public enum WSTrustAuthGroup {
	NONE, USER, BOTH
}
