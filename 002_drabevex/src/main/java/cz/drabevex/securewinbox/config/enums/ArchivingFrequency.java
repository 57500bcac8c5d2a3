package cz.drabevex.securewinbox.config.enums;

/**
 * How often the audit log is archived automatically.
 */
public enum ArchivingFrequency {
	DAILY, WEEKLY, MONTHLY, QUARTERLY, SEMIANNUALLY, YEARLY
}
