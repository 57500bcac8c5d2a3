package cz.drabevex.securewinbox.config;

import cz.drabevex.libs.util.ValueUtil;

/**
 * Rezim chovani Last page ve Windows Credential Providerech
 */
public enum LastPageMode {

	/**
	 * Je zobrazena skutecna last page
	 */
	NONE,
	
	/**
	 * Zobrazena last page je odvozena od jmena prihlaseneho uzivatele
	 */
	USER,
	
	/**
	 * Zobrazena last page je odvozena od jmena aktualniho pocitace
	 */
	HOSTNAME;
		
	
	/**
	 * Vrati last page mode z dane stringove hodnoty
	 * @param propValue string
	 * @return last page mode
	 */
	public static LastPageMode fromProperty(String propValue) {
		// Blank input maps to NONE.
		return fromProperty(propValue, LastPageMode.NONE);
	}
	
	/**
	 * Vrati last page mode z dane stringove hodnoty
	 * @param propValue string
	 * @param defaultValue hodnota vracena pro prazdny string
	 * @return last page mode
	 */
	public static LastPageMode fromProperty(String propValue, LastPageMode defaultValue) {
		// Blank input yields defaultValue; otherwise valueOf needs the exact constant name, so
		// "user" or " USER " throw IllegalArgumentException.
		if (ValueUtil.isNotBlank(propValue)) {
			return valueOf(propValue);
		} else {
			return defaultValue;
		}
	}
};
