package cz.drabevex.securewinbox.config.enums;

/**
 * Sources of a user's displayed name, in the order of the name priority settings.
 */
public enum FullNamePriority {
	DISPLAY_NAME, SHORT_DISPLAY_NAME, COMPOSED_LAST_NAME_FIRST_NAME
}
