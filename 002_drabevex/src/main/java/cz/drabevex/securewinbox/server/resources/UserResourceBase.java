/*
 * Builds the user edit form as one section split into attribute, settings, sync, role and hidden
 * field sets. Display rules tie field visibility to the sync and changePassword flags. Which role
 * fields exist depends on the current user. A ConditionalValidator keyed on changePassword wraps
 * the PasswordChangeValidator for newPassword and repeatPassword.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.ConditionalValidator;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.PasswordChangeValidator;
import cz.drabevex.securewinbox.config.SecureWinboxConfig;
import cz.drabevex.securewinbox.server.security.SwbRole;

public class UserResourceBase extends APIResourceBase {

    /**
     * A new Config is built on each call, so the role-dependent fields reflect the caller at that
     * moment.
     */
    public Config createUserForm() {
        Config form = new Config("users.");
        ConfigSection sec = form.newSection("edit.form");

        sec.add("id", 0).setFieldClass("stealth");

        // ---------------------------------------------------------------------------------------------
        // Attributes
        // ---------------------------------------------------------------------------------------------
        sec.addFieldSet("m:users.attributes");

        sec.add("domain", "").setReadOnly().setOptional();
        sec.add("username").setRequired();

        sec.add("sync", false);
        // firstName, lastName and mail are displayed only when sync is "false", and
        // setDisableOnHide(true) applies to them. changePassword shares the display rule but does
        // not set disable-on-hide.
        sec.add("firstName", "").setDisableOnHide(true)
                .displayIf("sync", "false");
        sec.add("lastName", "").setDisableOnHide(true)
                .displayIf("sync", "false");
        sec.add("mail", "").setDisableOnHide(true)
                .displayIf("sync", "false");
        sec.add("changePassword", false)
                .displayIf("sync", "false");
        // Both secret fields depend on changePassword being "true", which itself is displayed only
        // when sync is "false". Only newPassword asks for showPasswordStructure.
        sec.add("newPassword").setSecret()
                .displayIf("changePassword", "true")
                .set("showPasswordStructure", true);
        sec.add("repeatPassword").setSecret()
                .displayIf("changePassword", "true");

        // ---------------------------------------------------------------------------------------------
        // Settings
        // ---------------------------------------------------------------------------------------------
        sec.addFieldSet("m:users.settings");

        sec.add("enabled", true);
        // lang is a SecureWinboxConfig.AppLanguage enum field with a null default.
        sec.add("lang", SecureWinboxConfig.AppLanguage.class, null);

        // ---------------------------------------------------------------------------------------------
        // Sync
        // ---------------------------------------------------------------------------------------------
        sec.addFieldSet("m:users.sync")
                .displayIf("sync", "true");
        sec.add("uuid")
                .displayIf("sync", "true")
                .setFieldClass("required");
        sec.add("connector").setReadOnly().setOptional();
        sec.add("dn", "").setReadOnly().setOptional();

        // ---------------------------------------------------------------------------------------------
        // Roles
        // ---------------------------------------------------------------------------------------------
        sec.addFieldSet("m:users.roles");

        // The four role flags are always present, default false, each with its own note key.
        sec.add("cfgAdmin", false).setNote("m:users.cfgAdmin.note");
        sec.add("swbAdmin", false).setNote("m:users.swbAdmin.note");
        sec.add("userMgr", false).setNote("m:users.userMgr.note");
        sec.add("whiteAdmin", false).setNote("m:users.whiteAdmin.note");

        // safeboxAdmin exists only when the current user is a safe admin and userService reports a
        // valid key pair for them. Otherwise the field is absent from the form rather than hidden.
        if (SwbRole.isSafeAdmin(currentUser()) && userService.hasValidKeyPair(currentUser()))
            sec.add("safeboxAdmin", false).setNote("m:users.safeboxAdmin.note");

        // ---------------------------------------------------------------------------------------------
        // Hidden
        // ---------------------------------------------------------------------------------------------
        sec.add("access_key", "").setHidden();

        // ---------------------------------------------------------------------------------------------
        // Validators
        // ---------------------------------------------------------------------------------------------
        sec.addValidator(
                new ConditionalValidator("changePassword",
                        new PasswordChangeValidator("newPassword", "repeatPassword")));

        // The returned form carries the conditional password validator added just above.
        return form;
    }
}
