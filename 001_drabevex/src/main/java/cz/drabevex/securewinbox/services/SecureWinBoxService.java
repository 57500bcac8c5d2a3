/*
 * Coordinates user administration and server upkeep on top of the user, box, permission, domain,
 * ticket and notification services. The public user operations first check that the acting user is
 * a user admin, then limit targets to the domains that admin may manage, and do their writes
 * inside the inherited transaction helper. Saving and deleting users re-initialise white admins
 * and then either reset the domain's white-box keys or remove one admin's keys. As a lifecycle
 * bean, start installs the login ban helper, seeds an empty database and marks the service
 * running, while a scheduled job writes zipped database backups and prunes old ones.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.logging.LogUtils;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.api.NotifyEvent;
import cz.drabevex.securewinbox.api.ServerLifeCycle;
import cz.drabevex.securewinbox.beans.ActionPreviewData;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.db.Transaction;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppNestedException;
import cz.drabevex.securewinbox.ex.AppRuntimeException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.server.ws.SecureAnyBoxEventsManager;
import cz.drabevex.securewinbox.tickets.Ticket;
import cz.drabevex.securewinbox.tickets.TicketService;
import cz.drabevex.securewinbox.utils.BanHelper;
import cz.drabevex.securewinbox.utils.DateUtil;
import cz.drabevex.securewinbox.utils.FileUtil;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.jooq.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.FatalBeanException;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.annotation.Schedules;

public class SecureWinBoxService extends ServiceBase implements ServerLifeCycle {

	private static final Logger log = LoggerFactory.getLogger(SecureWinBoxService.class);

    @Resource protected Config config;
    @Resource protected FilePathProvider filePathProvider;   // required for backup
    @Resource protected LicenseService licenseService;
    @Resource protected DomainService domainService;
    @Resource private NotificationService notificationService;
    @Resource private TicketService ticketService;
    @Resource protected SecureAnyBoxEventsManager eventsManager;
    @Resource protected PasswordManager<Integer, Integer, User> passwordManager;  // required for setting ban helper
    
    protected final UserService userService;
    protected final BoxService boxService;

    @Resource protected PermissionService permissionService;
    @Resource protected BoxMetaService boxMetaService;


    public SecureWinBoxService(Configuration db, UserService userService, BoxService boxService) {
        super(db);
        this.userService = userService;
        this.boxService = boxService;
    }

    /**
     * The role check and the domain check both run before the transaction starts. Inside it the
     * ACL and the safebox-admin flag are made consistent, the user is stored, root permissions are
     * granted, and white boxes are rebuilt only when a stored user's white-admin status flips.
     */
    public void saveUser(final User user, AccessCode<User> accessCode) throws AppException {
    	if (!SwbRole.isUserAdmin(accessCode.getUser())) {
    		throw new AccessDeniedException("Modification of user was denied");
    	}
    	// The check uses the incoming user's domain, so it also limits which domain a user may be
    	// saved into, not only where the user came from.
    	Set<Integer> permittedDomains = domainService.permittedDomainSet(accessCode.getUser());
    	if (!permittedDomains.contains(user.getDomain())) {
    		throw new AccessDeniedException("You do not have permissions to save user from domain '" + domainService.getDomainName(user.getDomain()) + "'");
    	}
    	transaction(new Transaction.ThrowingTask() {
    		@Override
    		public void run() throws AppException {
    			Permissions perms = Permissions.get(user.getBoxAcl());
    			
    			// The two rules keep role and SHARE bit in step: a safebox admin gets SHARE added,
    			// and a user holding SHARE is promoted. Neither branch removes anything, so
    			// demoting a user takes clearing both the flag and SHARE.
    			if (SwbRole.isSafeAdmin(user)) {
    				// ensure SHARE permission for safeboxAdmins
    				user.setBoxAcl(perms.plus(Permissions.SHARE).getAcl());
    				
    			} else if (perms.canShare()) {
    				// ensure safeboxAdmin role for users with SHARE permission
    				user.setSafeboxAdmin(true);
    			}
    			
    			// The stored copy is read before save so the old white-admin flag can be compared
    			// afterwards; when get yields null the white-box step is skipped by the null test
    			// below.
    			User origUser = userService.get(user.getId());
    			userService.save(user);
    	
    			updatePermissions(user, accessCode);
    	
    			if (origUser != null && SwbRole.isWhiteAdmin(origUser) != SwbRole.isWhiteAdmin(user)) {
    				updateWhiteBoxes(user);
    			}
    		}
    	});
    }

    /**
     * Root permissions derived from the user's box ACL are granted only in enterprise edition;
     * otherwise saving leaves permissions as they are.
     */
    private void updatePermissions(User user, AccessCode<User> accessCode) {
    	if (licenseService.isEnterpriseEdition()) {
    		Permissions perms = Permissions.get(user.getBoxAcl());
    		permissionService.grantRootPerms(user, perms, accessCode);
    	}
    }
    
    /**
     * Each white user of this admin other than the admin gets SUPER on their white box if the
     * admin now holds the role, otherwise NONE. Then, if too few white-box admins remain, the
     * domain's white-box keys are reset; otherwise a user who lost the role has its own white-box
     * keys removed.
     */
    private void updateWhiteBoxes(User whiteAdmin) {
    	userService.initWhiteAdmins(whiteAdmin);
        
        for (User whiteUser : userService.listWhiteUsers(whiteAdmin)) {
        	if (!userService.sameUser(whiteUser, whiteAdmin)) {
	        	Box whitebox  = boxService.getWhiteBox(whiteUser.getId());
	        	Permissions perms = SwbRole.isWhiteAdmin(whiteAdmin) ? Permissions.SUPER : Permissions.NONE;
	            permissionService.setPerms(whiteAdmin, whitebox, perms);
        	}
        }
        
        if (userService.hasInsufficientWhiteBoxAdmins(whiteAdmin)) {
        	boxService.resetWhiteBoxKeys(userService.getUserDomainId(whiteAdmin));
        }
        else if (! SwbRole.isWhiteAdmin(whiteAdmin)) {
        	boxService.removeWhiteBoxKeys(whiteAdmin);
        }
    }
    
    /**
     * Method deletes user associated with given User object.
     * Ownership of the user's boxes is changed instead of deleting them,
     * the user's permissions are deleted and the user is removed.
     * All actions are performed in single database transaction.
     * @param userToDelete   user to delete
     * @param currentUser    user performing the deletion
     */
    public void deleteUser(final User userToDelete, final User currentUser) {
    	log.debug("delete user: {}", userToDelete);
    	// The role check and the self-deletion guard run before the transaction; the domain and
    	// admin checks run inside the task, so a failure there throws out of it.
    	if (! SwbRole.isUserAdmin(currentUser)) {
    		throw new AccessDeniedException("Deleting user was denied");
    	}
    	if (ValueUtil.isEqual(userToDelete.getId(), currentUser.getId())) {
    		throw new AppRuntimeException("Current user cannot be deleted");
    	}
        transaction(new Transaction.Task() {
            @Override
            public void run() {
                Set<Integer> permittedDomains = domainService.permittedDomainSet(currentUser);
            	if (!permittedDomains.contains(userToDelete.getDomain())) {
            		throw new AccessDeniedException("You do not have permissions to delete user from domain '" + domainService.getDomainName(userToDelete.getDomain()) + "'");
            	}
                if (userService.isAdmin(userToDelete)) {
                    throw new AppRuntimeException("Admin cannot be deleted");
                }
                // change user boxes ownership
                log.debug("changing ownership of user boxes");
                boxService.listUserBoxes(userToDelete).forEach((b) -> boxService.changeOwnership(b, userToDelete));
                
                permissionService.deletePerms(userToDelete);
                userService.delete(userToDelete.getId());
                
                // The passed object still carries the role and domain needed here even though the
                // user row has just been deleted.
                if (SwbRole.isWhiteAdmin(userToDelete)) {
                	removeWhiteAdmin(userToDelete);
                }
                boxMetaService.stopWatch(userToDelete);
            }
        });
    }

    
    /**
     * Unlike updateWhiteBoxes, no per-box permissions are changed: either the domain's white-box
     * keys are reset when too few admins remain, or only this admin's keys are removed.
     */
    private void removeWhiteAdmin(User whiteAdmin) {
    	userService.initWhiteAdmins(whiteAdmin);
		if (userService.hasInsufficientWhiteBoxAdmins(whiteAdmin)) {
			boxService.resetWhiteBoxKeys(userService.getUserDomainId(whiteAdmin));
		}
		else {
			boxService.removeWhiteBoxKeys(whiteAdmin);
		}
    }

    
    /**
     * Returns how many messages were sent; ids that are invalid, unknown, lack a non-blank mail or
     * lie outside permitted domains are dropped without error. Because filters come before count,
     * the stream cannot know its size in advance, so peek runs for every user that passes.
     */
    public long notifyUsers(List<Integer> users, User currentUser, String message) {
    	if (!SwbRole.isUserAdmin(currentUser)) {
    		throw new AccessDeniedException("Users notification was denied");
    	}
        Set<Integer> permittedDomains = domainService.permittedDomainSet(currentUser);
        return users.stream()
                .filter(ValueUtil::isValidID)
                .map(userService::get)
                .filter(Objects::nonNull)
                .filter(u -> ValueUtil.isNotBlank(u.getMail()))
                .filter(u -> permittedDomains.contains(u.getDomain()))
                .peek(u -> notificationService.sendUserMessage(u, message))
                .count();
    }
    

    /**
     * The target domain is checked before anything is loaded; each user's source domain is checked
     * later in moveUser. Zero ids, the current user, synced users and users already in the target
     * domain are skipped. White admins are re-initialised once after all moves, before the count
     * is returned.
     */
    public long moveUsers(List<Integer> users, final Integer domainId, final AccessCode<User> accessCode) {
    	User currentUser = accessCode.getUser();
    	if (!SwbRole.isUserAdmin(currentUser)) {
    		throw new AccessDeniedException("Modification of user was denied");
    	}
        Set<Integer> permittedDomains = domainService.permittedDomainSet(currentUser);
       	if (!permittedDomains.contains(domainId)) {
       		throw new AccessDeniedException("You do not have permissions to move users to domain '" + domainService.getDomainName(domainId) + "'");
       	}
    	
    	Domain domain = domainService.load(domainId);
    	return transaction(new Transaction.Call<Long>() {			
    		
			@Override
			public Long call() {
				long count = users.stream().filter(ValueUtil::isNotZero)
		                .filter(userId -> ValueUtil.isNotEqual(userId, currentUser.getId()))
		                .map(userService::load)
		                .filter(user -> ValueUtil.isNotTrue(user.getSync()))
		                .filter(user -> ValueUtil.isNotEqual(domainId, user.getDomain()))
		                .peek(user -> moveUser(user, domainId, accessCode, permittedDomains))
		                .peek(user -> notificationService.notifyUserMoved(user, domain))
		                .count();
				
		        userService.initWhiteAdmins();
		        return count;
			}
    	});
    }

    /**
     * The new domain is set on the object first, then white-box keys are deleted in both
     * directions and private boxes follow the user. Root-safe-box permissions are revoked before
     * saveUser, which re-checks role and domain and grants root permissions again from the ACL.
     * AppException is wrapped because this runs inside a stream lambda.
     */
    private void moveUser(User user, Integer domainId, AccessCode<User> accessCode, Set<Integer> permittedDomains) {
    	if (!permittedDomains.contains(user.getDomain())) {
    		throw new AccessDeniedException("You do not have permissions to move user from domain '" + domainService.getDomainName(user.getDomain()) + "'");
    	}
        user.setDomain(domainId);
        boxService.deleteAdminWhiteBoxKeys(user);
        boxService.deleteWhiteBoxAdminKeys(user);
        boxService.updatePrivateBoxesDomain(user, domainId);
        try {
			permissionService.revokePerms(user, boxService.getRootSafeBox(), accessCode);
			saveUser(user, accessCode);
		} catch (AppException e) {
			throw new AppNestedException(e);
		}
    }
    
    /**
     * The caller's list is edited in place: zero ids and the current user are removed first, and
     * the returned size counts the remaining ids, including ids for which get returned null and
     * enable was still called.
     */
    public long enableUsers(List<Integer> users, final User currentUser, boolean enable) {
    	if (!SwbRole.isUserAdmin(currentUser)) {
    		throw new AccessDeniedException("Modification of user was denied");
    	}
        Set<Integer> permittedDomains = domainService.permittedDomainSet(currentUser);
    	users.removeIf(ValueUtil::isZero);
    	// exclude current user
    	users.removeIf(userId -> ValueUtil.isEqual(userId, currentUser.getId()));
        
    	transaction(new Transaction.Task() {
			@Override
			public void run() {
				users.forEach(userId -> {
					User user = userService.get(userId);
					if (user != null && !permittedDomains.contains(user.getDomain())) {
						throw new AccessDeniedException("You do not have permissions to modify user from domain '" + domainService.getDomainName(user.getDomain()) + "'");
					}
					userService.enable(userId, enable);
				});
				// White admins are recomputed once, after all enable flags have been changed.
				userService.initWhiteAdmins();
			}
		});
        return users.size();
    }

    /**
     * Like enableUsers, this edits the passed list and returns its remaining size; each id goes
     * through deleteUser, so its role, domain, self and admin checks apply to every user.
     */
    public long deleteUsers(List<Integer> users, final User currentUser) {
    	if (!SwbRole.isUserAdmin(currentUser)) {
    		throw new AccessDeniedException("Deleting users was denied");
    	}
    	users.removeIf(ValueUtil::isZero);
    	// exclude current user
    	users.removeIf(userId -> ValueUtil.isEqual(userId, currentUser.getId()));
        
    	transaction(new Transaction.Task() {
			@Override
			public void run() {
				users.forEach(userId -> deleteUser(userService.get(userId), currentUser));
			}
		});
    	return users.size();
    }

    /**
     * The id -1 is replaced by the calling user from UserContext, zero ids are dropped, and only
     * users with a valid key pair reach the preview; the set merges duplicates. Example: [0, -1,
     * 7] with current user 3 becomes {3, 7} if both have key pairs.
     */
    public List<ActionPreviewData> previewDelete(List<Integer> users) {
    	Set<Integer> usersToDelete = users.stream()
                .filter(ValueUtil::isNotZero)
                .map(userId -> userId == -1 ? UserContext.currentUser().getId() : userId)
                .map(userService::get)
                .filter(userService::hasValidKeyPair)
                .map(User::getId)
                .collect(Collectors.toSet());

        return boxService.getDeletePreview(usersToDelete);
    }

    /**
     * Counts sent invitations; allowInvite runs before the domain filter, and its null test keeps
     * getDomain from being called for an unknown id.
     */
    public long inviteUsers(List<Integer> users, User currentUser) {

    	if (!SwbRole.isUserAdmin(currentUser)) {
    		throw new AccessDeniedException("Inviting users was denied");
    	}
        Set<Integer> permittedDomains = domainService.permittedDomainSet(currentUser);
    	return users.stream()
                .filter(ValueUtil::isValidID)
    			.map(userService::get)
                .filter(this::allowInvite)
                .filter(u -> permittedDomains.contains(u.getDomain()))
                .peek(this::doInviteUser)
                .count();
    }

    /**
     * Invites go only to existing, non-synced users with an empty password and a non-blank mail.
     */
    private boolean allowInvite(User user) {
        return user != null
                && ValueUtil.isNotTrue(user.getSync())
                && ValueUtil.isEmpty(user.getPassword())
                && ValueUtil.isNotBlank(user.getMail());
    }

    /**
     * No role or domain check is made here; the result tells whether an invitation was sent.
     */
    public boolean inviteUser(User user) {
        if (allowInvite(user)) {
            doInviteUser(user);
            return true;
        }
        return false;
    }

    /**
     * The ticket holds the domain-formatted username, which getInvitationUser later resolves with
     * getByDomainUsername; it is saved before the mail goes out.
     */
    private void doInviteUser(User user) {
        String username = userService.formatDomainUID(user);
        Ticket invitation = ticketService.createInvitation(username);
        ticketService.save(invitation);
        notificationService.sendUserInvitation(user, invitation);
    }

    /**
     * An invalid ticket gives the expired error; a valid ticket whose user is missing or disabled
     * gives the invalid-user error. The ticket stays stored; removeInvitation deletes it by code.
     */
    public User getInvitationUser(String code) throws AppException {
        Ticket invitation = ticketService.get(code);
        if (ticketService.isTicketValid(invitation)) {
            User user = userService.getByDomainUsername(invitation.getUserName());
            if (user != null && ValueUtil.isTrue(user.getEnabled())) {
                return user;
            }
            throw new AppValidationException("m:errors.invalid.invitation.user");
        }

        throw new AppValidationException("m:errors.invitation.expired");
    }

    public void removeInvitation(String code) {
        ticketService.delete(code);
    }

    /**
     * Same -1 mapping as previewDelete; anyMatch returns true at the first listed user that has a
     * key, without checking the rest.
     */
    public boolean hasAnyKeysFor(List<Integer> users) {
        return users.stream()
                .filter(ValueUtil::isNotZero)
                .map(userId -> userId == -1 ? UserContext.currentUser().getId() : userId)
                .anyMatch(boxService::hasKeyForUser);
    }

    /**
     * Lifecycle flag read by isRunning; atomic so that values set by start and stop are seen by
     * threads reading it.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    @Override
    public void start() {
        // The ban helper is installed before the database check, and running is set only after
        // both succeed.
        initUserBan();
        initDb();
        running.set(true);
    }

    /**
     * A zero root box id marks an empty database; the system user, the root box it owns and the
     * admin user are created in that order, and an AppException aborts startup through
     * FatalBeanException.
     */
    private void initDb() {
        if (ValueUtil.isZero(boxService.getRootBoxId())) {
            try {
                User systemUser = userService.createSystemUser();
                boxService.createRootBox(systemUser);
                userService.createAdminUser();
            }
            catch (AppException e) {
                throw new FatalBeanException("Fatal exception during db initialisation", e);
            }
        }
    }
    
    /**
     * Initialize ban helper - allows to ban login for very long time periods.
     */
    private void initUserBan() {
    	// Both limits are read from configuration at start and handed to the password manager
    	// through a new BanHelper.
    	int maxAttempts = config.getInt("maxAccessCodeAttempts");
    	int banMinutes = config.getInt("accessCodeBanMinutes");
    	BanHelper banHelper = new BanHelper(maxAttempts, banMinutes);
    	passwordManager.setUserBan(banHelper);
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    @Override
    public int getPhase() {
        // Spring starts lifecycle beans in ascending phase and stops them in descending phase, so
        // this value near Integer.MIN_VALUE makes the service start early and stop late.
        return Integer.MIN_VALUE + 30;
    }

    @Override
    public void stop() {
        running.set(false);
    }

    public void notifyAdminTest() {
        eventsManager.fire(new NotifyEvent(2, "Hello!"));
    }


    /**
     * Runs at midnight and also hourly from 15 seconds after startup; all runs on the same day use
     * the same date-based archive name.
     */
    @Schedules({
    	@Scheduled(cron = "0 0 0 * * ?"), // at midnight
    	@Scheduled(initialDelay = 15000L, fixedRate = 3600000L) // every 60min (15sec after startup)
    })
    public void backupDb() {

        final String dumpFilePath = config.get("backupFilePath");   // where dump files are stored
        final String dumpFileName = config.get("backupFileName");
        final int backupDays = config.getInt("backupDays");

        // The name follows backupFileName-YYYY-MM-DD.zip, the same pattern the pruning regex below
        // recognises.
        Path archive = Paths.get(dumpFilePath, dumpFileName + "-" + DateUtil.printISODate(DateUtil.now()) + ".zip");
        
        try {
            // 1) backup database
            db().execute("BACKUP TO '" + archive + "'");
    
            // 2) add additional files to archive
            try (FileSystem zipfs = FileSystems.newFileSystem(archive, Thread.currentThread().getContextClassLoader())) {
                // adjust zipfile structure for h2mv engine
                Files.createDirectories(zipfs.getPath("/db/passwords"));
                // The zip is opened as a FileSystem so entries can be moved and added in place;
                // the changes are written when the try block closes it.
                Files.move(zipfs.getPath("/data.mv.db"), zipfs.getPath("/db/passwords/data.mv.db"));

				// configuration file
	            Path configFile = Paths.get(filePathProvider.getPath("configuration.properties"));
	            Path configFileDest = zipfs.getPath("/", "configuration.properties");
	            FileUtil.copy(configFile, configFileDest);

				// tickets file
	            Path ticketsFile = Paths.get(ticketService.getTicketsFilePath());
	            // The tickets file is copied only if it exists, under its own file name at the zip
	            // root.
	            if (Files.exists(ticketsFile)) {
	            	Path ticketsFileDest = zipfs.getPath("/", FileUtil.getFileName(ticketsFile));
	            	FileUtil.copy(ticketsFile, ticketsFileDest);
	            }

	            // https keystore
	        	backupKeys(zipfs, "keys/httpsKeystore");
				
	        	// registration https keystore
	        	backupKeys(zipfs, "keys/regHttpsKeystore");
            }

            // 3) remove oldest backup files
            final SortedMap<String, Path> backupFiles = new TreeMap<>();
            // Current-format archives go into a TreeMap keyed by file name; since names differ
            // only by ISO date, key order is chronological and firstKey is the oldest. Old-format
            // files are collected apart.
            final List<Path> oldBackupFiles = new ArrayList<>();
            Files.walkFileTree(Paths.get(dumpFilePath), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Objects.requireNonNull(file);
                    String fileName = FileUtil.getFileName(file);
                    if (fileName.matches(("^" + dumpFileName + "[-][0-9]{4}[-][0-9]{2}[-][0-9]{2}\\.zip$"))) {
                        backupFiles.put(fileName, file);
                    }
                    // old format - secureanybox-db-*.zip
                    else if (fileName.matches("^secureanybox-db-[0-9]+\\.zip$")) {
                    	oldBackupFiles.add(file);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            // Keeps the newest backupDays archives: with backupDays 7 and 9 matches, the two
            // earliest dates are deleted.
            while (backupFiles.size() > backupDays) {
                String key = backupFiles.firstKey();
                Files.delete(backupFiles.get(key));
                backupFiles.remove(key);
            }
            // Old-format archives are deleted only when exactly backupDays new-format archives
            // remain, so they stay as a fallback until the new set is full.
            if (backupFiles.size() == backupDays && !oldBackupFiles.isEmpty()) {
            	for (Path file : oldBackupFiles) {
            		Files.delete(file);
            	}
            }
        }
        catch(RuntimeException | IOException e) {
        	// Any I/O or runtime failure in any step is logged and not rethrown, so the scheduler
        	// keeps running and the next run tries again.
        	LogUtils.logError(log, "BACKUP: SecureAnyBox backup failed", e);
        }
    }


	/**
	 * Copies each entry directly under the keys directory, without recursion, to the same relative
	 * path inside the zip; Files.list throws if the directory is missing, and try-with-resources
	 * closes the directory stream.
	 */
	private void backupKeys(final FileSystem zipfs, String keysDir) throws IOException {
		Path keysPath = Paths.get(filePathProvider.getPath(keysDir));
		String zipKeysDir = "/" + keysDir; 
		Files.createDirectories(zipfs.getPath(zipKeysDir));
		try (Stream<Path> stream = Files.list(keysPath)) {
			stream.forEach(
				file -> {
					Path dest = zipfs.getPath(zipKeysDir, FileUtil.getFileName(file));
					FileUtil.copy(file, dest);
			});
		}
	}

}
