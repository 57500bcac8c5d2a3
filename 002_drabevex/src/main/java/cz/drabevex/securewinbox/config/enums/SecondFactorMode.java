package cz.drabevex.securewinbox.config.enums;

/**
 * Whether users sign in with a second factor.
 */
public enum SecondFactorMode {
	OPTIONAL
}
