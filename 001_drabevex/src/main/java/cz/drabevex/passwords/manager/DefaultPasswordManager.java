/*
 * Manages users' key pairs, per-safebox keys and white box keys that are split among
 * administrators with the SecretShare engine. Each user's private key is stored encrypted under
 * their access code, and each safebox key is stored once per user, encrypted with that user's key
 * pair. Every encrypt and decrypt call verifies the access code, loads the caller's stored box
 * key, unlocks the private key, decrypts the box key and then hands the work to CryptoService. A
 * white box key can be split into shares, one encrypted for each admin, and rebuilt by combining
 * the shares of at least two admins. Repositories are injected; the crypto service and ban policy
 * come through setters.
 */
package cz.drabevex.passwords.manager;

import com.tiemens.secretshare.engine.SecretShare;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.core.BoxKey;
import cz.drabevex.passwords.core.BoxKeyRepository;
import cz.drabevex.passwords.core.PasswordRepository;
import cz.drabevex.passwords.core.UserBan;
import cz.drabevex.passwords.core.UserKeyPair;
import cz.drabevex.passwords.core.UserKeyPairRepository;
import cz.drabevex.passwords.core.WhiteAdminRepository;
import cz.drabevex.passwords.core.ex.AccessCodeBannedException;
import cz.drabevex.passwords.core.ex.CannotRecoverOwnWhiteBoxException;
import cz.drabevex.passwords.core.ex.DuplicateSafeBoxException;
import cz.drabevex.passwords.core.ex.DuplicateUserKeyPairException;
import cz.drabevex.passwords.core.ex.EmptyAccessCodeException;
import cz.drabevex.passwords.core.ex.FatalCryptoException;
import cz.drabevex.passwords.core.ex.InsufficientWhiteBoxAdminCountException;
import cz.drabevex.passwords.core.ex.InvalidAccessCodeException;
import cz.drabevex.passwords.core.ex.InvalidSafeBoxKeyException;
import cz.drabevex.passwords.core.ex.InvalidUserKeyException;
import cz.drabevex.passwords.core.ex.InvalidWhiteBoxKeyException;
import cz.drabevex.passwords.core.ex.MissingUserKeyPairException;
import cz.drabevex.passwords.core.ex.MissingWhiteBoxException;
import cz.drabevex.passwords.core.ex.PasswordsException;
import cz.drabevex.passwords.core.ex.SafeBoxNotFoundException;
import cz.drabevex.passwords.core.ex.WhiteBoxAdminsNotInitializedException;
import cz.drabevex.passwords.core.ex.WhiteBoxAlreadyOpenedException;
import cz.drabevex.passwords.core.ex.WhiteBoxNeedRecoverException;
import cz.drabevex.passwords.core.ex.WhiteBoxNotOpenedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Type parameters follow their use here: S identifies a safebox, A an account and U a user.
 */
public class DefaultPasswordManager<S,A,U> implements PasswordManager<S,A,U> {

	
	@Override
	public void createUserKeyPair(AccessCode<U> ac) throws DuplicateUserKeyPairException, InvalidAccessCodeException, FatalCryptoException {
		// There is no access code check here, because the user has no key pair yet and
		// checkAccessCode would reject them as missing one.
		if (isValidUser(ac.getUser())) {
			throw new DuplicateUserKeyPairException();
		}
		doCreateUserKeyPair(ac);
	}

	@Override
	public void createSafeBoxKey(S safebox, AccessCode<U> ac) throws PasswordsException {
		checkAccessCode(ac);
		UserKeyPair<U> userKeyPair = userRepository.getKeyPair(ac.getUser());
		if (boxKeyRepository.hasAnyBoxKey(safebox)) {
			throw new DuplicateSafeBoxException();
		}
		BoxKey<S, U> generatedBoxKey = cryptoService.generateBoxKey(safebox, ac.getUser());
		saveEncryptedBoxKey(generatedBoxKey, userKeyPair);
		doShareSafeBoxKey(safebox, ac, generatedBoxKey);
	}

