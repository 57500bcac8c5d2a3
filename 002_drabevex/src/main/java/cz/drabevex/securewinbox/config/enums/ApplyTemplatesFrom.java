package cz.drabevex.securewinbox.config.enums;

/**
 * Which domains' record templates apply.
 */
public enum ApplyTemplatesFrom {
	ALL_DOMAINS
}
