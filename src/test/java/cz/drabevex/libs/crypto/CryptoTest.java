/*
 * Checks the crypto helpers: RC4 and MD5 against well-known outputs, random keys for length and
 * alphabet, the password pattern language, AES/GCM encryption with its string form, and the
 * password-based stream wrappers. Each test stands alone.
 */
package cz.drabevex.libs.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.junit.Test;

public class CryptoTest {

	@Test
	public void rc4AndMd5GiveTheStandardOutput() {
		byte[] data = "Plaintext".getBytes(StandardCharsets.US_ASCII);
		// RC4 keyed with bytes 0 to 3 of "Key" encrypts the data in place; the result is the
		// well-known output for key "Key" and "Plaintext".
		new RC4("Key".getBytes(StandardCharsets.US_ASCII), 0, 3).crypt(data);
		assertEquals("bbf316e8d940af0ad3", Hex.encode(data));
		MD5 md5 = new MD5();
		md5.update("a".getBytes(StandardCharsets.US_ASCII));
		// The digest is fed in two updates, and the result must equal the known MD5 of "abc";
		// md5final writes 16 bytes.
		md5.update("bc".getBytes(StandardCharsets.US_ASCII));
		byte[] out = new byte[16];
		md5.md5final(out);
		assertEquals("90,01,50,98,3c,d2,4f,b0,d6,96,3f,7d,28,e1,7f,72", Hex.encode(out, ','));
	}

	@Test
	public void randomKeyStringHasTheAskedLengthFromTheAlphabet() {
		RandomKeyGenerator rkg = new RandomKeyGenerator();
		// Length 0 must give an empty string that still matches the pattern.
		for (int len : new int[] { 0, 8, 32 }) {
			String key = rkg.createKeyString(len);
			assertEquals(len, key.length());
			assertTrue(key.matches("[A-Za-z0-9]*"));
		}
		assertEquals(16, rkg.createKey(16).length);
		// Two 16-character random keys are expected to differ; a match is possible but very
		// unlikely.
		assertNotEquals(rkg.createKeyString(16), rkg.createKeyString(16));
	}

	@Test
	public void patternRulesAndGroups() {
		assertTrue(PasswordGenerator.validatePattern("llsddulsdd\\ ul[13]*"));
		// These must be rejected: the empty pattern, unknown letters, "d[4]", an unclosed bracket
		// and a trailing backslash.
		for (String bad : new String[] { "", "CVx", "d[4]", "d[1", "dd\\" }) {
			assertFalse(bad, PasswordGenerator.validatePattern(bad));
		}
		String pw = PasswordGenerator.getRandomPassword("Cvddul\\ s");
		// As the regex shows, C gives an uppercase consonant, v a lowercase vowel, d a digit, u an
		// uppercase letter, l a lowercase letter, s a symbol, and a backslash makes the next
		// character literal (here a space).
		assertTrue(pw, pw.matches("[B-DF-HJ-NP-TV-XZ][aeiouy]\\d\\d[A-Z][a-z] [!#$%&*+\\-.:=?@_]"));
		char[][] groups = { PasswordGenerator.createPatternChars("xx"), PasswordGenerator.createPatternChars("y") };
		byte[] data = { 0, 1, 2, 3 };
		// [1] draws only from the first group (x) and [2] only from the second (y), and the two
		// stars give x and y again, so the result is "xyxy" whatever the data bytes select.
		assertEquals("xyxy", PasswordGenerator.getPassword(data, "[1][2]**", groups));
	}

	@Test
	public void encryptionRoundTripsAndRejectsAWrongKey() throws Exception {
		byte[] key = new RandomKeyGenerator().createKey(32);
		EncryptedData enc = CryptoUtils.encrypt("AES/GCM/NoPadding", key, "sess#1|value", new byte[16]);
		// The string form parsed back must keep the IV.
		EncryptedData parsed = new EncryptedData(enc.toString());
		assertArrayEquals(enc.getIv(), parsed.getIv());
		assertEquals("sess#1|value", CryptoUtils.decrypt("AES/GCM/NoPadding", key, parsed, 16));
		try {
			// Decrypting with another key has to fail GCM authentication.
			CryptoUtils.decrypt("AES/GCM/NoPadding", new byte[32], parsed, 16);
			fail();
		} catch (GeneralSecurityException expected) {
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the stream in try-with-resources finishes the output before the bytes are read
		// back.
		try (OutputStream os = PBEStreamFactory.createOutputStream(bos, "pw".toCharArray())) {
			os.write("[tickets]".getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream is = PBEStreamFactory.createInputStream(new ByteArrayInputStream(bos.toByteArray()), "pw".toCharArray())) {
			assertEquals("[tickets]", new String(is.readAllBytes(), StandardCharsets.UTF_8));
		}
		// A wrong password may give other text or throw IOException; the test accepts either.
		try (InputStream is = PBEStreamFactory.createInputStream(new ByteArrayInputStream(bos.toByteArray()), "px".toCharArray())) {
			assertNotEquals("[tickets]", new String(is.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException expected) {
		}
	}
}
