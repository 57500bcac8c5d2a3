/*
 * Manages access-code-protected user key pairs, per-safebox keys stored once per user, password
 * and data encryption with those keys, and white boxes whose key is split among security officers
 * with Shamir secret sharing. Every path that uses a private key goes through decryptUserKeyPair,
 * which checks the access code, records ban attempts and returns a decrypted pair the caller must
 * close. Safebox keys are decrypted with one user's pair and re-encrypted for other users through
 * saveEncryptedBoxKey. White-box keys are split into shares encrypted for officers, and a quorum
 * of officers recombines them to open or recover the box.
 */
package cz.drabevex.passwords.manager;

import com.tiemens.secretshare.engine.SecretShare;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.logging.AuditEventAuth;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.core.BoxKey;
import cz.drabevex.passwords.core.BoxKeyRepository;
import cz.drabevex.passwords.core.BoxKeyType;
import cz.drabevex.passwords.core.EncryptedUserKeyPair;
import cz.drabevex.passwords.core.PasswordRepository;
import cz.drabevex.passwords.core.UserBan;
import cz.drabevex.passwords.core.UserKeyPairRepository;
import cz.drabevex.passwords.core.WhiteAdminRepository;
import cz.drabevex.passwords.core.ex.AccessCodeBannedException;
import cz.drabevex.passwords.core.ex.CannotRecoverOwnWhiteBoxException;
import cz.drabevex.passwords.core.ex.DuplicateSafeBoxException;
import cz.drabevex.passwords.core.ex.DuplicateUserKeyPairException;
import cz.drabevex.passwords.core.ex.EmptyAccessCodeException;
import cz.drabevex.passwords.core.ex.FatalCryptoException;
import cz.drabevex.passwords.core.ex.InsufficientOfficerCountException;
import cz.drabevex.passwords.core.ex.InvalidAccessCodeException;
import cz.drabevex.passwords.core.ex.InvalidSafeBoxKeyException;
import cz.drabevex.passwords.core.ex.InvalidUserKeyException;
import cz.drabevex.passwords.core.ex.InvalidWhiteBoxKeyException;
import cz.drabevex.passwords.core.ex.MissingUserKeyPairException;
import cz.drabevex.passwords.core.ex.MissingWhiteBoxException;
import cz.drabevex.passwords.core.ex.PasswordsException;
import cz.drabevex.passwords.core.ex.WhiteBoxAdminsNotInitializedException;
import cz.drabevex.passwords.core.ex.WhiteBoxAlreadyOpenedException;
import cz.drabevex.passwords.core.ex.WhiteBoxNeedRecoverException;
import cz.drabevex.passwords.core.ex.WhiteBoxNotOpenedException;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.services.AuditService;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Decrypted key pairs and box keys are used in try-with-resources, so each one is closed as soon
 * as the operation that needed it ends.
 */
public class DefaultPasswordManager<S, A, U> implements PasswordManager<S, A, U> {

	/**
	 * Does all key generation and encryption; set through setCryptoService, since it is not
	 * autowired like the repositories.
	 */
	private CryptoService cryptoService;
	
	@Override
	public void createUserKeyPair(AccessCode<U> ac) throws  DuplicateUserKeyPairException, InvalidAccessCodeException, FatalCryptoException {
		// A user who already has a valid key pair is rejected, so an existing private key and the
		// box keys encrypted for it are never replaced here.
		if(isValidUser(ac.getUser())) throw new DuplicateUserKeyPairException();
		doCreateUserKeyPair(ac);
	}

	@Override
	public void createSafeBoxKey(S safebox, AccessCode<U> ac) throws PasswordsException {
		checkAccessCode(ac);
		EncryptedUserKeyPair<U> userKeyPair = userRepository.getKeyPair(ac.getUser());
		// The access code is checked first, so a wrong code fails before the duplicate check; any
		// existing box key for the safebox, whoever owns it, counts as a duplicate.
		if(boxKeyRepository.hasAnyBoxKey(safebox)) throw new DuplicateSafeBoxException();
		// The new key is encrypted for the creator first, then for every other user the repository
		// lists as sharing the safebox.
		try(DecryptedBoxKey<S, U> generatedBoxKey = cryptoService.generateBoxKey(safebox, ac.getUser());) {
			saveEncryptedBoxKey(generatedBoxKey, userKeyPair);
			doShareSafeBoxKey(safebox, ac, generatedBoxKey);
		}
	}

	/**
	 * Decrypts the caller's own copy of the box key and re-encrypts it for every listed shared
	 * user, including users who already hold a copy.
	 */
	@Override
	public void shareSafeBoxKey(S safebox, AccessCode<U> ac) throws PasswordsException {
		try(DecryptedBoxKey<S, U> boxKey = loadBoxKey(safebox, ac)) {
			doShareSafeBoxKey(safebox, ac, boxKey);
		}
	}
	
