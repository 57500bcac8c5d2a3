/*
 * Handles the accounts inside one group over REST. GET returns either a group's accounts or one
 * account; POST creates an account with its first password; PUT updates an existing account;
 * DELETE removes one and returns the group's remaining accounts. Each path checks permissions on
 * the group through checkSafeBoxACL: READ for viewing, MODIFY for changes. Handlers write into the
 * inherited result, messages and jsonRepresentation. Writes pass through accountForm, which
 * defines fields and validators, and then through map, which turns the validated Config into an
 * Account. The constructor calls enableTransaction before any handler runs.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.NonEmptyStringValidator;
import cz.drabevex.libs.config.PasswordChangeValidator;
import cz.drabevex.libs.config.PasswordGeneratorPatternValidator;
import cz.drabevex.libs.config.StringLengthValidator;
import cz.drabevex.libs.config.ValidatorChain;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.safe.model.Account;
import cz.drabevex.safe.model.ObjectPermissions;
import cz.drabevex.safe.model.SafeBox;
import cz.drabevex.safe.model.Tag;
import cz.drabevex.safe.validator.AccessKeyValidator;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.Put;

public class SafeGroupAccountsResource extends AbstractSafeResource {

    public SafeGroupAccountsResource() {
        enableTransaction();
    }

    @Get
    public Representation handleGet() {
        // A positive "id" attribute asks for a group listing; otherwise a positive "accountId"
        // selects one account, and if neither is positive the request fails with "invalidId".
        long id = longAttr("id");
        if (id > 0) {
            if (checkSafeBoxACL(id, ObjectPermissions.READ)) {
                SafeBox group = safeBoxService().get(id);
                groupPageResult(group);
                // autoUser tells the client whether the current user is an autogroup user,
                // alongside the group page data.
                result.put("autoUser", currentUser().isAutogroup());
                result.put("accounts", convert(accountService().listByGroup(id), group));
            } else {
                accessDenied();
            }
        } else {
            // vypsani detailu jednoho uctu
            long accountId = longAttr("accountId");
            if (accountId > 0) {
                Account account = accountService().get(accountId);
                // A missing account is reported before any permission check, because the ACL check
                // needs the account's parent box id.
                if (account == null) {
                    requestFailed("account not exists");
                } else if (checkSafeBoxACL(account.getParentBox(), ObjectPermissions.READ)) {
                    SafeBox parent = safeBoxService().get(account.getParentBox());
                    accountPageResult(account);
                    result.put("account", connvertAccount(account, parent));
                } else {
                    accessDenied();
                }
            } else {
                requestFailed("invalidId");
            }
        }

        return jsonRepresentation;
    }

    /**
     * Every account is converted with the same parent, so the parent's name and inherited pattern
     * are repeated on each entry; an empty input gives an empty list.
     */
    protected List<AccountData> convert(List<Account> listByGroup, SafeBox parent) {
        List<AccountData> accounts = new ArrayList<AccountData>(listByGroup.size());
        for (Account account : listByGroup) {
            accounts.add(connvertAccount(account, parent));
        }
        return accounts;
    }

    /**
     * Flattens an account into AccountData. tagService resolves the account's tag ids to Tag
     * objects, and inheritedPattern comes from safeBoxService for the parent group, next to the
     * account's own passwordPattern. certFileName is not passed and stays null.
     */
    protected AccountData connvertAccount(Account account, SafeBox parent) {
        return new AccountData(account.getId(), account.getName(), 
                account.getLoginName(), account.getServerAddress(), account.getDescription(), 
                account.getNote(), tagService().readByIds(account.getTags()), account.getParentBox(), 
                parent.getName(), account.getPasswordPattern(), safeBoxService().getPasswordPattern(parent));
    }    

    /**
     * Serializable value object sent to the client in place of the Account model; only tag names
     * are kept, not Tag objects.
     */
    private static class AccountData implements Serializable {

        private static final long serialVersionUID = 1L;
        long id;
        String name;
        String loginName;
        String serverAddress;
        String description;
        String note;
        String certFileName;

        /**
         * Initialised here so getTags never returns null; the constructor appends to it.
         */
        List<String> tags = new ArrayList<String>();

        long parentGroupId;
        String parentGroupName;
        String passwordPattern;
        String inheritedPattern;

        public AccountData(long id, String name, String loginName, String serverAddress, String description, String note, List<Tag> tags, long parentGroupId, String parentGroupName, String passwordPattern, String inheritedPattern) {
            super();
            this.id = id;
            this.name = name;
            this.loginName = loginName;
            this.serverAddress = serverAddress;
            this.description = description;
            this.note = note;

            // tags must not be null; each Tag adds its name, in list order.
            for (Tag t : tags) {
                this.tags.add(t.getName());
            }

            this.parentGroupId = parentGroupId;
            this.parentGroupName = parentGroupName;
            this.passwordPattern = passwordPattern;
            this.inheritedPattern = inheritedPattern;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLoginName() {
            return loginName;
        }

        public void setLoginName(String loginName) {
            this.loginName = loginName;
        }

        public String getServerAddress() {
            return serverAddress;
        }

        public void setServerAddress(String serverAddress) {
            this.serverAddress = serverAddress;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }

        /**
         * There is no setter; callers change the returned list directly.
         */
        public List<String> getTags() {
            return tags;
        }

        public long getParentGroupId() {
            return parentGroupId;
        }

        public void setParentGroupId(long parentGroupId) {
            this.parentGroupId = parentGroupId;
        }

        public String getParentGroupName() {
            return parentGroupName;
        }

        public void setParentGroupName(String parentGroupName) {
            this.parentGroupName = parentGroupName;
        }

        public String getPasswordPattern() {
            return passwordPattern;
        }

        public void setPasswordPattern(String passwordPattern) {
            this.passwordPattern = passwordPattern;
        }

        public String getInheritedPattern() {
            return inheritedPattern;
        }

        public String getCertFileName() {
            return certFileName;
        }

        public void setCertFileName(String certFileName) {
            this.certFileName = certFileName;
        }
    }

    @Post
    public Representation saveNewAccount(JacksonRepresentation<Map<String, Object>> data) throws JsonParseException, JsonMappingException, IOException {
        return saveNew(data);
    }

    @Put
    public Representation saveAccount(JacksonRepresentation<Map<String, Object>> data) throws JsonParseException, JsonMappingException, IOException {
        // The update form has an "id" field and no password fields, so PUT cannot change the
        // password.
        Config form = accountForm(false);
        if (validateForm(form, data)) {
            // The parent argument 0 is ignored because isNew is false; the parent is copied from
            // the stored version below.
            Account account = map(form, 0, false);
            Account lastVersion = accountService().get(account.getId());
            // The id comes from the form, so a nonexistent id is caught here rather than by the
            // ACL check.
            if (lastVersion == null) {
                requestFailed("account does not exist");
                messages.addError("m:account.not.exist");
            } else {
                // kontrola prav k panelu                
                account.setParentBox(lastVersion.getParentBox());
                // The parent box was copied from the stored record just before this check. A
                // client therefore cannot move an account to another group with PUT, and
                // permission is tested against the group it already belongs to.
                if (checkSafeBoxACL(lastVersion.getParentBox(), ObjectPermissions.MODIFY)) {
                    accountService().save(account);
                    messages.addSuccess("m:account.saved");
                } else {
                    accessDenied();
                }
            }
        }
        return jsonRepresentation;
    }

    @Delete
    public Representation deleteAccount() {
        // A missing account and a missing MODIFY right produce the same "access denied" reply.
        Account account = accountService().get(longAttr("accountId"));

        if (account != null && checkSafeBoxACL(account.getParentBox(), ObjectPermissions.MODIFY)) {
            SafeBox safeBox = safeBoxService().get(account.getParentBox());
            // Even with MODIFY on the group, only the owner of a private group may delete its
            // accounts.
            if (safeBox.isPrivateGroup() && safeBox.getOwnerId() != currentUserId()) {
                requestFailed("access denied");
                messages.addError("m:account.delete.denied");
            } else {
                // The session DN identifies who acted in the audit line.
                String username = Session.getCurrent().getDn();
                
                // Audit entries are quoted comma-separated fields: "SAFE", client address, user
                // DN, action, group name, account name. For private groups both names are replaced
                // by the literal PRIVATE, so they never reach the log.
                if (safeBox.isPrivateGroup()) {
                    auditLog.info(new StringBuilder("\"SAFE\",\"").append(getRequest().getClientInfo().getAddress()).append("\",\"").append(username).append("\",\"DELETE ACCOUNT\",\"PRIVATE\",\"PRIVATE\"").toString());
                }
                else {
                    auditLog.info(new StringBuilder("\"SAFE\",\"").append(getRequest().getClientInfo().getAddress()).append("\",\"").append(username).append("\",\"DELETE ACCOUNT\",\"").append(safeBox.getName()).append("\",\"").append(account.getName()).append("\"").toString());
                }
                
                // After the delete, the group's account list is rebuilt and returned so the client
                // can refresh without another GET.
                accountService().delete(account.getId());
                messages.addSuccess(Localized.msg("m:account.deleted", account.getName(), account.getId()));
                result.put("accounts", convert(accountService().listByGroup(account.getParentBox()), safeBoxService().get(account.getParentBox())));
            }
        } else {
            requestFailed("access denied");
            messages.addError("m:account.delete.denied");
        }
        return jsonRepresentation;
    }

    /**
     * Used by POST. It needs a positive group id in the URL and MODIFY on that group before the
     * form is validated; a failure of either is reported as access denied.
     */
    public Representation saveNew(JacksonRepresentation<Map<String, Object>> data) throws JsonParseException, JsonMappingException, IOException {
        Config form = accountForm(true);
        long groupId = longAttr("id");

        if (groupId > 0 && checkSafeBoxACL(groupId, ObjectPermissions.MODIFY)) {
            if (validateForm(form, data)) {
                Account account = map(form, groupId, true);
                accountService().save(account);
                // Runs after save because setNewPassword refers to the account by getId().
                setNewPassword(form, account);
                messages.addSuccess("m:account.added");
                // Returns the group's updated account list, including the new account.
                putResult("accounts", convert(accountService().listByGroup(groupId), safeBoxService().get(groupId)));
            }
        } else {
            accessDenied();
        }
        return jsonRepresentation;
    }

    /**
     * Sets the password from the form's "newPassword" and passes "access_key", which the
     * new-account form checks with AccessKeyValidator.
     */
    protected void setNewPassword(Config form, Account account) {
        accountService().changePassword(account.getId(), form.get("newPassword"), form.get("access_key"));
    }

    /**
     * For a new account, the parent group comes from the argument and the id is left unset; for an
     * update, the id comes from the form and the caller sets the parent. The form's "id" is read
     * with getInt, so it is limited to int range.
     */
    Account map(Config form, long parentGroup, boolean isNew) {
        Account account = new Account();

        account.setName(form.get("name"));        
        if (!isNew) {
            account.setId(form.getInt("id"));
        }
        else {
            account.setParentBox(parentGroup);
        }

        account.setDescription(form.get("description"));
        account.setLoginName(form.get("loginName"));
        account.setDescription(form.get("description"));
        account.setNote(form.get("note"));
        account.setServerAddress(form.get("serverAddress"));

        account.setPasswordPattern(form.get("passwordPattern"));

        // The raw "tags" string is handed to ensureTags, and the result is appended to the
        // account's tag list.
        account.getTags().addAll(tagService().ensureTags(form.get("tags")));

        return account;
    }
    
    /**
     * Builds the form definition. Fields given a default are optional, and "name" is required. A
     * new form adds the password fields and the access key with their validators; an update form
     * adds "id" with default 0. Both kinds validate the password pattern, name length and
     * duplicate names.
     */
    Config accountForm(boolean newForm) {
        Config formDef = new Config();
        ConfigSection formSection = formDef.newSection("FORM");

        formSection.add("name").setRequired();
        formSection.add("serverAddress", "");        
        
        if (newForm) {
            formSection.add("access_key");
            formSection.add("newPassword");
            formSection.add("newPasswordRe");
            formSection.add("generatePassword");
            // Both password fields must be non-empty, and PasswordChangeValidator compares the
            // pair; the three checks are grouped in one ValidatorChain.
            formSection.addValidator(new ValidatorChain(
                    new NonEmptyStringValidator("newPassword", "m:field.is.required"),
                    new NonEmptyStringValidator("newPasswordRe", "m:field.is.required"),
                    new PasswordChangeValidator("newPassword", "newPasswordRe")
                    ));
            
            formSection.addValidator(new AccessKeyValidator("access_key"));            
        }
        else {
            formSection.add("id", 0);
        }

        // The default is null rather than empty, so an omitted pattern maps to a null
        // passwordPattern.
        formSection.add("passwordPattern", (String) null);
        formSection.addValidator(new PasswordGeneratorPatternValidator("passwordPattern"));

        formSection.add("loginName", "");
        formSection.add("description", "");
        formSection.add("note", "");
        formSection.add("certFileName", "");
        formSection.add("tags", "");
        // The name must be non-empty and 1 to 35 characters long.
        formSection.addValidator(new ValidatorChain(
                new NonEmptyStringValidator("name", "m:field.is.required"),
                new StringLengthValidator("name", 1, 35)
                ));        
        // Duplicate-name check. An id of 0 means a new account, and the name must not already
        // exist in the group given by the URL "id". A nonzero id means an edit: the name is looked
        // up in the saved account's group and counts as a duplicate only if it belongs to a
        // different account. Example: renaming account 12 in group 4 to "db" fails while account
        // 15 in group 4 is named "db"; keeping account 12's own name passes.
        formSection.addValidator(new ConfigValidator() {

            @Override
            public boolean validate(Config cfg, ConfigSection section, ConfigValues values, Messages msg) {

                int id = getId(values);
                // groupId is used only in the new-account branch.
                long groupId = longAttr("id");
                String name = getName(values);

                if (id == 0 && name != null) {
                    /* check, if account with given name already exists (for new account) */
                    if (accountService().exists(groupId, name)) {
                        msg.addError("m:account.duplicate").addKey("name");
                        return false;
                    } else {
                        return true;
                    }
                } else if (id != 0 && name != null) {
                    Account saved = accountService().get(id);
                    if (saved != null) {
                        Account account = accountService().getByGroupAndName(saved.getParentBox(), name);
                        if (account != null && account.getId() != id) {
                            msg.addError("m:account.duplicate").addKey("name");
                            return false;
                        } else {
                            return true;
                        }
                    } else {
                        // An unknown id passes here; saveAccount then reports that the account
                        // does not exist.
                        return true;
                    }
                } else {
                    // If the name cannot be read, validation fails without a message of its own.
                    return false;
                }
            }

            // A missing or malformed name becomes null, which sends validate to its final false
            // branch.
            private String getName(ConfigValues values) {
                String name;
                try {
                    name = values.get("name");
                } catch (ConfigValueFormatException e) {
                    name = null;
                } catch (ConfigValueMissingException e) {
                    name = null;
                }
                return name;
            }

            // Any missing, malformed or null-failing id becomes 0. The new-account form defines no
            // "id" field, so for it this returns 0 and the new-account branch runs.
            public int getId(ConfigValues values) {
                int id;
                try {
                    id = values.getInt("id");
                } catch (ConfigValueFormatException e) {
                    id = 0;
                } catch (ConfigValueMissingException e) {
                    id = 0;
                } catch (NullPointerException e) {
                    id = 0;                    
                }
                return id;
            }
        });

        return formDef;
    }
}
