/*
 * Declares the operations on users as a whole. Bulk actions take a list of user ids, and most of
 * them also take the current user on whose behalf they run. Invitations and reset tokens are keyed
 * by user or by invitation code. Only declarations are here, so the behaviour comes from the
 * implementing class.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.manager.DecryptedUserKeyPair;
import cz.drabevex.securewinbox.beans.ActionPreviewData;
import cz.drabevex.securewinbox.beans.UserInviteInfo;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.DomainInitializedUsersLimitException;

import java.util.List;
import java.util.Set;

/**
 * Managing users as a whole: saving with their usertags, invitations and password reset tokens,
 * moving between domains, enabling and deleting.
 */
public interface UserManagementService {

	/**
	 * Usertags are given by name. The overloads add a decrypted key pair and then external
	 * application names.
	 */
	void saveUser(User user, Set<String> usertags) throws AppException;
	void saveUser(User user, Set<String> usertags, DecryptedUserKeyPair<User> decryptedKeyPair) throws AppException;
	void saveUser(User user, Set<String> usertags, Set<String> extApplications, DecryptedUserKeyPair<User> decryptedKeyPair) throws AppException;
	void deleteUser(User user, User currentUser);
	long notifyUsers(List<Integer> users, User currentUser, String message);
	/**
	 * Moving users needs an access code and can fail with the checked initialized users limit
	 * exception.
	 */
	long moveUsers(List<Integer> userIds, Integer domainId, AccessCode<User> accessCode) throws DomainInitializedUsersLimitException;
	DecryptedUserKeyPair<User> getOptionalUserKeyPair(AccessCode<User> accessCode);
	void moveUser(User user, Integer domainId);
	long enableUsers(List<Integer> users, User currentUser, boolean enable);
	long deleteUsers(List<Integer> users, User currentUser);
	List<ActionPreviewData> previewDelete(List<Integer> users, boolean accessCodeReset);
	long inviteUsers(List<Integer> users, User currentUser);
	boolean inviteUser(User user);
	boolean inviteResetPasswdToken(User user);
	boolean createInvitation(User user);
	boolean createResetPasswdToken(User user);
	void deleteInvitations(User user);
	/**
	 * Resolves an invitation code to its user and may throw AppException.
	 */
	User getInvitationUser(String code) throws AppException;
	void removeInvitation(String code);
	boolean hasAnyKeysFor(List<Integer> users);
	UserInviteInfo getInviteInfo(User user);
}