	@Override
	public void unshareSafeBoxKey(S safebox, AccessCode<U> ac) throws PasswordsException {
		checkAccessCode(ac);
		// Deletes the stored box key of every user listed as unshared, except the caller, so the
		// caller keeps access even if listed.
		boxKeyRepository.listUnSharedUsers(safebox).forEach(user -> {
			if(!user.equals(ac.getUser())) {
				unshareSafeBoxKey(safebox, user);
			}
		});
	}

	@Override
	public void shareSafeBoxKey(S safebox, U user, DecryptedUserKeyPair<U> decryptedKeyPair) throws PasswordsException {
		EncryptedUserKeyPair<U> userKeyPair = userRepository.getKeyPair(user);
		// The receiving user needs a valid key pair, because the box key is encrypted for that
		// user's pair.
		if(EncryptedUserKeyPair.isNotValid(userKeyPair)) throw new MissingUserKeyPairException();
		doShareSafeBoxKey(safebox, user, decryptedKeyPair, userKeyPair);
	}

	/**
	 * Verifies the sharing user's plaintext access code, then copies that user's box key to the
	 * target user.
	 */
	@Override
	public void giveSafeBoxKey(U sharingUser, U user, S safebox, String accessCode) throws PasswordsException {
		try(DecryptedUserKeyPair<U> keyPair = decryptUserKeyPair(new AccessCode<U>(sharingUser, accessCode));) {
			shareSafeBoxKey(safebox, user, keyPair);
		}
	}

	@Override
	public void unshareSafeBoxKey(S safebox, U user) {
		boxKeyRepository.deleteBoxKey(safebox, user);
	}

	/**
	 * Succeeds only if the key pair decrypts; the decrypted pair is closed at once, but the
	 * success or failed attempt is still recorded in the ban counters.
	 */
	@Override
	public void checkAccessCode(AccessCode<U> ac) throws PasswordsException {
		try(DecryptedUserKeyPair<U> keyPair = decryptUserKeyPair(ac);) {
		}
	}
	
	@Override
	public void changeAccessCode(U user, String accessCode, String newAccessCode) throws PasswordsException {
		// An empty new code is rejected before the old code is tried, so this case never counts as
		// a failed attempt.
		if(ValueUtil.isEmpty(newAccessCode)) throw new EmptyAccessCodeException();
		try(DecryptedUserKeyPair<U> decryptedKeyPair = decryptUserKeyPair(new AccessCode<U>(user, accessCode));) {
			// The same private key is re-encrypted under the new access code, so box keys already
			// encrypted for this user stay usable.
			saveKeyPair(decryptedKeyPair, newAccessCode);
		}
	}	
	
	@Override
	public void saveKeyPair(DecryptedUserKeyPair<U> decryptedKeyPair, String accessCode) {
		EncryptedUserKeyPair<U> encryptedKeyPair = cryptoService.encryptPrivateKey(decryptedKeyPair, accessCode);
		userRepository.saveKeyPair(encryptedKeyPair);
	}
	
	/**
	 * Uses the newest password id of the account; with no stored password the id is null and the
	 * result is null.
	 */
	@Override
	public String getDecryptedPassword(A account, DecryptedBoxKey<S, U> boxKey) throws PasswordsException {
		Integer passwordId = passwordRepository.getLastPasswordId(account);
		return getDecryptedPassword(account, passwordId, boxKey);
	}
	
	@Override
	public String getDecryptedPassword(A account, Integer passwordId, DecryptedBoxKey<S, U> boxKey) throws PasswordsException {
		if(passwordId == null) return null;
		String password = passwordRepository.getPassword(passwordId);
		// An id that exists but has no password row is an error, unlike a missing id.
		if(password == null) throw new PasswordsException("Missing password with id=" + passwordId);
		return decryptPassword(password, boxKey);
	}
	
	@Override
	public String decryptPassword(String password, DecryptedBoxKey<S, U> boxKey) throws PasswordsException {
		return cryptoService.decryptPassword(password, boxKey);
	}

	@Override
	public void setPassword(A account, String password, DecryptedBoxKey<S, U> boxKey) throws PasswordsException {
		passwordRepository.savePassword(account, encryptPassword(password, boxKey));
	}
	
	@Override
	public String encryptPassword(String password, DecryptedBoxKey<S, U> boxKey) throws PasswordsException {
		return cryptoService.encryptPassword(password, boxKey);
	}

	@Override
	public byte[] decryptData(EncryptedData data, DecryptedBoxKey<S, U> boxKey) throws PasswordsException {
		return cryptoService.decryptData(data, boxKey);
	}

	@Override
	public EncryptedData encryptData(byte[] data, DecryptedBoxKey<S, U> boxKey) throws PasswordsException {
		return cryptoService.encryptData(data, boxKey);
	}

	@Override
	public InputStream decryptData(EncryptedInputStream data, DecryptedBoxKey<S, U> boxKey) throws PasswordsException {
		return cryptoService.decryptData(data, boxKey);
	}

