/*
 * Generates a random password from the pattern request attribute and returns it as JSON under the
 * key password. A pattern rejected by PasswordGenerator.validatePattern raises a validation error
 * tied to the passwordPattern form field, so no password is produced.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.crypto.PasswordGenerator;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class PasswordGeneratorResource extends AbstractSafeResource {
	@Get
	public Representation generatePassword() throws AppException {
		String pattern = ResourceUtil.stringAttr(getRequest(), "pattern", null);

		if (PasswordGenerator.validatePattern(pattern)) {
			putResult("password", PasswordGenerator.getRandomPassword(pattern));

			return jsonResult();
		}

		throw new AppValidationException("passwordPattern", "m:password.invalidpattern", "invalid pattern");
	}
}
