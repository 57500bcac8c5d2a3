/*
 * Application exception that carries a caller-supplied message and a ConfigValueException as its
 * cause, both handed to AppException.
 */
package cz.drabevex.securewinbox.templates;

import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.securewinbox.ex.AppException;

public class TemplateDataException extends AppException {

	private static final long serialVersionUID = -8397545526760020059L;

	/**
	 * The cause is typed to ConfigValueException only.
	 */
	public TemplateDataException(String message, ConfigValueException cause) {
		super(message, cause);
	}

}
