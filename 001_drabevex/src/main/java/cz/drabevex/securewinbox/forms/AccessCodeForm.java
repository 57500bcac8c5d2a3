/*
 * Builds the form for entering a new access code twice, with minimum length, uppercase, lowercase
 * and digit counts read from the given config. The same minimums go to the field as display
 * attributes and into PasswordPolicyValidator, so what is shown matches what is checked. The type
 * argument picks the variant: "reset" uses another section key, "change" adds a field for the
 * current code, and any other value gives the plain form.
 */
package cz.drabevex.securewinbox.forms;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.NonEmptyStringValidator;
import cz.drabevex.libs.config.PasswordChangeValidator;
import cz.drabevex.libs.crypto.PasswordRequirements;
import cz.drabevex.passwords.manager.AlphabetPasswordPolicy;
import cz.drabevex.securewinbox.config.validators.PasswordPolicyValidator;

public class AccessCodeForm extends Config {
    public static final  String ACCESSCODE = "accesscode";
    public static final  String ACCESSCODE_NEW = "accesscode_new";
    public static final  String ACCESSCODE_RE = "accesscode_repeat";

    public AccessCodeForm(Config config, String type) {
        super("safe.");

        String sectionKey = "reset".equals(type)
            ? "accesscode.reset.form"
            : "accesscode.form";
        ConfigSection sc = newSection(sectionKey);
        // Stops at the first failing validator, so a mismatch or policy error is not reported on
        // top of an empty field.
        sc.setExitValidationAfterFirstError(true);

        if ("change".equals(type)) {
            sc.add(ACCESSCODE).setRequired().setSecret();
        }
        int minLen = config.getInt("safeAccessCodeMinLen");
        int minUpper = config.getInt("safeAccessCodeMinUpper");
        int minLower = config.getInt("safeAccessCodeMinLower");
        int minDigits = config.getInt("safeAccessCodeMinDigits");

        sc.add(ACCESSCODE_NEW).setRequired().setSecret().set("showPasswordStructure", true).set("minLen", Integer.toString(minLen)).set("minLower", Integer.toString(minLower)).set("minUpper", Integer.toString(minUpper)).set("minDigits", Integer.toString(minDigits));
        sc.add(ACCESSCODE_RE).setRequired().setSecret();

        sc.addValidator(new NonEmptyStringValidator(ACCESSCODE_NEW, "m:safe.accesscode.notempty"));
        sc.addValidator(new PasswordChangeValidator(ACCESSCODE_NEW, ACCESSCODE_RE).errorMessage("m:safe.accesscode.notmatch"));

        sc.addValidator(new PasswordPolicyValidator(ACCESSCODE_NEW, ACCESSCODE_RE, new AlphabetPasswordPolicy(new PasswordRequirements(minLen, minUpper, minLower, minDigits, 0, 0))));

        init();
    }
}
