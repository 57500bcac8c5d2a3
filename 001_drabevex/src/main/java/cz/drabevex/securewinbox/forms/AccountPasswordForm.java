/*
 * Form with a required new password and its repetition in section "edit.form"; one ValidatorChain
 * checks both for emptiness with "m:field.is.required" and then checks that they match.
 */
package cz.drabevex.securewinbox.forms;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.NonEmptyStringValidator;
import cz.drabevex.libs.config.PasswordChangeValidator;
import cz.drabevex.libs.config.ValidatorChain;

public class AccountPasswordForm extends Config {
    public static final String NEW_PASSWD = "password";
    public static final String NEW_PASSWD_RE = "passwordRe";

    public AccountPasswordForm() {
        ConfigSection sc = newSection("edit.form");
        sc.add(NEW_PASSWD).setRequired();
        sc.add(NEW_PASSWD_RE).setRequired();
        sc.addValidator(new ValidatorChain(new ConfigValidator[]{
                new NonEmptyStringValidator(NEW_PASSWD, "m:field.is.required"),
                new NonEmptyStringValidator(NEW_PASSWD_RE, "m:field.is.required"),
                new PasswordChangeValidator(NEW_PASSWD, NEW_PASSWD_RE)}));
    }
}