	@Override
	public void shareSafeBoxKey(S safebox, AccessCode<U> ac) throws PasswordsException {
		checkAccessCode(ac);
		UserKeyPair<U> superUserKeyPair = userRepository.getKeyPair(ac.getUser());
		UserKeyPair<U> decryptedKeyPair = cryptoService.decryptPrivateKey(superUserKeyPair, ac.getAccessCode());
		BoxKey<S,U> boxKey = boxKeyRepository.getBoxKey(safebox, ac.getUser());
		if (BoxKey.isNotValidBoxKey(boxKey)) {
			throw new InvalidSafeBoxKeyException();
		}
		BoxKey<S, U> decryptedBoxKey = cryptoService.decryptKey(boxKey, decryptedKeyPair);
		doShareSafeBoxKey(safebox, ac, decryptedBoxKey);
	}

	@Override
	public void unshareSafeBoxKey(S safebox, AccessCode<U> ac) throws PasswordsException {
		checkAccessCode(ac);
		boxKeyRepository.listUnSharedUsers(safebox).forEach(user -> {
			if (!user.equals(ac.getUser())) {
				unshareSafeBoxKey(safebox, user);
			}
		});
	}

	@Override
	public void shareSafeBoxKey(S safebox, U user, AccessCode<U> ac) throws PasswordsException {
		checkAccessCode(ac);
		UserKeyPair<U> superUserKeyPair;
		UserKeyPair<U> decryptedKeyPair;
		UserKeyPair<U> userKeyPair;

		superUserKeyPair = userRepository.getKeyPair(ac.getUser());
		decryptedKeyPair = cryptoService.decryptPrivateKey(superUserKeyPair, ac.getAccessCode());
		userKeyPair = userRepository.getKeyPair(user);
		if (UserKeyPair.isNotValid(userKeyPair)) {
			throw new MissingUserKeyPairException();
		}
		doShareSafeBoxKey(safebox, user, ac, decryptedKeyPair, userKeyPair);
	}

	@Override
	public void unshareSafeBoxKey(S safebox, U user) {
		boxKeyRepository.deleteBoxKey(safebox, user);
	}

	@Override
	public void checkAccessCode(AccessCode<U> ac) throws PasswordsException {
		checkAccessCode(ac.getUser(), ac.getAccessCode());
	}


	@Override
	public void changeAccessCode(U user, String accessCode, String newAccessCode) throws PasswordsException {
		checkAccessCode(user, accessCode);
		if (ValueUtil.isEmpty(newAccessCode)) {
			throw new EmptyAccessCodeException();
		}
		UserKeyPair<U> userKeyPair = userRepository.getKeyPair(user);
		UserKeyPair<U> decryptedKeyPair = cryptoService.decryptPrivateKey(userKeyPair, accessCode);
		UserKeyPair<U> encryptedKeyPair = cryptoService.encryptPrivateKey(decryptedKeyPair, newAccessCode);
		userRepository.saveKeyPair(encryptedKeyPair);
	}

	@Override
	public String getDecryptedPassword(A account, AccessCode<U> ac) throws PasswordsException {
		Integer passwordId = passwordRepository.getLastPasswordId(account);
		return getDecryptedPassword(account, passwordId, ac);
	}

	@Override
	public String getDecryptedPassword(A account, Integer passwordId, AccessCode<U> ac) throws PasswordsException {
		checkAccessCode(ac);
		S safebox = boxKeyRepository.getBoxByAccount(account);
		if (safebox == null) {
			throw new SafeBoxNotFoundException();
		}
		if ( passwordId == null ) {
			return null;
		}
		String password = passwordRepository.getPassword(passwordId);
		if ( password == null ) {
			throw new PasswordsException("Missing password with id=" + passwordId);
		}
		return decryptPassword(safebox, password, ac);
	}

	@Override
	public String decryptPassword(S safebox, String password, AccessCode<U> ac) throws PasswordsException {
		BoxKey<S, U> decryptedKey = loadBoxKey(safebox, ac);
		return cryptoService.decryptPassword(password, decryptedKey);
	}

