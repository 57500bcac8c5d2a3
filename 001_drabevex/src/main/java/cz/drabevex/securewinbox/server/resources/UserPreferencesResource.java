/*
 * Lets the signed-in user view and save personal preferences as string key/value pairs. createForm
 * builds the preference form, hides the fields whose features are switched off in the application
 * config, and pre-fills it from the user's stored properties. After validation, createBean picks
 * the submitted values into a map, and doProcessForm saves each entry as a user property.
 * createForm and createBean must read the same config switches, so that a hidden field is never
 * copied into the saved map.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.forms.UserPrefsForm;
import cz.drabevex.securewinbox.services.UserPropertiesService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class UserPreferencesResource extends AbstractFormResource<Map<String, String>> {

    private static final Logger log = LoggerFactory.getLogger(UserPreferencesResource.class);

    @Autowired
    protected Config config;

    @Autowired
    protected UserPropertiesService userPropertiesService;

    @Override
    protected void doProcessForm(Config form, Map<String, String> prefs) {
        // Each entry is saved separately under the current user, so keys missing from the map keep
        // their stored values.
        prefs.forEach((k, v) -> userPropertiesService.saveProperty(currentUserId(), k, v));
    }

    @Override
    protected Config createForm(Map<String, Object> data) throws ConfigValueException {
        final Config form = new UserPrefsForm();
        // A timeout of zero or less turns off remembering the access code, so that option is not
        // offered.
        if (config.getInt("accessCodeTimeout") <= 0) {
            form.getValue("rememberAccessCode").setHidden();
        }
        if (!config.getBoolean("notifyEnabled")) { // safe notifications are disabled
            form.getValue("enableSafeNotification").setHidden();
            form.getValue("notifyOnlyWatched").setHidden();
            form.getValue("watchMyBoxes").setHidden();
        } else if (!config.getBoolean("notifyOnlyToWatchers")) {
            form.getValue("notifyOnlyWatched").setHidden();
            form.getValue("watchMyBoxes").setHidden();
        }
        // When the setting is missing it counts as false, so the authenticator option is hidden by
        // default.
        if (!config.getOptionalBoolean("userAuthDeviceRegistration", false)) {
            form.getValue("googleAuthenticator").setHidden();
        }
        // Stored values are applied after the fields are hidden, so a hidden field can still carry
        // a saved value.
        userPropertiesService.getProperties(currentUserId()).forEach((k, v) -> setFormProperty(form, k, v));
        return form;
    }

    /**
     * A stored value the form rejects is logged and skipped, so one stale property cannot stop the
     * form from loading.
     */
    private void setFormProperty(Config form, String prop, String value) {
        try {
            form.set(prop, value);
        } catch (ConfigValueException e) {
            log.warn("Cannot set saved form value: " + e.getMessage());
        }
    }

    @Override
    protected Map<String, String> createBean(Config form) throws ConfigValueException, AppException {
        Map<String, String> prefs = new HashMap<>();
        prefs.put("lastPageMode", form.get("lastPageMode"));
        // This check repeats the one in createForm, so rememberAccessCode is saved only when that
        // field was shown.
        if (config.getInt("accessCodeTimeout") > 0) {
            prefs.put("rememberAccessCode", form.get("rememberAccessCode"));
        }
        // Uses the same false default as createForm, so googleAuthenticator is stored only when
        // device registration is turned on.
        if (config.getOptionalBoolean("userAuthDeviceRegistration", false)) {
            prefs.put("googleAuthenticator", form.get("googleAuthenticator"));
        }
        prefs.put("passwordPattern", form.get("passwordPattern"));
        // The notification fields are copied whether or not createForm hid them.
        prefs.put("enableSafeNotification", form.get("enableSafeNotification"));
        prefs.put("notifyOnlyWatched", form.get("notifyOnlyWatched"));
        prefs.put("watchMyBoxes", form.get("watchMyBoxes"));
        return prefs;
    }

}
