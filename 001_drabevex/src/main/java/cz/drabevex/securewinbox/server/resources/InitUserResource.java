/*
 * Lets an invited user set a password once; the invitation code in the "code" query parameter
 * identifies the user. Preparation rejects invitations whose user already has a password.
 * Processing saves the password, deletes the invitation, and returns the user's domain name and
 * user name as results.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.forms.UserPasswordForm;
import cz.drabevex.securewinbox.services.SecureWinBoxService;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class InitUserResource extends AbstractUserPasswordResource {

	@Resource
	private SecureWinBoxService swbService;

	/**
	 * Each method reads "code" and looks up the invitation user on its own; no state is kept
	 * between the two calls.
	 */
	@Override
	protected void doProcessForm(Config form, String password) throws AppException {
		String code = ResourceUtil.stringParam(getReference(), "code");		
		// The invitation is removed only after setPassword returns, so if saving throws, the code
		// stays usable for another attempt.
		User user = swbService.getInvitationUser(code);

		// process form
		userService.setPassword(user.getId(), password.toCharArray());

		// remove invitation (user won't be allowed to set its password more than once)
		swbService.removeInvitation(code);

		// show success message
		messages.addSuccess("m:user.password.changed");

		// return user domain name and user name to client
		ReadOnlyDomain domain = userService.getUserDomain(user);
		// These two results let the client show which domain account the new password belongs to.
		putResult("domain", domain.getName());
		putResult("username", user.getUsername());
	}

	@Override
	protected Config createForm(Map<String, Object> data) {
		return new UserPasswordForm();
	}

	@Override
	protected void prepareForm(Config form, Map<String, Object> data) throws ConfigValueException, AppException {
		// This check repeats at every preparation, so the form for a used invitation fails even
		// before submission.
		String code = ResourceUtil.stringParam(getReference(), "code");
		User user = swbService.getInvitationUser(code);
		if (ValueUtil.isNotEmpty(user.getPassword())) {
			throw new AppValidationException("User password is already set!");
		}
	}

}
