/*
 * Declares the user edit form: one "edit.form" section with attributes, password change, settings,
 * synchronization details, roles and safe permissions. A "sync" flag drives what is shown: with
 * sync false the local name, mail and change-password fields appear; with sync true the sync field
 * set and uuid appear instead. Password fields appear only when "changePassword" is true, and the
 * conditional validator at the end checks them only in that case. The second constructor runs the
 * first and then appends further fields to the same section. Neither constructor calls init().
 */
package cz.drabevex.securewinbox.forms;

import cz.drabevex.libs.config.ConditionalValidator;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.NonEmptyStringValidator;
import cz.drabevex.libs.config.PasswordChangeValidator;
import cz.drabevex.libs.config.ValidatorChain;
import cz.drabevex.securewinbox.api.PasswordEntropyService;
import cz.drabevex.securewinbox.config.SecureWinboxConfig;
import cz.drabevex.securewinbox.config.validators.FormFieldLengthValidator;
import cz.drabevex.securewinbox.config.validators.StringConfigValuesTrimmer;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.utils.FormUtil;

public class UserForm extends Config {

  public static final String ID = "id";

  public static final String DOMAIN = "domain";

  public static final String USERNAME = "username";

  public static final String SYNC = "sync";

  public static final String FIRST_NAME = "firstName";

  public static final String MIDDLE_NAME = "middleName";

  public static final String LAST_NAME = "lastName";

  public static final String MAIL = "mail";

  public static final String CHANGE_PASSWORD = "changePassword";

  public static final String NEW_PASSWD = "newPassword";

  public static final String NEW_PASSWD_RE = "repeatPassword";

  public static final String ENABLED = "enabled";

  public static final String LANG = "lang";
  
  public static final String UUID = "uuid";

  public static final String CONNECTOR = "connector";

  public static final String DN = "dn";

  public static final String CFG_ADMIN = "cfgAdmin";

  public static final String SWB_USER = "swbUser";

  public static final String SWB_ADMIN = "swbAdmin";

  public static final String USER_MGR = "userMgr";

  public static final String WHITE_ADMIN = "whiteAdmin";

  public static final String SAFE_ADMIN = "safeboxAdmin";

  public static final String READ_PERM = "readPerm";

  public static final String CREATE_PERM = "createPerm";

  public static final String WRITE_PERM = "writePerm";

  public static final String DELETE_PERM = "deletePerm";

  public static final String GRANT_PERM = "grantPerm";

  public static final String CREATE_PRIVATE_PERM = "createPrivatePerm";

