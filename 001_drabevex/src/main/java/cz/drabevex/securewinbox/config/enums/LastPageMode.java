/*
 * Three modes parsed from a property string: blank input gives the default, which is NONE unless
 * another is passed, and HOSTNAME is accepted as an alias for STATION.
 */
package cz.drabevex.securewinbox.config.enums;

import cz.drabevex.libs.util.ValueUtil;

public enum LastPageMode {
	NONE, USER, STATION;

	public static LastPageMode fromProperty(String propValue) {
		return fromProperty(propValue, NONE);
	}

	public static LastPageMode fromProperty(String propValue, LastPageMode defaultValue) {
		if (ValueUtil.isNotBlank(propValue)) {
			if ("HOSTNAME".equals(propValue)) {
				return STATION;
			} else {
				// Any other name must match a constant exactly, so an unknown or lower-case value
				// makes valueOf throw IllegalArgumentException.
				return valueOf(propValue);
			}
		} else {
			return defaultValue;
		}
	}
}