	@Override
	public void setPassword(A account, String password, AccessCode<U> ac) throws PasswordsException {
		checkAccessCode(ac);
		S safebox = boxKeyRepository.getBoxByAccount(account);
		if ( safebox == null ) {
			throw new SafeBoxNotFoundException();
		}
		passwordRepository.savePassword(account, encryptPassword(safebox, password, ac));
	}

	@Override
	public String encryptPassword(S safebox, String password, AccessCode<U> ac) throws PasswordsException {
		BoxKey<S, U> decryptedKey = loadBoxKey(safebox, ac);
		return cryptoService.encryptPassword(password, decryptedKey);
	}

	@Override
	public byte[] decryptData(S safebox, byte[] data, AccessCode<U> ac) throws PasswordsException {
		BoxKey<S, U> decryptedKey = loadBoxKey(safebox, ac);
		return cryptoService.decryptData(data, decryptedKey);
	}

	@Override
	public byte[] encryptData(S safebox, byte[] data, AccessCode<U> ac) throws PasswordsException {
		BoxKey<S, U> decryptedKey = loadBoxKey(safebox, ac);
		return cryptoService.encryptData(data, decryptedKey);
	}

	@Override
	public InputStream decryptData(S safebox, InputStream data, AccessCode<U> ac) throws PasswordsException {
		BoxKey<S, U> decryptedKey = loadBoxKey(safebox, ac);
		return cryptoService.decryptData(data, decryptedKey);
	}

	@Override
	public InputStream encryptData(S safebox, InputStream data, AccessCode<U> ac) throws PasswordsException {
		BoxKey<S, U> decryptedKey = loadBoxKey(safebox, ac);
		return cryptoService.encryptData(data, decryptedKey);
	}

	@Override
	public OutputStream decryptData(S safebox, OutputStream data, AccessCode<U> ac) throws PasswordsException {
		BoxKey<S, U> decryptedKey = loadBoxKey(safebox, ac);
		return cryptoService.decryptData(data, decryptedKey);
	}

	@Override
	public OutputStream encryptData(S safebox, OutputStream data, AccessCode<U> ac) throws PasswordsException {
		BoxKey<S, U> decryptedKey = loadBoxKey(safebox, ac);
		return cryptoService.encryptData(data, decryptedKey);
	}

	@Override
	public void withSafeBoxKey(S safebox, AccessCode<U> ac, CryptoTask task) throws PasswordsException {
		BoxKey<S, U> decryptedKey = loadBoxKey(safebox, ac);
		task.execute(cryptoService, decryptedKey);		
	}


	/**
	 * Any unlocked key left from an earlier opening is closed first, so openWhiteBox always saves
	 * a freshly built one.
	 */
	private void openWhiteBoxIfNeccessary(U whiteUser, List<AccessCode<U>> whiteAdmins) throws PasswordsException {
		whiteBoxKeyRepository.closeUnlockedWhiteBox(whiteUser);
		openWhiteBox(whiteUser, whiteAdmins);
	}

	@Override
	public void openWhiteBox(U whiteUser, List<AccessCode<U>> whiteAdmins) throws PasswordsException {
		checkWhiteAdmins(whiteAdmins);
		SecretShare.PublicInfo publicInfo = whiteBoxKeyRepository.getPublicInfo(whiteUser);
		if (publicInfo == null) {
			throw new WhiteBoxAdminsNotInitializedException();
		}
		S whiteBox = whiteBoxKeyRepository.getWhiteBox(whiteUser);
		BigInteger secret = computeWhiteBoxSecret(whiteBox, whiteAdmins, publicInfo);
		AccessCode<U> wac = whiteAdmins.get(0);
		BoxKey<S, U> whiteBoxKey = getEncryptedWhiteBoxKey(whiteBox, secret, wac);
		whiteBoxKeyRepository.saveUnlockedWhiteBoxKey(whiteUser, whiteBoxKey);
	}

