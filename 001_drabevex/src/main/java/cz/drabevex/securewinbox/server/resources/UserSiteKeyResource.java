/*
 * Runs the site key form through the shared form workflow without storing anything. The form is
 * built with a check that accepts any key, createBean returns an empty map, and doProcessForm does
 * nothing. Only the validation done by the form itself and the base class has any effect.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.securewinbox.forms.UserSiteKeyForm;
import cz.drabevex.securewinbox.services.UserPropertiesService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class UserSiteKeyResource extends AbstractFormResource<Map<String, String>> {

    @Autowired
    protected Config config;

    @Autowired
    protected UserPropertiesService userPropertiesService;

    @Override
    protected void doProcessForm(Config form, Map<String, String> data) {
        // nothing is stored
    }

    @Override
    protected Config createForm(Map<String, Object> data) throws ConfigValueException {
        // every site key is accepted
        return new UserSiteKeyForm(authKey -> true);
    }

    @Override
    protected Map<String, String> createBean(Config form) {
        // An empty map is enough because doProcessForm never reads it.
        return new HashMap<>();
    }

}
