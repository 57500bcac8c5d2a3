package cz.drabevex.securewinbox.config.enums;

/**
 * Who may create new tags while editing a record.
 */
public enum AllowCreateTagsFromRecord {
	BY_SAFEBOX_MANAGER, BY_ALL_USERS
}
