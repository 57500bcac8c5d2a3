/*
 * Extends BaseRecord's section into an account record with encrypted server address, login name
 * and note fields, plus a password and its repeat that are shown only while the record's id is
 * "0". The password pair is validated by EmptyOrPasswordChangeValidator wrapped in a condition on
 * "id", so leaving both fields blank passes. After stored attributes are loaded through
 * populateAttributes, both password fields are hidden, so an existing record's form does not offer
 * them.
 */
package cz.drabevex.securewinbox.forms;

import cz.drabevex.libs.config.ConfigConditionValidator;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.PasswordGeneratorPatternValidator;
import cz.drabevex.securewinbox.config.validators.FormFieldLengthValidator;
import cz.drabevex.securewinbox.utils.FormUtil;

import java.util.Map;

public class SecAccountRecord extends BaseRecord {
  
  public static final String LAUNCHER_TYPE = "launcher";
  public static final String SEC_SERVER_ADDRESS = "sec-serverAddress";
  public static final String SEC_LOGIN_NAME = "sec-loginName";
  public static final String SEC_NOTE = "sec-note";
  public static final String NEW_PASSWD = "password";
  public static final String NEW_PASSWD_RE = "passwordRe";
  
  public SecAccountRecord() {
    super("account-sec.");
    
    // The "passwordPattern" and launcher fields are fetched from the section that the super
    // constructor built, so that constructor must run before these calls; here they are only made
    // displayed and given their checks.
    section.getValue("passwordPattern").setDisplayed();
    section.addValidator(new PasswordGeneratorPatternValidator("passwordPattern"));
    section.addValidator(new FormFieldLengthValidator("passwordPattern", 0, 255).unescape());
    
    section.getValue(LAUNCHER_TYPE).setDisplayed();
    
    section.add(SEC_SERVER_ADDRESS, "").set("encrypted", true);
    section.addValidator(new FormFieldLengthValidator(SEC_SERVER_ADDRESS, 0, 1000));
    
    section.add(SEC_LOGIN_NAME, "").set("encrypted", true);
    section.addValidator(new FormFieldLengthValidator(SEC_LOGIN_NAME, 0, 255));
    
    section.add(SEC_NOTE, "").set("encrypted", true).setEditorType("TextArea").setEditorAttrs(FormUtil.DEFAULT_TEXT_AREA_ATTRS);
    // This note allows 255 characters, unlike the 2000 in the file record.
    section.addValidator(new FormFieldLengthValidator(SEC_NOTE, 0, 255));
    
    // displayIf on id "0" shows the password only for a record not yet saved; the repeat is also
    // marked "transient".
    section.add(NEW_PASSWD).displayIf("id", new String[] { "0" }).setSecret().set("encrypted", true).set("showPasswordStructure", true);
    section.add(NEW_PASSWD_RE).displayIf("id", new String[] { "0" }).setSecret().set("encrypted", true).set("transient", true);
    // The condition is keyed on "id" with a null Long and wraps the empty-or-matching password
    // check.
    section.addValidator(new ConfigConditionValidator("id", (Long) null,
      new EmptyOrPasswordChangeValidator()
    ));
    
    init();
  }

  @Override
  public void populateAttributes(Map<String, String> attributes) throws ConfigValueException {
    // The base populates the attributes first; hiding afterwards overrides whatever the population
    // set for the password fields.
    super.populateAttributes(attributes);
    section.getValue(NEW_PASSWD).setHidden();
    section.getValue(NEW_PASSWD_RE).setHidden();
  }

}