	@Override
	public void recoverWhiteBox(U whiteUser, List<AccessCode<U>> whiteAdmins) throws PasswordsException {
		if (isOneOfWhiteAdmins(whiteUser, whiteAdmins)) {
			log.debug("WHITEBOX: white envelope user is one of securityOfficers -> fail");
			throw new CannotRecoverOwnWhiteBoxException();
		}
		checkWhiteAdmins(whiteAdmins);
		SecretShare.PublicInfo publicInfo = whiteBoxKeyRepository.getPublicInfo(whiteUser);
		if (publicInfo == null) {
			throw new WhiteBoxAdminsNotInitializedException();
		}
		S whiteBox = whiteBoxKeyRepository.getWhiteBox(whiteUser);
		BigInteger secret = computeWhiteBoxSecret(whiteBox, whiteAdmins, publicInfo);
		AccessCode<U> wac = whiteAdmins.get(0);
		BoxKey<S, U> whiteboxKey = getWhiteBoxKey(whiteBox, secret, wac.getUser());
		UserKeyPair<U> userKeyPair = userRepository.getKeyPair(whiteUser);
		saveEncryptedBoxKey(whiteboxKey, userKeyPair);
	}

	@Override
	public void createWhiteBoxAdminKeys(List<AccessCode<U>> whiteAdmins) throws PasswordsException {
		checkWhiteAdmins(whiteAdmins);

		AccessCode<U> whiteAdminAccessCode = whiteAdmins.get(0);
		U whiteAdmin = whiteAdminAccessCode.getUser();
		List<U> newWhiteAdmins = whiteBoxKeyRepository.listWhiteAdmins(whiteAdmin);
		List<U> whiteUsers = whiteBoxKeyRepository.listWhiteUsers(whiteAdmin);

		// One public info is created before the loop and reused, so every white user's shares use
		// the same parameters.
		SecretShare.PublicInfo publicInfo = whiteBoxKeyRepository.getNewPublicInfo(whiteAdmin);
		for (U whiteUser: whiteUsers) {
			log.debug("WHITEBOX: {} create keys for admins", whiteUser);
			try {
				BoxKey<S, U> whiteboxKey = getWhiteBoxKey(whiteUser, whiteAdmins, whiteAdminAccessCode);
				if (whiteboxKey != null) {
					doCreateWhiteBoxKeys(whiteboxKey, publicInfo, withoutUser(newWhiteAdmins, whiteUser));
				}
			} finally {
				whiteBoxKeyRepository.closeUnlockedWhiteBox(whiteUser);
			}
		}
		whiteBoxKeyRepository.setNewPublicInfo(whiteAdmin, publicInfo);
		whiteBoxKeyRepository.initWhiteAdmins(whiteAdmin);
	}

	private BoxKey<S, U> getWhiteBoxKey(U whiteUser,
			List<AccessCode<U>> whiteAdmins,
			AccessCode<U> whiteAdminAccessCode) throws WhiteBoxNeedRecoverException {
		BoxKey<S, U> whiteboxKey;
		if (isOneOfWhiteAdmins(whiteUser, whiteAdmins)) {
			if (!whiteBoxKeyRepository.hasValidWhiteBoxKey(whiteUser)) {
				throw new WhiteBoxNeedRecoverException(whiteBoxKeyRepository.whiteBoxName(whiteUser));
			}
			log.debug("WHITEBOX: white envelope user has valid key and is one of securityOfficers -> decrypt key with his acces code");
			whiteboxKey = getDecryptedWhiteBoxKey(pickWhiteAdminAccessCode(whiteUser, whiteAdmins));
		} else {
			openWhiteBoxIfNeccessary(whiteUser, whiteAdmins);
			log.debug("WHITEBOX: {} get unlocked key for securityOfficer {}", whiteUser, whiteAdminAccessCode.getUser());
			whiteboxKey = getUnlockedWhiteBoxKey(whiteUser, whiteAdminAccessCode);
		}
		return whiteboxKey;
	}

