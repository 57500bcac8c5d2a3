/*
 * Declares the cryptographic operations the password manager relies on. Type parameters G and U
 * carry group and user identifiers in BoxKey and UserKeyPair. Each decrypt method has an encrypt
 * counterpart with the same shape of signature. Data can be passed as byte arrays or wrapped as
 * input or output streams.
 */
package cz.drabevex.passwords.manager;

import cz.drabevex.passwords.core.BoxKey;
import cz.drabevex.passwords.core.UserKeyPair;
import cz.drabevex.passwords.core.ex.FatalCryptoException;
import cz.drabevex.passwords.core.ex.InvalidAccessCodeException;
import cz.drabevex.passwords.core.ex.InvalidGroupKeyException;
import cz.drabevex.passwords.core.ex.InvalidUserKeyException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * Checked exceptions tell apart wrong access codes, wrong group keys and wrong user keys from
 * FatalCryptoException. encryptKey wraps a box key for another user's key pair, and decryptKey
 * unwraps it with the caller's own pair.
 */
public interface CryptoService {
	<G, U> BoxKey<G, U> generateBoxKey(G groupId, U ownerId);
	<U> UserKeyPair<U> generateUserKeyPair(U userId);

	<U> UserKeyPair<U> decryptPrivateKey(UserKeyPair<U> keyPair, String secretKey) throws InvalidAccessCodeException, FatalCryptoException;
	<U> UserKeyPair<U> encryptPrivateKey(UserKeyPair<U> keyPair, String secretKey) throws InvalidAccessCodeException, FatalCryptoException;

	<G, U> String decryptPassword(String encrypted, BoxKey<G, U> boxKey) throws InvalidGroupKeyException, FatalCryptoException;
	<G, U> String encryptPassword(String plain, BoxKey<G, U> boxKey) throws InvalidGroupKeyException, FatalCryptoException;

	<G, U> byte[] decryptData(byte[] encrypted, BoxKey<G, U> boxKey) throws InvalidGroupKeyException, FatalCryptoException;
	<G, U> InputStream decryptData(InputStream encrypted, BoxKey<G, U> boxKey) throws InvalidGroupKeyException, FatalCryptoException;
	<G, U> OutputStream decryptData(OutputStream encrypted, BoxKey<G, U> boxKey) throws InvalidGroupKeyException, FatalCryptoException;

	<G, U> byte[] encryptData(byte[] plain, BoxKey<G, U> boxKey) throws InvalidGroupKeyException, FatalCryptoException;
	<G, U> InputStream encryptData(InputStream plain, BoxKey<G, U> boxKey) throws InvalidGroupKeyException, FatalCryptoException;
	<G, U> OutputStream encryptData(OutputStream plain, BoxKey<G, U> boxKey) throws InvalidGroupKeyException, FatalCryptoException;

	<G, U> BoxKey<G, U> decryptKey(BoxKey<G, U> target, UserKeyPair<U> myKeys) throws InvalidAccessCodeException, FatalCryptoException;
	<G, U> BoxKey<G, U> encryptKey(BoxKey<G, U> target, UserKeyPair<U> otherKeys) throws InvalidUserKeyException, FatalCryptoException;

	/**
	 * The result is typed as plain java.util.Random, so callers see only that interface.
	 */
	Random getSecureRandom();

}
