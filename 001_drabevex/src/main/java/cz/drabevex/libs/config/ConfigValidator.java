package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

/**
 * Checks the values about to be set into a section. Errors and warnings go to msg, keyed by the
 * value they concern; the result tells whether the values may be set.
 */
public interface ConfigValidator {

	boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg);
}
