/*
 * Contract for the whitebox side of storage. It covers each user's whitebox and key, the lists of
 * white users and admins, and the public info from the SecretShare library. It also covers
 * unlocked whitebox keys fetched per user and sharing admin, and a per-user editing mode. Several
 * lookups report missing, unopened or uninitialized whiteboxes through the core exceptions.
 */
package cz.drabevex.passwords.core;

import com.tiemens.secretshare.engine.SecretShare;

import cz.drabevex.passwords.core.ex.InsufficientWhiteBoxAdminCountException;
import cz.drabevex.passwords.core.ex.InvalidWhiteBoxKeyException;
import cz.drabevex.passwords.core.ex.MissingWhiteBoxException;
import cz.drabevex.passwords.core.ex.PasswordsException;
import cz.drabevex.passwords.core.ex.WhiteBoxAdminNotInitializedException;
import cz.drabevex.passwords.core.ex.WhiteBoxAdminsNotInitializedException;
import cz.drabevex.passwords.core.ex.WhiteBoxNotOpenedException;

import java.util.List;

public interface WhiteAdminRepository<S, U> {
	
	S getWhiteBox(U user) throws MissingWhiteBoxException;
	
	boolean hasValidWhiteBoxKey(U user);

	BoxKey<S, U> getWhiteBoxKey(U user) throws PasswordsException;

	List<U> listWhiteUsers(U user);

	List<U> listWhiteAdmins(U user);
	
	List<U> listValidWhiteAdmins(U user);

	SecretShare.PublicInfo getPublicInfo(U user) throws InsufficientWhiteBoxAdminCountException, WhiteBoxAdminsNotInitializedException;

	/**
	 * Unlike getPublicInfo, this declares only the admin-count failure and not the
	 * uninitialized-admins failure.
	 */
	SecretShare.PublicInfo getNewPublicInfo(U user) throws InsufficientWhiteBoxAdminCountException;

	void setNewPublicInfo(U user, SecretShare.PublicInfo pubInfo);

	/**
	 * Declares failure when the whitebox is not opened or its key is invalid.
	 */
	BoxKey<S, U> getUnlockedWhiteBoxKey(U user, U sharingAdmin) throws WhiteBoxNotOpenedException, InvalidWhiteBoxKeyException;

	void saveUnlockedWhiteBoxKey(U user, BoxKey<S, U> newKey);

	void closeUnlockedWhiteBox(U user);
	
	void closeUnlockedWhiteBoxesForAdmin(U admin);

	void updateWhiteBoxesStatus(U user);

	void failIfOfficerNotInitialized(U user) throws WhiteBoxAdminNotInitializedException;
	
	/**
	 * Declares the same two failures as getPublicInfo.
	 */
	void checkWhiteBoxes(U user) throws InsufficientWhiteBoxAdminCountException, WhiteBoxAdminsNotInitializedException;

	boolean sameUser(U u1, U u2);

	String whiteBoxName(U user);

	/**
	 * Editing mode of the whiteboxes, switched per user and ended by disable or after a time.
	 */
	void enableEditableWhiteBoxes(U user);

	void disableEditableWhiteBoxes(U user);

	boolean isEditableWhiteBoxes(U user);
}
