/*
 * Exercises the access rules of the safe box tree end to end. Each test builds the same set of
 * users, creates groups and safe boxes under a chosen session, then checks two things per user:
 * the ACL value that user gets, and whether that user can actually decrypt a stored password.
 * Session.overrideSession decides who acts, and the assertRead and assertInvalidRead helpers
 * switch it as a side effect, so the session after a helper call is the one that helper last set.
 * Long.MAX_VALUE is passed as the parent of top-level boxes and is checked as a box id in
 * checkUserPerms, so it serves as the root here. The tests cover public and private groups, grants
 * and revokes reaching down the tree, changes to the private flag, moving a box between groups,
 * and sibling name conflicts.
 */
package cz.drabevex.passwords.model;

import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.passwords.core.ex.InvalidGroupException;
import cz.drabevex.passwords.manager.DefaultPasswordManager;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.safe.berkleydb.DataAccessException;
import cz.drabevex.safe.model.Account;
import cz.drabevex.safe.model.ObjectPermissions;
import cz.drabevex.safe.model.SafeBox;
import cz.drabevex.safe.model.SafeBox.SafeBoxType;
import cz.drabevex.safe.model.User;
import cz.drabevex.safe.service.ACLService;
import cz.drabevex.safe.service.AccessDeniedExeption;
import cz.drabevex.safe.service.AccountService;
import cz.drabevex.safe.service.SafeBoxService;
import cz.drabevex.safe.service.UserService;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.junit.Assert;
import org.junit.Test;

/**
 * Every service comes from the inherited locator. All tests start with prepareUsers, so a change
 * to user setup shifts the expected ACL values in every test below.
 */
public class SafeBoxTreeTest extends ModelAccessorTest {

    private static final String CN_USER1_O_ORG = "cn=user1,o=org";
    /**
     * The value mixes ASCII letters with many non-ASCII letters written as Unicode escapes. Each
     * round trip through changePassword and getDecryptedPassword therefore also checks that such
     * characters come back unchanged.
     */
    private static final String TEST_PASSWORD = "TESTTESTtestTEST\u0161\u00e9\u010d\u00ed\u00e1\u011b\u00e9\u00ed\u0159\u00e1\u00ed\u0161\u0159\u00e1\u00e9\u011b\u0161\u00e1\u0159\u00e9\u00ed\u011b\u0161\u00fd\u00e9\u00ed\u017e\u00fd\u00e1\u00ed\u0159\u00fd\u00e1\u0159\u017e\u00e1\u0161\u010d\u00fd";
    /**
     * The same code is passed to every key, save, grant and decrypt call for every user, so the
     * keys set in prepareUsers and the later decryptions all depend on this single value.
     */
    private static final String ACCESS_CODE = "XXXXXXX";
    private static final String CN_ADMIN_O_ORG = "cn=admin,o=org";
    private static final String CN_ADMIN2_O_ORG = "cn=admin2,o=org";
    private static final String CN_JDOE_O_ORG = "cn=jdoe,o=org";