	/**
	 * Users are compared with the repository's sameUser, not equals.
	 */
	private boolean isOneOfWhiteAdmins(U whiteUser, List<AccessCode<U>> whiteAdmins) {
		for (AccessCode<U> ac : whiteAdmins) {
			if (whiteBoxKeyRepository.sameUser(whiteUser, ac.getUser())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Within this class it is called only after isOneOfWhiteAdmins returned true, so a matching
	 * access code is found there.
	 */
	private AccessCode<U> pickWhiteAdminAccessCode(U whiteAdmin, List<AccessCode<U>> whiteAdmins) {
		for (AccessCode<U> ac: whiteAdmins) {
			if (whiteBoxKeyRepository.sameUser(whiteAdmin, ac.getUser())) {
				return ac;
			}
		}
		throw new PasswordsException("m:errors.whiteBox.admin.missing.accessCode", "Access code for Security Officer is missing");
	}

	@Override
	public void createWhiteBoxAdminKeys(AccessCode<U> ac) throws PasswordsException {
		checkAccessCode(ac);
		U whiteUser = ac.getUser();
		whiteBoxKeyRepository.checkWhiteBoxes(whiteUser);
		BoxKey<S, U> whiteboxKey = getDecryptedWhiteBoxKey(ac);
		SecretShare.PublicInfo publicInfo = whiteBoxKeyRepository.getPublicInfo(whiteUser);
		if ( publicInfo == null ) {
			createFirstWhiteBoxAdminKeys(whiteboxKey, whiteUser);
		} else {
			createWhiteBoxAdminKeys(whiteboxKey, whiteUser, publicInfo);
		}
	}


	/**
	 * An empty code fails before any ban counting, and a banned user fails before any decryption.
	 * A random-free round trip proves the code: a fixed value is encrypted with the user's key
	 * pair and decrypted with the private key unlocked by the code. A mismatch or
	 * InvalidAccessCodeException counts a failed attempt; a match counts a success. Other crypto
	 * exceptions propagate without updating the counters.
	 */
	private void checkAccessCode(U user, String accessCode) throws PasswordsException {
		if (ValueUtil.isEmpty(accessCode)) {
			throw new EmptyAccessCodeException();
		}
		UserKeyPair<U> userKeyPair = userRepository.getKeyPair(user);
		if (UserKeyPair.isNotValid(userKeyPair)) {
			throw new MissingUserKeyPairException();
		}
		if (userBan.isBanned(user)) {
			throw new AccessCodeBannedException();
		}
		// The dummy key has no safebox or user; only its key string matters for the round trip.
		BoxKey<S, U> dummyKey = new BoxKey<S, U>(null, null, DUMMY_STR);
		BoxKey<S, U> encryptedDummyKey = cryptoService.encryptKey(dummyKey, userKeyPair);
		BoxKey<S, U> checkedDummyKey;
		try {
			UserKeyPair<U> decryptedKeyPair = cryptoService.decryptPrivateKey(userKeyPair, accessCode);
			checkedDummyKey = cryptoService.decryptKey(encryptedDummyKey, decryptedKeyPair);
		} catch (InvalidAccessCodeException e) {
			userBan.attemptFailed(user);
			throw e;
		}
		if (dummyKey.getKey().equals(checkedDummyKey.getKey())) {
			userBan.attemptSuccess(user);
		} else {
			userBan.attemptFailed(user);
			throw new InvalidAccessCodeException();
		}
	}

	/**
	 * The private part is encrypted under the access code before saving; this method does not
	 * check whether the code is empty.
	 */
	private void doCreateUserKeyPair(AccessCode<U> ac) throws InvalidAccessCodeException, FatalCryptoException {
		UserKeyPair<U> newUserKeyPair = cryptoService.generateUserKeyPair(ac.getUser());		
		UserKeyPair<U> encryptedKeyPair = cryptoService.encryptPrivateKey(newUserKeyPair, ac.getAccessCode());
		userRepository.saveKeyPair(encryptedKeyPair);
	}

	/**
	 * The encryption uses the given user's key pair, so the saved copy is readable only with that
	 * user's unlocked private key.
	 */
	private void saveEncryptedBoxKey(BoxKey<S, U> decyptedBoxKey, UserKeyPair<U> userKeyPair) throws InvalidUserKeyException, FatalCryptoException {
		BoxKey<S, U> boxKey = cryptoService.encryptKey(decyptedBoxKey, userKeyPair);
		boxKeyRepository.saveBoxKey(boxKey);				
	}

	private void doShareSafeBoxKey(S safebox, AccessCode<U> ac, BoxKey<S, U> decryptedBoxKey) {
		boxKeyRepository.listSharedUsers(safebox).forEach(user -> {
			if (!user.equals(ac.getUser())) {
				UserKeyPair<U> keyPair = userRepository.getKeyPair(user);
				if (UserKeyPair.isValid(keyPair)) {
					saveEncryptedBoxKey(decryptedBoxKey, keyPair);
				}
			}
		});
	}


	/**
	 * Returns early if the target already has a valid key, so sharing twice leaves the existing
	 * copy alone.
	 */
	private void doShareSafeBoxKey(S safebox, U user, AccessCode<U> ac, UserKeyPair<U> decryptedKeyPair, UserKeyPair<U> userKeyPair) {
		if (BoxKey.isValid(boxKeyRepository.getBoxKey(safebox, user))) {
			return;
		}
		BoxKey<S,U> boxKey = boxKeyRepository.getBoxKey(safebox, ac.getUser());
		if (BoxKey.isValidBoxKey(boxKey)) {
			BoxKey<S, U> decryptedBoxKey = cryptoService.decryptKey(boxKey, decryptedKeyPair);
			saveEncryptedBoxKey(decryptedBoxKey, userKeyPair);
		}
	}

	/**
	 * This is the common path for all password and data operations: verify the code, fetch the
	 * caller's stored key, reject an invalid one, then decrypt it.
	 */
	private BoxKey<S, U> loadBoxKey(S safebox, AccessCode<U> ac) throws PasswordsException {
		checkAccessCode(ac);
		BoxKey<S,U> boxKey = boxKeyRepository.getBoxKey(safebox, ac.getUser());
		if ( BoxKey.isNotValidBoxKey(boxKey) ) {
			throw new InvalidSafeBoxKeyException();
		}
		return decryptBoxKey(boxKey, ac);
	}

	/**
	 * The private key is unlocked from the access code on every call; nothing is cached.
	 */
	private BoxKey<S, U> decryptBoxKey(BoxKey<S, U> boxKey, AccessCode<U> ac) throws InvalidAccessCodeException, FatalCryptoException {
		UserKeyPair<U> userKeyPair = userRepository.getKeyPair(ac.getUser());
		UserKeyPair<U> decryptedKeyPair = cryptoService.decryptPrivateKey(userKeyPair, ac.getAccessCode());
		return cryptoService.decryptKey(boxKey, decryptedKeyPair);
	}

	private BoxKey<S, U> encryptBoxKey(U user, BoxKey<S, U> boxKey) throws InvalidUserKeyException, FatalCryptoException {
		UserKeyPair<U> userKeyPair = userRepository.getKeyPair(user);
		return cryptoService.encryptKey(boxKey, userKeyPair);
	}

	private boolean isValidUser(U user) {
		UserKeyPair<U> keyPair = userRepository.getKeyPair(user);
		return UserKeyPair.isValid(keyPair);
	}

	/**
	 * Each admin's entry for the white box is decrypted and must be a share. If the entry is
	 * instead a whole white box key, WhiteBoxAlreadyOpenedException is thrown; any other invalid
	 * entry raises InvalidWhiteBoxKeyException. Combining rebuilds the secret only if the number
	 * of shares meets the threshold in publicInfo.
	 */
	private BigInteger computeWhiteBoxSecret(S whiteBox, List<AccessCode<U>> whiteAdmins, SecretShare.PublicInfo publicInfo) throws InvalidAccessCodeException, FatalCryptoException, WhiteBoxNotOpenedException, InvalidWhiteBoxKeyException {
		List<SecretShare.ShareInfo> shares = new ArrayList<>(whiteAdmins.size());
		for (AccessCode<U> wac: whiteAdmins) {
			BoxKey<S, U> whiteBoxShare = getDecryptedWhiteBoxShare(whiteBox, wac);
			if (BoxKey.isNotValidWhiteBoxShare(whiteBoxShare)) {
				if (BoxKey.isValidWhiteBoxKey(whiteBoxShare)) {
					throw new WhiteBoxAlreadyOpenedException();
				}
				throw new InvalidWhiteBoxKeyException();
			}
			// Decoding reverses Util.encodeWhiteBoxKey from doCreateWhiteBoxKeys: element 0 is the
			// share index and element 1 is the share value.
			Object[] key = Util.decodeWhiteBoxKey(whiteBoxShare.getKey());
			int index = (int) key[0];
			BigInteger share = (BigInteger) key[1];
			shares.add(new SecretShare.ShareInfo(index, share, publicInfo));
		}
		SecretShare shareEngine = new SecretShare(publicInfo);
		return shareEngine.combine(shares).getSecret();
	}

	/**
	 * The rebuilt plaintext key is tagged with the admin and encrypted with that admin's key pair
	 * before it is saved as the unlocked key.
	 */
	private BoxKey<S, U> getEncryptedWhiteBoxKey(S whiteBox, BigInteger secret, AccessCode<U> wac) throws PasswordsException {
		U user = wac.getUser();
		BoxKey<S, U> whiteboxKey = getWhiteBoxKey(whiteBox, secret, user);		
		return encryptBoxKey(user, whiteboxKey);
	}

	/**
	 * Util.secretToKey turns the combined secret back into key text; it reverses Util.keyToSecret
	 * used when splitting.
	 */
	private BoxKey<S, U> getWhiteBoxKey(S whiteBox, BigInteger secret, U user) {
		return new BoxKey<>(whiteBox, user, Util.secretToKey(secret), BoxKey.KeyType.DECRYPTED_WHITEBOX_KEY);
	}

	/**
	 * Each admin's share is stored as that admin's box key for the white box itself.
	 */
	private BoxKey<S, U> getDecryptedWhiteBoxShare(S whiteBox, AccessCode<U> wac) throws PasswordsException {
		BoxKey<S, U> whiteboxKey = boxKeyRepository.getBoxKey(whiteBox, wac.getUser());
		return decryptBoxKey(whiteboxKey, wac);
	}

	/**
	 * The stored public info is reused. Shares go only to admins the repository reports as valid,
	 * never to the white user.
	 */
	private void createWhiteBoxAdminKeys(BoxKey<S, U> whiteboxKey, U whiteUser, SecretShare.PublicInfo publicInfo) throws InvalidUserKeyException, FatalCryptoException {
		List<U> whiteAdmins = whiteBoxKeyRepository.listValidWhiteAdmins(whiteUser);
		doCreateWhiteBoxKeys(whiteboxKey, publicInfo, withoutUser(whiteAdmins, whiteUser));
	}

	/**
	 * Public info is saved only after the shares are stored. If the split fails, for example with
	 * fewer than two other admins, no info is saved and the next call takes this first-time path
	 * again.
	 */
	private void createFirstWhiteBoxAdminKeys(BoxKey<S, U> whiteboxKey, U whiteUser) throws InsufficientWhiteBoxAdminCountException, InvalidUserKeyException, FatalCryptoException {
		SecretShare.PublicInfo publicInfo = whiteBoxKeyRepository.getNewPublicInfo(whiteUser);
		List<U> whiteAdmins = whiteBoxKeyRepository.listWhiteAdmins(whiteUser);
		doCreateWhiteBoxKeys(whiteboxKey, publicInfo, withoutUser(whiteAdmins, whiteUser));
		whiteBoxKeyRepository.setNewPublicInfo(whiteUser, publicInfo);
	}

	private BoxKey<S, U> getDecryptedWhiteBoxKey(AccessCode<U> ac) throws InvalidAccessCodeException, FatalCryptoException, InvalidWhiteBoxKeyException, MissingWhiteBoxException, WhiteBoxNotOpenedException {
		BoxKey<S, U> whiteboxKey = whiteBoxKeyRepository.getWhiteBoxKey(ac.getUser());
		return decryptBoxKey(whiteboxKey, ac);
	}

	/**
	 * Reads the key that openWhiteBox saved for the admin in wac and decrypts it with that admin's
	 * access code.
	 */
	private BoxKey<S, U> getUnlockedWhiteBoxKey(U whiteUser, AccessCode<U> wac) throws InvalidAccessCodeException, FatalCryptoException, WhiteBoxNotOpenedException, InvalidWhiteBoxKeyException {
		BoxKey<S, U> whiteboxKey = whiteBoxKeyRepository.getUnlockedWhiteBoxKey(whiteUser, wac.getUser());
		return decryptBoxKey(whiteboxKey, wac);
	}

	/**
	 * At least two recipients are required. The secret is split using the crypto service's secure
	 * random, and share i is paired with the admin at position i. Each share is encoded as an
	 * index plus a value, tagged as a share, and encrypted for its admin.
	 */
	private void doCreateWhiteBoxKeys(BoxKey<S, U> whiteboxKey, SecretShare.PublicInfo publicInfo, List<U> whiteAdmins) throws InvalidUserKeyException, FatalCryptoException {
		if (whiteAdmins.size() < 2) {
			throw new InsufficientWhiteBoxAdminCountException();
		}
		BigInteger whiteboxSecret = Util.keyToSecret(whiteboxKey.getKey());
		SecretShare shareEngine = new SecretShare(publicInfo);
		SecretShare.SplitSecretOutput shares = shareEngine.split(whiteboxSecret, cryptoService.getSecureRandom());
		for (int i=0; i<whiteAdmins.size(); i++) {
			U whiteAdmin = whiteAdmins.get(i);
			SecretShare.ShareInfo share = (SecretShare.ShareInfo) shares.getShareInfos().get(i);
			UserKeyPair<U> userKeyPair = userRepository.getKeyPair(whiteAdmin);
			BoxKey<S, U> whiteBoxKeyShare = new BoxKey<S, U>(
					whiteboxKey.getSafebox(), 
					whiteAdmin, 
					Util.encodeWhiteBoxKey(share.getIndex(), share.getShare()), 
					BoxKey.KeyType.DECRYPTED_WHITEBOX_KEY_SHARE);
			saveEncryptedBoxKey(whiteBoxKeyShare, userKeyPair);
		}
	}

	/**
	 * The count is checked before any access code. Each admin is then verified in turn, which
	 * updates that admin's ban counters, and the first failure stops the loop.
	 */
	private void checkWhiteAdmins(List<AccessCode<U>> whiteAdmins) throws PasswordsException {
		if (whiteAdmins.size() < 2) {
			throw new InsufficientWhiteBoxAdminCountException();
		}
		for (AccessCode<U> wac: whiteAdmins) {
			checkAccessCode(wac.getUser(), wac.getAccessCode());
			whiteBoxKeyRepository.checkWhiteAdmin(wac.getUser());
		}
	}

	/**
	 * Works on a copy, so the caller's list is unchanged; for example [a, b, c] without b gives
	 * [a, c].
	 */
	private List<U> withoutUser(List<U> users, U user) {
		List<U> result = new ArrayList<U>(users);
		result.removeIf(u ->  whiteBoxKeyRepository.sameUser(user, u));
		return result;
	}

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

	/**
	 * Defaults to a policy that never bans and ignores attempts, until setUserBan replaces it.
	 */
	private UserBan<U> userBan = new DummyUserBan<U>();

	private CryptoService cryptoService;
	@Autowired
	private UserKeyPairRepository<U> userRepository;
	@Autowired
	private BoxKeyRepository<S,A,U> boxKeyRepository;
	@Autowired
	private PasswordRepository<A> passwordRepository;
	@Autowired
	private WhiteAdminRepository<S, U> whiteBoxKeyRepository;

	/**
	 * Plaintext for the access code round trip in checkAccessCode; any value works as long as it
	 * survives encrypt and decrypt unchanged.
	 */
	private final static String DUMMY_STR = "aabbccddeeff";

	private final static Logger log = LoggerFactory.getLogger(DefaultPasswordManager.class);

	/**
	 * No-op ban policy: isBanned always returns false, notified always returns true, maximum
	 * attempts is 0 and there is no ban end date.
	 */
	private static class DummyUserBan<U> implements UserBan<U> {

		DummyUserBan() {}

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

		@Override
		public boolean notified(U user) {
			return true;
		}

	}

}
