/*
 * Event contract that exposes only a name and a target string.
 */
package cz.drabevex.securewinbox.api;

public interface SecureAnyBoxEvent {

	String getName();

	String getTarget();
}