	@Override
	public EncryptedInputStream encryptData(InputStream data, DecryptedBoxKey<S, U> boxKey) throws PasswordsException {
		return cryptoService.encryptData(data, boxKey);
	}

	@Override
	public OutputStream decryptData(EncryptedOutputStream data, DecryptedBoxKey<S, U> boxKey) throws PasswordsException {
		return cryptoService.decryptData(data, boxKey);
	}

	@Override
	public EncryptedOutputStream encryptData(OutputStream data, DecryptedBoxKey<S, U> boxKey) throws PasswordsException {
		return cryptoService.encryptData(data, boxKey);
	}
	
	/**
	 * Gives the task the crypto service and the caller's box key; the caller still owns the key
	 * and must close it.
	 */
	@Override
	public void withDecryptedBoxKey(DecryptedBoxKey<S, U> boxKey, CryptoTask task) throws PasswordsException {
		task.execute(cryptoService, boxKey);
	}
	
	/**
	 * Any unlocked key left from an earlier opening is removed first, so openWhiteBox always saves
	 * a freshly combined one.
	 */
	private void openWhiteBoxIfNeccessary(U whiteUser, List<AccessCode<U>> whiteAdmins) throws PasswordsException {
		whiteBoxKeyRepository.closeUnlockedWhiteBox(whiteUser);
		openWhiteBox(whiteUser, whiteAdmins);
	}

	
	/**
	 * Combines the officers' shares into the white-box key and stores it as the unlocked key,
	 * encrypted only for the first officer in the list.
	 */
	@Override
	public void openWhiteBox(U whiteUser, List<AccessCode<U>> whiteAdmins) throws PasswordsException {
		checkWhiteAdmins(whiteAdmins);
		SecretShare.PublicInfo publicInfo = whiteBoxKeyRepository.getPublicInfo(whiteUser);
		if(publicInfo == null) throw new WhiteBoxAdminsNotInitializedException();
		S whiteBox = whiteBoxKeyRepository.getWhiteBox(whiteUser);
		BigInteger secret = computeWhiteBoxSecret(whiteBox, whiteAdmins, publicInfo);
		// Only the officer at index 0 can later read the unlocked key; createOfficerKeys relies on
		// this by passing that same access code to getUnlockedWhiteBoxKey.
		AccessCode<U> wac = whiteAdmins.get(0);
		BoxKey<S, U> whiteBoxKey = makeEncryptedWhiteBoxKey(whiteBox, secret, wac);
		whiteBoxKeyRepository.saveUnlockedWhiteBoxKey(whiteUser, whiteBoxKey);
	}

	/**
	 * Restores the white user's own access: the combined key is encrypted for the white user's key
	 * pair and saved as that user's box key.
	 */
	@Override
	public void recoverWhiteBox(U whiteUser, List<AccessCode<U>> whiteAdmins) throws PasswordsException {
        // A white user who is also one of the listed officers would supply a share of their own
        // box, so this is refused before any access code is checked.
        if (isOneOfWhiteAdmins(whiteUser, whiteAdmins)) {
            log.debug("WHITEBOX: white envelope user is one of securityOfficers -> fail");
            throw new CannotRecoverOwnWhiteBoxException();
        }
        checkWhiteAdmins(whiteAdmins);
		SecretShare.PublicInfo publicInfo = whiteBoxKeyRepository.getPublicInfo(whiteUser);
		if(publicInfo == null) throw new WhiteBoxAdminsNotInitializedException();
		S whiteBox = whiteBoxKeyRepository.getWhiteBox(whiteUser);
		BigInteger secret = computeWhiteBoxSecret(whiteBox, whiteAdmins, publicInfo);
		AccessCode<U> wac = whiteAdmins.get(0);
		try (DecryptedBoxKey<S, U> whiteboxKey = makeWhiteBoxKey(whiteBox, secret, wac.getUser())){
		    EncryptedUserKeyPair<U> userKeyPair = userRepository.getKeyPair(whiteUser);
		    saveEncryptedBoxKey(whiteboxKey, userKeyPair);
		}
	}

