/*
 * Checks the chain of keys the crypto service builds. An access code protects a user's key pair,
 * that pair wraps a box key, and the box key encrypts passwords and raw bytes. The single service
 * for the class is configured with the BouncyCastle provider, password-based AES for protection,
 * RSA with PKCS#1 padding for wrapping keys, and AES-CBC for data. Every setter runs before init.
 */
package cz.drabevex.passwords.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cz.drabevex.passwords.core.BoxKey;
import cz.drabevex.passwords.core.BoxKeyType;
import cz.drabevex.passwords.core.EncryptedUserKeyPair;
import cz.drabevex.passwords.core.PBEParameters;
import cz.drabevex.passwords.core.ex.InvalidAccessCodeException;

import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The crypto service set up as PasswordManagerBeansConfig sets it up; keys go through their stored
 * string forms as the user and box services keep them.
 */
public class CryptoServiceImplTest {
	private static CryptoServiceImpl crypto;

	@BeforeClass
	public static void setUp() throws Exception {
		Provider provider = new BouncyCastleProvider();
		crypto = new CryptoServiceImpl(provider, SecureRandom.getInstance("SHA1PRNG"));
		String keyAlg = "PBEWITHSHAAND128BITAES-CBC-BC";
		crypto.setBoxKeyAlgorithm(keyAlg);
		crypto.setBoxKeyGeneratorAlgorithm("AES");
		KeyGenerator keyGen = KeyGenerator.getInstance("AES", provider);
		keyGen.init(128);
		crypto.setKeyGenerator(keyGen);
		crypto.setProtectionKeyAlgorithm(keyAlg);
		crypto.setKeyEncryptionAlgorithm("RSA/ECB/PKCS1Padding");
		crypto.setDataEncryptionAlgorithm("AES/CBC/PKCS5Padding");
		crypto.setKeyLength(128);
		// The salt and iteration count are set before init, which is the last call of the setup.
		crypto.setSalt(new byte[8]);
		crypto.setIterationCount(1000);
		// The factory is overridden to wrap the raw key bytes directly as an AES key spec.
		crypto.setSecretKeySpecFactory(new SecretKeySpecFactory("AES") {
			@Override
			public SecretKey createSecretKey(byte[] keyBytes) {
				return new SecretKeySpec(keyBytes, "AES");
			}
		});
		crypto.init();
	}

	/**
	 * Rebuilds the pair with its PBE parameters parsed back from their string form, so decryption
	 * runs on what storage would return rather than on the object produced in memory.
	 */
	private static EncryptedUserKeyPair<String> stored(EncryptedUserKeyPair<String> pair) {
		return new EncryptedUserKeyPair<>(pair.getUser(), pair.getEncodedPublicKey(), pair.getPrivateKey(),
				new PBEParameters(pair.getPBEParams().toString()));
	}

	@Test
	public void accessCodeOpensTheKeyPairThatOpensTheBoxKeyThatOpensPasswords() {
		EncryptedUserKeyPair<String> pair;
		// Decrypted keys are AutoCloseable, so each one is closed once its encrypted form has been
		// taken.
		try (DecryptedUserKeyPair<String> generated = crypto.generateUserKeyPair("alice")) {
			pair = stored(crypto.encryptPrivateKey(generated, "alice-code"));
		}
		BoxKey<Integer, String> boxKey;
		String password;
		try (DecryptedBoxKey<Integer, String> generated = crypto.generateBoxKey(1, "alice")) {
			// The box key is wrapped with the user's key pair, while the password is encrypted
			// with the still-open box key.
			boxKey = crypto.encryptBoxKey(generated, pair);
			password = crypto.encryptPassword("s3cret", generated);
		}
		assertEquals(BoxKeyType.ENCRYPTED_SAFEBOX_KEY, boxKey.getType());

		try (DecryptedUserKeyPair<String> keys = crypto.decryptPrivateKey(pair, "alice-code");
				DecryptedBoxKey<Integer, String> key = crypto.decryptBoxKey(boxKey, keys, DecryptedBoxKey::new)) {
			assertEquals("s3cret", crypto.decryptPassword(password, key));
			EncryptedData data = crypto.encryptData(new byte[] {1, 2, 3}, key);
			assertArrayEquals(new byte[] {1, 2, 3}, crypto.decryptData(data, key));
		}
		try {
			// A wrong code must surface as InvalidAccessCodeException, which the catch below
			// expects.
			crypto.decryptPrivateKey(pair, "wrong-code");
			fail("a wrong access code must be refused");
		} catch (InvalidAccessCodeException expected) {
		}
	}
}
