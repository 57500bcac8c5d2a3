package cz.drabevex.libs.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of short texts with a salt: the random salt goes before the text, so equal
 * texts give different ciphertexts, and is dropped again on decryption.
 */
public final class CryptoUtils {

	private static final RandomKeyGenerator RND = new RandomKeyGenerator();
	private static final int GCM_TAG_BITS = 128;

	private CryptoUtils() {
	}

	/** The shared random key generator. */
	public static RandomKeyGenerator getRnd() {
		return RND;
	}

	/**
	 * @param algorithm cipher transformation, e.g. "AES/GCM/NoPadding"; the key algorithm is its first part
	 */
	public static EncryptedData encrypt(String algorithm, byte[] key, String text, byte[] salt) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(algorithm);
		// the provider draws a fresh random IV (null for modes without one)
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, keyAlgorithm(algorithm)));
		byte[] plain = text.getBytes(StandardCharsets.UTF_8);
		byte[] salted = Arrays.copyOf(salt, salt.length + plain.length);
		System.arraycopy(plain, 0, salted, salt.length, plain.length);
		return new EncryptedData(cipher.getIV(), cipher.doFinal(salted));
	}

	/**
	 * Decrypts and drops the first saltLen bytes (the salt).
	 */
	public static String decrypt(String algorithm, byte[] key, EncryptedData encrypted, int saltLen) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(algorithm);
		SecretKeySpec keySpec = new SecretKeySpec(key, keyAlgorithm(algorithm));
		byte[] iv = encrypted.getIv();
		if (iv == null) {
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
		} else {
			AlgorithmParameterSpec spec = algorithm.toUpperCase().contains("/GCM/")
					? new GCMParameterSpec(GCM_TAG_BITS, iv) : new IvParameterSpec(iv);
			cipher.init(Cipher.DECRYPT_MODE, keySpec, spec);
		}
		byte[] plain = cipher.doFinal(encrypted.getData());
		if (plain.length < saltLen) {
			throw new GeneralSecurityException("Decrypted data shorter than the salt");
		}
		return new String(Arrays.copyOfRange(plain, saltLen, plain.length), StandardCharsets.UTF_8);
	}

	private static String keyAlgorithm(String algorithm) {
		int slash = algorithm.indexOf('/');
		return slash < 0 ? algorithm : algorithm.substring(0, slash);
	}
}
