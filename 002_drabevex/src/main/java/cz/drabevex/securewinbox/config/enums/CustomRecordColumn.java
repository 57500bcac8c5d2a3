package cz.drabevex.securewinbox.config.enums;

/**
 * The record attribute shown in the custom column of record lists.
 */
public enum CustomRecordColumn {
	DESCRIPTION
}
