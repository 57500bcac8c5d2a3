/*
 * Defines a password-change form with one section, FORM, holding a new password and its repeat;
 * the whole form is built in the constructor.
 */
package cz.drabevex.securewinbox.forms;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.NonEmptyStringValidator;
import cz.drabevex.libs.config.PasswordChangeValidator;
import cz.drabevex.libs.config.ValidatorChain;

@SuppressWarnings("serial")
public class PasswordChangeForm extends Config {

    /**
     * The two public names are the keys under which the section registers the fields, so callers
     * can read values by them.
     */
    public static final String NEW_PASSWD = "newPassword";
    public static final String NEW_PASSWD_RE = "newPasswordRe";

    public PasswordChangeForm() {
        super();
        ConfigSection sc = newSection("FORM");
        sc.add(NEW_PASSWD).setRequired();
        sc.add(NEW_PASSWD_RE).setRequired();
        // Both fields are marked required and also pass through a chain: a NonEmptyStringValidator
        // for each, then a PasswordChangeValidator given both names.
        sc.addValidator(new ValidatorChain(
                new NonEmptyStringValidator(NEW_PASSWD, "m:field.is.required"),
                new NonEmptyStringValidator(NEW_PASSWD_RE, "m:field.is.required"),
                new PasswordChangeValidator(NEW_PASSWD, NEW_PASSWD_RE)
                ));

    }

}
