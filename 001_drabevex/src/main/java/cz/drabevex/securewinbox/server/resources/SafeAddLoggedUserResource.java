/*
 * Handles a POST that saves the current logged-in user through the user service, using a body that
 * names another user by "fdn" plus an access key. The form only passes when the fdn user exists,
 * has the autogroup flag set, and the access key validates while the session is overridden to that
 * fdn. Then the current user's autogroup flag is taken from the body and the user is saved with
 * the access key under the same override. The override is cleared in a finally block.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.NonEmptyStringValidator;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.safe.model.User;
import cz.drabevex.safe.validator.AccessKeyValidator;

import java.util.Map;

import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;

public class SafeAddLoggedUserResource extends AbstractSafeResource {

	public SafeAddLoggedUserResource() {
		enableTransaction();
	}

	@Post
	public Representation addCurrentUser(
			JacksonRepresentation<Map<String, Object>> entity) {
		// The user is read before any session override, so it is the logged-in user that gets
		// saved.
		User user = currentUser();
		Config form = form();
		try {
			if (validateForm(form, entity)) {
				String fdn = form.get("fdn");
				String accessKey = form.get("access_key");
				user.setAutogroup(form.getBoolean("autogroup"));
				// The save runs while the session is overridden with fdn. The finally block clears
				// the override even when validation or saving throws.
				Session.overrideSession(fdn, null);
				userService().saveUserFromUI(user, accessKey);
			}
		} finally {
			Session.overrideSession(null);
		}
		return jsonRepresentation;
	}

	Config form() {
		Config formDef = new Config();
		ConfigSection sc = formDef.newSection("FORM");
		sc.add("fdn").setRequired();
		sc.add("access_key").setRequired();
		// autogroup is optional and defaults to false when the body omits it.
		sc.add("autogroup", false);

		sc.addValidator(new NonEmptyStringValidator("fdn",
				"m:safe.add.fdn.needed"));
		sc.addValidator(new NonEmptyStringValidator("access_key",
				"m:safe.add.access_key.needed"));
		// Returns false for an empty fdn, which the non-empty validator already reports, and for a
		// user that is missing or lacks autogroup, reported on "fdn". It also returns false for a
		// failed access key check or a missing or badly formatted value, whose exceptions are
		// swallowed.
		sc.addValidator(new ConfigValidator() {
			@Override
			public boolean validate(Config cfg, ConfigSection section,
					ConfigValues values, Messages msg) {
				boolean res = false;
				try {
					String fdn = values.get("fdn");
					if (fdn != null && !fdn.isEmpty()) {
						User user = userService().getByDn(fdn);
						if (user != null && user.isAutogroup()) {
							// The access key is checked with the session overridden to fdn, so the
							// check runs under that user. The override is cleared right after.
							Session.overrideSession(fdn, null);
							res = AccessKeyValidator.validate(values.get("access_key"), msg);
							Session.overrideSession(null);
							
						} else {
							msg.addError("fdn", "m:safe.add.not.admin");
						}
					}

				} catch (ConfigValueFormatException e) {

				} catch (ConfigValueMissingException e) {

				}
				return res;
			}
		});
		return formDef;
	}

}
