/*
 * Holds the field names shared by record forms and pulls free-form attributes out of a filled
 * form. extractAttributes reads the values of the section named by ResourceUtil.getFormKey, turns
 * them into a name-to-value map, and drops the fixed fields and the password pair, leaving
 * template-specific extras.
 */
package cz.drabevex.securewinbox.forms;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValue;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.List;
import java.util.Map;

public class AccountForm {
    public static final String ID = "id";
    public static final String PARENT_ID = "parentId";
    public static final String OWNER_ID = "ownerUserId";
    public static final String TEMPLATE = "template";
    public static final String NAME = "name";
    public static final String SERVER_ADDRESS = "serverAddress";
    public static final String LAUNCHER_TYPE = "launcher";
    public static final String PASSWORD_PATTERN = "passwordPattern";
    public static final String LOGIN_NAME = "loginName";
    public static final String DESCRIPTION = "description";
    public static final String NOTE = "note";
    public static final String TAGS = "tags";
    public static final String NEW_PASSWD = "password";
    public static final String NEW_PASSWD_RE = "passwordRe";

    public static Map<String, String> extractAttributes(Config form) {
        List<ConfigValue> values = form.getSection(ResourceUtil.getFormKey(form)).getValues();
        Map<String,String> attributes = ValueUtil.valuesToProperties(values);

        // Every removed key except the password pair and access_key is copied by
        // BaseRecord.bindAccount; PASSWORD_PATTERN is not removed, so it stays in the returned
        // map.
        attributes.remove(ID);
        attributes.remove(PARENT_ID);
        attributes.remove(OWNER_ID);
        attributes.remove(NAME);
        attributes.remove(DESCRIPTION);
        attributes.remove(TAGS);
        attributes.remove(NOTE);
        attributes.remove(LAUNCHER_TYPE);
        attributes.remove(SERVER_ADDRESS);
        attributes.remove(TEMPLATE);
        attributes.remove(LOGIN_NAME);
        attributes.remove(NEW_PASSWD);
        attributes.remove(NEW_PASSWD_RE);
        attributes.remove("access_key");
        return attributes;
    }

    /**
     * Blocks instantiation, even through reflection.
     */
    private AccountForm() {
        throw new AssertionError();
    }
}