    /**
     * Re-splits every white box of the officer group for a new officer set, using the officer at
     * index 0 to look up the group.
     */
    @Override
	public void createOfficerKeys(List<AccessCode<U>> whiteAdmins) throws PasswordsException {
		checkWhiteAdmins(whiteAdmins);
		AccessCode<U> whiteAdminAccessCode = whiteAdmins.get(0);
        U whiteAdmin = whiteAdminAccessCode.getUser();
        List<U> newWhiteAdmins = whiteBoxKeyRepository.listWhiteAdmins(whiteAdmin);
		List<U> whiteUsers = whiteBoxKeyRepository.listWhiteUsers(whiteAdmin);
        // One set of new sharing parameters is used for every white user, and it is saved only
        // after the loop finishes.
        SecretShare.PublicInfo publicInfo = whiteBoxKeyRepository.getNewPublicInfo(whiteAdmin);
		for(U whiteUser: whiteUsers) {
            log.debug("WHITEBOX: {} create keys for admins", whiteUser);
			try {
                // A white user who is also an officer decrypts their own key; for any other white
                // user the box is opened from the officers' shares.
                try (DecryptedBoxKey<S, U> whiteboxKey = getWhiteBoxKey(whiteUser, whiteAdmins, whiteAdminAccessCode)) {
                    // A null key skips this white user, so no new shares are written for them.
                    if(whiteboxKey != null) {
    					doCreateWhiteBoxKeys(whiteboxKey, publicInfo, withoutUser(newWhiteAdmins, whiteUser));
                    }
				}
			} finally {
				// Runs even when getting the key or splitting it fails, so no unlocked key stays
				// stored after this white user is handled.
				whiteBoxKeyRepository.closeUnlockedWhiteBox(whiteUser);
			}
		}
		// Saving the new parameters and updating the box status happen only after every white user
		// succeeded; an exception in the loop skips both.
		whiteBoxKeyRepository.setNewPublicInfo(whiteAdmin, publicInfo);
		whiteBoxKeyRepository.updateWhiteBoxesStatus(whiteAdmin);
	}

    /**
     * Returns the decrypted white-box key of one white user, choosing how to get it by whether
     * that user is among the officers.
     */
    private DecryptedBoxKey<S, U> getWhiteBoxKey(U whiteUser, List<AccessCode<U>> whiteAdmins, AccessCode<U> whiteAdminAccessCode) throws WhiteBoxNeedRecoverException {
        if (isOneOfWhiteAdmins(whiteUser, whiteAdmins)) {
            // An officer's own white-box key must still be valid; if not, the box must be
            // recovered by the other officers first.
            if(whiteBoxKeyRepository.hasValidWhiteBoxKey(whiteUser)) {
                log.debug("WHITEBOX: white envelope user has valid key and is one of securityOfficers -> decrypt key with his acces code");
                try (DecryptedUserKeyPair<U> userKeyPair = decryptUserKeyPair(pickWhiteAdminAccessCode(whiteUser, whiteAdmins))) {
                    return decryptWhiteBoxKey(userKeyPair);
                }
            }
            else {
                throw new WhiteBoxNeedRecoverException(whiteBoxKeyRepository.whiteBoxName(whiteUser));
            }
        }
        else {
            // Opening encrypts the combined key for the officer at index 0, which is why
            // whiteAdminAccessCode is the one used to read it.
            openWhiteBoxIfNeccessary(whiteUser, whiteAdmins);
            log.debug("WHITEBOX: {} get unlocked key for securityOfficer {}", whiteUser, whiteAdminAccessCode.getUser());
            return getUnlockedWhiteBoxKey(whiteUser, whiteAdminAccessCode);
        }
    }

    /**
     * User identity is compared by the repository's sameUser, not by equals, here and in
     * pickWhiteAdminAccessCode and withoutUser.
     */
    private boolean isOneOfWhiteAdmins(U whiteUser, List<AccessCode<U>> whiteAdmins) {
        for(AccessCode<U> ac: whiteAdmins) {
            if(whiteBoxKeyRepository.sameUser(whiteUser, ac.getUser())) {
                return true;
            }
        }
        return false;
    }
	
    /**
     * Returns the first access code whose user matches; getWhiteBoxKey calls it only after
     * isOneOfWhiteAdmins found a match.
     */
    private AccessCode<U> pickWhiteAdminAccessCode(U whiteAdmin, List<AccessCode<U>> whiteAdmins) {
        for(AccessCode<U> ac: whiteAdmins) {
            if(whiteBoxKeyRepository.sameUser(whiteAdmin, ac.getUser())) {
                return ac;
            }
        }
        throw new PasswordsException("m:errors.whiteBox.admin.missing.accessCode",
                "Access code for Security Officer is missing");
    }

    /**
     * Called with the white user's decrypted pair; the first call, with no sharing parameters
     * stored yet, creates them, and later calls reuse them for the currently valid officers.
     */
    @Override
	public void createWhiteBoxAdminKeys(DecryptedUserKeyPair<U> userKeyPair) throws PasswordsException {
		U whiteUser = userKeyPair.getUser();
		whiteBoxKeyRepository.checkWhiteBoxes(whiteUser);
		try(DecryptedBoxKey<S, U> whiteboxKey = decryptWhiteBoxKey(userKeyPair);) {
			SecretShare.PublicInfo publicInfo = whiteBoxKeyRepository.getPublicInfo(whiteUser);
			// Without stored parameters every listed officer gets a share and new parameters are
			// saved; otherwise only the valid officers get new shares under the existing ones.
			if(publicInfo == null) createInitialWhiteBoxAdminKeys(whiteboxKey, whiteUser);
			else createWhiteBoxAdminKeys(whiteboxKey, whiteUser, publicInfo);
		}
	}

