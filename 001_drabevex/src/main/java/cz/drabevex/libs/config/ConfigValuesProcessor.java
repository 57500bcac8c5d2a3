package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

/**
 * Changes the values handed to a section before they are validated or set.
 */
public interface ConfigValuesProcessor {

	void process(ConfigValues newVals, Messages msg);
}
