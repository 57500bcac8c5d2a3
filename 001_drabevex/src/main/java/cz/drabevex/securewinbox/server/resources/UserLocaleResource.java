/*
 * Lets the current user view and change their locale through the form-resource base class:
 * createForm fills a one-field form with the locale stored for the current user, createBean reads
 * the submitted lang back out of the form, and doProcessForm saves that string for the current
 * user id.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.forms.UserLocaleForm;

import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * REST resource for changing current user locale
 * 
 * 
 */
@Component
@Scope("prototype")
public class UserLocaleResource extends AbstractFormResource<String> {

    @Override
    protected void doProcessForm(Config form, String lang) {
    	userService.saveUserLocale(currentUserId(), lang);
    }

    @Override
    protected Config createForm(Map<String, Object> data) throws ConfigValueException {
    	Config form = new UserLocaleForm();
    	form.set("lang", userService.getUserLocale(currentUser()));

        return form;
    }

    @Override
    protected String createBean(Config form) throws ConfigValueException, AppException {
        return form.get("lang");
    }
}
