package cz.drabevex.securewinbox.config.enums;

/**
 * Whether a white envelope (access code backup) is asked for.
 */
public enum WhiteEnvelopeMode {
	OPTIONAL, MANDATORY, MANDATORY_WITH_KEY_BACKUP
}
