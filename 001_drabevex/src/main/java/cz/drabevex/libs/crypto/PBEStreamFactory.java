/*
 * Wraps streams so that data is written encrypted and read back decrypted with a password. The
 * output side draws a fresh salt and IV and writes them unencrypted as a 32-byte header before the
 * ciphertext. The input side reads that header back and derives the same key from it. Both sides
 * must therefore keep the same header layout, cipher, iteration count and key length.
 */
package cz.drabevex.libs.crypto;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Streams encrypted with a password: AES-256/CBC under a key derived by PBKDF2 (HMAC-SHA256) from
 * the password and a random salt. The stream starts with the salt and the IV.
 */
public final class PBEStreamFactory {

	private static final int SALT_LEN = 16;
	private static final int IV_LEN = 16;
	/**
	 * The key is derived again from the stored salt on every read, so changing the iteration count
	 * or key length makes streams written earlier unreadable.
	 */
	private static final int ITERATIONS = 65536;
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final SecureRandom RND = new SecureRandom();

	private PBEStreamFactory() {
	}

	public static OutputStream createOutputStream(OutputStream out, char[] password) throws IOException, GeneralSecurityException {
		byte[] salt = new byte[SALT_LEN];
		byte[] iv = new byte[IV_LEN];
		RND.nextBytes(salt);
		RND.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), new IvParameterSpec(iv));
		out.write(salt);
		out.write(iv);
		// The last padded block is only written when the returned stream is closed.
		return new CipherOutputStream(out, cipher);
	}

	public static InputStream createInputStream(InputStream in, char[] password) throws IOException, GeneralSecurityException {
		byte[] salt = new byte[SALT_LEN];
		byte[] iv = new byte[IV_LEN];
		DataInputStream din = new DataInputStream(in);
		din.readFully(salt);
		// readFully throws EOFException when fewer than 32 header bytes are present;
		// DataInputStream does not buffer, so the cipher stream below starts exactly after the IV.
		din.readFully(iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, key(password, salt), new IvParameterSpec(iv));
		return new CipherInputStream(in, cipher);
	}

	private static SecretKeySpec key(char[] password, byte[] salt) throws GeneralSecurityException {
		SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		byte[] key = f.generateSecret(new PBEKeySpec(password, salt, ITERATIONS, 256)).getEncoded();
		return new SecretKeySpec(key, "AES");
	}
}
