/*
 * Account form on BaseRecord under prefix "account.": it displays the base fields that start
 * hidden, validates the password pattern, and adds an encrypted password pair shown only while id
 * is "0", that is for a new record. Filling attributes hides both password fields, and the
 * access-code request is suppressed.
 */
package cz.drabevex.securewinbox.forms;

import cz.drabevex.libs.config.ConfigConditionValidator;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.PasswordGeneratorPatternValidator;
import cz.drabevex.securewinbox.config.validators.FormFieldLengthValidator;

import java.util.Map;

public class AccountRecord extends BaseRecord {
    public static final String NEW_PASSWD = "password";
    public static final String NEW_PASSWD_RE = "passwordRe";

    public AccountRecord() {
        super("account.");

        section.getValue("serverAddress").setDisplayed();
        section.getValue("loginName").setDisplayed();

        section.getValue("passwordPattern").setDisplayed();
        section.addValidator(new PasswordGeneratorPatternValidator("passwordPattern"));
        section.addValidator(new FormFieldLengthValidator("passwordPattern", 0, 255).unescape());

        section.getValue("launcher").setDisplayed();

        section.add("password").displayIf("id", new String[]{"0"}).setSecret()
                .set("encrypted", true).set("showPasswordStructure", true);
        section.add("passwordRe").displayIf("id", new String[]{"0"}).setSecret()
                .set("encrypted", true).set("transient", true);
        // The (Long) cast selects the overload taking a Long condition value.
        section.addValidator(new ConfigConditionValidator("id", (Long) null, new EmptyOrPasswordChangeValidator()));

        init();
    }

    @Override
    public void populateAttributes(Map<String, String> attributes) throws ConfigValueException {
        super.populateAttributes(attributes);
        section.getValue(NEW_PASSWD).setHidden();
        section.getValue(NEW_PASSWD_RE).setHidden();
    }

    @Override
    protected void addAcessCodeRequest() {
    }
}
