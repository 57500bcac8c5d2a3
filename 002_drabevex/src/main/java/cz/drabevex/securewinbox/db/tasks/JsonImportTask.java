/*
 * Imports a JSON export of users and safe boxes into the database inside one
 * Transaction.transaction call, streaming the file token by token with Jackson and binding each
 * record to a POJO. Users must be read first, because importUser fills three instance-held tables
 * that the box, key, ACL and password steps consult. Those tables translate exported user ids to
 * saved ids, mark users whose keys open with the default access code, and keep exported usernames.
 * Boxes are imported recursively with their accounts, tags, passwords, keys and ACLs. Orphaned
 * boxes are then deleted.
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
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.core.ex.InvalidAccessCodeException;
import cz.drabevex.passwords.core.ex.PasswordsException;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.db.Transaction;
import cz.drabevex.securewinbox.db.dao.AclDAO;
import cz.drabevex.securewinbox.db.pojos.Password26;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.pojos.SafeBox;
import cz.drabevex.securewinbox.db.pojos.SafeUser;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl;
import cz.drabevex.securewinbox.db.schema.tables.pojos.BoxKey;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Password;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppGenericException;
import cz.drabevex.securewinbox.ex.DuplicateBoxException;
import cz.drabevex.securewinbox.ex.LicenseException;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.services.AccountService;
import cz.drabevex.securewinbox.services.BoxService;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.services.PermissionService;
import cz.drabevex.securewinbox.services.TagService;
import cz.drabevex.securewinbox.services.UserService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.jooq.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class JsonImportTask {

    /**
     * Code tried against each imported user's keys by hasDefaultAccessCode; users it opens are
     * imported without keypair or safe admin flag.
     */
    private static final String DEFAULT_ACCESS_CODE = "1111111111";
    
    /**
     * Only the starting size of the three lookup tables below; they grow past it as needed.
     */
    private static final int INITIAL_CAPACITY = 127;
    /**
     * Exported user id to the id the user got when saved; only users that were actually saved
     * appear here, so a missing entry means the user was skipped.
     */
    private final Map<Integer, Integer> userIdMap = new HashMap<>(INITIAL_CAPACITY);
    /**
     * Exported ids of users whose keys opened with DEFAULT_ACCESS_CODE; their ACLs and box keys
     * are not imported, though the user itself may still be saved.
     */
    private final Set<Integer> defaultAccessKeyUser = new HashSet<>(INITIAL_CAPACITY);
    /**
     * Exported user id to username, filled for every user read, including skipped ones, and used
     * only in log messages.
     */
    private final Map<Integer, String> usernameMap = new HashMap<>(INITIAL_CAPACITY);
    
    /**
     * Used only to open the transaction around the whole import.
     */
    private final Configuration configuration;
    
    @Autowired
    private UserService userService;

    @Autowired
    private DomainService domainService;

    @Autowired
    protected BoxService boxService;
    
    @Autowired
    private AccountService accountService;

    @Autowired
    private PermissionService permissionService;
    
    @Autowired
    private AclDAO aclDAO;

    @Autowired
    private TagService tagService;

    /**
     * Used to test imported keys against the default access code.
     */
    @Resource
    private PasswordManager<Integer, Integer, User> passwordManager;

    private static final Logger log = LoggerFactory.getLogger(JsonImportTask.class);


    /**
     * The services and DAO are field-injected, so an instance is only usable after Spring has
     * populated them.
     */
    public JsonImportTask(Configuration configuration) {
        this.configuration = configuration;
    }


    /**
     * Opens the file and closes it when the import finishes or throws; the path is reused in error
     * messages.
     */
    public void importJson(String jsonFilePath) throws IOException, AppException {
        try (InputStream in = new FileInputStream(jsonFilePath)) {
            importJson(in, jsonFilePath);
        }
    }

    /**
     * The parser is closed after the transaction call returns, so every read happens inside the
     * transaction task.
     */
    public void importJson(InputStream in, final String fileName) throws AppException, IOException {
        // MappingJsonFactory gives the parser an ObjectMapper as codec, which jp.readValueAs needs
        // to bind records to SafeUser, SafeBox, Acl and the other POJOs.
        final JsonFactory f = new MappingJsonFactory();
        try (final JsonParser jp = f.createParser(in)) {
            // Jackson errors are rethrown as AppGenericException carrying the file name, so the
            // Transaction task only has to declare AppException.
            Transaction.transaction(configuration, new Transaction.ThrowingTask() {
                @Override
                public void run() throws AppException {
                    try {
                        processJson(jp);
                    } catch (JsonParseException e) {
                        throw new AppGenericException("Error parsing " + fileName + "! (" + e.getMessage() + ")", e);
                    } catch (JsonProcessingException e) {
                        throw new AppGenericException("Error processing " + fileName + "! (" + e.getMessage() + ")", e);
                    } catch (IOException e) {
                        throw new AppGenericException("I/O error, while importing " + fileName + "! (" + e.getMessage() + ")", e);
                    }
                    // Reached only when processJson returned without throwing; it also runs after
                    // processJson returns early on a non-object root.
                    boxService.deleteOrphanedBoxes();
                }
            });
        }
    }

    /**
     * Expects a root object with optional "users" and "boxes" arrays, handled in document order.
     * If "boxes" precedes "users", userIdMap is still empty, so box owners fall back to admin and
     * every key and ACL is skipped.
     */
    protected void processJson(final JsonParser jp) throws IOException, AppException {
        JsonToken current;
        current = jp.nextToken();
        // A root that is not an object is only logged; nothing is imported and no exception
        // reaches the caller.
        if (current != JsonToken.START_OBJECT) {
            log.error("Error: should be object! => aborting");
            return;
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            // After this, the current token is the value's first token; importUsers and
            // importBoxes check it for START_ARRAY.
            current = jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
            if ("users".equals(fieldName)) {
                importUsers(jp);
            } else if ("boxes".equals(fieldName)) {
                // Top-level boxes become children of the root box; nested ones get their parent's
                // new id in importBox.
                importBoxes(boxService.getRootBoxId(), jp);
            } else {
                log.warn("Warning: skipping unknown field '" + fieldName + "'!");
                // skipChildren jumps past a whole object or array value; for a scalar value it
                // does nothing, which is already enough.
                jp.skipChildren();
            }
        }
        // Runs after all users were imported: if admin has no valid keypair, the safe admin flag
        // is cleared and its permissions on the root Safe Box removed, whatever the flag was
        // before.
        User adminUser = userService.getAdmin();
        if (adminUser != null && !userService.hasValidKeyPair(adminUser)) {
            log.warn("Admin doesn't have access code yet, but it's set as safe admin => removing safe admin flag."
                    + " Use existing safe admin user to set safe admin flag for admin user.");
            adminUser.setSafeboxAdmin(false);
            userService.save(adminUser);
            permissionService.deletePerms(adminUser, boxService.getRootSafeBox());
        }
    }

    /**
     * Each array element must be a user object; readValueAs in importUser consumes it completely
     * so the next nextToken lands on the next element.
     */
    private void importUsers(JsonParser jp) throws IOException {
        JsonToken current;
        current = jp.getCurrentToken();
        if (current == JsonToken.START_ARRAY) {
            while ((current = jp.nextToken()) != JsonToken.END_ARRAY) {
                // An AppException drops only this user and the loop continues; IOException still
                // aborts the whole import.
                try {
                    importUser(jp);
                } catch (cz.drabevex.securewinbox.ex.AppException e) {
                    log.warn("error: cannot import user: " + e.getMessage());
                }
            }
        } else {
            log.error("Error: 'users' should be an array: skipping.");
            jp.skipChildren();
        }
    }

    /**
     * Decides whether an exported user is saved. New usernames are always saved unless the
     * default-code check failed. Existing users are skipped if they already have a valid keypair
     * and a box key. They are also skipped if they are synchronized, have a UUID, and that UUID
     * differs (case-insensitively) from the imported one.
     */
    private void importUser(JsonParser jp) throws IOException, cz.drabevex.securewinbox.ex.AppException {
        User user = jp.readValueAs(SafeUser.class);
        Integer importedUserId = user.getId();
        // Lookup is by username only, so an imported user matches a database row with a different
        // id.
        User origUser = userService.getByUsername(null, user.getUsername());
        
        // Recorded before any skip decision, so skipped users still have a name for log messages.
        usernameMap.put(importedUserId, user.getUsername());
        
        // Clears the imported keys when they open with the default code; this happens before the
        // existing-user checks, so those keys are never written to the database.
        boolean skip = handleDefaultAccessCode(user, importedUserId);
        
        if (origUser != null) {
            if (userHasSafeBoxes(origUser)) {
                // user has already Safe Boxes
                log.warn("Existing user '" + origUser.getUsername() + "'" 
                        + " already has access code and safebox keys assigned => skipping user import");
                skip = true;
            } else if (userService.hasValidKeyPair(origUser)) {
                log.warn("Existing user '" + origUser.getUsername() + "' already has access code, but no safebox keys assigned"
                        + " => update");
            }
            if (!skip) {
                // Example: origUser has sync true and UUID "A", import has UUID "a" →
                // equalsIgnoreCase matches and the user is updated; with import UUID "B" it is
                // skipped. A user with sync false or no UUID passes regardless of the imported
                // UUID.
                if (!(origUser.getSync() && origUser.getUuid() != null) || 
                        origUser.getUuid().equalsIgnoreCase(user.getUuid())) {
                    log.warn("Existing user '" + user.getUsername() + "'" + " is synchronized from '" 
                            + origUser.getConnector() + "' and UUID matches import SafeUser ('" + user.getUuid() + "')"
                            + " => update");
                } else {
                    log.warn("Existing user '" + user.getUsername() + "' is synchronized from '" + origUser.getConnector() + "'"
                            + " but UUID doesn't match import SafeUser ('" + user.getUuid() + "')"
                            + " => skipping user import");
                    skip = true;
                }
            }
        }
        // Only saved users reach userIdMap, so everything later keyed on the exported id treats
        // skipped users as absent.
        if (!skip) {
            saveUser(user, origUser);
            
            // imported user id -> saved user id
            userIdMap.put(importedUserId, user.getId());
        } // else ... nic neukladam
    }

    /**
     * Returns true only when the access code check failed with an error other than an invalid
     * code; a plain mismatch leaves the user untouched and importable.
     */
    private boolean handleDefaultAccessCode(User user, Integer importedUserId) {
        boolean skip = false;
        // users with the default access code get no keypair and no safe admin flag
        try {
            // A matching default code means the keys would open with a known code, so the user is
            // stored keyless and cannot be safe admin.
            if (hasDefaultAccessCode(user)) {
                user.setPublicKey(null);
                user.setPrivateKey(null);
                user.setSafeboxAdmin(Boolean.FALSE);
                defaultAccessKeyUser.add(importedUserId);
            }
        } catch (PasswordsException e) {
            // access code cannot be checked => skip the user
            skip = true;
        }
        return skip;
    }
    
    /**
     * Requires both a valid keypair and at least one box key; a keypair alone lets the user be
     * updated by import.
     */
    private boolean userHasSafeBoxes(User user) {
        return userService.hasValidKeyPair(user) && boxService.hasKeyForUser(user.getId());
    }

    /**
     * Saves an imported user either merged into its existing row or as a new row. Afterward
     * importedUser carries the saved id, which importUser then reads for userIdMap.
     */
    private void saveUser(User importedUser, User originalUser) throws AppException {
        if (originalUser != null) {
            // zlúčme ho s databázou
            mergeUser(importedUser, originalUser);
        } else {
            // importovany user nema zaznam v DB
            importedUser.setId(null);
            // A nulled id makes save create a new row; the new user is marked as synchronized.
            importedUser.setSync(Boolean.TRUE);
        }
        // Every imported user is placed in the system domain, whatever domain the export had.
        importedUser.setDomain(domainService.getSystemDomainId());
        userService.save(importedUser);

        // For existing users the imported keypair (null for default-code users) is also written
        // through updateKeyPair after the general save.
        if (originalUser != null) {
            userService.updateKeyPair(importedUser.getId(), importedUser.getPrivateKey(), importedUser.getPublicKey(), null);
            log.info("updated SafeUser '" + importedUser.getUsername() + "' record: " + JsonUtils.toString(importedUser));
        } else {
            log.info("imported SafeUser '" + importedUser.getUsername() + "' record: " + JsonUtils.toString(importedUser));
        }
        // safe admin gets full rights on the root Safe Box
        if (SwbRole.isSafeAdmin(importedUser)) {
            permissionService.setPerms(importedUser, boxService.getRootSafeBox(), Permissions.SUPER);
        }
    }

    /**
     * True when checkAccessCode accepts DEFAULT_ACCESS_CODE for the user's keys, false on
     * InvalidAccessCodeException; any other PasswordsException is left to the caller.
     */
    private boolean hasDefaultAccessCode(User user) throws PasswordsException {
        try {
            passwordManager.checkAccessCode(new AccessCode<>(user, DEFAULT_ACCESS_CODE));
            return true;
        } catch (InvalidAccessCodeException e) {
            return false;
        }
    }

    /**
     * Copies onto importedUser the database values that the import must not overwrite: id (so save
     * updates the row), salt, password and locale.
     */
    private void mergeUser(User importedUser, User user) {
        importedUser.setId(user.getId());
        importedUser.setSalt(user.getSalt());
        importedUser.setPassword(user.getPassword());
        importedUser.setLocale(user.getLocale());

        // the built-in admin keeps its admin roles
        if ("admin".equalsIgnoreCase(importedUser.getUsername())) {
            // Any casing of "admin" in the export is stored as lowercase "admin", with config
            // admin and user manager roles forced on.
            importedUser.setUsername("admin");
            importedUser.setCfgAdmin(Boolean.TRUE);
            importedUser.setRoleUsermgr(Boolean.TRUE);
        }

        if (user.getSync()) {
            // ak je pouzivatel synchronizovany tak load z DB 
            importedUser.setSync(Boolean.TRUE);
            importedUser.setConnector(user.getConnector());
            importedUser.setDn(user.getDn());
        } else {
            // otherwise names and mail are kept from DB
            importedUser.setFirstName(user.getFirstName());
            importedUser.setMiddleName(user.getMiddleName());
            importedUser.setLastName(user.getLastName());
            importedUser.setMail(user.getMail());
        }
    }

    /**
     * Walks a "boxes" array; elements that are not objects are passed over, and each object is
     * handed to importBox positioned at its START_OBJECT.
     */
    private void importBoxes(Integer parentBoxId, JsonParser jp) throws IOException, AppException {
        JsonToken current;
        log.debug("import child boxes: {}", parentBoxId);
        current = jp.getCurrentToken();
        if (current == JsonToken.START_ARRAY) {
            while ((current = jp.nextToken()) != JsonToken.END_ARRAY) {
                // For each of the records, create a new Safe Box object...
                if (current == JsonToken.START_OBJECT) {
                    importBox(parentBoxId, jp);
                }
            }
        } else {
            log.error("Error: 'boxes' should be an array: skipping.");
            jp.skipChildren();
        }
    }

    /**
     * Reads one box object field by field. The "attributes" field creates the box, and the fields
     * that follow it are attached to that new box. Fields before "attributes" are skipped, as are
     * all fields of a box that failed to save, together with their whole subtree.
     */
    private void importBox(Integer parentBoxId, JsonParser jp) throws IOException, AppException {
        JsonToken current;
        SafeBox safebox = null;
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                String fieldName = jp.getCurrentName();
                current = jp.nextToken(); // move from field name to field value

                // Each "attributes" field saves a box, and later fields attach to the one saved
                // last.
                if ("attributes".equals(fieldName)) {
                    safebox = importSafeBox(jp, parentBoxId);
                } else {
                    // ostatne polia v priecinkoch nemaju zmysel, ak ma priecinok nepodarilo sa ho vytvorit
                    // (atributy priecinka museli byt nespravne, alebo uz priecinok existuje)
                    
                    if (safebox == null) {
                        jp.skipChildren();
                        continue;
                    }
                    
                    // Recursion: nested boxes take this box's new id as parent, so the tree is
                    // rebuilt under the target box at any depth.
                    if ("boxes".equals(fieldName)) {
                        importBoxes(safebox.getId(), jp);
                    } else if ("accounts".equals(fieldName)) {
                        // Accounts inherit the box's domain and its already-remapped owner id.
                        importAccounts(safebox.getId(), safebox.getDomainId(), safebox.getOwnerUserId(), jp);
                    } else if ("keys".equals(fieldName)) {
                        importKeys(safebox.getId(), jp);
                    } else if ("acls".equals(fieldName)) {
                        importAcls(safebox.getId(), jp);
                    } else {
                        log.warn("Warning: Skipping unrecognized field '" + fieldName + "'.");
                        jp.skipChildren();
                    }
                }
            } else {
                current = jp.nextToken();
                log.error("Error: Invalid token '" + current.name() + "' found parsing Safe Box (expecting field name).");
                jp.skipChildren();
            }
        }
    }


    /**
     * Returns the saved box, or null on a name conflict. LicenseException from save is not caught
     * and aborts the import.
     */
    private SafeBox importSafeBox(JsonParser jp, Integer parentBoxId) throws IOException, LicenseException {
        // The exported id, parent and owner in the record are replaced or reassigned below and by
        // save.
        SafeBox safebox = jp.readValueAs(SafeBox.class);
        safebox.setParentId(parentBoxId);
        
        // owner is the imported user, or admin if that user was skipped
        Integer boxOwnerId = userIdMap.get(safebox.getOwnerUserId());
        // Example: exported owner 7 mapped to 42 → owner 42; owner 7 skipped or never imported →
        // admin's id from getAdminUserId.
        if (boxOwnerId == null) {
            boxOwnerId = getAdminUserId();
            log.debug("Safe Box owner user was skipped -> setting owner to : {}", boxOwnerId);
        }
        safebox.setOwnerUserId(boxOwnerId);
        
        // The owner must be resolved before this save.
        try {
            // teraz ze mame owner, mozme ulozit box
            boxService.save(safebox);
        } catch (DuplicateBoxException e) {
            // skip import - safe box already exists
            log.warn("Cannot import Safe Box (name conflict with existing record) : {}", JsonUtils.toString(safebox));
            return null;
        }
        log.info("imported Safe Box record: {}", JsonUtils.toString(safebox));
        return safebox;
    }

    /**
     * Falls back to the system admin when getAdmin returns null; getSystemAdmin's result is used
     * without a null check.
     */
    private Integer getAdminUserId() {
        User adminUser = userService.getAdmin();
        // this should never happen
        Integer adminId;
        if (adminUser == null) {
            log.error("Admin user was not found in user table! This should not happen. Using system user as admin.");
            adminId = userService.getSystemAdmin().getId();
        } else {
            adminId = adminUser.getId();
        }
        return adminId;
    }

    /**
     * Same array walk as importBoxes, for the ACL records of one box.
     */
    private void importAcls(Integer boxId, JsonParser jp) throws IOException {
        JsonToken current;
        current = jp.getCurrentToken();
        if (current == JsonToken.START_ARRAY) {
            while ((current = jp.nextToken()) != JsonToken.END_ARRAY) {
                if (current == JsonToken.START_OBJECT) {
                    importAcl(boxId, jp);
                }
            }
        } else {
            log.error("Error: 'acls' should be an array: skipping.");
            jp.skipChildren();
        }
    }

    /**
     * Rebinds an exported ACL to the new box and the saved user id. ACLs of default-code users and
     * of users missing from userIdMap are logged and dropped.
     */
    private void importAcl(Integer boxId, JsonParser jp) throws IOException {
        Acl acl = jp.readValueAs(Acl.class);
        // no ACLs for users with the default access code
        if (defaultAccessKeyUser.contains(acl.getUserId())) {
            log.info("skipping ACL record import (user has no access code): " + JsonUtils.toString(acl));
        } else {
            Integer userId = userIdMap.get(acl.getUserId());
            // Example: exported ACL for user 5 with userIdMap {5→42} → inserted for user 42 on
            // this box; user 5 absent → skipped.
            if (userId != null) {
                acl.setBoxId(boxId);
                acl.setUserId(userId);
                // Effective rights start equal to the stored rights, with nothing inherited
                // applied here.
                acl.setEffectiveRights(acl.getRights());
                aclDAO.insert(acl);
                log.info("imported ACL record: " + JsonUtils.toString(acl));
            } else {
                log.info("skipping ACL record import (user import was skipped): " + JsonUtils.toString(acl));
            }
        }
    }

    /**
     * Same array walk, for the encrypted box keys of one box.
     */
    private void importKeys(Integer boxId, JsonParser jp) throws IOException {
        JsonToken current;
        current = jp.getCurrentToken();
        if (current == JsonToken.START_ARRAY) {
            while ((current = jp.nextToken()) != JsonToken.END_ARRAY) {
                if (current == JsonToken.START_OBJECT) {
                    importKey(boxId, jp);
                }
            }
        } else {
            log.error("Error: 'keys' should be an array: skipping.");
            jp.skipChildren();
        }
    }

    /**
     * Saves a box key under the saved user id. The skipped-user check comes first here, unlike
     * importAcl, so a default-code user that was itself skipped is logged as skipped rather than
     * as having no access code.
     */
    private void importKey(Integer boxId, JsonParser jp) throws IOException {
        BoxKey key = jp.readValueAs(BoxKey.class);
        Integer userId = userIdMap.get(key.getUserId());
        if (userId != null) {
            // no box keys for users with the default access code
            if (defaultAccessKeyUser.contains(key.getUserId())) {
                log.info("skipping Safe Box key import (user '" + usernameMap.get(key.getUserId()) 
                        + "' has no access code): " + JsonUtils.toString(key));
            } else {
                // Overwrites the exported id so the next line and the log show the database id.
                key.setUserId(userId);
                boxService.saveBoxKey(boxId, key.getUserId(), key.getKey());
                log.info("imported Safe Box key: " + JsonUtils.toString(key));
            }
        } else {
            log.info("skipping Safe Box key import (user import was skipped): " + JsonUtils.toString(key));
        }
    }

    /**
     * Same array walk, for accounts of one box, passing the box's domain and owner through.
     */
    private void importAccounts(Integer parentId, Integer domainId, Integer ownerId, JsonParser jp) throws IOException, AppException {
        JsonToken current;
        current = jp.getCurrentToken();
        if (current == JsonToken.START_ARRAY) {
            while ((current = jp.nextToken()) != JsonToken.END_ARRAY) {
                if (current == JsonToken.START_OBJECT) {
                    importAccount(parentId, domainId, ownerId, jp);
                }
            }
        } else {
            log.error("Error: 'accounts' should be an array: skipping.");
            jp.skipChildren();
        }
    }

    /**
     * Reads one account object: "attributes" saves the account, and "tags" and "passwords" that
     * follow it use the id it got when saved.
     */
    private void importAccount(Integer parentId, Integer domainId, Integer ownerId, JsonParser jp) throws IOException, AppException {
        JsonToken current;
        Integer accountId = 0;
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                String fieldName = jp.getCurrentName();
                current = jp.nextToken(); // move from field name to field value

                if ("attributes".equals(fieldName)) {
                    SafeAccount account = jp.readValueAs(SafeAccount.class);
                    // import do noveho safeboxu
                    account.setParentId(parentId);
                    // The account owner is the box owner resolved in importSafeBox, not the owner
                    // recorded in the exported account.
                    account.setOwnerUserId(ownerId);
                    accountService.save(account);
                    // zapamatajme si id, je potrebne pre tagy
                    accountId = account.getId();
                    log.info("imported account: " + JsonUtils.toString(account));

                } else if ("tags".equals(fieldName)) {
                    // Tags are stored against the account id in the containing box's domain.
                    importTags(accountId, domainId, jp);

                } else if ("passwords".equals(fieldName)) {
                    importPasswords(accountId, jp);
                } else {
                    log.warn("Warning: Skipping unrecognized field '" + fieldName + "'.");
                    jp.skipChildren();
                }
            } else {
                log.error("Error: 'account' should be an object field: skipping.");
                jp.skipChildren();

            }
        }
    }

    /**
     * Reads the value as a JSON array of strings; LinkedHashSet keeps the export's order and drops
     * repeated tags.
     */
    private void importTags(Integer accountId, Integer domainId, JsonParser jp) throws IOException, AppException {
        TypeReference<LinkedHashSet<String>> typeRef = new TypeReference<LinkedHashSet<String>>() {
        };
        Set<String> tags = jp.readValueAs(typeRef);
        tagService.saveBoxTags(accountId, domainId, tags);
        log.info("imported account " + accountId + " tags: " + JsonUtils.toString(tags));
    }

    private void importPasswords(Integer accountId, JsonParser jp) throws IOException {
        JsonToken current;
        current = jp.getCurrentToken();
        if (current == JsonToken.START_ARRAY) {
            while ((current = jp.nextToken()) != JsonToken.END_ARRAY) {
                if (current == JsonToken.START_OBJECT) {
                    importPassword(accountId, jp);
                }
            }
        } else {
            log.error("Error: 'passwords' should be an array: skipping.");
            jp.skipChildren();
        }
    }

    /**
     * Converts an exported password entry into a Password record with the author's current
     * username. The author falls back to "admin" when it is absent from userIdMap or when
     * userService.get finds no row.
     */
    private void importPassword(Integer accountId, JsonParser jp) throws IOException {
        Password26 p26 = jp.readValueAs(Password26.class);
        Password p = new Password();

        // ak nebolo mozno najst zapamatovane meno autora, password zapiseme ako admin
        Integer userId = userIdMap.get(p26.getUserId());
        User user = null;
        String username;
        if (userId != null) {
            user = userService.get(userId);
        }
        if (user == null) {
            username = "admin";
        } else {
            username = user.getUsername();
        }

        // build the password record
        p.setBoxId(accountId);
        p.setUsername(username);
        p.setCreated(p26.getCreated());
        p.setPassword(p26.getPassword());

        // Created time and password value are copied unchanged from the export.
        accountService.savePasswordRecord(p);
        log.info("imported password: " + JsonUtils.toString(p));
    }
    
}