	/**
	 * The domain quorum must be at least 2, and at least that many officers must be supplied
	 * before each one's access code and initialization is checked.
	 */
	@Override
	public void checkWhiteAdmins(List<AccessCode<U>> whiteAdmins, ReadOnlyDomain domain) throws PasswordsException {
		Integer soQuorum = domain.getOfficerQuorum();
		// A quorum below 2 is a configuration error and raises IllegalStateException, not an
		// officer-count error.
		if(soQuorum < 2) {
			throw new IllegalStateException("Number of security officers can not be less than 2.");
		}
		if(whiteAdmins.size() < soQuorum) {
			throw new InsufficientOfficerCountException();
		}
		checkWhiteAdmins(whiteAdmins);
	}

	/**
	 * Generates a new pair and stores it with its private key encrypted under the given access
	 * code.
	 */
	private void doCreateUserKeyPair(AccessCode<U> ac) throws  InvalidAccessCodeException, FatalCryptoException {
		try(DecryptedUserKeyPair<U> newUserKeyPair = cryptoService.generateUserKeyPair(ac.getUser());) {
			EncryptedUserKeyPair<U> encryptedKeyPair = cryptoService.encryptPrivateKey(newUserKeyPair, ac.getAccessCode());
			userRepository.saveKeyPair(encryptedKeyPair);
		}
	}
	
	/**
	 * Accepts full keys and key shares alike, since both extend DecryptedKeyBase, and stores them
	 * encrypted for the owner of userKeyPair.
	 */
	private void saveEncryptedBoxKey(DecryptedKeyBase<S, U> decyptedBoxKey, EncryptedUserKeyPair<U> userKeyPair) throws  InvalidUserKeyException, FatalCryptoException {
			BoxKey<S, U> boxKey = cryptoService.encryptBoxKey(decyptedBoxKey, userKeyPair);
			boxKeyRepository.saveBoxKey(boxKey);
	}

	/**
	 * Copies the box key to the listed shared users; the given user is skipped because their copy
	 * is handled by the caller.
	 */
	private void doShareSafeBoxKey(S safebox, AccessCode<U> ac, DecryptedBoxKey<S, U> decryptedBoxKey) {
		boxKeyRepository.listSharedUsers(safebox).forEach(user -> {
			if(!user.equals(ac.getUser())) {
				EncryptedUserKeyPair<U> keyPair = userRepository.getKeyPair(user);
				// Users without a valid key pair are skipped without error and get no copy.
				if(EncryptedUserKeyPair.isValid(keyPair)) {
					saveEncryptedBoxKey(decryptedBoxKey, keyPair);
				}
			}
		});
	}

	/**
	 * Copies the sharing user's box key to one target user whose key pair is already known to be
	 * valid.
	 */
	private void doShareSafeBoxKey(S safebox, U user, DecryptedUserKeyPair<U> decryptedKeyPair, EncryptedUserKeyPair<U> userKeyPair) {
		// A target that already holds a valid key is left unchanged, so repeated sharing writes
		// nothing.
		if(BoxKey.isValid(boxKeyRepository.getBoxKey(safebox, user))) return;
		BoxKey<S, U> encryptedBoxKey = boxKeyRepository.getBoxKey(safebox, decryptedKeyPair.getUser());
		// If the sharing user holds no valid box key, nothing is shared and no error is raised.
		if(BoxKey.isValidBoxKey(encryptedBoxKey)) {
			try(DecryptedBoxKey<S, U> boxKey = decryptBoxKey(encryptedBoxKey, decryptedKeyPair);) {
				saveEncryptedBoxKey(boxKey, userKeyPair);
			}
		}
	}

	/**
	 * Decrypts the caller's key pair only long enough to decrypt the box key; the returned box key
	 * stays open and belongs to the caller.
	 */
	@Override
	public DecryptedBoxKey<S, U> loadBoxKey(S safebox, AccessCode<U> ac) throws PasswordsException {
		try(DecryptedUserKeyPair<U> keyPair = decryptUserKeyPair(ac);) {
			return loadBoxKey(safebox, keyPair);
		}
	}
	
	@Override
	public DecryptedBoxKey<S, U> loadBoxKey(S safebox, DecryptedUserKeyPair<U> decryptedKeyPair) throws PasswordsException {
		BoxKey<S, U> boxKey = boxKeyRepository.getBoxKey(safebox, decryptedKeyPair.getUser());
		if(BoxKey.isNotValidBoxKey(boxKey)) throw new InvalidSafeBoxKeyException();
		return decryptBoxKey(boxKey, decryptedKeyPair);
	}

