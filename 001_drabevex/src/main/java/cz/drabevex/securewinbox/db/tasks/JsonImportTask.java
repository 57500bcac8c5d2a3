/*
 * Imports users and a nested tree of safe boxes, with their accounts, tags, passwords, box keys
 * and ACL records, from a streamed JSON document inside one Transaction.transaction call.
 * importJson opens a Jackson parser, and processJson walks the top-level object, sending "users"
 * to importUser and "boxes" to the recursive importBoxes/importBox pair, which descends into child
 * boxes and into the accounts, keys and acls under each box. User ids from the file are never
 * reused: each saved user's new id goes into userIdMap, and box owner, key, ACL and password
 * references are translated through that map, so "users" must come before "boxes" for those links
 * to resolve. Users whose key pair opens with the fixed default access code are saved without keys
 * and tracked, so their keys and ACLs are left out. The maps are never cleared, so entries from
 * one importJson call stay visible to later calls on the same instance.
 */
package cz.drabevex.securewinbox.db.tasks;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.MappingJsonFactory;

import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.passwords.core.ex.InvalidAccessCodeException;
import cz.drabevex.passwords.core.ex.PasswordsException;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.db.Transaction;
import cz.drabevex.securewinbox.db.pojos.ACL;
import cz.drabevex.securewinbox.db.pojos.Password26;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.pojos.SafeBox;
import cz.drabevex.securewinbox.db.pojos.SafeUser;
import cz.drabevex.securewinbox.db.schema.tables.pojos.BoxKey;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Password;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppGenericException;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.services.ACLService;
import cz.drabevex.securewinbox.services.AccountService;
import cz.drabevex.securewinbox.services.BoxService;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.services.TagService;
import cz.drabevex.securewinbox.services.UserService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.jooq.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class JsonImportTask
{

    private static final Logger log = LoggerFactory.getLogger(JsonImportTask.class);

    /**
     * jOOQ configuration handed to Transaction.transaction; it is the only collaborator passed
     * through the constructor, while the services below are field-injected by Spring.
     */
    private final Configuration configuration;

    @Autowired
    private UserService userService;

    @Autowired
    private DomainService domainService;

    @Autowired
    private BoxService boxService;

    @Autowired
    private AccountService accountService;

    @Autowired
    private ACLService aclService;

    @Autowired
    private TagService tagService;

    /**
     * Checks an access code against a user's stored key pair; used only by hasDefaultAccessCode.
     */
    @Resource
    private PasswordManager<Long, Long, User> passwordManager;

    /**
     * Maps a user id as written in the import file to the id the user has after saving here. Only
     * users that were actually saved get an entry, so a missing key means that user was skipped.
     */
    private final Map<Long, Long> userIdMap = new HashMap<>(127);

    /**
     * File-side ids of users whose key pair opened with DEFAULT_ACCESS_CODE. Their keys were
     * cleared on import, so their box keys and ACL records are not imported.
     */
    private final Set<Long> defaultAccessKeyUser = new HashSet<>(127);

    /**
     * File-side user id to username, filled for every user record read, whether or not it is
     * skipped; used only for the log message in importKey.
     */
    private final Map<Long, String> usernameMap = new HashMap<>(127);

    /**
     * Access code tried against each imported user's keys; a match means the user is treated as
     * having no real access code of its own.
     */
    private static final String DEFAULT_ACCESS_CODE = "1111111111";

    public JsonImportTask(Configuration configuration)
    {
        this.configuration = configuration;
    }

    /**
     * Opens the file and delegates to the stream variant, passing the path as the name used in
     * error messages. Try-with-resources closes the stream even when the import fails.
     */
    public void importJson(String jsonFilePath) throws IOException, JsonParseException, AppException
    {

        try (final InputStream in = new FileInputStream(jsonFilePath))
        {
            importJson(in, jsonFilePath);
        }
    }

    public void importJson(final InputStream in, final String fileName)
            throws AppException, IOException, JsonParseException
    {

        // MappingJsonFactory gives the parser an ObjectMapper codec, which readValueAs needs to
        // bind objects to SafeUser, SafeBox and the other record types. A plain JsonFactory has no
        // codec, and readValueAs would throw.
        final JsonFactory f = new MappingJsonFactory();
        try (final JsonParser jp = f.createParser(in))
        {
            // The whole parse runs inside one transaction task, which may only throw AppException.
            // Checked Jackson and I/O exceptions are therefore rewrapped below with the file name.
            // The most specific type is caught first, because JsonParseException extends
            // JsonProcessingException, which extends IOException.
            Transaction.transaction(configuration, new Transaction.ThrowingTask()
            {
                @Override
                public void run() throws AppException
                {

                    try
                    {
                        processJson(jp);
                    }
                    catch (final JsonParseException e)
                    {
                        throw new AppGenericException("Error parsing " + fileName + "! (" + e.getMessage() + ")",
                                e);
                    }
                    catch (final JsonProcessingException e)
                    {
                        throw new AppGenericException("Error processing " +
                                fileName + "! (" + e.getMessage() + ")", e);
                    }
                    catch (final IOException e)
                    {
                        throw new AppGenericException("I/O error, while importing "
                                + fileName + "! (" + e.getMessage() + ")", e);
                    }
                }
            });
        }
    }

    /**
     * Expects the first token to be START_OBJECT; otherwise it logs and returns without importing
     * anything. Each loop pass reads a field name, advances to its value and hands the parser,
     * positioned on that value, to the matching import method. That method must leave the parser
     * on the value's closing token, so that the next nextToken() yields either the next field name
     * or END_OBJECT.
     */
    protected void processJson(final JsonParser jp)
            throws IOException, JsonParseException, AppException
    {

        JsonToken current;
        // Let's check first that we are starting with an object
        current = jp.nextToken();
        if (current != JsonToken.START_OBJECT)
        {
            log.error("Error: should be object! => aborting");
            return;
        }

        while (jp.nextToken() != JsonToken.END_OBJECT)
        {
            final String fieldName = jp.getCurrentName();
            // move from field name to field value
            current = jp.nextToken();
            if ("users".equals(fieldName))
            {
                importUsers(jp);
            }
            else if ("boxes".equals(fieldName))
            {
                // Top-level boxes from the file are attached under the existing root box.
                final long rootBoxId = boxService.getRootBoxId();
                importBoxes(rootBoxId, jp);
            }
            else
            {
                // skipChildren jumps to the matching end token for an object or array value and
                // does nothing for a scalar, so any kind of unknown value is passed over.
                log.warn("Warning: skipping unknown field '" + fieldName + "'!");
                // for unknown tags, recursively skip them:
                jp.skipChildren();
            }
        }

        // if admin user doesn't have valid key pair (meaning it has no access
        // code), it should not have safe box management role!
        final User adminUser = userService.getAdmin();
        if (adminUser != null && !userService.hasValidKeyPair(adminUser))
        {
            log.warn("Admin doesn't have access code yet, but it's set as safe admin => removing safe admin flag. Use existing safe admin user to set safe admin flag for admin user.");
            // Undoes both effects of importing the admin as safe admin: the flag saved on the user
            // record and the ACL record on the root box, which updateUserRecord can add through
            // addSafeboxAdminACL.
            adminUser.setSafeboxAdmin(false);
            userService.save(adminUser);

            final long rootBoxId = boxService.getRootBoxId();
            aclService.removeACLRecord(rootBoxId, adminUser.getId());
        }
    }

    /**
     * Called with the parser on the value of "users". An AppException from one user record is
     * logged and the loop goes on to the next element, so one failed record does not stop the
     * rest. An IOException is not caught here and ends the whole import.
     */
    private void importUsers(final JsonParser jp) throws IOException
    {

        JsonToken current;
        current = jp.getCurrentToken();

        if (current == JsonToken.START_ARRAY)
        {
            // import user records
            while (jp.nextToken() != JsonToken.END_ARRAY)
            {
                try
                {
                    importUser(jp);
                }
                catch (AppException e)
                {
                    log.warn("error: cannot import user: " + e.getMessage());
                }
            }
        }
        else
        {
            // For "users", we're expecting an array:
            log.error("Error: 'users' should be an array: skipping.");
            jp.skipChildren();
        }

    }

    /**
     * Binds one user object to SafeUser, records its file id and username, then decides whether to
     * save it. A PasswordsException during the default-code check marks it skipped. For an
     * existing user with the same username, a key pair plus box keys always means skip; otherwise
     * a synced user whose UUID differs case-insensitively from the file's is skipped. A user that
     * is not skipped is saved, either new or merged, and its id is recorded, e.g. file id 5 saved
     * as id 42 stores 5 -> 42.
     */
    private void importUser(JsonParser jp) throws IOException, AppException
    {

        final User user = jp.readValueAs(SafeUser.class);
        final Long originalUserId = user.getId();
        // Matching is by username only; the file's id is never used to find an existing row.
        User existingUser = userService.getByUsername(null, user.getUsername());
        usernameMap.put(originalUserId, user.getUsername());
        // Runs before the existing-user checks, so a default-code user has its keys cleared and
        // lands in defaultAccessKeyUser even if it is skipped later.
        boolean skip = handleDefaultAccessCode(user, originalUserId);

        if (existingUser != null)
        {

            if (existingUserHasSafeBoxes(existingUser))
            {

                log.warn("Existing user '"
                        + existingUser.getUsername()
                        + "' already has access code and safebox keys assigned => skipping user import");
                skip = true;
            }
            else if (userService.hasValidKeyPair(existingUser))
            {

                log.warn("Existing user '"
                        + existingUser.getUsername()
                        + "' already has access code, but no safebox keys assigned => update");
            }

            if (!skip)
            {

                // A non-synced existing user, or one with a null UUID, passes this check and is
                // updated. A null UUID in the file against a non-null existing UUID fails
                // equalsIgnoreCase and is skipped.
                if (existingUser.getSync() && existingUser.getUuid() != null
                        && !existingUser.getUuid().equalsIgnoreCase(user.getUuid()))
                {

                    log.warn("Existing user '"
                            + user.getUsername()
                            + "' is synchronized from '"
                            + existingUser.getConnector()
                            + "' but UUID doesn't match import SafeUser ('"
                            + user.getUuid()
                            + "') => skipping user import");
                    skip = true;
                }
                else
                {

                    log.warn("Existing user '"
                            + user.getUsername()
                            + "' is synchronized from '"
                            + existingUser.getConnector()
                            + "' and UUID matches import SafeUser ('"
                            + user.getUuid() + "') => update");
                }
            }
        }

        if (!skip)
        {
            updateUserRecord(user, existingUser);
            // getId() is read only after updateUserRecord has saved the record, so the map
            // receives the saved id and not the file's id.
            this.userIdMap.put(originalUserId, user.getId());
        }
    }

    /**
     * Returns true (skip) only when the access-code check itself fails with a PasswordsException.
     * InvalidAccessCodeException is swallowed in hasDefaultAccessCode and just means the user has
     * a real code. On a default-code match, the key pair and safe-admin flag are cleared on the
     * record about to be saved, and the file id is remembered.
     */
    private boolean handleDefaultAccessCode(final User user, final Long originalUserId)
    {

        boolean skip = false;
        try
        {
            if (hasDefaultAccessCode(user))
            {

                user.setPublicKey(null);
                user.setPrivateKey(null);
                user.setSafeboxAdmin(Boolean.FALSE);
                defaultAccessKeyUser.add(originalUserId);
            }
        }
        catch (final PasswordsException e)
        {

            skip = true;
        }

        return skip;
    }

    /**
     * Both conditions are needed. A key pair alone only leads to an update; a key pair together
     * with a box key for this user blocks the import.
     */
    private boolean existingUserHasSafeBoxes(final User existingUser)
    {

        return userService.hasValidKeyPair(existingUser)
                && boxService.hasKeyForUser(existingUser.getId());
    }

    /**
     * For a new user the file's id is cleared so that saving creates a fresh row, and the user is
     * marked synced. The domain is always forced to the system domain. For an existing user the
     * key pair is written after save with a separate updateKeyPair call; it carries the file's
     * keys, or nulls if handleDefaultAccessCode cleared them. When SwbRole.isSafeAdmin accepts the
     * saved user, its safebox admin ACL is added last.
     */
    private void updateUserRecord(User user, User existingUser)
            throws AppException
    {

        if (existingUser != null)
        {

            useExistingUserAttributes(user, existingUser);
        }
        else
        {

            user.setId(null);
            user.setSync(Boolean.TRUE);
        }

        user.setDomain(domainService.getSystemDomainId());
        userService.save(user);
        if (existingUser != null)
        {

            userService.updateKeyPair(user.getId(), user.getPrivateKey(), user.getPublicKey());
            log.info("updated SafeUser '" + user.getUsername() + "' record: " + JsonUtils.toString(user));
        }
        else
        {

            log.info("imported SafeUser '" + user.getUsername() + "' record: " + JsonUtils.toString(user));
        }

        if (SwbRole.isSafeAdmin(user))
        {
            aclService.addSafeboxAdminACL(user);
        }
    }

    /**
     * If checkAccessCode throws InvalidAccessCodeException, the fixed code does not open the
     * user's key pair and the result is false. Any other PasswordsException propagates to
     * handleDefaultAccessCode.
     */
    private boolean hasDefaultAccessCode(final User user) throws PasswordsException
    {

        boolean defaultKeyPair = false;
        try
        {
            passwordManager.checkAccessCode(user, DEFAULT_ACCESS_CODE);
            defaultKeyPair = true;
        }
        catch (final InvalidAccessCodeException e)
        {
            // ignore
        }

        return defaultKeyPair;
    }

    /**
     * Id, salt, password and locale always come from the existing row, so local login data
     * survives the import. A username equal to admin in any letter case is normalised to
     * lower-case "admin" and given the config and user-manager roles. For a synced user the stored
     * connector and DN are kept, while names and mail come from the file. For a local user the
     * stored first name, last name and mail are kept instead.
     */
    private void useExistingUserAttributes(User user, User existingUser)
    {

        user.setId(existingUser.getId());
        user.setSalt(existingUser.getSalt());
        user.setPassword(existingUser.getPassword());
        user.setLocale(existingUser.getLocale());

        if ("admin".equalsIgnoreCase(user.getUsername()))
        {

            user.setUsername("admin");
            user.setCfgAdmin(Boolean.TRUE);
            user.setRoleUsermgr(Boolean.TRUE);
        }

        if (existingUser.getSync())
        {

            user.setSync(Boolean.TRUE);
            user.setConnector(existingUser.getConnector());
            user.setDn(existingUser.getDn());
        }
        else
        {

            user.setFirstName(existingUser.getFirstName());
            user.setLastName(existingUser.getLastName());
            user.setMail(existingUser.getMail());
        }
    }

    /**
     * Called with the parser on an array value; each object element is imported as a box under
     * parentBoxId. importBox calls back here for its own "boxes" field, so recursion depth follows
     * the nesting depth of boxes in the file.
     */
    private void importBoxes(final long parentBoxId, final JsonParser jp)
            throws IOException, AppException
    {

        if (log.isDebugEnabled())
        {
            log.debug("import child boxes: " + parentBoxId);
        }

        JsonToken current;
        current = jp.getCurrentToken();
        // expect START_ARRAY
        if (current == JsonToken.START_ARRAY)
        {
            // For each of the records in the array
            while ((current = jp.nextToken()) != JsonToken.END_ARRAY)
            {
                // we should have a Safe Box object
                if (current == JsonToken.START_OBJECT)
                {
                    importBox(parentBoxId, jp);
                }
            }
        }
        else
        {
            log.error("Error: 'boxes' should be an array: skipping.");
            jp.skipChildren();
        }
    }

    /**
     * Walks the fields of one box object. "attributes" creates the box, and boxes, accounts, keys
     * and acls all need the created box id. They are handled only when attributes appeared earlier
     * in the same object and was not rejected; otherwise they are dropped with skipChildren. A box
     * rejected for a duplicate name therefore loses its whole subtree.
     */
    private void importBox(final long parentBoxId, final JsonParser jp)
            throws JsonParseException, JsonProcessingException, IOException, AppException
    {

        SafeBox safebox = null;

        // exactly one attribute in box object is required: attributes:
        // {} - Safe Box record
        while (jp.nextToken() != JsonToken.END_OBJECT)
        {
            if (jp.getCurrentToken() == JsonToken.FIELD_NAME)
            {
                final String fieldName = jp.getCurrentName();
                // Let's move to value
                jp.nextToken();
                if ("attributes".equals(fieldName))
                {
                    safebox = importSafeBox(jp, parentBoxId);
                }
                else
                {
                    if (safebox == null)
                    {
                        // without an imported Safe Box record, skip its fields
                        jp.skipChildren();
                        continue;
                    }
                    else if ("boxes".equals(fieldName))
                    {
                        importBoxes(safebox.getId(), jp);
                    }
                    else if ("accounts".equals(fieldName))
                    {
                        importAccounts(safebox.getId(), safebox.getOwnerUserId(), jp);
                    }
                    else if ("keys".equals(fieldName))
                    {
                        importKeys(safebox.getId(), jp);
                    }
                    else if ("acls".equals(fieldName))
                    {
                        importAcls(safebox.getId(), jp);
                    }
                    else
                    {
                        log.warn("Warning: Skipping unrecognized field '" + fieldName + "'.");
                        // for unknown tags, recursively skip them:
                        jp.skipChildren();
                    }
                }

            }
            else
            {
                log.error("Error: Invalid token '" + jp.nextToken().name()
                        + "' found parsing Safe Box (expecting field name).");
                jp.skipChildren();
                continue;
            }
        }
    }

    /**
     * Sets the parent first, then translates the file owner id through userIdMap, falling back to
     * the admin id when that owner was not imported. The duplicate-name check runs after the
     * parent is set and before the owner is replaced. A conflict returns null and saves nothing.
     */
    private SafeBox importSafeBox(final JsonParser jp, final Long parentBoxId)
            throws IOException
    {

        final SafeBox safebox = jp.readValueAs(SafeBox.class);
        safebox.setParentId(parentBoxId);
        Long boxOwnerId = userIdMap.get(safebox.getOwnerUserId());
        if (boxOwnerId == null)
        {
            boxOwnerId = getAdminUserId();
            if (log.isDebugEnabled())
            {
                log.debug("Safe Box owner user was skipped -> setting owner to :" + boxOwnerId);
            }
        }

        if (boxService.hasDuplicateName(safebox))
        {
            log.warn("Cannot import Safe Box (name conflict with existing record) : " + JsonUtils.toString(safebox));
            return null;
        }

        safebox.setOwnerUserId(boxOwnerId);
        // The saved box's getId() is what importBox passes to child boxes, accounts, keys and
        // ACLs, and its owner id becomes the owner of every account in it.
        boxService.save(safebox);
        log.info("imported Safe Box record: " + JsonUtils.toString(safebox));

        return safebox;
    }

    /**
     * Returns the admin's id. When getAdmin returns null, the id of the user found by the fixed
     * UUID below is used instead.
     */
    private Long getAdminUserId()
    {

        final User adminUser = userService.getAdmin();

        Long adminId;
        if (adminUser == null)
        {

            log.error("Admin user was not found in user table! This should not happen. Using system user as admin.");
            adminId = userService.getByUuid("4e0400c0-139b-11e2-892e-0800200c9a66").getId();
        }
        else
        {
            adminId = adminUser.getId();
        }

        return adminId;
    }

    /**
     * Same array walk as importBoxes; each object element becomes one ACL record for the box.
     */
    private void importAcls(final long boxId, final JsonParser jp)
            throws JsonParseException, IOException
    {

        JsonToken current;
        current = jp.getCurrentToken();
        // parent token should be an array:
        if (current == JsonToken.START_ARRAY)
        {
            // for each record in the array
            while ((current = jp.nextToken()) != JsonToken.END_ARRAY)
            {

                // we should have Safe Box ACL record object
                if (current == JsonToken.START_OBJECT)
                {
                    importAcl(boxId, jp);
                }
            }
        }
        else
        {

            log.error("Error: 'acls' should be an array: skipping.");

            // recursively skip invalid array token
            jp.skipChildren();
        }
    }

    /**
     * The default-code check uses the file-side user id, before any translation. ACL records are
     * saved only for users that were imported with their keys. Whatever box id the record carries
     * is overwritten with the id of the box just created, and the user id is replaced by the
     * translated one.
     */
    private void importAcl(final long boxId, final JsonParser jp)
            throws JsonProcessingException, IOException
    {

        final ACL acl = jp.readValueAs(ACL.class);
        if (defaultAccessKeyUser.contains(acl.getUserId()))
        {

            log.info("skipping ACL record import (user has no access code): " + JsonUtils.toString(acl));
            return;
        }

        final Long userId = userIdMap.get(acl.getUserId());
        if (userId != null)
        {

            acl.setBoxId(boxId);
            acl.setUserId(userId);
            aclService.saveACLRecord(acl);
            log.info("imported ACL record: " + JsonUtils.toString(acl));
        }
        else
        {

            log.info("skipping ACL record import (user import was skipped): " + JsonUtils.toString(acl));
        }
    }

    private void importKeys(final long boxId, final JsonParser jp)
            throws JsonParseException, IOException
    {

        JsonToken current;
        current = jp.getCurrentToken();
        // parent token should be an array:
        if (current == JsonToken.START_ARRAY)
        {
            // for each record in the array
            while ((current = jp.nextToken()) != JsonToken.END_ARRAY)
            {

                // we should have Safe Box key object
                if (current == JsonToken.START_OBJECT)
                {
                    importKey(boxId, jp);
                }
            }
        }
        else
        {

            log.error("Error: 'keys' should be an array: skipping.");

            // recursively skip invalid array token
            jp.skipChildren();
        }
    }

    /**
     * Checks in the opposite order from importAcl: the userIdMap lookup comes first. A
     * default-code user that was skipped is therefore logged as a skipped user import, and one
     * that was saved is logged as having no access code.
     */
    private void importKey(final long boxId, final JsonParser jp)
            throws JsonProcessingException, IOException
    {

        final BoxKey key = jp.readValueAs(BoxKey.class);
        final Long userId = userIdMap.get(key.getUserId());
        // if user was skipped in import, skip its keys too
        if (userId != null)
        {
            if (defaultAccessKeyUser.contains(key.getUserId()))
            {

                log.info("skipping Safe Box key import (user '"
                        + usernameMap.get(key.getUserId()) + "' has no access code): "
                        + JsonUtils.toString(key));
            }
            else
            {

                key.setUserId(userId);
                // The key value from the file is stored as-is under the new box id and the
                // translated user id.
                boxService.saveBoxKey(Long.valueOf(boxId), key.getUserId(), key.getKey());
                log.info("imported Safe Box key: " + JsonUtils.toString(key));
            }
        }
        else
        {
            log.info("skipping Safe Box key import (user import was skipped): " + JsonUtils.toString(key));
        }
    }

    /**
     * Every account in a box gets the ownerId passed in, which is the saved box's owner, already
     * translated to a local user id.
     */
    private void importAccounts(final long parentId, final long ownerId, final JsonParser jp)
            throws JsonParseException, IOException, AppException
    {

        JsonToken current;
        current = jp.getCurrentToken();
        // parent token should be an array:
        if (current == JsonToken.START_ARRAY)
        {
            // for each record in the array
            while ((current = jp.nextToken()) != JsonToken.END_ARRAY)
            {

                // we should have Safe Account object
                if (current == JsonToken.START_OBJECT)
                {
                    importAccount(parentId, ownerId, jp);
                }
            }
        }
        else
        {

            log.error("Error: 'accounts' should be an array: skipping.");

            // recursively skip invalid array token
            jp.skipChildren();
        }
    }

    /**
     * accountId starts at 0 and is set only when an "attributes" field is read. Tags and passwords
     * are linked to the account saved from the most recent attributes field in the same object.
     */
    private void importAccount(final long parentId, final long ownerId, final JsonParser jp)
            throws JsonProcessingException, IOException, AppException
    {

        long accountId = 0;

        // exactly one attribute in account object is required: attributes:
        // {} - Safe Account record
        while (jp.nextToken() != JsonToken.END_OBJECT)
        {
            if (jp.getCurrentToken() == JsonToken.FIELD_NAME)
            {
                final String fieldName = jp.getCurrentName();
                // Let's move to value
                jp.nextToken();
                if ("attributes".equals(fieldName))
                {
                    final SafeAccount safeAccount = jp.readValueAs(SafeAccount.class);
                    safeAccount.setParentId(parentId);
                    safeAccount.setOwnerUserId(ownerId);
                    accountService.save(safeAccount);
                    log.info("imported account: " + JsonUtils.toString(safeAccount));
                    accountId = safeAccount.getId();
                }
                else if ("tags".equals(fieldName))
                {
                    // Uses whatever accountId holds at this point, so the result depends on
                    // attributes preceding tags in the object.
                    importTags(accountId, jp);
                }
                else if ("passwords".equals(fieldName))
                {
                    importPasswords(accountId, jp);
                }
                else
                {
                    log.warn("Warning: Skipping unrecognized field '" + fieldName + "'.");
                    // for unknown tags, recursively skip them:
                    jp.skipChildren();
                }
            }
            else
            {
                log.error("Error: 'account' should be an object field: skipping.");
                jp.skipChildren();
            }
        }
    }

    /**
     * Reads the value as a set of strings, so duplicate tag names in the file collapse into one.
     * ensureTags turns the names into tag ids, and saveBoxTags links those ids to the account id.
     */
    private void importTags(final long accountId, final JsonParser jp)
            throws JsonProcessingException, IOException
    {

        final TypeReference<HashSet<String>> typeRef = new TypeReference<HashSet<String>>()
        {};
        final Set<String> tags = jp.readValueAs(typeRef);
        final Set<Long> tagIds = tagService.ensureTags(tags.toArray(new String[tags.size()]));
        tagService.saveBoxTags(accountId, tagIds);

        log.info("imported account " + accountId + " tags: " + JsonUtils.toString(tags));
    }

    /**
     * Same array walk as the other collections; each object element is one password record for the
     * account.
     */
    private void importPasswords(final long accountId, JsonParser jp)
            throws JsonProcessingException, IOException
    {

        JsonToken current;
        current = jp.getCurrentToken();
        // parent token should be an array:
        if (current == JsonToken.START_ARRAY)
        {
            // for each record in the array
            while ((current = jp.nextToken()) != JsonToken.END_ARRAY)
            {
                // we should have Password JSON object
                if (current == JsonToken.START_OBJECT)
                {
                    importPassword(accountId, jp);
                }
            }
        }
        else
        {
            log.error("Error: 'passwords' should be an array: skipping.");
            // recursively skip invalid array token
            jp.skipChildren();
        }
    }

    /**
     * Converts one Password26 record into a Password row. The file's user id is translated and the
     * user is loaded; if that user was not imported or is not found, the password is attributed to
     * the username "admin". The account id goes into the box id column, and only the creation time
     * and the password value are copied from the record.
     */
    private void importPassword(final long accountId, final JsonParser jp)
            throws JsonProcessingException, IOException
    {

        final Password26 password26 = jp.readValueAs(Password26.class);

        final Password password = new Password();
        // lookup user from userId and store users username into password
        // record:
        final Long userId = userIdMap.get(password26.getUserId());
        User user = null;
        if (userId != null)
        {
            user = userService.get(userId);
        }

        final String username;
        if (user == null)
        {

            // if password user was skipped in import, set password owner to admin
            username = "admin";
        }
        else
        {
            username = user.getUsername();
        }

        password.setBoxId(accountId);
        password.setUsername(username);
        password.setCreated(password26.getCreated());
        password.setPassword(password26.getPassword());
        accountService.savePasswordRecord(password);

        log.info("imported password: " + JsonUtils.toString(password));
    }

}
