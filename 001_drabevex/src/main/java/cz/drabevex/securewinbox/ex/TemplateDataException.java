/*
 * Wraps a ConfigValueException from template data in an AppException with its own message.
 */
package cz.drabevex.securewinbox.ex;

import cz.drabevex.libs.config.ConfigValueException;

public class TemplateDataException extends AppException {
    private static final long serialVersionUID = -8397545526760020059L;

    public TemplateDataException(String message, ConfigValueException e) {
        super(message, e);
    }
}