  public UserForm() {
    super("users.");
    
    ConfigSection sec = newSection("edit.form");
    // Id defaults to 0 with the "stealth" class, as in the other edit forms.
    sec.add(ID, 0).setFieldClass("stealth");
    sec.addFieldSet("m:users.attributes");
    // The domain is read-only and optional, shown for information but not required on submit.
    sec.add(DOMAIN, "").setReadOnly().setOptional();
    sec.add(USERNAME).setRequired();
    // Trimming is a before-validate callback, so the 1 to 255 check below sees the trimmed
    // username.
    sec.addBeforeValidateCallback(new StringConfigValuesTrimmer(USERNAME));
    sec.addValidator(new FormFieldLengthValidator(USERNAME, 1, 255));
    sec.add(SYNC, false);
    // With sync true these four fields are hidden and, through setDisableOnHide(true), disabled as
    // well.
    sec.add(FIRST_NAME, "").setDisableOnHide(true).displayIf(SYNC, new String[] { FormUtil.FALSE });
    sec.add(MIDDLE_NAME, "").setDisableOnHide(true).displayIf(SYNC, new String[] { FormUtil.FALSE });
    sec.add(LAST_NAME, "").setDisableOnHide(true).displayIf(SYNC, new String[] { FormUtil.FALSE });
    sec.add(MAIL, "").setDisableOnHide(true).displayIf(SYNC, new String[] { FormUtil.FALSE });
    sec.addValidator(new FormFieldLengthValidator(FIRST_NAME, 0, 255));
    sec.addValidator(new FormFieldLengthValidator(MIDDLE_NAME, 0, 255));
    sec.addValidator(new FormFieldLengthValidator(LAST_NAME, 0, 255));
    sec.addValidator(new FormFieldLengthValidator(MAIL, 0, 255));
    // Offering a password change only for unsynced users means a synced user never reaches the
    // password fields, which depend on this flag.
    sec.add(CHANGE_PASSWORD, false).displayIf(SYNC, new String[] { FormUtil.FALSE });
    // Only the new password gets "showPasswordStructure"; the repeat is a plain secret field.
    sec.add(NEW_PASSWD).setSecret().displayIf(CHANGE_PASSWORD, new String[] { FormUtil.TRUE }).set("showPasswordStructure", true);
    sec.add(NEW_PASSWD_RE).setSecret().displayIf(CHANGE_PASSWORD, new String[] { FormUtil.TRUE });
    sec.addFieldSet("m:users.settings");
    sec.add(ENABLED, true);
    sec.add(LANG, SecureWinboxConfig.AppLanguage.class, null);
    // The sync field set and uuid are shown only when sync is true; uuid carries the "required"
    // field class rather than setRequired().
    sec.addFieldSet("m:users.sync").displayIf(SYNC, new String[] { FormUtil.TRUE });
    sec.add(UUID).displayIf(SYNC, new String[] { FormUtil.TRUE }).setFieldClass("required");
    // Connector and DN are read-only and optional; DN allows 512 characters, the others 255.
    sec.add(CONNECTOR).setReadOnly().setOptional();
    sec.add(DN, "").setReadOnly().setOptional();
    sec.addValidator(new FormFieldLengthValidator(UUID, 0, 255));
    sec.addValidator(new FormFieldLengthValidator(CONNECTOR, 0, 255));
    sec.addValidator(new FormFieldLengthValidator(DN, 0, 512));
    sec.addFieldSet("m:users.roles");
    sec.add(CFG_ADMIN, false).setNote("m:users.cfgAdmin.note");
    sec.add(SWB_USER, false).setNote("m:users.swbUser.note");
    sec.add(SWB_ADMIN, false).setNote("m:users.swbAdmin.note");
    sec.add(USER_MGR, false).setNote("m:users.userMgr.note");
    sec.add(WHITE_ADMIN, false).setNote("m:users.whiteAdmin.note");
    
    sec.addFieldSet("m:users.safe.permissions");
    sec.add(SAFE_ADMIN, false).setNote("m:users.safeboxAdmin.note");
    sec.add(READ_PERM, false).setNote("m:users.readPerm.note");
    sec.add(CREATE_PERM, false).setNote("m:users.createPerm.note");
    sec.add(WRITE_PERM, false).setNote("m:users.writePerm.note");
    sec.add(DELETE_PERM, false).setNote("m:users.deletePerm.note");
    sec.add(GRANT_PERM, false).setNote("m:users.grantPerm.note");
    // Unlike every other permission flag here, creating private boxes defaults to true.
    sec.add(CREATE_PRIVATE_PERM, true).setNote("m:users.createPrivatePerm.note");

    // Checks run only when CHANGE_PASSWORD is set: both fields must be non-empty with
    // "m:field.is.required", then PasswordChangeValidator compares them. With the flag false,
    // empty password fields are accepted.
    sec.addValidator(new ConditionalValidator(
      CHANGE_PASSWORD,
      new ValidatorChain(new ConfigValidator[] {
        new NonEmptyStringValidator(NEW_PASSWD, "m:field.is.required"),
        new NonEmptyStringValidator(NEW_PASSWD_RE, "m:field.is.required"),
        new PasswordChangeValidator(NEW_PASSWD, NEW_PASSWD_RE)
      })
    ));
  }

  /**
   * The form of the user management route: the form above with the names, roles, licensed
   * features, user tags, applications and invitation answer that the route saves, so a save
   * keeps what the form does not show. The services are the ones the route hands over.
   */
  public UserForm(DomainService domainService, PasswordEntropyService passwordEntropyService) {
    // Calling this() first creates the "edit.form" section, so getSection returns it and the
    // fields below go after the permissions.
    this();
    ConfigSection sec = getSection("edit.form");
    // Both display names follow the same rule as the name fields: hidden and disabled while sync
    // is true.
    sec.add("displayName", "").setDisableOnHide(true).displayIf(SYNC, new String[] { FormUtil.FALSE });
    sec.add("shortDisplayName", "").setDisableOnHide(true).displayIf(SYNC, new String[] { FormUtil.FALSE });
    // Unlike the display names, this flag is shown only for synced users.
    sec.add("localAuthOnly", false).displayIf(SYNC, new String[] { FormUtil.TRUE });
    // Adds eleven boolean flags, each defaulting to false, with no notes or field sets.
    for (String role : new String[] { "auditor", "safeboxUser", "safeboxManager", "secpolAdmin", "applyTemplatesPerm",
        "featureCbtClient", "featureFileManager", "featureImporter", "featureExporter", "featureHotFolder", "featureUtilizationReport" })
      sec.add(role, false);
    // Both lists are multivalue and optional; only user tags have an item class.
    sec.add("usertags").setMultivalue().setOptional().setItemClass("usertag.instances");
    sec.add("applicationIds").setMultivalue().setOptional();
    // The invitation flags are hidden, default false, and carried through the form without being
    // shown.
    sec.add("askSendInvitation", false).setHidden();
    sec.add("answerSendInvitation", false).setHidden();
  }
}
