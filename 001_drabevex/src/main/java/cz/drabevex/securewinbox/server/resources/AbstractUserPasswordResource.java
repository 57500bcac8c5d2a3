/*
 * Supplies the raw "password_new" form field as the bean for the form handling.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.Config;

/**
 * Reset user's password.
 */
public abstract class AbstractUserPasswordResource extends AbstractFormResource<String> {
	
	@Override
	protected String createBean(Config form) {
		return form.get("password_new");
	}

}
