/*
 * Streams a JSON export of users and safe boxes to an output stream. export writes a "users" array
 * built from the stored user records, filtered and enriched with LDAP data. It then writes a
 * "boxes" array by walking the box tree from the root id: group boxes nest their child "boxes",
 * other boxes carry "accounts" and "keys", and every box carries "acls". All writers share one
 * JsonGenerator and append in call order, so the nesting of writeStartObject and writeEnd calls
 * across methods must stay balanced. Checked exceptions raised inside database callbacks are
 * wrapped in DataAccessException.
 */
package cz.drabevex.securewinbox.services;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.LDAPConnectionProvider;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.util.Hex;
import cz.drabevex.passwords.core.ex.InvalidCurrentUserException;
import cz.drabevex.passwords.manager.DefaultPasswordManager;
import cz.drabevex.safe.berkleydb.DBUtils;
import cz.drabevex.safe.berkleydb.DataAccessException;
import cz.drabevex.safe.berkleydb.EntityProcessor;
import cz.drabevex.safe.berkleydb.TransactionAwareWorker;
import cz.drabevex.safe.model.ACL;
import cz.drabevex.safe.model.Account;
import cz.drabevex.safe.model.ModelAccessor;
import cz.drabevex.safe.model.Password;
import cz.drabevex.safe.model.SafeBox;
import cz.drabevex.safe.model.SafeBoxKey;
import cz.drabevex.safe.model.Tag;
import cz.drabevex.safe.model.User;
import cz.drabevex.safe.service.AccountService;
import cz.drabevex.safe.service.SafeBoxService;
import cz.drabevex.safe.service.SafeServiceLocator;
import cz.drabevex.safe.service.TagService;
import cz.drabevex.securewinbox.server.Group;
import cz.drabevex.securewinbox.server.resources.UserManagementResource;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportTask {

    private static final Logger log = LoggerFactory.getLogger(ExportTask.class);

    /**
     * Top-level boxes are the children of this id, so the tree walk in export starts here.
     */
    private static final long ROOT_BOX_ID = Long.MAX_VALUE;
    /**
     * The user record with this id is skipped in writeUsers.
     */
    private static final long ROOT_USER_ID = Long.MAX_VALUE;

    private static final JsonFactory jsonFactory = new JsonFactory();
    /**
     * The mapper is static, so the INDENT_OUTPUT setting that writeUsers enables stays on for
     * every later use in the same process.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private final ModelAccessor dao;
    private final SafeBoxService safeboxService;
    private final AccountService accountService;
    private final TagService tagService;
    private final Messages messages = new Messages();
    private final LDAPConnectionProvider connectionProvider;

    public ExportTask(ModelAccessor dao, SafeBoxService safeboxService, AccountService accountService,
	    TagService tagService, LDAPConnectionProvider ldapCP) {

	this.dao = dao;
	this.safeboxService = safeboxService;
	this.accountService = accountService;
	this.tagService = tagService;
	this.connectionProvider = ldapCP;
    }

    public void export(Config config, OutputStream out) throws IOException, JsonGenerationException,
	    JsonMappingException, LDAPException {

	// Nothing is buffered per section: fields reach the stream in exactly the order the write
	// methods are called.
	JsonGenerator gen = jsonFactory.createJsonGenerator(out);

	// The admin group DN is looked up under the ADMIN group's config key. userIdAttribute names
	// the LDAP attribute that is exported as each user's "username".
	String adminGroupDN = config.get(Group.ADMIN.getCfgKey());
	String userIdAttribute = config.get("userIdAttribute");

	try {
	    gen.writeStartObject();
	    // Users are written before boxes. writeUsers opens and closes its own "users" array inside
	    // the top-level object.
	    writeUsers(gen, adminGroupDN, userIdAttribute);
	    gen.writeArrayFieldStart("boxes");
	    writeBoxes(gen, ROOT_BOX_ID);
	    gen.writeEndArray();
	    gen.writeEndObject();
	} finally {
	    // The generator and the stream are closed even when a write or LDAP call fails, leaving a
	    // truncated document.
	    gen.close();
	    out.close();
	}
    }

    private void writeBoxes(final JsonGenerator gen, final long parentBoxId) throws JsonGenerationException,
	    IOException {
	// Each call runs its own worker, and writeBox calls back into this method for every group. The
	// walk is depth-first: a group's children are written inside its object, before its "acls".
	dao.ds.run(new TransactionAwareWorker() {

	    @Override
	    public void run(Transaction tx) throws Exception {
		safeboxService.processChildren(parentBoxId, new EntityProcessor<SafeBox>() {

		    @Override
		    public boolean process(SafeBox box) {
			// The callback returns true for every box. Write failures surface as the
			// DataAccessException thrown by writeBox.
			writeBox(gen, box, dao, safeboxService);
			return true;
		    }
		}, tx);
	    }
	});
    }

    private void writeBox(JsonGenerator gen, SafeBox box, ModelAccessor dao, SafeBoxService safeboxService) {
	try {
	    gen.writeStartObject();

	    writeBoxAttributes(gen, box);

	    // Only GROUP boxes recurse. Any other type is written as a leaf holding accounts and keys.
	    if (box.getSafeBoxType() == SafeBox.SafeBoxType.GROUP) {
		gen.writeArrayFieldStart("boxes");
		writeBoxes(gen, box.getId());
		gen.writeEndArray();
	    } else {
		gen.writeArrayFieldStart("accounts");
		writeAccounts(gen, box.getId());
		gen.writeEndArray();

		gen.writeArrayFieldStart("keys");
		writeSafeBoxKeys(gen, box, dao);
		gen.writeEndArray();
	    }

	    gen.writeArrayFieldStart("acls");
	    writeSafeBoxAcls(gen, box, dao);
	    gen.writeEndArray();

	    gen.writeEndObject();

	} catch (DataAccessException e) {
	    // DataAccessException is rethrown unchanged to avoid wrapping it twice. Checked exceptions
	    // such as generator IOExceptions are wrapped because the callback cannot throw them.
	    throw e;
	} catch (Exception e) {
	    throw new DataAccessException(e);
	}
    }

    private void writeAccounts(final JsonGenerator gen, final long parentBoxId) {
	dao.ds.run(new TransactionAwareWorker() {

	    @Override
	    public void run(Transaction tx) throws Exception {

		List<Account> accounts = accountService.listByGroup(parentBoxId);
		for (Account account : accounts) {
		    writeAccount(gen, account, dao, tagService, accountService);
		}
	    }
	});
    }

    private void writeSafeBoxKeys(final JsonGenerator gen, SafeBox box, ModelAccessor dao) {
	// The cursor is opened on the DAO's current transaction, so keys are read within the
	// surrounding worker's transaction.
	EntityCursor<SafeBoxKey> members = dao.safeBoxKeyBySafeBoxId.subIndex(box.getId()).entities(
		dao.getCurrentTransaction(), CursorConfig.DEFAULT);

	DBUtils.each(members, new EntityProcessor<SafeBoxKey>() {

	    @Override
	    public boolean process(SafeBoxKey key) {
		try {
		    writeSafeBoxKey(gen, key);
		    return true;
		} catch (DataAccessException e) {
		    throw e;
		} catch (Exception e) {
		    throw new DataAccessException(e);
		}
	    }
	});
    }

    private void writeAccount(JsonGenerator gen, Account account, ModelAccessor dao, TagService tagService,
	    AccountService accountService) throws JsonGenerationException, IOException {

	// The account id is not written to the output. It is used only to look up the password
	// history.
	long id = account.getId();
	String name = account.getName();
	String type = "ACCOUNT";
	String passwordPattern = account.getPasswordPattern();
	boolean isDeleted = account.isDeleted();
	String description = account.getDescription();
	String note = account.getNote();
	String serverAddress = account.getServerAddress();
	String login = account.getLoginName();

	gen.writeStartObject();

	gen.writeObjectFieldStart("attributes");

	gen.writeStringField("name", name);
	gen.writeStringField("type", type);
	gen.writeStringField("passwordPattern", passwordPattern);
	gen.writeStringField("description", description);
	gen.writeStringField("note", note);
	gen.writeStringField("serverAddress", serverAddress);
	gen.writeStringField("login", login);
	gen.writeBooleanField("deleted", isDeleted);

	gen.writeEndObject();

	// The tags and passwords arrays are left out entirely when the lookup returns null or an empty
	// list, rather than being written as empty arrays.
	List<Tag> tags = tagService.readByIds(account.getTags());
	if (tags != null && !tags.isEmpty()) {
	    gen.writeArrayFieldStart("tags");
	    for (Tag tag : tags) {
		gen.writeString(tag.getName());
	    }
	    gen.writeEndArray();
	}

	List<Password> passwords = accountService.listPasswordChanges(id);
	if (passwords != null && !passwords.isEmpty()) {
	    gen.writeArrayFieldStart("passwords");
	    for (Password password : passwords) {
		write(gen, password);
	    }
	    gen.writeEndArray();
	}

	gen.writeEndObject();
    }

    private void write(JsonGenerator gen, Password pwd) throws JsonGenerationException, IOException {
	Date created = pwd.getCreated();
	long userId = pwd.getUserId();
	String password = pwd.getPassword();

	gen.writeStartObject();

	// The creation date is formatted by JsonUtils. The password value is written exactly as the
	// model returns it.
	gen.writeStringField("created", JsonUtils.formatDate(created));
	gen.writeNumberField("userId", userId);
	gen.writeStringField("password", password);

	gen.writeEndObject();
    }

    private void writeSafeBoxAcls(final JsonGenerator gen, SafeBox box, ModelAccessor dao) {
	EntityCursor<ACL> members = dao.aclBySafeBoxId.subIndex(box.getId()).entities(dao.getCurrentTransaction(),
		CursorConfig.DEFAULT);

	DBUtils.each(members, new EntityProcessor<ACL>() {

	    @Override
	    public boolean process(ACL acl) {
		try {
		    writeACL(gen, acl);
		    return true;
		} catch (DataAccessException e) {
		    throw e;
		} catch (Exception e) {
		    throw new DataAccessException(e);
		}
	    }
	});
    }

    private void writeSafeBoxKey(JsonGenerator gen, SafeBoxKey boxKey) throws JsonGenerationException, IOException {
	long userId = boxKey.getUserId();
	String key = boxKey.getKey();

	gen.writeStartObject();
	gen.writeNumberField("userId", userId);
	gen.writeStringField("key", key);
	gen.writeEndObject();
    }

    private void writeACL(JsonGenerator gen, ACL acl) throws JsonGenerationException, IOException {
	long userId = acl.getUserId();
	long rights = acl.getRights();

	gen.writeStartObject();
	gen.writeNumberField("userId", userId);
	gen.writeNumberField("rights", rights);
	gen.writeEndObject();
    }

    private void writeBoxAttributes(JsonGenerator gen, SafeBox box) throws JsonGenerationException, IOException {
	String name = box.getName();
	// Any type other than REGULAR is labelled SAFEBOX_GROUP.
	String type = (box.getSafeBoxType() == SafeBox.SafeBoxType.REGULAR) ? "SAFEBOX" : "SAFEBOX_GROUP";
	String passwordPattern = box.getPasswordPattern();
	boolean isPrivate = box.isPrivateGroup();
	boolean isDeleted = box.isDeleted();
	long ownerUserId = box.getOwnerId();

	gen.writeObjectFieldStart("attributes");

	gen.writeStringField("name", name);
	gen.writeBooleanField("private", isPrivate);
	gen.writeStringField("type", type);
	gen.writeStringField("passwordPattern", passwordPattern);
	gen.writeNumberField("ownerUserId", ownerUserId);
	gen.writeBooleanField("deleted", isDeleted);

	gen.writeEndObject();
    }

    private void writeUsers(JsonGenerator gen, String adminGroupDN, String userIdAttribute) throws LDAPException,
	    IOException, JsonGenerationException, JsonMappingException {

	// Both start as null so that the finally block can tell whether connect or the cursor was ever
	// reached.
	EntityCursor<User> cursor = null;
	LDAPConnection conn = null;
	try {
	    conn = connectionProvider.connect();
	    // The GUID attribute is chosen once per export from the detected server type, not per
	    // user.
	    String guidAttributeName = getGUIDAttributeName(conn);

	    // Member DNs are lowercased so that they match getDnLower below.
	    Set<String> admins = readGroupMembers(conn, adminGroupDN);

	    cursor = dao.userById.entities();

	    gen.writeArrayFieldStart("users");
	    // Pretty printing is switched on after the "users" field starts, so output from here to
	    // the end of the document is indented.
	    gen.useDefaultPrettyPrinter();
	    objectMapper.enable(SerializationConfig.Feature.INDENT_OUTPUT);

	    DefaultPasswordManager<Long, Long, User> passwordManager = SafeServiceLocator.getInstance()
		    .getPasswordManager();

	    log.info("Exporting user records: ");
	    for (User user : cursor) {
		if (user.getId() != ROOT_USER_ID) {
		    // The session is set to this user's DN before the password-manager query that follows,
		    // so that query runs under this user.
		    Session.overrideSession(user.getDn(), null);
		    try {
			//exclude deleted users
			if (user.isDeleted()) {
			    log.info(user.getDn() + " is deleted => skipping user export");
			    continue;
			}
			
			// A user is exported if they have a non-default protection key or belong to the admin
			// group. Example: a user who is not an admin and still has the default key is logged
			// and skipped. A deleted user is skipped before this test.
			boolean hasAccessCode = !passwordManager.hasDefaultProtectionKey();
			boolean isSwbAdmin = admins.contains(user.getDnLower());
			if (hasAccessCode || isSwbAdmin) {
			    writeUser(gen, user, conn, userIdAttribute, guidAttributeName, admins);
			} else {
			    log.info(user.getDn()
				    + " no access code configured and is not a SWB admin => skipping user export");
			}
		    } catch (InvalidCurrentUserException e) {
			log.error(user.getDn() + " error checking access code: " + e.getMessage()
				+ " => skipping user export");
		    }
		}
	    }
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	    closeLDAPNoException(conn);
	}
	// The array is closed only after the finally block, so an exception in the loop leaves it
	// open.
	gen.writeEndArray();
    }

    /**
     * Detects the LDAP server type from the vendor attributes of the rootDSE.
     */
    public static LDAP.ServerType detectServerType(LDAPConnection conn) throws LDAPException {
	// OTHER is kept when neither vendor test matches.
	LDAP.ServerType ret = LDAP.ServerType.OTHER;

	/* Query rootDSE to detect product vendor */
	String attrs[] = { "vendorVersion", "forestFunctionality" };
	// The empty DN reads the rootDSE, requesting only the two attributes tested below.
	LDAPEntry rootDSE = conn.read("", attrs);

	String vendorVersion = LDAP.getOptional(rootDSE, "vendorVersion");
	// The vendor check comes first and is case-insensitive. For example, a vendorVersion
	// containing "eDirectory" yields EDIR. AD is chosen only when the vendor check fails and
	// forestFunctionality is present.
	if (vendorVersion != null && (vendorVersion.toLowerCase().contains("edirectory") || vendorVersion
		.toLowerCase().contains("novell") || vendorVersion.toLowerCase().contains("netiq"))) {
	    ret = LDAP.ServerType.EDIR;
	} else {
	    String forestFunctionality = LDAP.getOptional(rootDSE, "forestFunctionality");
	    if (forestFunctionality != null) {
		ret = LDAP.ServerType.AD;
	    }
	}

	return ret;
    }

    private String getGUIDAttributeName(LDAPConnection conn) throws LDAPException {
	String guidAttributeName = "entryUUID";
	LDAP.ServerType ldapType = detectServerType(conn);

	// EDIR maps to "GUID", AD maps to "objectGUID", and anything else maps to "entryUUID".
	switch (ldapType) {
	case EDIR:
	    guidAttributeName = "GUID";
	    break;
	case AD:
	    guidAttributeName = "objectGUID";
	    break;
	default:
	    guidAttributeName = "entryUUID";
	    break;
	}
	return guidAttributeName;
    }

    protected void writeUser(JsonGenerator gen, User usr, LDAPConnection conn, String userIdAttribute,
	    String guidAttributeName, Set<String> admins) throws JsonGenerationException, JsonMappingException,
	    IOException {

	String dn = usr.getDnLower();

	try {
	    log.info(dn + " exporting...");
	    String uuid = null;
	    // The binary GUID is hex-encoded. If it cannot be read, the user is still exported with
	    // uuid left null.
	    byte[] uuidBytes = UserManagementResource.readBinaryAttribute(conn, dn, guidAttributeName);
	    if (uuidBytes != null) {
		uuid = Hex.encode(uuidBytes);
	    } else {
		log.warn("Error reading UUID attribute '" + guidAttributeName + "' for user '" + dn + "'!");
	    }

	    String username = UserManagementResource.readStringAttribute(conn, dn, userIdAttribute);
	    String publicKey = usr.getPublicKey();
	    String privateKey = usr.getPrivateKey();
	    // The safeboxAdmin flag is taken from the user's autogroup setting. The swbAdmin flag
	    // comes from membership in the LDAP admin group.
	    boolean safeboxAdmin = usr.isAutogroup();
	    boolean swbAdmin = admins.contains(dn);

	    gen.writeStartObject();
	    gen.writeNumberField("id", usr.getId());
	    gen.writeStringField("dn", dn);
	    gen.writeStringField("uuid", uuid);
	    gen.writeStringField("username", username);
	    gen.writeBooleanField("swbAdmin", swbAdmin);
	    gen.writeBooleanField("safeboxAdmin", safeboxAdmin);
	    gen.writeStringField("publicKey", publicKey);
	    gen.writeStringField("privateKey", privateKey);
	    gen.writeEndObject();

	    log.info(dn + " successfully exported as '" + username + "'");

	} catch (LDAPException e) {
	    log.error(dn + " error reading user attributes! (" + e.getMessage() + ") => skipping user export", e);
	}
    }

    private Set<String> readGroupMembers(LDAPConnection conn, String groupDN) throws LDAPException {
	Set<String> memberSet = new HashSet<String>(100);

	// A failure to read the group entry throws LDAPException, which propagates out of writeUsers
	// and export.
	LDAPEntry entry = conn.read(groupDN);

	LDAPAttribute memberAttr = entry.getAttribute("member");
	// With no member attribute or no values, the empty set is returned, so no user counts as an
	// admin.
	if (memberAttr != null) {
	    String[] members = memberAttr.getStringValueArray();
	    if (members != null) {
		for (String dn : members) {
		    memberSet.add(dn.toLowerCase());
		}
		return memberSet;
	    }
	}

	return memberSet;
    }

    private void closeLDAPNoException(LDAPConnection conn) {
	try {
	    if (conn != null) {
		// Disconnect errors are swallowed so that they cannot replace an exception already thrown
		// from writeUsers.
		conn.disconnect();
	    }
	} catch (LDAPException e) {
	    //ignore
	}
    }

    public Messages getMessages() {
	return messages;
    }

}