    @Test
    public void testCreateSafeBoxAsAdminTreeTwoAdminsOneUser() throws GeneralSecurityException, IOException {
	SafeBoxService safeBoxService = locator.getSafeBoxService();
	ACLService aclService = locator.getAclService();
	UserService userService = locator.getUserService();
	AccountService accountService = locator.getAccountService();
	PasswordManager<Long, Long, User> passwordManager = locator.getPasswordManager();

	// prepareUsers leaves the session on jdoe, so the next line switches to admin before anything
	// is created.
	prepareUsers();

	Session.overrideSession(CN_ADMIN_O_ORG, null);
	long adminId = userService.getByDn(CN_ADMIN_O_ORG).getId();
	long admin2Id = userService.getByDn(CN_ADMIN2_O_ORG).getId();
	long jdoeId = userService.getByDn(CN_JDOE_O_ORG).getId();

	// A public group at the root. Admin and admin2 get full rights and jdoe gets none, which
	// matches the root ACLs that checkUserPerms verifies.
	SafeBox safeBoxGroup = new SafeBox("container", null, adminId, false, Long.MAX_VALUE, SafeBoxType.GROUP);
	safeBoxService.saveGroupFromUI(safeBoxGroup, ACCESS_CODE);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, adminId, safeBoxGroup);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, admin2Id, safeBoxGroup);
	assertPermissions(ObjectPermissions.NONE, aclService, jdoeId, safeBoxGroup);

	// The parent id is read from the group after the group has been saved. The child is stored
	// with the same saveGroupFromUI call and only the type differs.
	SafeBox safeBox = new SafeBox("safebox", null, adminId, false, safeBoxGroup.getId(), SafeBoxType.REGULAR);
	safeBoxService.saveGroupFromUI(safeBox, ACCESS_CODE);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, adminId, safeBox);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, admin2Id, safeBox);
	assertPermissions(ObjectPermissions.NONE, aclService, jdoeId, safeBox);

	Account account = new Account("test", safeBox.getId());

	// changePassword uses account.getId() and so is called after save. The password is encrypted
	// in admin's session, which is still in force.
	accountService.save(account);
	accountService.changePassword(account.getId(), TEST_PASSWORD, ACCESS_CODE);

	// Access is proven by decryption, not only by the ACL. Admin and admin2 recover TEST_PASSWORD,
	// and jdoe's attempt must raise InvalidGroupException.
	assertRead(CN_ADMIN_O_ORG, accountService, passwordManager, account);
	assertRead(CN_ADMIN2_O_ORG, accountService, passwordManager, account);
	assertInvalidRead(CN_JDOE_O_ORG, accountService, passwordManager, account);
    }

    /**
     * Compares the raw ACL value of one user on one box with perms. Despite the parameter name,
     * any user id can be checked; tests also pass jdoe and user1 ids.
     */
    protected void assertPermissions(long perms, ACLService aclService, long adminId, SafeBox safeBox) {
	Assert.assertEquals(perms, aclService.safeBoxAcl(adminId, safeBox.getId()).getAcl());
    }

    @Test
    public void testCreatePrivateSafeBoxAsAdminTreeTwoAdminsOneUser() throws GeneralSecurityException, IOException {
	SafeBoxService safeBoxService = locator.getSafeBoxService();
	ACLService aclService = locator.getAclService();
	UserService userService = locator.getUserService();
	AccountService accountService = locator.getAccountService();
	PasswordManager<Long, Long, User> passwordManager = locator.getPasswordManager();

	prepareUsers();

	Session.overrideSession(CN_ADMIN_O_ORG, null);
	long adminId = userService.getByDn(CN_ADMIN_O_ORG).getId();
	long admin2Id = userService.getByDn(CN_ADMIN2_O_ORG).getId();
	long jdoeId = userService.getByDn(CN_JDOE_O_ORG).getId();

	// The private flag is true here. Only the creating admin keeps full rights, and admin2 drops
	// to NONE even though admin2 has full rights at the root.
	SafeBox safeBoxGroup = new SafeBox("container", null, adminId, true, Long.MAX_VALUE, SafeBoxType.GROUP);
	safeBoxService.saveGroupFromUI(safeBoxGroup, ACCESS_CODE);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, adminId, safeBoxGroup);
	assertPermissions(ObjectPermissions.NONE, aclService, admin2Id, safeBoxGroup);
	assertPermissions(ObjectPermissions.NONE, aclService, jdoeId, safeBoxGroup);

	// The child's own private flag is false, yet admin2 still gets NONE on it. A private group
	// therefore restricts the boxes below it.
	SafeBox safeBox = new SafeBox("safebox", null, adminId, false, safeBoxGroup.getId(), SafeBoxType.REGULAR);
	safeBoxService.saveGroupFromUI(safeBox, ACCESS_CODE);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, adminId, safeBox);
	assertPermissions(ObjectPermissions.NONE, aclService, admin2Id, safeBox);
	assertPermissions(ObjectPermissions.NONE, aclService, jdoeId, safeBox);

	Account account = new Account("test", safeBox.getId());

	accountService.save(account);
	accountService.changePassword(account.getId(), TEST_PASSWORD, ACCESS_CODE);

	assertRead(CN_ADMIN_O_ORG, accountService, passwordManager, account);
	// Admin2 cannot decrypt even though admin2 has full rights at the root, which matches the NONE
	// asserted on the box.
	assertInvalidRead(CN_ADMIN2_O_ORG, accountService, passwordManager, account);
	assertInvalidRead(CN_JDOE_O_ORG, accountService, passwordManager, account);
    }

    @Test
    public void testCreatePrivateSafeBoxAsJdoeTreeTwoAdminsOneUser() throws GeneralSecurityException, IOException {
	SafeBoxService safeBoxService = locator.getSafeBoxService();
	ACLService aclService = locator.getAclService();
	UserService userService = locator.getUserService();
	AccountService accountService = locator.getAccountService();
	PasswordManager<Long, Long, User> passwordManager = locator.getPasswordManager();

	prepareUsers();

	// The session is jdoe's, so the group and box below are created by jdoe.
	Session.overrideSession(CN_JDOE_O_ORG, null);
	long adminId = userService.getByDn(CN_ADMIN_O_ORG).getId();
	long admin2Id = userService.getByDn(CN_ADMIN2_O_ORG).getId();
	long jdoeId = userService.getByDn(CN_JDOE_O_ORG).getId();

	// A private group made by jdoe gives both admins NONE. Their full rights at the root do not
	// reach into another user's private group.
	SafeBox safeBoxGroup = new SafeBox("container", null, jdoeId, true, Long.MAX_VALUE, SafeBoxType.GROUP);
	safeBoxService.saveGroupFromUI(safeBoxGroup, ACCESS_CODE);
	assertPermissions(ObjectPermissions.NONE, aclService, adminId, safeBoxGroup);
	assertPermissions(ObjectPermissions.NONE, aclService, admin2Id, safeBoxGroup);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, jdoeId, safeBoxGroup);

	SafeBox safeBox = new SafeBox("safebox", null, jdoeId, false, safeBoxGroup.getId(), SafeBoxType.REGULAR);
	safeBoxService.saveGroupFromUI(safeBox, ACCESS_CODE);
	assertPermissions(ObjectPermissions.NONE, aclService, adminId, safeBox);
	assertPermissions(ObjectPermissions.NONE, aclService, admin2Id, safeBox);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, jdoeId, safeBox);

	Account account = new Account("test", safeBox.getId());

	accountService.save(account);
	accountService.changePassword(account.getId(), TEST_PASSWORD, ACCESS_CODE);

	assertRead(CN_JDOE_O_ORG, accountService, passwordManager, account);
	// Both admins fail to read, while jdoe, the only user with rights, reads successfully.
	assertInvalidRead(CN_ADMIN_O_ORG, accountService, passwordManager, account);
	assertInvalidRead(CN_ADMIN2_O_ORG, accountService, passwordManager, account);
    }

    @Test
    public void testCreateSafeBoxAsJdoeTreeTwoAdminsOneUser() throws GeneralSecurityException, IOException {
	SafeBoxService safeBoxService = locator.getSafeBoxService();
	ACLService aclService = locator.getAclService();
	UserService userService = locator.getUserService();
	AccountService accountService = locator.getAccountService();
	PasswordManager<Long, Long, User> passwordManager = locator.getPasswordManager();

	prepareUsers();

	Session.overrideSession(CN_JDOE_O_ORG, null);
	long adminId = userService.getByDn(CN_ADMIN_O_ORG).getId();
	long admin2Id = userService.getByDn(CN_ADMIN2_O_ORG).getId();
	long jdoeId = userService.getByDn(CN_JDOE_O_ORG).getId();

	// A public group created by jdoe gives all three users full rights. This includes jdoe, who
	// has NONE at the root according to checkUserPerms.
	SafeBox safeBoxGroup = new SafeBox("container", null, jdoeId, false, Long.MAX_VALUE, SafeBoxType.GROUP);
	safeBoxService.saveGroupFromUI(safeBoxGroup, ACCESS_CODE);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, adminId, safeBoxGroup);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, admin2Id, safeBoxGroup);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, jdoeId, safeBoxGroup);

	SafeBox safeBox = new SafeBox("safebox", null, jdoeId, false, safeBoxGroup.getId(), SafeBoxType.REGULAR);
	safeBoxService.saveGroupFromUI(safeBox, ACCESS_CODE);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, adminId, safeBox);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, admin2Id, safeBox);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, jdoeId, safeBox);

	Account account = new Account("test", safeBox.getId());

	accountService.save(account);
	accountService.changePassword(account.getId(), TEST_PASSWORD, ACCESS_CODE);

	// With the group public, all three users decrypt the same password.
	assertRead(CN_ADMIN_O_ORG, accountService, passwordManager, account);
	assertRead(CN_ADMIN2_O_ORG, accountService, passwordManager, account);
	assertRead(CN_JDOE_O_ORG, accountService, passwordManager, account);
    }

    /**
     * Builds the users shared by every test and leaves the session on jdoe. Admin comes from
     * initFirstUser under admin's session. Admin2, with autogroup set, is saved in admin's
     * session. Jdoe is saved in admin2's session, because the switch at the admin2 step is still
     * in force.
     */
    private void prepareUsers() throws GeneralSecurityException {
	UserService userService = locator.getUserService();
	DefaultPasswordManager<Long, Long, User> passwordManager = locator.getPasswordManager();

	Session.overrideSession(CN_ADMIN_O_ORG, null);
	userService.initFirstUser(ACCESS_CODE);

	User admin2 = new User(CN_ADMIN2_O_ORG);
	// This flag is the only setup difference between admin2 and jdoe. checkUserPerms then expects
	// full root rights for admin2 and none for jdoe.
	admin2.setAutogroup(true);
	userService.saveUserFromUI(admin2, ACCESS_CODE);
	// changeProtectionKey takes no user argument, so switching the session first decides whose key
	// it sets. Each new user's key is set with ACCESS_CODE.
	Session.overrideSession(CN_ADMIN2_O_ORG, null);
	passwordManager.changeProtectionKey(passwordManager.getNewUserProtectionKey(), ACCESS_CODE);

	User user = new User(CN_JDOE_O_ORG);
	// Saved while admin2's session from the previous step is still active.
	userService.saveUserFromUI(user, ACCESS_CODE);
	Session.overrideSession(CN_JDOE_O_ORG, null);
	passwordManager.changeProtectionKey(passwordManager.getNewUserProtectionKey(), ACCESS_CODE);

	// Confirms the starting root ACLs before any test builds its tree on them.
	checkUserPerms();
    }

    @Test
    public void testCreatePrivateSafeBoxAsJdoeTreeTwoAdminsOneUserThenAddAdminUsers() throws GeneralSecurityException, IOException {
	SafeBoxService safeBoxService = locator.getSafeBoxService();
	ACLService aclService = locator.getAclService();
	UserService userService = locator.getUserService();
	AccountService accountService = locator.getAccountService();
	PasswordManager<Long, Long, User> passwordManager = locator.getPasswordManager();

	prepareUsers();

	Session.overrideSession(CN_JDOE_O_ORG, null);
	long adminId = userService.getByDn(CN_ADMIN_O_ORG).getId();
	long admin2Id = userService.getByDn(CN_ADMIN2_O_ORG).getId();
	long jdoeId = userService.getByDn(CN_JDOE_O_ORG).getId();

	// A private group by jdoe, so both admins start with NONE on it and on every box placed under
	// it.
	SafeBox safeBoxGroup = new SafeBox("container", null, jdoeId, true, Long.MAX_VALUE, SafeBoxType.GROUP);
	safeBoxService.saveGroupFromUI(safeBoxGroup, ACCESS_CODE);
	assertPermissions(ObjectPermissions.NONE, aclService, adminId, safeBoxGroup);
	assertPermissions(ObjectPermissions.NONE, aclService, admin2Id, safeBoxGroup);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, jdoeId, safeBoxGroup);

	SafeBox safeBox1 = new SafeBox("safebox1", null, jdoeId, false, safeBoxGroup.getId(), SafeBoxType.REGULAR);
	safeBoxService.saveGroupFromUI(safeBox1, ACCESS_CODE);
	assertPermissions(ObjectPermissions.NONE, aclService, adminId, safeBox1);
	assertPermissions(ObjectPermissions.NONE, aclService, admin2Id, safeBox1);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, jdoeId, safeBox1);

	SafeBox safeBox2 = new SafeBox("safebox2", null, jdoeId, false, safeBoxGroup.getId(), SafeBoxType.REGULAR);
	safeBoxService.saveGroupFromUI(safeBox2, ACCESS_CODE);
	assertPermissions(ObjectPermissions.NONE, aclService, adminId, safeBox2);
	assertPermissions(ObjectPermissions.NONE, aclService, admin2Id, safeBox2);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, jdoeId, safeBox2);

	Account account1 = new Account("test1", safeBox1.getId());

	accountService.save(account1);
	accountService.changePassword(account1.getId(), TEST_PASSWORD, ACCESS_CODE);

	// Like account1, account2 is placed in safeBox1, so both accounts live in the same box and
	// safeBox2 holds none.
	Account account2 = new Account("test2", safeBox1.getId());

	accountService.save(account2);
	accountService.changePassword(account2.getId(), TEST_PASSWORD, ACCESS_CODE);

	assertRead(CN_JDOE_O_ORG, accountService, passwordManager, account1);
	assertRead(CN_JDOE_O_ORG, accountService, passwordManager, account2);

	// Without grants, neither admin can decrypt either account, matching the NONE values asserted
	// above.
	assertInvalidRead(CN_ADMIN2_O_ORG, accountService, passwordManager, account1);
	assertInvalidRead(CN_ADMIN2_O_ORG, accountService, passwordManager, account2);

	assertInvalidRead(CN_ADMIN_O_ORG, accountService, passwordManager, account1);
	assertInvalidRead(CN_ADMIN_O_ORG, accountService, passwordManager, account2);

	// *******invoke with jdoe user *******
	Session.overrideSession(CN_JDOE_O_ORG, null);
	// jdoe grants admin READ on the group. The group then shows READ for admin, and admin can
	// decrypt both accounts in safeBox1, so a grant on a group reaches the boxes below it.
	aclService.setPermissions(adminId, safeBoxGroup.getId(), jdoeId, ACCESS_CODE, new ObjectPermissions(ObjectPermissions.READ), false);
	assertPermissions(ObjectPermissions.READ, aclService, adminId, safeBoxGroup);
	assertRead(CN_ADMIN_O_ORG, accountService, passwordManager, account1);
	assertRead(CN_ADMIN_O_ORG, accountService, passwordManager, account2);

	// *******invoke with jdoe user *******
	Session.overrideSession(CN_JDOE_O_ORG, null);
	// This grant is on the box itself, not the group. READ on safeBox1 alone is enough for admin2
	// to read account1 there, while admin2 still has no grant on the group.
	aclService.setPermissions(admin2Id, safeBox1.getId(), jdoeId, ACCESS_CODE, new ObjectPermissions(ObjectPermissions.READ), false);
	assertPermissions(ObjectPermissions.READ, aclService, admin2Id, safeBox1);
	assertRead(CN_ADMIN2_O_ORG, accountService, passwordManager, account1);

	// *******invoke with jdoe user *******
	Session.overrideSession(CN_JDOE_O_ORG, null);
	// Setting admin to NONE directly on safeBox1 is expected to throw DataAccessException. At this
	// point admin's READ there came from the group grant at the earlier step, and the revoke that
	// succeeds is the one on the group just below.
	boolean ex = false;
	try {
	    aclService.setPermissions(adminId, safeBox1.getId(), jdoeId, ACCESS_CODE, new ObjectPermissions(ObjectPermissions.NONE), false);
	} catch (DataAccessException e) {
	    ex = true;
	}
	Assert.assertEquals(true, ex);

	// Revoking on the group takes away admin's access to both accounts in safeBox1, which the next
	// two checks confirm.
	aclService.setPermissions(adminId, safeBoxGroup.getId(), jdoeId, ACCESS_CODE, new ObjectPermissions(ObjectPermissions.NONE), false);

	assertInvalidRead(CN_ADMIN_O_ORG, accountService, passwordManager, account1);
	assertInvalidRead(CN_ADMIN_O_ORG, accountService, passwordManager, account2);

	// *******invoke with jdoe user *******
	Session.overrideSession(CN_JDOE_O_ORG, null);
	// READ is granted on the group again before safeBox3 exists, so the next steps show how a
	// grant treats boxes added later.
	aclService.setPermissions(adminId, safeBoxGroup.getId(), jdoeId, ACCESS_CODE, new ObjectPermissions(ObjectPermissions.READ), false);

	// safeBox3 is created after the grant and still shows READ for admin, so group grants also
	// cover boxes added afterwards.
	SafeBox safeBox3 = new SafeBox("safebox3", null, jdoeId, false, safeBoxGroup.getId(), SafeBoxType.REGULAR);
	safeBoxService.saveGroupFromUI(safeBox3, ACCESS_CODE);

	// account3 also goes into safeBox1, and admin reads it through the restored group grant.
	Account account3 = new Account("test3", safeBox1.getId());

	accountService.save(account3);
	accountService.changePassword(account3.getId(), TEST_PASSWORD, ACCESS_CODE);

	assertPermissions(ObjectPermissions.READ, aclService, adminId, safeBoxGroup);
	assertRead(CN_ADMIN_O_ORG, accountService, passwordManager, account1);
	assertRead(CN_ADMIN_O_ORG, accountService, passwordManager, account2);
	assertPermissions(ObjectPermissions.READ, aclService, adminId, safeBox3);
	assertRead(CN_ADMIN_O_ORG, accountService, passwordManager, account3);
    }

    @Test
    public void testChangeSafeboxPrivateFlagFromPublicToPrivate() throws GeneralSecurityException, AccessDeniedExeption, IOException {
	SafeBoxService safeBoxService = locator.getSafeBoxService();
	ACLService aclService = locator.getAclService();
	UserService userService = locator.getUserService();
	AccountService accountService = locator.getAccountService();
	PasswordManager<Long, Long, User> passwordManager = locator.getPasswordManager();

	prepareUsers();

	// prepareUsers left the session on jdoe, so these id lookups run as jdoe.
	long adminId = userService.getByDn(CN_ADMIN_O_ORG).getId();
	long admin2Id = userService.getByDn(CN_ADMIN2_O_ORG).getId();
	long jdoeId = userService.getByDn(CN_JDOE_O_ORG).getId();

	Session.overrideSession(CN_JDOE_O_ORG, null);
	// A public top-level box made by jdoe gives all three users full rights, the same result as
	// the public group test.
	SafeBox safeBox1 = new SafeBox("safeBox1", null, jdoeId, false, Long.MAX_VALUE, SafeBoxType.REGULAR);
	safeBoxService.saveGroupFromUI(safeBox1, ACCESS_CODE);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, adminId, safeBox1);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, admin2Id, safeBox1);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, jdoeId, safeBox1);

	Account account1 = new Account("test1", safeBox1.getId());

	accountService.save(account1);
	accountService.changePassword(account1.getId(), TEST_PASSWORD, ACCESS_CODE);

	assertRead(CN_ADMIN_O_ORG, accountService, passwordManager, account1);
	assertRead(CN_ADMIN2_O_ORG, accountService, passwordManager, account1);
	assertRead(CN_JDOE_O_ORG, accountService, passwordManager, account1);

	// A new object carrying safeBox1's id, a new name, a second constructor argument and the
	// private flag now true. Saving it updates safeBox1 rather than adding a box.
	SafeBox safeBox1New = new SafeBox("safeBox1-update", "VVV", jdoeId, true, Long.MAX_VALUE, SafeBoxType.REGULAR);
	safeBox1New.setId(safeBox1.getId());
	safeBoxService.saveGroupFromUI(safeBox1New, ACCESS_CODE);

	// Turning the flag on leaves existing rights in place: both admins keep full access and can
	// still decrypt.
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, adminId, safeBox1);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, admin2Id, safeBox1);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, jdoeId, safeBox1);

	assertRead(CN_ADMIN_O_ORG, accountService, passwordManager, account1);
	assertRead(CN_ADMIN2_O_ORG, accountService, passwordManager, account1);
	assertRead(CN_JDOE_O_ORG, accountService, passwordManager, account1);

	// Defaultne existuji kvuli autogrupam prava
	aclService.setPermissions(admin2Id, safeBox1.getId(), jdoeId, ACCESS_CODE, new ObjectPermissions(ObjectPermissions.NONE), false);
	// Here the right is removed explicitly. After jdoe sets admin2 to NONE, admin2 can no longer
	// decrypt, while admin's and jdoe's rights were not touched.
	assertPermissions(ObjectPermissions.NONE, aclService, admin2Id, safeBox1);

	assertInvalidRead(CN_ADMIN2_O_ORG, accountService, passwordManager, account1);
    }

    @Test
    public void testChangeSafeboxPrivateFlagFromPrivateToPublic() throws GeneralSecurityException, AccessDeniedExeption, IOException {
	SafeBoxService safeBoxService = locator.getSafeBoxService();
	ACLService aclService = locator.getAclService();
	UserService userService = locator.getUserService();
	AccountService accountService = locator.getAccountService();
	PasswordManager<Long, Long, User> passwordManager = locator.getPasswordManager();

	prepareUsers();

	long adminId = userService.getByDn(CN_ADMIN_O_ORG).getId();
	long admin2Id = userService.getByDn(CN_ADMIN2_O_ORG).getId();
	long jdoeId = userService.getByDn(CN_JDOE_O_ORG).getId();

	Session.overrideSession(CN_JDOE_O_ORG, null);
	// A private top-level box by jdoe. Only jdoe has rights, and both admins get NONE.
	SafeBox safeBox1 = new SafeBox("safeBox1", null, jdoeId, true, Long.MAX_VALUE, SafeBoxType.REGULAR);
	safeBoxService.saveGroupFromUI(safeBox1, ACCESS_CODE);

	assertPermissions(ObjectPermissions.NONE, aclService, adminId, safeBox1);
	assertPermissions(ObjectPermissions.NONE, aclService, admin2Id, safeBox1);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, jdoeId, safeBox1);

	Account account1 = new Account("test1", safeBox1.getId());

	accountService.save(account1);
	accountService.changePassword(account1.getId(), TEST_PASSWORD, ACCESS_CODE);

	assertInvalidRead(CN_ADMIN_O_ORG, accountService, passwordManager, account1);
	assertInvalidRead(CN_ADMIN2_O_ORG, accountService, passwordManager, account1);
	assertRead(CN_JDOE_O_ORG, accountService, passwordManager, account1);

	// Clearing the private flag on the same id does change ACLs. Both admins go from NONE to full
	// rights and can now decrypt, unlike the public-to-private case, where nothing changed on its
	// own.
	SafeBox safeBox1New = new SafeBox("safeBox1-update", "VVV", jdoeId, false, Long.MAX_VALUE, SafeBoxType.REGULAR);
	safeBox1New.setId(safeBox1.getId());
	safeBoxService.saveGroupFromUI(safeBox1New, ACCESS_CODE);

	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, adminId, safeBox1);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, admin2Id, safeBox1);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, jdoeId, safeBox1);

	assertRead(CN_ADMIN_O_ORG, accountService, passwordManager, account1);
	assertRead(CN_ADMIN2_O_ORG, accountService, passwordManager, account1);
	assertRead(CN_JDOE_O_ORG, accountService, passwordManager, account1);
    }

    @Test
    public void testMoveSafeBox() throws GeneralSecurityException, AccessDeniedExeption, IOException {
	SafeBoxService safeBoxService = locator.getSafeBoxService();
	ACLService aclService = locator.getAclService();
	UserService userService = locator.getUserService();
	AccountService accountService = locator.getAccountService();
	// Typed as DefaultPasswordManager, the same type prepareUsers uses for the key calls repeated
	// below for user1.
	DefaultPasswordManager<Long, Long, User> passwordManager = locator.getPasswordManager();

	prepareUsers();

	// A fourth user is added after prepareUsers in jdoe's session. It is set up the same way:
	// save, switch to that user, then set their key.
	User user1 = new User(CN_USER1_O_ORG);
	userService.saveUserFromUI(user1, ACCESS_CODE);
	Session.overrideSession(CN_USER1_O_ORG, null);
	passwordManager.changeProtectionKey(passwordManager.getNewUserProtectionKey(), ACCESS_CODE);

	long adminId = userService.getByDn(CN_ADMIN_O_ORG).getId();
	long admin2Id = userService.getByDn(CN_ADMIN2_O_ORG).getId();
	long jdoeId = userService.getByDn(CN_JDOE_O_ORG).getId();
	long user1Id = userService.getByDn(CN_USER1_O_ORG).getId();

	Session.overrideSession(CN_ADMIN_O_ORG, null);
	// Both groups and the box pass jdoeId but are created in admin's session. Jdoe still has NONE
	// on safeBox1 below, so that argument by itself gives jdoe no rights here.
	SafeBox safeBoxGroup = new SafeBox("safebox group", null, jdoeId, false, Long.MAX_VALUE, SafeBoxType.GROUP);
	safeBoxService.saveGroupFromUI(safeBoxGroup, ACCESS_CODE);

	SafeBox initialGroup = new SafeBox("initial ", null, jdoeId, false, Long.MAX_VALUE, SafeBoxType.GROUP);
	safeBoxService.saveGroupFromUI(initialGroup, ACCESS_CODE);

	SafeBox safeBox1 = new SafeBox("safeBox1", null, jdoeId, false, initialGroup.getId(), SafeBoxType.REGULAR);
	safeBoxService.saveGroupFromUI(safeBox1, ACCESS_CODE);

	// user1 gets READ on the initial group, which appears as READ on safeBox1 below it.
	aclService.setPermissions(user1Id, initialGroup.getId(), adminId, ACCESS_CODE, new ObjectPermissions(ObjectPermissions.READ), false);

	Account account1 = new Account("test1", safeBox1.getId());
	accountService.save(account1);
	accountService.changePassword(account1.getId(), TEST_PASSWORD, ACCESS_CODE);

	// Before the move, user1 can read through the initial group and jdoe cannot, while both admins
	// have full rights.
	assertPermissions(ObjectPermissions.NONE, aclService, jdoeId, safeBox1);
	assertPermissions(ObjectPermissions.READ, aclService, user1Id, safeBox1);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, adminId, safeBox1);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, admin2Id, safeBox1);

	assertInvalidRead(CN_JDOE_O_ORG, accountService, passwordManager, account1);
	assertRead(CN_USER1_O_ORG, accountService, passwordManager, account1);
	assertRead(CN_ADMIN_O_ORG, accountService, passwordManager, account1);
	assertRead(CN_ADMIN2_O_ORG, accountService, passwordManager, account1);

	// This grant runs in admin2's session, the one left by the last assertRead, not in admin's
	// session.
	aclService.setPermissions(jdoeId, safeBoxGroup.getId(), adminId, ACCESS_CODE, new ObjectPermissions(ObjectPermissions.READ), false);
	// Moving the box swaps the inherited rights. safeBox1 now carries jdoe's READ from the new
	// group and has lost user1's READ from the old one, while admin and admin2 keep full rights.
	safeBoxService.moveSafeBox(safeBox1.getId(), safeBoxGroup.getId(), ACCESS_CODE);

	assertPermissions(ObjectPermissions.READ, aclService, jdoeId, safeBox1);
	assertPermissions(ObjectPermissions.NONE, aclService, user1Id, safeBox1);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, adminId, safeBox1);
	assertPermissions(ObjectPermissions.FULL_PERMISSIONS, aclService, admin2Id, safeBox1);

	// The decryption results follow the new ACLs: jdoe can read and user1 no longer can.
	assertRead(CN_JDOE_O_ORG, accountService, passwordManager, account1);
	assertInvalidRead(CN_USER1_O_ORG, accountService, passwordManager, account1);
	assertRead(CN_ADMIN_O_ORG, accountService, passwordManager, account1);
	assertRead(CN_ADMIN2_O_ORG, accountService, passwordManager, account1);
    }

    @Test
    public void testNameConfilict() throws Exception {
	SafeBoxService safeBoxService = locator.getSafeBoxService();
	locator.getAclService();
	UserService userService = locator.getUserService();
	locator.getAccountService();
	DefaultPasswordManager<Long, Long, User> passwordManager = locator.getPasswordManager();

	prepareUsers();

	User user1 = new User(CN_USER1_O_ORG);
	userService.saveUserFromUI(user1, ACCESS_CODE);
	Session.overrideSession(CN_USER1_O_ORG, null);
	passwordManager.changeProtectionKey(passwordManager.getNewUserProtectionKey(), ACCESS_CODE);

	long adminId = userService.getByDn(CN_ADMIN_O_ORG).getId();
	userService.getByDn(CN_ADMIN2_O_ORG).getId();
	long jdoeId = userService.getByDn(CN_JDOE_O_ORG).getId();
	userService.getByDn(CN_USER1_O_ORG).getId();

	// Groups A and B are created at the root in admin's session for the conflict checks that
	// follow.
	Session.overrideSession(CN_ADMIN_O_ORG, null);
	SafeBox groupA = new SafeBox("A", null, adminId, false, Long.MAX_VALUE, SafeBoxType.GROUP);
	safeBoxService.saveGroupFromUI(groupA, ACCESS_CODE);

	SafeBox groupB = new SafeBox("B", null, adminId, false, Long.MAX_VALUE, SafeBoxType.GROUP);
	safeBoxService.saveGroupFromUI(groupB, ACCESS_CODE);

	// root
	Assert.assertEquals(true, safeBoxService.isNameConflict(new SafeBox("A", null, adminId, false, Long.MAX_VALUE, SafeBoxType.GROUP)));
	// At the root, a public name clashes whatever the user id or type. "A" by jdoe and "A" as a
	// REGULAR box both conflict with group A.
	Assert.assertEquals(true, safeBoxService.isNameConflict(new SafeBox("A", null, jdoeId, false, Long.MAX_VALUE, SafeBoxType.GROUP)));
	Assert.assertEquals(true, safeBoxService.isNameConflict(new SafeBox("B", null, adminId, false, Long.MAX_VALUE, SafeBoxType.GROUP)));
	Assert.assertEquals(true, safeBoxService.isNameConflict(new SafeBox("A", null, adminId, false, Long.MAX_VALUE, SafeBoxType.REGULAR)));

	// children
	SafeBox bChild = new SafeBox("Bchild", null, adminId, false, groupB.getId(), SafeBoxType.REGULAR);
	safeBoxService.saveGroupFromUI(bChild, ACCESS_CODE);

	// Under a parent, names are only compared among siblings. "Bchild" under B conflicts, while
	// the same name under A does not.
	Assert.assertEquals(true, safeBoxService.isNameConflict(new SafeBox("Bchild", null, adminId, false, groupB.getId(), SafeBoxType.REGULAR)));
	Assert.assertEquals(false, safeBoxService.isNameConflict(new SafeBox("Bchild", null, adminId, false, groupA.getId(), SafeBoxType.REGULAR)));

	// A private "Bchild" does not clash with the existing public "Bchild", so private and public
	// names are checked separately.
	Assert.assertEquals(false, safeBoxService.isNameConflict(new SafeBox("Bchild", null, adminId, true, groupB.getId(), SafeBoxType.REGULAR)));
	SafeBox bPrivateChild = new SafeBox("Bchild", null, adminId, true, groupB.getId(), SafeBoxType.REGULAR);
	safeBoxService.saveGroupFromUI(bPrivateChild, ACCESS_CODE);

	// After admin saves a private "Bchild", another private one clashes for admin but not for
	// jdoe, so private names are kept per user id. A public "Bchild" from jdoe still clashes with
	// the existing public one.
	Assert.assertEquals(true, safeBoxService.isNameConflict(new SafeBox("Bchild", null, adminId, true, groupB.getId(), SafeBoxType.REGULAR)));
	Assert.assertEquals(false, safeBoxService.isNameConflict(new SafeBox("Bchild", null, jdoeId, true, groupB.getId(), SafeBoxType.REGULAR)));
	Assert.assertEquals(true, safeBoxService.isNameConflict(new SafeBox("Bchild", null, jdoeId, false, groupB.getId(), SafeBoxType.REGULAR)));
    }

    /**
     * Switches the session to dn and leaves it there, so later code in the calling test runs as
     * that user unless it switches back. Reads the account's newest password id and decrypts it
     * with ACCESS_CODE. The assertion needs TEST_PASSWORD exactly, and any
     * GeneralSecurityException propagates and fails the test.
     */
    protected void assertRead(String dn, AccountService accountService, PasswordManager<Long, Long, User> passwordManager, Account account2)
	    throws GeneralSecurityException {
	Session.overrideSession(dn, null);
	Assert.assertEquals(TEST_PASSWORD, passwordManager.getDecryptedPassword(accountService.getLastPasswordId(account2.getId()), ACCESS_CODE));
    }

    /**
     * Passes only when decryption throws InvalidGroupException. If the call returns normally, the
     * flag stays false and the assertion fails, and any other exception ends the test. Like
     * assertRead, it leaves the session on dn.
     */
    protected void assertInvalidRead(String dn, AccountService accountService, PasswordManager<Long, Long, User> passwordManager, Account account1)
	    throws GeneralSecurityException {
	boolean ex = false;
	try {
	    Session.overrideSession(dn, null);
	    passwordManager.getDecryptedPassword(accountService.getLastPasswordId(account1.getId()), ACCESS_CODE);
	} catch (InvalidGroupException e) {
	    ex = true;
	}
	Assert.assertEquals(true, ex);
    }

    /**
     * Checks the root id Long.MAX_VALUE right after the users are built. The first user and admin2
     * must have full rights and jdoe none, and many expected values in the tests build on this
     * starting point.
     */
    private void checkUserPerms() {
	ACLService aclService = locator.getAclService();
	UserService userService = locator.getUserService();
	Assert.assertEquals(ObjectPermissions.FULL_PERMISSIONS, aclService.safeBoxAcl(userService.getByDn(CN_ADMIN_O_ORG).getId(), Long.MAX_VALUE).getAcl());
	Assert.assertEquals(ObjectPermissions.FULL_PERMISSIONS, aclService.safeBoxAcl(userService.getByDn(CN_ADMIN2_O_ORG).getId(), Long.MAX_VALUE).getAcl());
	Assert.assertEquals(ObjectPermissions.NONE, aclService.safeBoxAcl(userService.getByDn(CN_JDOE_O_ORG).getId(), Long.MAX_VALUE).getAcl());
    }
}