	/**
	 * Checks run in order: empty code, missing key pair, then ban, so a banned user gets no
	 * further decryption attempt.
	 */
	@Override
	public DecryptedUserKeyPair<U> decryptUserKeyPair(AccessCode<U> ac) throws PasswordsException {
		if(ValueUtil.isEmpty(ac.getAccessCode())) throw new EmptyAccessCodeException();
		EncryptedUserKeyPair<U> userKeyPair = userRepository.getKeyPair(ac.getUser());
		if(EncryptedUserKeyPair.isNotValid(userKeyPair)) throw new MissingUserKeyPairException();
		if(userBan.isBanned(ac.getUser())) throw new AccessCodeBannedException();
		// A fixed known byte string is encrypted and decrypted with the just-decrypted pair; if
		// the round trip does not give the same bytes, the access code is taken as wrong. The key
		// object gets its own copy of the static array.
		try(DecryptedWhiteBoxKeyShare<S, U> dummyKey = new DecryptedWhiteBoxKeyShare<S, U>(null, null, null, BoxKeyType.DECRYPTED_WHITEBOX_KEY_SHARE, DUMMY_KEY.clone())) {
			// the decrypted key pair is returned to the caller, so it is closed only on failure
			DecryptedUserKeyPair<U> decryptedKeyPair = cryptoService.decryptPrivateKey(userKeyPair, ac.getAccessCode());
			BoxKey<S, U> encryptedDummyKey = cryptoService.encryptBoxKey(dummyKey, decryptedKeyPair);
			try(DecryptedWhiteBoxKeyShare<S, U> decryptedDummyKey = cryptoService.decryptBoxKey(encryptedDummyKey, decryptedKeyPair, DecryptedWhiteBoxKeyShare::new)) {
				if(!Arrays.equals(dummyKey.getKeyBytes(), decryptedDummyKey.getKeyBytes())) {
					// counted as a failed attempt by the catch below
					decryptedKeyPair.close();
					throw new InvalidAccessCodeException();
				}
				userBan.attemptSuccess(ac.getUser());
				return decryptedKeyPair;
			}
			catch(Exception ex) {
				// Any failure during the check closes the pair before it is rethrown, because the
				// caller never receives it.
				decryptedKeyPair.close();
				throw ex;
			}
		}
		catch(InvalidAccessCodeException e) {
			// Only a wrong access code counts as a failed attempt; if that attempt reaches the ban
			// limit, the ban is audited and the caller sees the ban exception instead.
			userBan.attemptFailed(ac.getUser());
			if(userBan.isBanned(ac.getUser())) {
				// The user is cast to User for the audit call, so this path requires U to be User.
				auditService.auditAlways(AuditEventAuth.ACCESS_CODE_BAN, (User)ac.getUser());
				throw new AccessCodeBannedException();
			}
			throw e;
		}
	}

	/**
	 * The decrypted result is always a DecryptedBoxKey, built by the given factory.
	 */
	private DecryptedBoxKey<S, U> decryptBoxKey(BoxKey<S, U> boxKey, DecryptedUserKeyPair<U> decryptedKeyPair) throws  InvalidAccessCodeException, FatalCryptoException {
		return cryptoService.decryptBoxKey(boxKey, decryptedKeyPair, DecryptedBoxKey::new);
	}

	/**
	 * Loads the target user's stored pair and encrypts the key for that user.
	 */
	private BoxKey<S, U> encryptBoxKey(U user, DecryptedKeyBase<S, U> boxKey) throws  InvalidUserKeyException, FatalCryptoException {
		EncryptedUserKeyPair<U> userKeyPair = userRepository.getKeyPair(user);
		return cryptoService.encryptBoxKey(boxKey, userKeyPair);
	}

	private boolean isValidUser(U user) {
		EncryptedUserKeyPair<U> keyPair = userRepository.getKeyPair(user);
		return EncryptedUserKeyPair.isValid(keyPair);
	}

	/**
	 * Each officer's stored entry for the white box must be a share; the decoded index and value
	 * become ShareInfo points for the library combine. For example, a secret split into 4 shares
	 * with threshold 3 is rebuilt from any 3 of them.
	 */
	private BigInteger computeWhiteBoxSecret(S whiteBox, List<AccessCode<U>> whiteAdmins, SecretShare.PublicInfo publicInfo)
											throws InvalidAccessCodeException, FatalCryptoException, WhiteBoxNotOpenedException, InvalidWhiteBoxKeyException {
		
		// obtain individual shares
		List<SecretShare.ShareInfo> shares = new ArrayList<>(whiteAdmins.size());
		for(AccessCode<U> wac : whiteAdmins) {
			try(DecryptedKeyBase<S, U> whiteBoxShare = loadWhiteBoxKeyOrShare(whiteBox, wac);) {
				// A full white-box key instead of a share raises the already-opened exception; any
				// other type is an invalid key.
				if(whiteBoxShare.getType() != BoxKeyType.DECRYPTED_WHITEBOX_KEY_SHARE) {
					if(whiteBoxShare.getType() == BoxKeyType.DECRYPTED_WHITEBOX_KEY) throw new WhiteBoxAlreadyOpenedException();
					else throw new InvalidWhiteBoxKeyException();
				}
				// The share bytes hold the share index at position 0 and the share value at
				// position 1, as written by doCreateWhiteBoxKeys.
				Object[] key = Util.decodeWhiteBoxKey(whiteBoxShare.getKeyBytes());
				int index = (Integer) key[0];
				BigInteger share = (BigInteger) key[1];
				shares.add(new SecretShare.ShareInfo(index, share, publicInfo));
			}
		}
		
		// combine them to obtain original secret
		SecretShare shareEngine = new SecretShare(publicInfo);
		return shareEngine.combine(shares).getSecret();
	}

