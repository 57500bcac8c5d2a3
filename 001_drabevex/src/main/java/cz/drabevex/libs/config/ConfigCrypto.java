/*
 * The string from encrypt holds a fresh salt and IV ahead of the cipher text. Decrypt splits it by
 * the same fixed lengths and derives the key again from the password and salt. GCM's tag check
 * then rejects a wrong password or altered data.
 */
package cz.drabevex.libs.config;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts values of encrypted fields with the configuration password: a key derived by
 * PBKDF2 from the password and a random salt, AES/GCM, stored as Base64 of salt, IV and
 * cipher text. An empty value stays empty, so an unset value can be told apart.
 */
final class ConfigCrypto {

	/**
	 * Salt takes bytes 0-15 and the IV bytes 16-27. The cipher text with its 16-byte tag starts at
	 * byte 28.
	 */
	private static final int SALT_LEN = 16;
	private static final int IV_LEN = 12;
	private static final int ITERATIONS = 10000;
	private static final SecureRandom RANDOM = new SecureRandom();

	private ConfigCrypto() {
	}

	static String encrypt(String plain, char[] password) throws GeneralSecurityException {
		if (plain == null || plain.isEmpty()) {
			return plain;
		}
		byte[] salt = new byte[SALT_LEN];
		byte[] iv = new byte[IV_LEN];
		// A new salt and IV on each call make two encryptions of the same text differ.
		RANDOM.nextBytes(salt);
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), new GCMParameterSpec(128, iv));
		byte[] ct = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		// A 5-byte UTF-8 text gives 5 cipher bytes plus the tag, so 16+12+21 = 49 bytes, which is
		// 68 Base64 characters.
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(SALT_LEN + IV_LEN + ct.length).put(salt).put(iv).put(ct).array());
	}

	static String decrypt(String encrypted, char[] password) throws GeneralSecurityException {
		if (encrypted == null || encrypted.isEmpty()) {
			return encrypted;
		}
		byte[] data;
		try {
			data = Base64.getDecoder().decode(encrypted.trim());
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Value is not encrypted", e);
		}
		// At 28 bytes or fewer nothing follows the IV, so the value is taken as not encrypted.
		if (data.length <= SALT_LEN + IV_LEN) {
			throw new GeneralSecurityException("Value is not encrypted");
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		byte[] salt = java.util.Arrays.copyOfRange(data, 0, SALT_LEN);
		cipher.init(Cipher.DECRYPT_MODE, key(password, salt), new GCMParameterSpec(128, data, SALT_LEN, IV_LEN));
		// A wrong password derives a different key, so the tag check fails here and throws.
		byte[] plain = cipher.doFinal(data, SALT_LEN + IV_LEN, data.length - SALT_LEN - IV_LEN);
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static SecretKeySpec key(char[] password, byte[] salt) throws GeneralSecurityException {
		// A null password derives the same key as an empty one.
		char[] pwd = password == null ? new char[0] : password;
		SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		byte[] k = f.generateSecret(new PBEKeySpec(pwd, salt, ITERATIONS, 128)).getEncoded();
		return new SecretKeySpec(k, "AES");
	}
}
