/*
 * Sets the first password of the admin user through a form whose security code must equal the
 * server's installation ID, then restarts the server. Preparation refuses to run once the admin
 * already has a password, so this works only until the first password is stored.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.api.ServerControlProvider;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.forms.UserPasswordForm;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class InitAdminResource extends AbstractUserPasswordResource {
	private static final Logger log = LoggerFactory.getLogger(InitAdminResource.class);

	@Autowired
	protected ServerControlProvider server;

	/**
	 * The restart request comes last, after the password is saved and the success message queued.
	 */
	@Override
	protected void doProcessForm(Config form, String password) {
		User user = userService.getAdmin();

		// process form
		userService.setPassword(user.getId(), password.toCharArray());

		// show success message
		messages.addSuccess("m:user.password.changed");

		// request server restart
		server.restart();
	}

	/**
	 * The validator is a method reference bound to the installation ID read when the form is
	 * created, so the submitted "seccode" must match it exactly, case included.
	 */
	@Override
	protected Config createForm(Map<String, Object> data) {
		// security code must match the installation id
		return new UserPasswordForm("m:swb.initadmin.secerr", server.getInstID()::equals);
	}

	@Override
	protected void prepareForm(Config form, Map<String, Object> data) throws ConfigValueException, AppException {
		User user = userService.getAdmin();
		if (ValueUtil.isNotEmpty(user.getPassword())) {
			throw new AppValidationException("Admin user password is already set!");
		}
		// With no form data, "seccode" is prefilled from the "code" query parameter, or "" if it
		// is absent. A failure to set it is only logged, and the form is still used.
		if (data == null) {
			// fill security code
			String instShared = ResourceUtil.stringParam(getReference(), "code", "");
			try {
				form.set("seccode", instShared);
			} catch (ConfigValueException e) {
				log.warn("Error filling seccode in initadmin form: " + e.getMessage(), e);
			}
		}
	}

}
