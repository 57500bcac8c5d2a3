package cz.drabevex.securewinbox.config.enums;

/**
 * Whether sign-in by KeyShield API certificate needs a second factor.
 */
public enum KShieldCertSecondFactorMode {
	REQUIRED, NOT_REQUIRED, RESPECT_HWTOKEN
}
