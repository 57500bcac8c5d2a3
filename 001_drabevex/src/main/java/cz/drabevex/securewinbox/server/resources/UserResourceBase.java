/*
 * Builds the definition of the user-edit form as a Config whose entries use the prefix "users.",
 * grouped into attributes, settings, sync and roles fieldsets. Display rules tie fields to the
 * values of the sync and changePassword checkboxes. A password-pair check is attached behind a
 * condition on changePassword. Callers choose whether the safeboxAdmin role checkbox exists at
 * all.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.ConditionalValidator;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.PasswordChangeValidator;
import cz.drabevex.securewinbox.config.SecureWinboxConfig;

public class UserResourceBase extends APIResourceBase {
    
    /**
     * Form for editing user's attributes.
     * @param safeboxAdmin if <code>true</code> then user can manage safeboxAdmin role
    */
    public Config userForm(boolean safeboxAdmin) {
        Config form = new Config("users.");
        ConfigSection sec = form.newSection("edit.form");
        // The id defaults to 0 and uses the "stealth" field class.
        sec.add("id", 0).setFieldClass("stealth");
        sec.addFieldSet("m:users.attributes");
        sec.add("domain", "").setReadOnly().setOptional();
        sec.add("username").setRequired();
        sec.add("sync", false);
        // Name and mail are shown only while sync is false, and are disabled when hidden.
        sec.add("firstName", "").setDisableOnHide(true).displayIf("sync", "false");
        sec.add("lastName", "").setDisableOnHide(true).displayIf("sync", "false");
        sec.add("mail", "").setDisableOnHide(true).displayIf("sync", "false");
        sec.add("changePassword", false).displayIf("sync", "false");
        // Both password fields appear only when changePassword is true.
        sec.add("newPassword").setSecret().displayIf("changePassword", "true").set("showPasswordStructure", true);
        sec.add("repeatPassword").setSecret().displayIf("changePassword", "true");
        sec.addFieldSet("m:users.settings");
        sec.add("enabled", true);
        sec.add("lang", SecureWinboxConfig.AppLanguage.class, null);
        // The sync fieldset and the uuid field are displayed only when sync is true.
        sec.addFieldSet("m:users.sync").displayIf("sync", "true");
        sec.add("uuid").displayIf("sync", "true").setFieldClass("required");
        sec.add("connector").setReadOnly().setOptional();
        sec.add("dn", "").setReadOnly().setOptional();
        sec.addFieldSet("m:users.roles");
        sec.add("cfgAdmin", false).setNote("m:users.cfgAdmin.note");
        sec.add("swbAdmin", false).setNote("m:users.swbAdmin.note");
        sec.add("userMgr", false).setNote("m:users.userMgr.note");
        // When the flag is false the form has no safeboxAdmin field at all.
        if( safeboxAdmin ) {
            sec.add("safeboxAdmin", false).setNote("m:users.safeboxAdmin.note");
        }
        sec.add("access_key", "").setHidden();
        // The new/repeat password check is wrapped in a condition keyed on changePassword.
        sec.addValidator( new ConditionalValidator( "changePassword", new PasswordChangeValidator("newPassword", "repeatPassword")) );
        return form;
    }

}
