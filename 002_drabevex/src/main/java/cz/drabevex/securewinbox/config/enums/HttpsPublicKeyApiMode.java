package cz.drabevex.securewinbox.config.enums;

/**
 * Which keystore's public key the public key API serves.
 */
public enum HttpsPublicKeyApiMode {
	DISABLED, LOCAL_HTTPS_KEY, PROXY_HTTPS_KEY
}
