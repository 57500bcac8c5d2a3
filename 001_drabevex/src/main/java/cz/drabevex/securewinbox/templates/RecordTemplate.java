/*
 * A Config subtype built from a key that adds nothing beyond the constructor.
 */
package cz.drabevex.securewinbox.templates;

import cz.drabevex.libs.config.Config;

public class RecordTemplate extends Config {

	public RecordTemplate(String key) {
		super(key);
	}

}
