/*
 * Declares the domain edit form as one "edit.form" section under the "domains." prefix: basic
 * attributes, sharing and visibility settings, a password generator pattern, whitebox admin
 * settings and a block of default safe permissions. Each field is registered with a default value,
 * or no default for the required name, and its own validators before init() is called at the end
 * of the constructor. Validators are added right after the field they check, and the name is
 * trimmed by a callback registered for the before-validate step.
 */
package cz.drabevex.securewinbox.forms;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.IntValueValidator;
import cz.drabevex.libs.config.PasswordGeneratorPatternValidator;
import cz.drabevex.securewinbox.config.SecureWinboxConfig;
import cz.drabevex.securewinbox.config.validators.FormFieldLengthValidator;
import cz.drabevex.securewinbox.config.validators.StringConfigValuesTrimmer;

public class DomainForm extends Config {
  
  public static final String ID = "id";
  
  public static final String NAME = "name";
  
  public static final String DESCRIPTION = "description";
  
  public static final String DOMAIN_NAME = "domainName";
  
  public static final String LANG = "lang";
    
  public static final String ENABLE_SHARING = "enableSharing";
  
  public static final String VISIBLE_DOMAINS = "visibleDomains";
  
  public static final String AGENT_CONFIGS = "agentConfigs";
  
  public static final String PASSWORD_PATTERN = "passwordPattern";
    
  public static final String ENABLED = "enabled";
  
  public static final String WHITE_ADMIN_THRESHOLD = "whiteboxAdminThreshold";
  
  public static final String WHITE_ADMIN_COUNT = "whiteboxAdminCount";
  
  public static final String READ_PERM = "readPerm";
  
  public static final String CREATE_PERM = "createPerm";
  
  public static final String WRITE_PERM = "writePerm";
  
  public static final String DELETE_PERM = "deletePerm";
  
  public static final String GRANT_PERM = "grantPerm";
  
  public static final String PRIVATE = "privateBox";

  public DomainForm() {
    super("domains.");

    ConfigSection sec = newSection("edit.form");
    // The id defaults to 0 and gets the "stealth" field class, so the form carries the record id
    // along with the edited values.
    sec.add(ID, 0).setFieldClass("stealth");
    sec.addFieldSet("m:users.attributes");
    sec.add(NAME).setRequired();
    sec.addValidator(new FormFieldLengthValidator(NAME, 1, 255));
    // Registered as a before-validate callback, so the 1 to 255 length check on the name runs on
    // the trimmed value; a name of only spaces then has length 0 and fails.
    sec.addBeforeValidateCallback(new StringConfigValuesTrimmer(NAME));
    sec.add(DESCRIPTION, "");
    sec.addValidator(new FormFieldLengthValidator(DESCRIPTION, 0, 255));
    // The domain name is hidden in the editor but still limited to 255 characters.
    sec.add(DOMAIN_NAME, "").setHidden();
    sec.addValidator(new FormFieldLengthValidator(DOMAIN_NAME, 0, 255));
    sec.add(LANG, SecureWinboxConfig.AppLanguage.class, null);
    sec.add(ENABLE_SHARING, true);
    // Both multivalue lists draw their items from the named item classes; the agent configs list
    // is also hidden.
    sec.add(VISIBLE_DOMAINS).setMultivalue().setItemClass("domain.instances");
    sec.add(AGENT_CONFIGS).setHidden().setMultivalue().setItemClass("agentConfig.instances");
    sec.add(PASSWORD_PATTERN, "").setExample("CVCVdddCVCCVdC");
    sec.addValidator(new PasswordGeneratorPatternValidator(PASSWORD_PATTERN));
    sec.addValidator(new FormFieldLengthValidator(PASSWORD_PATTERN, 0, 255).unescape());
    sec.add(WHITE_ADMIN_THRESHOLD, 2);
    // Lower bound 2 matches the default above, so an untouched form passes and a threshold of 1 or
    // 0 is rejected.
    sec.addValidator(new IntValueValidator(WHITE_ADMIN_THRESHOLD, 2, Integer.MAX_VALUE));
    // The count defaults to 3 and uses a "TextDisplay" editor.
    sec.add(WHITE_ADMIN_COUNT, 3).setEditorType("TextDisplay");
    sec.add(PRIVATE, false).setEditorType("Radio");
    sec.add(ENABLED, true);
    
    // All five permission flags start false, so a new domain grants nothing until they are ticked.
    sec.addFieldSet("m:users.safe.permissions");
    sec.add(READ_PERM, false).setNote("m:users.readPerm.note");
    sec.add(CREATE_PERM, false).setNote("m:users.createPerm.note");
    sec.add(WRITE_PERM, false).setNote("m:users.writePerm.note");
    sec.add(DELETE_PERM, false).setNote("m:users.deletePerm.note");
    sec.add(GRANT_PERM, false).setNote("m:users.grantPerm.note");
    
    init();
  }
}