	/**
	 * The plain key is closed once it has been encrypted for the officer; only the encrypted form
	 * is returned.
	 */
	private BoxKey<S, U> makeEncryptedWhiteBoxKey(S whiteBox, BigInteger secret, AccessCode<U> wac) throws PasswordsException {
		U user = wac.getUser();
		try(DecryptedBoxKey<S, U> whiteboxKey = makeWhiteBoxKey(whiteBox, secret, user);) {
			return encryptBoxKey(user, whiteboxKey);
		}
	}
	
	/**
	 * Turns the combined secret back into key bytes, the reverse of keyToSecret in
	 * doCreateWhiteBoxKeys.
	 */
	private DecryptedBoxKey<S, U> makeWhiteBoxKey(S whiteBox, BigInteger secret, U user) {
		return new DecryptedBoxKey<S, U>(whiteBox, user, cryptoService, BoxKeyType.DECRYPTED_WHITEBOX_KEY, Util.secretToKey(secret));
	}

	/**
	 * The officer's access code is verified again here, so each officer's code is checked both in
	 * checkWhiteAdmins and when the share is loaded.
	 */
	private DecryptedKeyBase<S, U> loadWhiteBoxKeyOrShare(S whiteBox, AccessCode<U> wac) throws PasswordsException {
		BoxKey<S, U> whiteboxKey = boxKeyRepository.getBoxKey(whiteBox, wac.getUser());
		try(DecryptedUserKeyPair<U> decryptedKeyPair = decryptUserKeyPair(wac);) {
			return cryptoService.decryptBoxKey(whiteboxKey, decryptedKeyPair, DecryptedWhiteBoxKeyShare::new);
		}
	}

	/**
	 * The white user is removed from the officer list so nobody holds a share of their own box.
	 */
	private void createWhiteBoxAdminKeys(DecryptedBoxKey<S, U> whiteboxKey, U whiteUser, SecretShare.PublicInfo publicInfo) throws  InvalidUserKeyException, FatalCryptoException {
		List<U> whiteAdmins = whiteBoxKeyRepository.listValidWhiteAdmins(whiteUser);
		doCreateWhiteBoxKeys(whiteboxKey, publicInfo, withoutUser(whiteAdmins, whiteUser));
	}

	private void createInitialWhiteBoxAdminKeys(DecryptedBoxKey<S, U> whiteboxKey, U whiteUser) throws  InsufficientOfficerCountException, InvalidUserKeyException, FatalCryptoException {
		SecretShare.PublicInfo publicInfo = whiteBoxKeyRepository.getNewPublicInfo(whiteUser);
		List<U> whiteAdmins = whiteBoxKeyRepository.listWhiteAdmins(whiteUser);
		doCreateWhiteBoxKeys(whiteboxKey, publicInfo, withoutUser(whiteAdmins, whiteUser));
		// The new parameters are stored only after every share was saved.
		whiteBoxKeyRepository.setNewPublicInfo(whiteUser, publicInfo);
	}

	/**
	 * Reads the white user's own encrypted white-box key and decrypts it with that user's pair.
	 */
	private DecryptedBoxKey<S, U> decryptWhiteBoxKey(DecryptedUserKeyPair<U> userKeyPair) throws InvalidAccessCodeException, FatalCryptoException, InvalidWhiteBoxKeyException, MissingWhiteBoxException, WhiteBoxNotOpenedException {
		BoxKey<S, U> whiteboxKey = whiteBoxKeyRepository.getWhiteBoxKey(userKeyPair.getUser());
		return decryptBoxKey(whiteboxKey, userKeyPair);
	}

	/**
	 * Reads the key that openWhiteBox stored for the given officer and decrypts it with that
	 * officer's access code.
	 */
	private DecryptedBoxKey<S, U> getUnlockedWhiteBoxKey(U whiteUser, AccessCode<U> wac) throws InvalidAccessCodeException, FatalCryptoException, WhiteBoxNotOpenedException, InvalidWhiteBoxKeyException {
		BoxKey<S, U> whiteboxKey = whiteBoxKeyRepository.getUnlockedWhiteBoxKey(whiteUser, wac.getUser());
		try(DecryptedUserKeyPair<U> keyPair = decryptUserKeyPair(wac);) {
			return decryptBoxKey(whiteboxKey, keyPair);
		}
	}
	
