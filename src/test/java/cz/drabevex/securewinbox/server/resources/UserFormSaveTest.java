package cz.drabevex.securewinbox.server.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.securewinbox.forms.UserForm;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.junit.Test;

/**
 * The user management route saves the roles, features and user tags it reads from its form:
 * what the form route sent back must come out of the validated form, and what was not sent
 * stays off.
 */
public class UserFormSaveTest {

    @Test
    public void savedFormKeepsRolesFeaturesAndTags() throws Exception {
        Config form = new UserForm(null, null);
        form.init();
        Map<String, Object> sent = new HashMap<>();
        sent.put("id", "0");
        sent.put("username", "carol");
        sent.put("auditor", "true");
        sent.put("featureImporter", "true");
        sent.put("usertags", Arrays.asList("Sales\\north", "ops"));
        String key = ResourceUtil.getFormKey(form);
        Messages msg = new Messages();
        ConfigValues values = new ConfigValues(form, sent);
        assertTrue(msg.getMessages().toString(), form.validate(key, values, msg));
        form.set(key, values, msg);

        assertTrue(form.getBoolean("auditor"));
        assertTrue(form.getBoolean("featureImporter"));
        assertFalse(form.getBoolean("secpolAdmin"));
        assertEquals(new LinkedHashSet<>(Arrays.asList("Sales\\north", "ops")), form.getCaseExactValueSet("usertags"));
        assertTrue(form.getCaseExactValueSet("applicationIds").isEmpty());
    }
}
