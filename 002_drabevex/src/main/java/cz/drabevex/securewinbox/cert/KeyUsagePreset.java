/*
 * Choice of key-usage setup: the TLS preset or a custom selection.
 */
package cz.drabevex.securewinbox.cert;

public enum KeyUsagePreset {
	TLS, CUSTOM
}
