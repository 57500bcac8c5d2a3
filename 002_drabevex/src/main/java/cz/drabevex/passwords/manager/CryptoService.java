/*
 * Declares the cryptographic operations the password manager relies on: generating box keys and
 * user key pairs, and protecting a private key with an access code. It also covers encrypting
 * passwords, byte arrays and streams under a decrypted box key, and wrapping box keys for a user's
 * public key. Separate exception types distinguish a bad access code, group key or user key from
 * an unexpected FatalCryptoException.
 */
package cz.drabevex.passwords.manager;

import cz.drabevex.passwords.core.BoxKey;
import cz.drabevex.passwords.core.DecryptedKeyConstructor;
import cz.drabevex.passwords.core.EncryptedUserKeyPair;
import cz.drabevex.passwords.core.UserPublicKey;
import cz.drabevex.passwords.core.ex.FatalCryptoException;
import cz.drabevex.passwords.core.ex.InvalidAccessCodeException;
import cz.drabevex.passwords.core.ex.InvalidGroupKeyException;
import cz.drabevex.passwords.core.ex.InvalidUserKeyException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Random;

import javax.crypto.SecretKey;

/**
 * Methods are generic in the safebox type G and user type U, which appear only as type arguments
 * of the key holders passed in and returned.
 */
public interface CryptoService {
	<G, U> DecryptedBoxKey<G, U> generateBoxKey(G safebox, U user);
	
	<U> DecryptedUserKeyPair<U> generateUserKeyPair(U user);
	
	<U> DecryptedUserKeyPair<U> decryptPrivateKey(EncryptedUserKeyPair<U> encryptedKeyPair, String accessCode) throws InvalidAccessCodeException, FatalCryptoException;
	
	<U> EncryptedUserKeyPair<U> encryptPrivateKey(DecryptedUserKeyPair<U> keyPair, String accessCode) throws InvalidAccessCodeException, FatalCryptoException;
	
	<G, U> String decryptPassword(String encryptedPassword, DecryptedBoxKey<G, U> boxKey) throws InvalidGroupKeyException, FatalCryptoException;
	
	<G, U> String encryptPassword(String password, DecryptedBoxKey<G, U> boxKey) throws InvalidGroupKeyException, FatalCryptoException;
	
	<G, U> byte[] decryptData(EncryptedData data, DecryptedBoxKey<G, U> boxKey) throws InvalidGroupKeyException, FatalCryptoException;

	<G, U> InputStream decryptData(EncryptedInputStream data, DecryptedBoxKey<G, U> boxKey) throws InvalidGroupKeyException, FatalCryptoException;

	<G, U> OutputStream decryptData(EncryptedOutputStream data, DecryptedBoxKey<G, U> boxKey) throws InvalidGroupKeyException, FatalCryptoException;

	<G, U> EncryptedData encryptData(byte[] data, DecryptedBoxKey<G, U> boxKey) throws InvalidGroupKeyException, FatalCryptoException;

	<G, U> EncryptedInputStream encryptData(InputStream data, DecryptedBoxKey<G, U> boxKey) throws InvalidGroupKeyException, FatalCryptoException;

	<G, U> EncryptedOutputStream encryptData(OutputStream data, DecryptedBoxKey<G, U> boxKey) throws InvalidGroupKeyException, FatalCryptoException;
	
	<G, U, R> R decryptBoxKey(BoxKey<G, U> boxKey, DecryptedUserKeyPair<U> userKeyPair, DecryptedKeyConstructor<G, U, R> constructor) throws InvalidAccessCodeException, FatalCryptoException;
	
	<G, U> BoxKey<G, U> encryptBoxKey(DecryptedKeyBase<G, U> key, UserPublicKey<U> user) throws InvalidUserKeyException, FatalCryptoException;
	
	Random getSecureRandom();
	
	/**
	 * DecryptedBoxKey's byte-array constructor calls this to turn raw key bytes into the SecretKey
	 * it holds. A bad key is reported here as InvalidGroupKeyException.
	 */
	SecretKey decodeBoxKey(byte[] keyBytes) throws InvalidGroupKeyException;
	
	PublicKey decodePublicKey(String encodedKey) throws InvalidUserKeyException;
	
	/**
	 * A malformed private key is reported as InvalidAccessCodeException, the same type
	 * decryptPrivateKey declares for a wrong access code, rather than InvalidUserKeyException.
	 */
	PrivateKey decodePrivateKey(String encodedKey) throws InvalidAccessCodeException;
}
