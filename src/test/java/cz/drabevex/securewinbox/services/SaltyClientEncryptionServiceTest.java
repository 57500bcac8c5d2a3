/*
 * Plays a client with its own NaCl key pair against the server service, which is built with null.
 * Values cross in both directions between the client's box object and the server. A value boxed
 * for a different client key must be refused.
 */
package cz.drabevex.securewinbox.services;

import static org.junit.Assert.assertEquals;

import com.iwebpp.crypto.TweetNaclFast;
import cz.drabevex.libs.crypto.EncryptedData;
import cz.drabevex.libs.util.Base64;
import cz.drabevex.securewinbox.ex.InvalidParameterException;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Values exchanged with a client holding its own NaCl key pair. */
public class SaltyClientEncryptionServiceTest {

	private final SaltyClientEncryptionService server = new SaltyClientEncryptionService(null);
	private final TweetNaclFast.Box.KeyPair client = TweetNaclFast.Box.keyPair();
	/**
	 * The client's public key in the form the server receives it: Base64, with line breaks
	 * allowed.
	 */
	private final String clientKey = Base64.encodeBytes(client.getPublicKey(), Base64.DO_BREAK_LINES);
	/**
	 * Built from the server's public key and the client's secret key, this box encrypts to the
	 * server and opens what the server sends.
	 */
	private final TweetNaclFast.Box clientBox =
			new TweetNaclFast.Box(Base64.decode(server.getPublicKey()), client.getSecretKey());

	private String clientEncrypt(String value) {
		// NaCl box nonces are 24 bytes, and each value gets a fresh random one.
		byte[] nonce = new byte[24];
		TweetNaclFast.randombytes(nonce, 24);
		// The text form of EncryptedData carries the nonce and the ciphertext together, which is
		// what the server's decrypt reads.
		return new EncryptedData(nonce, clientBox.box(value.getBytes(StandardCharsets.UTF_8), nonce)).toString();
	}

	@Test
	public void valuesCrossBothWays() throws Exception {
		// A value with non-ASCII letters, to show that UTF-8 text survives both ends.
		assertEquals("heslo \u017elu\u0165ou\u010dk\u00fd", server.decrypt(clientKey, clientEncrypt("heslo \u017elu\u0165ou\u010dk\u00fd")));

		EncryptedData reply = new EncryptedData(server.encrypt(clientKey, "secret"));
		// The server's reply is parsed back into nonce and data and opened with the client's box.
		assertEquals("secret", new String(clientBox.open(reply.getData(), reply.getIv()), StandardCharsets.UTF_8));
	}

	@Test(expected = InvalidParameterException.class)
	public void valueFromAnotherKeyIsRefused() throws Exception {
		String otherKey = Base64.encodeBytes(TweetNaclFast.Box.keyPair().getPublicKey(), Base64.DO_BREAK_LINES);
		// The server pairs its own key with the wrong public key, so opening the box fails its
		// authentication check.
		server.decrypt(otherKey, clientEncrypt("secret"));
	}
}
