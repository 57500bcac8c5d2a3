/*
 * Runs two forms through the same init, validate and set steps with a map of raw values. It then
 * checks which attributes the record form keeps and whether the box form accepts a password
 * pattern. validateAndSet returns right after a failed validate, so set only ever sees values that
 * passed.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.securewinbox.forms.AccountForm;
import cz.drabevex.securewinbox.forms.SafeBoxForm;
import cz.drabevex.securewinbox.forms.SecAccountRecord;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * POST/PUT /safe/boxes/{id}/records validate the record form as the resources do and store the
 * template's own attributes encrypted; POST /safe/boxes validates the box form the same way.
 */
public class SafeRecordFormTest {

    /**
     * Returns false from a failed validation without calling set, and true once set has run on the
     * form's section.
     */
    private static boolean validateAndSet(Config form, Map<String, Object> values) throws Exception {
        form.init();
        // The section key is derived from the form after init and is passed to both validate and
        // set.
        String section = ResourceUtil.getFormKey(form);
        ConfigValues cv = new ConfigValues(form, values);
        Messages msg = new Messages();
        if (!form.validate(section, cv, msg)) {
            return false;
        }
        form.set(section, cv, msg);
        return true;
    }

    @Test
    public void recordKeepsOnlyItsTemplateAttributes() throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("name", "Mail");
        values.put("tags", "mail");
        values.put("sec-loginName", "joe");
        values.put("sec-note", "pin 1234");
        values.put("password", "S3cret!");
        values.put("passwordRe", "S3cret!");
        Config form = new SecAccountRecord();
        // The password and its repeat match, so the form validates.
        assertTrue(validateAndSet(form, values));

        // Both sec- keys come back, while name, tags and the two password fields are left out of
        // the attribute map.
        Map<String, String> attributes = AccountForm.extractAttributes(form);
        assertEquals("joe", attributes.get("sec-loginName"));
        assertEquals("pin 1234", attributes.get("sec-note"));
        assertFalse(attributes.containsKey("name"));
        assertFalse(attributes.containsKey("tags"));
        assertFalse(attributes.containsKey("password"));
        assertFalse(attributes.containsKey("passwordRe"));
    }

    @Test
    public void boxWithoutOwnPatternIsValidAndBadPatternIsNot() throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("name", "Box");
        values.put("type", "SAFEBOX");
        values.put("privateBox", "false");
        values.put("passwordPattern", "");
        // An empty pattern counts as the box having no pattern of its own, and the form validates.
        assertTrue(validateAndSet(new SafeBoxForm(), values));

        // The map is the same with only the pattern changed, and a fresh form for each call keeps
        // the two runs apart.
        values.put("passwordPattern", "CV[9]");
        assertFalse(validateAndSet(new SafeBoxForm(), values));
    }
}
