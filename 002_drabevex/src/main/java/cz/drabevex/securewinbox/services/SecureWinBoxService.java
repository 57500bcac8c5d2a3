/*
 * Runs user administration: saving, deleting, moving, enabling, notifying and inviting users, plus
 * the server start and stop hooks. Most admin-facing methods first require the acting user to be a
 * user admin and then check each target user's domain against that admin's manageable domain set;
 * the database work runs inside transaction tasks inherited from ServiceBase. Saving a user
 * spreads into usertags, external apps, root safe box permissions and, when the white admin flag
 * changes, white box permissions and keys. Invitations and reset-password tokens are tickets keyed
 * by the domain-qualified username, created through TicketService and mailed through
 * NotificationService. start builds two ban helpers from config and, on an empty database, creates
 * the system user, the root box and the admin user.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.manager.DecryptedUserKeyPair;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.api.NotifyEvent;
import cz.drabevex.securewinbox.api.ServerLifeCycle;
import cz.drabevex.securewinbox.beans.ActionPreviewData;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.beans.UserAndDomain;
import cz.drabevex.securewinbox.beans.UserInviteInfo;
import cz.drabevex.securewinbox.db.Transaction;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppNestedException;
import cz.drabevex.securewinbox.ex.AppRuntimeException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.ex.DomainInitializedUsersLimitException;
import cz.drabevex.securewinbox.ex.InvitationExpiredException;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.server.ws.SecureAnyBoxEventsManager;
import cz.drabevex.securewinbox.tickets.Ticket;
import cz.drabevex.securewinbox.tickets.TicketService;
import cz.drabevex.securewinbox.utils.BanHelper;
import cz.drabevex.securewinbox.utils.UserUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.jooq.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.FatalBeanException;

public class SecureWinBoxService extends ServiceBase implements ServerLifeCycle, UserManagementService {

    protected final static Logger log = LoggerFactory.getLogger(SecureWinBoxService.class);

    @Resource
    protected Config config;
    @Resource
    protected FilePathProvider filePathProvider;
    @Resource
    protected LicenseService licenseService;
    @Resource
    protected DomainService domainService;
    @Resource
    protected NotificationService notificationService;
    @Resource
    private TicketService ticketService;
    @Resource
    protected SecureAnyBoxEventsManager eventsManager;
    @Resource
    private EventPublisher events;
    @Resource
    protected PasswordManager<Integer, Integer, User> passwordManager;
    @Resource
    private BanService banService;
    @Resource
    protected ExtAppService extAppService;
    protected final UserService userService;
    protected final UsertagService usertagService;
    protected final BoxService boxService;
    @Resource
    protected WhiteBoxService whiteBoxService;
    @Resource
    protected PermissionService permissionService;
    @Resource
    protected BoxMetaService boxMetaService;

    /**
     * Both jOOQ configurations go to ServiceBase, which supplies the transaction(...) calls used
     * throughout this class.
     */
    public SecureWinBoxService(Configuration config, Configuration longTransactionConfig, UserService userService, UsertagService usertagService, BoxService boxService) {
        super(config, longTransactionConfig);
        this.userService = userService;
        this.usertagService = usertagService;
        this.boxService = boxService;
    }

    @Override
    public void saveUser(User user, Set<String> usertags) throws AppException {
        // The user being saved doubles as the key-pair owner with no key pair. This overload goes
        // straight to doSaveUser, so it skips the admin and domain checks in saveUserWithKeyPair.
        // A null extAppIds leaves external app links alone. try-with-resources closes the pair
        // after the save.
        try (DecryptedUserKeyPair<User> noUserKeyPair = new DecryptedUserKeyPair<>(user, null/*noKeyPair*/, null)) {
            doSaveUser(user, usertags, null, noUserKeyPair);
        }
    }

    @Override
    public void saveUser(User user, Set<String> usertags, DecryptedUserKeyPair<User> decryptedKeyPair) throws AppException {
        // Passes null extAppIds, so doSaveUser does not call updateUserExtApps. Access is checked
        // against the key pair's owner, who is the acting admin.
        saveUserWithKeyPair(user, usertags, null, decryptedKeyPair);
    }

    @Override
    public void saveUser(User user, Set<String> usertags, Set<String> extApplications, DecryptedUserKeyPair<User> decryptedKeyPair) throws AppException {
        // A null set becomes an empty list rather than null. Unlike the overload above, doSaveUser
        // therefore still calls updateUserExtApps, but with no ids.
        Collection<Integer> extAppIds = extApplications != null ? extAppService.extAppIds(extApplications) : Collections.EMPTY_LIST;
        saveUserWithKeyPair(user, usertags, extAppIds, decryptedKeyPair);
    }

    private void saveUserWithKeyPair(User user, Set<String> usertags, Collection<Integer> extAppIds, DecryptedUserKeyPair<User> decryptedKeyPair) throws AppException {
        // The acting admin is the key pair's owner, not the user being saved. The domain check
        // reads the domain currently set on the user object, so after moveUser has set the new
        // domain it tests the target domain.
        if (!SwbRole.isUserAdmin(decryptedKeyPair.getUser())) {
            throw new AccessDeniedException("Modification of user was denied");
        }
        Set<Integer> permittedDomains = domainService.manageableDomainSet(decryptedKeyPair.getUser());
        if (!permittedDomains.contains(user.getDomain())) {
            throw new AccessDeniedException("You do not have permissions to save user from domain '" + domainService.getDomainName(user.getDomain()) + "'");
        }
        doSaveUser(user, usertags, extAppIds, decryptedKeyPair);
    }

    private void doSaveUser(final User user, final Set<String> usertags, final Collection<Integer> extAppIds, final DecryptedUserKeyPair<User> decryptedKeyPair) throws AppException {
        transaction(new Transaction.ThrowingTask() {

            @Override
            public void run() throws AppException {
                // The ACL is adjusted before the save, and the SafeAdmin test comes first. For a
                // SafeAdmin, SHARE is added to the box ACL. For anyone else whose ACL already
                // allows sharing, the safebox admin flag is switched on.
                Permissions perms = Permissions.get(user.getBoxAcl());
                if (SwbRole.isSafeAdmin(user)) {
                    // add share permission to SafeAdmins
                    user.setBoxAcl(perms.plus(Permissions.SHARE).getAcl());
                } else if (perms.canShare()) {
                    //add safebox admin role automatically
                    user.setSafeboxAdmin(true);
                }
                // The stored row is read before save() overwrites it, so the white admin
                // comparison below sees the old flag. For a new user it is null and the white box
                // step is skipped.
                User origUser = userService.get(user.getId());
                userService.save(user);
                // A null usertags set resolves to an empty id set, which is still passed to
                // saveUsertags.
                Set<Integer> usertagIds = resolveUserTagIds(user.getDomain(), usertags);
                usertagService.saveUsertags(user.getId(), usertagIds, true);
                if (extAppIds != null) {
                    extAppService.updateUserExtApps(user, extAppIds);
                }
                // Runs after the user row is saved, so the permission grant works from the updated
                // box ACL.
                updatePermissions(user, decryptedKeyPair);
                // Runs only when the white admin flag actually flipped. Example: moveUser clears
                // the flag of a white admin, the old row says true and the new one false, so white
                // box permissions and keys are updated.
                if (origUser != null && SwbRole.isWhiteAdmin(origUser) != SwbRole.isWhiteAdmin(user)) {
                    updateWhiteBoxes(user);
                }
            }
        });

    }

    /**
     * A null set gives an empty set without querying. Otherwise names are resolved within the
     * given domain.
     */
    protected Set<Integer> resolveUserTagIds(Integer domainId, Set<String> usertags) {
        if (usertags != null) {
            return usertagService.readUsertagIds(domainId, usertags);
        }
        return Collections.EMPTY_SET;
    }

    /**
     * Does anything only in the enterprise edition. It lists the boxes the user can reach under
     * the root safe box before and after granting root permissions, then hands both lists to
     * boxMetaService to set default watching.
     */
    protected void updatePermissions(User user, DecryptedUserKeyPair<User> decryptedKeyPair) {
        if (licenseService.isEnterpriseEdition()) {
            Permissions perms = Permissions.get(user.getBoxAcl());
            List<Box> accessibleBefore = boxService.listByUser(user, boxService.getRootSafeBox(), true);
            permissionService.grantRootPerms(user, perms, decryptedKeyPair);
            List<Box> accessibleAfter = boxService.listByUser(user, boxService.getRootSafeBox(), true);
            boxMetaService.initializeDefaultRootWatching(accessibleBefore, accessibleAfter, user);
        }
    }

    /**
     * Refreshes white box status, then sets this admin's permissions on every other white user's
     * white box: SUPER while the admin still holds the role, NONE once it is gone.
     */
    protected void updateWhiteBoxes(User whiteAdmin) {
        userService.updateWhiteBoxesStatus(whiteAdmin);

        for (User whiteUser : userService.listWhiteUsers(whiteAdmin)) {
            if (!userService.sameUser(whiteUser, whiteAdmin)) {
                Box whitebox = whiteBoxService.getWhiteBox(whiteUser.getId());
                Permissions perms = SwbRole.isWhiteAdmin(whiteAdmin) ? Permissions.SUPER : Permissions.NONE;
                permissionService.setPerms(whiteAdmin, whitebox, perms);
            }
        }
        // check quorum and reset or remove whitebox keys
        if (userService.isOfficerCountBelowQuorum(whiteAdmin)) {
            // Falling below quorum resets the domain's white box keys. Otherwise only a user who
            // is no longer a white admin loses keys. A user who is still a white admin with quorum
            // met keeps them.
            whiteBoxService.resetWhiteBoxKeys(whiteAdmin.getDomain());
        } else if (!SwbRole.isWhiteAdmin(whiteAdmin)) {
            whiteBoxService.removeWhiteBoxKeys(whiteAdmin);
        }
    }

    @Override
    public void deleteUser(final User user, final User currentUser) {
        log.debug("delete user: {}", user);
        if (!SwbRole.isUserAdmin(currentUser)) {
            throw new AccessDeniedException("Deleting user was denied");
        }
        if (ValueUtil.isEqual(user.getId(), currentUser.getId())) {
            throw new AppRuntimeException("Current user cannot be deleted");
        }

        transaction(new Transaction.Task() {
            @Override
            public void run() {
                Set<Integer> permittedDomains = domainService.manageableDomainSet(currentUser);
                if (!permittedDomains.contains(user.getDomain())) {
                    throw new AccessDeniedException("You do not have permissions to delete user from the domain of user id " + user.getId());
                }
                if (userService.isAdmin(user)) {
                    throw new AppRuntimeException("Admin cannot be deleted");
                }
                log.debug("changing ownership of user boxes");
                // Ownership of the user's boxes is changed first, and permissions and the white
                // box are removed before the user row itself is deleted.
                boxService.listUserBoxes(user).forEach(box -> boxService.changeOwnership(box, user));
                permissionService.deletePerms(user);
                deleteWhiteBox(user);

                // The key-pair check runs while the user row still exists. The count of users with
                // access codes is invalidated only if this user had a valid key pair.
                if (userService.hasValidKeyPair(user)) {
                    userService.invalidateUsersWithAccessCodeCount();
                }
                userService.delete(user.getId());
                // Uses the white admin flag of the passed user object, not a reloaded row.
                if (SwbRole.isWhiteAdmin(user)) {
                    removeWhiteAdmin(user);
                }
                boxMetaService.stopWatch(user);
                // The event is sent last, still inside the transaction, after every other step has
                // run.
                events.send("user.deleted", user, User.class);
            }
        });
    }

    /**
     * Unlike updateWhiteBoxes, this removes the admin's white box keys whenever quorum still
     * holds. Below quorum it resets the keys for the whole domain.
     */
    protected void removeWhiteAdmin(User whiteAdmin) {
        userService.updateWhiteBoxesStatus(whiteAdmin);
        // reset whitebox keys when below quorum, otherwise remove the admin's keys
        if (userService.isOfficerCountBelowQuorum(whiteAdmin)) {
            whiteBoxService.resetWhiteBoxKeys(whiteAdmin.getDomain());
        } else {
            whiteBoxService.removeWhiteBoxKeys(whiteAdmin);
        }
    }

    @Override
    public long notifyUsers(List<Integer> users, User currentUser, String message) {
        if (!SwbRole.isUserAdmin(currentUser)) {
            throw new AccessDeniedException("Users notification was denied");
        }
        Set<Integer> permittedDomains = domainService.manageableDomainSet(currentUser);
        return users.stream()
            .filter(ValueUtil::isValidID)
            .map(userService::get)
            .filter(user -> user != null)
            .filter(user -> ValueUtil.isNotBlank(user.getMail()))
            .filter(user -> permittedDomains.contains(user.getDomain()))
            .peek(user -> notificationService.sendUserMessage(user, message))
            .count();
    }

    /**
     * Moves the passed users to the passed domain
     * @param userIds
     * @param domainId
     * @param accessCode
     * @return 
     * @throws cz.drabevex.securewinbox.ex.DomainInitializedUsersLimitException 
     */
    @Override
    public long moveUsers(List<Integer> userIds, final Integer domainId, final AccessCode<User> accessCode) throws DomainInitializedUsersLimitException {
        // The access code's owner is the acting admin. Their key pair is decrypted per user later
        // in moveUser.
        final User currentUser = accessCode.getUser();
        if (!SwbRole.isUserAdmin(currentUser)) {
            throw new AccessDeniedException("Modification of user was denied");
        }
        final Set<Integer> permittedDomains = domainService.manageableDomainSet(currentUser);
        // Only the target domain is checked here. Each user's source domain is checked in
        // moveUser, and a failure there aborts the whole transaction.
        if (!permittedDomains.contains(domainId)) {
            throw new AccessDeniedException("You do not have permissions to move users to domain '" + domainService.getDomainName(domainId) + "'");
        }
        final Domain domain = domainService.load(domainId);

        // The shared lock keeps the initialized-users limit check and the move from interleaving
        // with other holders of UserService.countLock in this JVM. The limit counts access-code
        // users over the full id list, before the filters below drop any.
        synchronized (UserService.countLock) {
            domainService.checkInitializedUsersLimit(domainId, userService.countUsersWithAccessCode(userIds), domain.getName());

            return transaction(new Transaction.Call<Long>() {

                /**
                 * Filter valid users and call moveUser() for each; count moved users and return the number
                 * @return number of the moved users
                 */
                @Override
                public Long call() {
                    // Zero ids, the acting admin, synced users and users already in the target
                    // domain are skipped. Each remaining user is moved, notified and, when safebox
                    // admin, announced with a user.moved event. The count is the number of users
                    // that passed the filters.
                    long count = userIds.stream()
                        // remove zero ids
                        .filter(ValueUtil::isNotZero)
                        .filter(userId -> ValueUtil.isNotEqual(userId, currentUser.getId()))
                        .map(userService::load)
                        .filter(user -> ValueUtil.isNotTrue(user.getSync()))
                        .filter(user -> ValueUtil.isNotEqual(domainId, user.getDomain()))
                        .peek(user -> moveUser(user, domainId, accessCode, permittedDomains))
                        .peek(user -> notificationService.notifyUserMoved(user, domain))
                        .peek(user -> {
                            if (ValueUtil.isTrue(user.getSafeboxAdmin())) {
                                events.send("user.moved", new UserAndDomain(user, domain), UserAndDomain.class);
                            }
                        }).count();
                    // White box status and the access-code user count are refreshed once, after
                    // all moves.
                    userService.updateWhiteBoxesStatus();
                    userService.invalidateUsersWithAccessCodeCount();
                    return count;
                }
            });
        }
    }

    /**
     * Moves a user to the new domain.
     * Drops the user's white admin role and white box keys, moves the user's private boxes
     * to the domain and revokes the user's permissions on the root safe box.
     * @param user
     * @param domainId 
     * @param accessCode
     * @param permittedDomains
     */
    protected void moveUser(User user, Integer domainId, AccessCode<User> accessCode, Set<Integer> permittedDomains) {
        // The order matters. The domain is set and the white admin flag cleared before saveUser,
        // so the domain check in saveUserWithKeyPair tests the target domain. doSaveUser then sees
        // the flag flip and updates white boxes. White box keys, white envelope tags and the
        // domain of private boxes are handled first.
        log.debug("move user: {} to domain {}", user, domainId);
        if (!permittedDomains.contains(user.getDomain())) {
            throw new AccessDeniedException("You do not have permissions to move user from the domain of user id " + user.getId());
        }
        user.setDomain(domainId);
        user.setWhiteAdmin(Boolean.FALSE);
        boxService.deleteAdminWhiteBoxKeys(user);
        boxService.deleteWhiteBoxAdminKeys(user);
        boxService.deleteTagsInWhiteEnvelope(user);
        boxService.updatePrivateBoxesDomain(user, domainId);

        // The pair is closed when the block ends, whether or not it holds a decrypted key.
        try (DecryptedUserKeyPair<User> decryptedKeyPair = getOptionalUserKeyPair(accessCode)/*noKeyPair*/) {
            // works even if it is noKeyPair pair
            permissionService.revokePerms(user, boxService.getRootSafeBox(), decryptedKeyPair);
            saveUser(user, null, decryptedKeyPair);
        } catch (AppException ex) {
            // Wrapping the checked AppException lets it leave the stream lambda in moveUsers and
            // roll back its transaction.
            throw new AppNestedException(ex);
        }
    }

    @Override
    public DecryptedUserKeyPair<User> getOptionalUserKeyPair(AccessCode<User> accessCode) {
        if (accessCode.getAccessCode() != null) {
            return passwordManager.decryptUserKeyPair(accessCode);
        } else {
            return new DecryptedUserKeyPair<User>(accessCode.getUser(), null /*noKeyPair*/, null);
        }
        
    }

    @Override
    public void moveUser(User user, Integer domainId) {
        log.debug("move user: {} to domain {}", user, domainId);
        user.setDomain(domainId);
        user.setWhiteAdmin(Boolean.FALSE);
        boxService.deleteAdminWhiteBoxKeys(user);
        boxService.deleteWhiteBoxAdminKeys(user);
        boxService.deleteTagsInWhiteEnvelope(user);
        boxService.updatePrivateBoxesDomain(user, domainId);

        try (DecryptedUserKeyPair<User> nokey = new DecryptedUserKeyPair<>(null, null, null)) {
            permissionService.revokePerms(user, boxService.getRootSafeBox(), nokey);
            saveUser(user, null);
        } catch (AppException ex) {
            throw new AppNestedException(ex);
        }
    }

    @Override
    public long enableUsers(List<Integer> users, User currentUser, boolean enable) {
        if (!SwbRole.isUserAdmin(currentUser)) {
            throw new AccessDeniedException("Modification of user was denied");
        }
        users.removeIf(ValueUtil::isZero);
        users.removeIf(userId -> ValueUtil.isEqual(userId, currentUser.getId()));

        Set<Integer> permittedDomains = domainService.manageableDomainSet(currentUser);
        long modified = 0;
        for (Integer userId : users) {
            User user = userService.get(userId);
            if (user == null || !permittedDomains.contains(user.getDomain())) {
                continue;
            }
            try {
                if (userService.enable(userId, enable)) {
                    modified += 1;
                }
            } catch (AppException e) {
                log.error("Failed to enable/disable userId=" + userId, e);
            }
        }
        // White box status is refreshed once after the loop, including for users that failed.
        userService.updateWhiteBoxesStatus();

        return modified;
    }

    @Override
    public long deleteUsers(final List<Integer> users, final User currentUser) {
        if (!SwbRole.isUserAdmin(currentUser)) {
            throw new AccessDeniedException("Deleting users was denied");
        }

        users.removeIf(ValueUtil::isZero);
        users.removeIf(userId -> ValueUtil.isEqual(userId, currentUser.getId()));
        transaction(new Transaction.Task() {
            @Override
            public void run() {
                users.forEach(userId -> deleteUser(userService.load(userId), currentUser));
            }
        });
        return users.size();
    }

    @Override
    public List<ActionPreviewData> previewDelete(List<Integer> users, boolean accessCodeReset) {
        Set<User> usersToDelete = users.stream()
            .filter(ValueUtil::isNotZero) // remove zero ids
            .map(u -> u == -1 ? UserContext.currentUser().getId() : u) // translate current user Id (-1)
            .map(userService::get)
            .filter(userService::hasValidKeyPair) // remove users with missing asymmetric key
            .collect(Collectors.toSet());
        Set<Integer> userIds = usersToDelete.stream().map(User::getId).collect(Collectors.toSet());
        List<ActionPreviewData> boxesToDelete = boxService.getDeletePreview(userIds);
        boxesToDelete.addAll(previewWhiteboxDelete(usersToDelete, accessCodeReset));

        return boxesToDelete;
    }

    /**
     * Lists only users whose white box exists and for whom shouldReactivateWhiteBox holds. The
     * record count is the number of child boxes of that white box.
     */
    private Collection<ActionPreviewData> previewWhiteboxDelete(Set<User> usersToDelete, boolean accessCodeReset) {
        List<ActionPreviewData> whiteboxesToDelete = new ArrayList<>();
        for (User user : usersToDelete) {
            Box whiteBox = whiteBoxService.getWhiteBox(user.getId());
            if (whiteBox != null && userService.shouldReactivateWhiteBox(user)) {
                int records = boxService.countChildBoxes(whiteBox.getId());
                whiteboxesToDelete.add(new ActionPreviewData(whiteBox, domainService.getDomainName(user.getDomain()), userService.makeFullName(user, UserUtil.FullNameVariant.REDUCED), records));
            }
        }
        return whiteboxesToDelete;
    }

    @Override
    public long inviteUsers(List<Integer> users, User currentUser) {
        if (!SwbRole.isUserAdmin(currentUser)) {
            throw new AccessDeniedException("Inviting users was denied");
        }
        Set<Integer> permittedDomains = domainService.manageableDomainSet(currentUser);
        return users.stream()
            .filter(ValueUtil::isValidID) // remove invalid ids
            .map(userService::get)
            .filter(this::allowSendInvite)
            .filter(user -> permittedDomains.contains(user.getDomain()))
            .peek(this::doInviteUser)
            .count();
    }

    /**
     * Like allowInvite, but also requires an address to mail to.
     */
    private boolean allowSendInvite(User user) {
        return allowInvite(user) && ValueUtil.isNotBlank(user.getMail());
    }

    /**
     * Like allowResetPasswdToken, but also requires an address to mail to.
     */
    private boolean allowSendResetPasswdTokenInvite(User user) {
        return allowResetPasswdToken(user) && ValueUtil.isNotBlank(user.getMail());
    }

    /**
     * Applies to local accounts, or synced ones marked local-auth-only, that have no valid key
     * pair yet. allowResetPasswdToken requires the opposite key-pair state, so no user qualifies
     * for both. A synced user without local-auth-only qualifies for neither.
     */
    private boolean allowInvite(User user) {
        return user != null && (ValueUtil.isNotTrue(user.getSync()) || ValueUtil.isTrue(user.getLocalAuthOnly()))
            && !userService.hasValidKeyPair(user);
    }

    private boolean allowResetPasswdToken(User user) {
        return user != null && (ValueUtil.isNotTrue(user.getSync()) || ValueUtil.isTrue(user.getLocalAuthOnly()))
            && userService.hasValidKeyPair(user);
    }

    @Override
    public boolean inviteUser(User user) {
        if (allowSendInvite(user)) {
            return doInviteUser(user, false);
        }
        return false;
    }

    /**
     * sends Invitation mail for reset to user password token.
     * @see inviteUser
     * @param user
     * @return
     */
    @Override
    public boolean inviteResetPasswdToken(User user) {
        if (allowSendResetPasswdTokenInvite(user)) {
            return doInviteUser(user, true);
        }
        return false;
    }

    @Override
    public boolean createInvitation(User user) {
        if (allowInvite(user)) {
            doCreateInvitation(user, false);
            return true;
        }
        return false;
    }

    /**
     * creates new reset password token and returns true. False is returned in case
     * user is not allowed to reset password (wrong type of account).
     * @param user
     * @return
     */
    @Override
    public boolean createResetPasswdToken(User user) {
        if (allowResetPasswdToken(user)) {
            doCreateInvitation(user, true);
            return true;
        }
        return false;
    }

    @Override
    public void deleteInvitations(User user) {
        String username = userService.formatDomainUID(user);
        ticketService.deleteInvitations(username);
    }

    private void doInviteUser(User user) {
        doInviteUser(user, false);
    }

    /**
     * The ticket is saved before the mail is sent, so it exists even when sending returns false.
     */
    private boolean doInviteUser(User user, boolean isResetPasswdToken) {
        Ticket invitation = doCreateInvitation(user, isResetPasswdToken);
        if (isResetPasswdToken) {
            return notificationService.sendResetPasswdInvitation(user, invitation);
        }
        return notificationService.sendUserInvitation(user, invitation);
    }

    /**
     * Creates and saves new invitation or reset password ticket (depending on isResetPasswdToken) and return that ticket.
     * Method does not decide if operation is allowed.
     * @param user
     * @param isResetPasswdToken
     * @return
     */
    private Ticket doCreateInvitation(User user, boolean isResetPasswdToken) {
        String username = userService.formatDomainUID(user);
        Ticket invitation;
        if (isResetPasswdToken) {
            invitation = ticketService.createResetPasswordToken(username);
        } else {
            invitation = ticketService.createInvitation(username);
        }
        ticketService.save(invitation);
        return invitation;
    }

    @Override
    public User getInvitationUser(String code) throws AppException {
        Ticket invitation = ticketService.get(code);
        if (ticketService.isTicketValid(invitation)) {
            User user = userService.getByDomainUsername(invitation.getUserName());
            if (user != null && ValueUtil.isTrue(user.getEnabled())) {
                return user;
            } else {
                // do not allow invitations of missing or disabled users
                if (invitation.isResetPasswordToken()) {
                    throw new AppValidationException("m:errors.invalid.reset.passwd.user");
                }
                throw new AppValidationException("m:errors.invalid.invitation.user");
            }
        }
        throw new InvitationExpiredException();
    }

    @Override
    public void removeInvitation(String code) {
        ticketService.delete(code);
    }

    @Override
    public boolean hasAnyKeysFor(List<Integer> users) {
        return users.stream()
            .filter(ValueUtil::isNotZero) // remove zero ids
            .map(u -> u == -1 ? UserContext.currentUser().getId() : u) // translate current user Id (-1)
            .anyMatch(boxService::hasKeyForUser);
    }

    /**
     * Set only at the end of start and cleared by stop; isRunning reads it.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Ban helpers are installed before the database is initialized. The running flag is set last,
     * so it stays false if initialization throws.
     */
    public void start() {
        initAccessCodeUserBan();
        initAuthUserBan();
        initDb();
        running.set(true);
    }

    private void initDb() {
        // A root box id of zero means an uninitialized database. The system user is created first
        // because it owns the root box, and the admin user comes after. An AppException becomes a
        // FatalBeanException, which stops startup.
        if (ValueUtil.isZero(boxService.getRootBoxId())) {
            try {
                User user = userService.createSystemUser();
                boxService.createRootBox(user);
                userService.createAdminUser();
            } catch (AppException e) {
                throw new FatalBeanException("Unexpected exception during db initialisation", e);
            }
        }
    }

    /**
     * One BanHelper instance is given to both banService and passwordManager, so access-code
     * attempts are counted in a single place.
     */
    private void initAccessCodeUserBan() {
        int maxAttempts = config.getInt("maxAccessCodeAttempts");
        int banMinutes = config.getInt("accessCodeBanMinutes");
        BanHelper banHelper = new BanHelper(maxAttempts, banMinutes);
        banService.setAccessCodeUserBan(banHelper);
        passwordManager.setUserBan(banHelper);
    }

    /**
     * Login attempts get their own helper, separate from the access-code one.
     */
    private void initAuthUserBan() {
        int maxAttempts = config.getInt("maxLoginAttempts");
        int banMinutes = config.getInt("loginBanMinutes");
        BanHelper banHelper = new BanHelper(maxAttempts, banMinutes);
        banService.setAuthUserBan(banHelper);
    }

    public boolean isRunning() {
        return running.get();
    }

    public int getPhase() {
        return Integer.MIN_VALUE + 30;
    }

    @Override
    public void stop() {
        // Only clears the running flag; nothing set up in start is undone.
        running.set(false);
    }

    public void notifyAdminTest() {
        eventsManager.fire(new NotifyEvent(2, "Hello!"));
    }

    @Override
    public UserInviteInfo getInviteInfo(User user) {
        if (ValueUtil.isTrue(user.getSync()) && !ValueUtil.isTrue(user.getLocalAuthOnly())) {
            return new UserInviteInfo(UserInviteInfo.Status.LDAP, false);
        }
        final boolean noEmail = ValueUtil.isBlank(user.getMail());

        final String username = userService.formatDomainUID(user);
        Ticket invitationTicket = ticketService.getInvitation(username);

        if (userService.hasValidKeyPair(user)) {
            return getInviteInfoOfRegistered(user, noEmail, invitationTicket);
        } else if (invitationTicket != null && !invitationTicket.isResetPasswordToken()) {
            if (ticketService.isTicketValid(invitationTicket)) {
                return new UserInviteInfo(invitationTicket,
                    notificationService.getInvitationLink(user, invitationTicket), noEmail);
            } else {
                return new UserInviteInfo(UserInviteInfo.Status.EXPIRED, noEmail);
            }
        } else {
            return new UserInviteInfo(UserInviteInfo.Status.READY, noEmail);
        }
    }

    /**
     * A reset token yields its link while valid and RESET_PASSWD_TOKEN_EXPIRED after that. No
     * ticket, or an ordinary invitation ticket, yields REGISTERED.
     */
    private UserInviteInfo getInviteInfoOfRegistered(User user, boolean noEmail, Ticket ticket) {
        if (ticket != null && ticket.isResetPasswordToken()) {
            if (ticketService.isTicketValid(ticket)) {
                return new UserInviteInfo(ticket,
                        notificationService.getInvitationLink(user, ticket), noEmail);
            } else {
                return new UserInviteInfo(UserInviteInfo.Status.RESET_PASSWD_TOKEN_EXPIRED, noEmail);
            }
        }
        return new UserInviteInfo(UserInviteInfo.Status.REGISTERED, noEmail);
    }

    /**
     * Destroys only this user's white box, if one exists. The AppException is converted to a
     * runtime exception because deleteUser calls this from a Transaction.Task whose run declares
     * no checked exceptions.
     */
    void deleteWhiteBox(User user) {
        Box whiteBox = whiteBoxService.getWhiteBox(user.getId());
        if (whiteBox != null) {
            Collection<Integer> userWhiteBox = Collections.singletonList(whiteBox.getId());
            try {
                boxService.destroyWhiteBoxes(userWhiteBox);
            } catch (AppException e) {
                throw e.toRuntimeException();
            }
        }
    }
}
