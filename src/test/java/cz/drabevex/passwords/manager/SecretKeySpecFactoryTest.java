/*
 * Checks that key-spec factories are cached per key algorithm, that DES keys are cut to 8 bytes,
 * and that other algorithms take the bytes as given.
 */
package cz.drabevex.passwords.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

import org.junit.Test;

public class SecretKeySpecFactoryTest {

	@Test
	public void desKeysNeedEightBytesAndOtherKeysAreTakenAsGiven() throws Exception {
		SecretKeySpecFactory des = SecretKeySpecFactory.getInstance(SecretKeyFactory.getInstance("DES"));
		// A second lookup for the same algorithm returns the very same factory instance.
		assertSame(des, SecretKeySpecFactory.getInstance(SecretKeyFactory.getInstance("DES")));
		try {
			des.createKeySpec(new byte[7]);
			throw new AssertionError("a short DES key must be refused");
		} catch (InvalidKeyException expected) {
		}
		// Nine bytes give an 8-byte DES key; seven bytes were refused just above.
		SecretKey key = des.createSecretKey(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9});
		assertEquals("DES", key.getAlgorithm());
		assertEquals(8, key.getEncoded().length);

		SecretKeySpecFactory pbe = SecretKeySpecFactory.getInstance(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256"));
		// For a PBKDF2 factory the spec is a plain SecretKeySpec holding the three bytes
		// unchanged.
		assertArrayEquals(new byte[] {1, 2, 3}, ((javax.crypto.spec.SecretKeySpec) pbe.createKeySpec(new byte[] {1, 2, 3})).getEncoded());
	}
}