	/**
	 * Splits the key into shares, one per officer, each encrypted for that officer.
	 */
	private void doCreateWhiteBoxKeys(DecryptedBoxKey<S, U> whiteboxKey, SecretShare.PublicInfo publicInfo, List<U> whiteAdmins) throws  InvalidUserKeyException, FatalCryptoException {
		if(whiteAdmins.size() < 2) throw new InsufficientOfficerCountException();
		// The parameters must provide at least one share per officer; e.g. with 5 shares and 3
		// officers, shares 0 to 2 are stored and 3 and 4 are discarded.
		if(publicInfo.getN() < whiteAdmins.size()) throw new WhiteBoxAdminsNotInitializedException();
		BigInteger whiteboxSecret = Util.keyToSecret(whiteboxKey.getKeyBytes());
		SecretShare shareEngine = new SecretShare(publicInfo);
		// A new split draws fresh random values, so shares from an earlier split cannot be
		// combined with these.
		SecretShare.SplitSecretOutput shares = shareEngine.split(whiteboxSecret, cryptoService.getSecureRandom());
		for(int i=0; i<whiteAdmins.size(); i++) {
			U whiteAdmin = whiteAdmins.get(i);
			SecretShare.ShareInfo share = shares.getShareInfos().get(i);
			EncryptedUserKeyPair<U> userKeyPair = userRepository.getKeyPair(whiteAdmin);
			// The share index is encoded with the value because combining needs to know which
			// point of the split each share is.
			try(DecryptedWhiteBoxKeyShare<S, U> whiteBoxKeyShare = new DecryptedWhiteBoxKeyShare<S, U>(whiteboxKey.getSafebox(), whiteAdmin, cryptoService,
																						BoxKeyType.DECRYPTED_WHITEBOX_KEY_SHARE,
																						Util.encodeWhiteBoxKey(share.getIndex(), share.getShare()))) {
				saveEncryptedBoxKey(whiteBoxKeyShare, userKeyPair);
			}
		}
	}

	
	/**
	 * At least 2 officers are required; each access code must decrypt and each officer must be
	 * initialized, and the first failure stops the check.
	 */
	private void checkWhiteAdmins(List<AccessCode<U>> whiteAdmins) throws PasswordsException {
		if(whiteAdmins.size() < 2) throw new InsufficientOfficerCountException();
		for(AccessCode<U> wac : whiteAdmins) {
			checkAccessCode(wac);
			whiteBoxKeyRepository.failIfOfficerNotInitialized(wac.getUser());
		}
	}
	
	/**
	 * Returns a filtered copy and leaves the given list unchanged.
	 */
	private List<U> withoutUser(List<U> users, U user) {
		List<U> result = new ArrayList<>(users);
		result.removeIf(u -> whiteBoxKeyRepository.sameUser(user, u));
		return result;
	}

	// dependency injection
	
	public void setCryptoService(CryptoService cryptoService) {
		this.cryptoService = cryptoService;
	}

	public void setUserRepository(UserKeyPairRepository<U> userRepository) {
		this.userRepository = userRepository;
	}

	public void setBoxKeyRepository(BoxKeyRepository<S, A, U> boxKeyRepository) {
		this.boxKeyRepository = boxKeyRepository;
	}

	public void setPasswordRepository(PasswordRepository<A> passwordRepository) {
		this.passwordRepository = passwordRepository;
	}

	@Override
	public void setUserBan(UserBan<U> userBan) {
		this.userBan = userBan;
	}	
	
	// repositories	
	private UserBan<U> userBan = new DummyUserBan<U>();
	
	/**
	 * The repositories are autowired and can also be set through the setters above.
	 */
	@Autowired
	private UserKeyPairRepository<U> userRepository;

	@Autowired
	private BoxKeyRepository<S, A, U> boxKeyRepository;

	@Autowired
	private PasswordRepository<A> passwordRepository;
	
	@Autowired
	private WhiteAdminRepository<S, U> whiteBoxKeyRepository;
	
    @Autowired
    private AuditService auditService;
    
    /**
     * Known bytes for the access-code round trip in decryptUserKeyPair; each check works on its
     * own copy.
     */
    private final static byte[] DUMMY_KEY = "DUMMY_KEY_BYTES".getBytes(StandardCharsets.UTF_8);
    
    private static final Logger log = LoggerFactory.getLogger(DefaultPasswordManager.class);

	/**
	 * Default used until setUserBan is called: nobody is ever banned and failed attempts are not
	 * counted.
	 */
	private static class DummyUserBan<U> implements UserBan<U> {

		@Override
		public boolean isBanned(U user) {
			return false;
		}

		@Override
		public void attemptFailed(U user) {
		}

		@Override
		public void attemptSuccess(U user) {
		}		

		@Override
		public int getMaxAttempts() {
			return 0;
		}

		@Override
		public Date getBannedUntil() {
			return null;
		}

		/**
		 * Always reports the user as notified.
		 */
		@Override
		public boolean notified(U user) {
			return true;
		}		
	}	
}
