/*
 * Handles the signed-in user's own password change through the shared form workflow of its base
 * class. The form is built around a password check supplied by the user service, and after
 * validation the new password is stored for the current user and a success message is queued.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.forms.UserPasswordForm;

import java.util.Map;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class UserPasswordResource extends AbstractUserPasswordResource {

    @Override
    protected void doProcessForm(Config form, String password) throws AppException {
        // The validated password string is passed on as a char array, keyed to whoever is signed
        // in rather than to any id taken from the request.
        userService.setPassword(currentUserId(), password.toCharArray());
        messages.addSuccess("m:user.password.changed");
    }

    @Override
    protected Config createForm(final Map<String, Object> data) {
        // The form gets the user service's verifyPassword as a method reference, so its validation
        // rule can check an entered password against the stored one.
        return new UserPasswordForm(userService::verifyPassword);
    }

}
