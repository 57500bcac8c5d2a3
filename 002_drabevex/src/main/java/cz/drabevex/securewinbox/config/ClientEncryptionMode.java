package cz.drabevex.securewinbox.config;

/**
 * Whether records are encrypted in the client (setting clientEncryptionMode).
 */
public enum ClientEncryptionMode {
	DISABLED
}
