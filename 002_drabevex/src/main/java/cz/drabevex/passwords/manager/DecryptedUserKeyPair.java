/*
 * Holds a user's plaintext public and private keys. Because it implements UserPublicKey, it can be
 * passed where a user's public key is expected, for example to CryptoService.encryptBoxKey.
 * toEncrypted stores the hex-encoded public key together with an already encrypted private key and
 * its PBE parameters. close destroys only the private key.
 */
package cz.drabevex.passwords.manager;

import cz.drabevex.passwords.core.EncryptedUserKeyPair;
import cz.drabevex.passwords.core.PBEParameters;
import cz.drabevex.passwords.core.UserPublicKey;

import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.security.auth.DestroyFailedException;

public class DecryptedUserKeyPair<U> implements AutoCloseable, UserPublicKey<U> {
	private final U user;
	private final KeyPair keyPair;

	public DecryptedUserKeyPair(U user, PublicKey publicKey, PrivateKey privateKey) {
		this.user = user;
		this.keyPair = new KeyPair(publicKey, privateKey);
	}
	
	public U getUser() {
		return user;
	}
	
	/**
	 * Hex-encodes the key's encoded bytes; getEncodedPublicKey builds the stored public key string
	 * this way.
	 */
	public static String encodeKey(Key key) {
		return Util.encodeHexString(key.getEncoded());
	}
	
	public String getEncodedPublicKey() {
		return encodeKey(this.keyPair.getPublic());
	}
	
	public PublicKey getPublicKey() {
		return this.keyPair.getPublic();
	}
	
	public PrivateKey getPrivateKey() {
		return this.keyPair.getPrivate();
	}
	
	public EncryptedUserKeyPair<U> toEncrypted(EncryptedPrivateKey encryptedPrivateKey, PBEParameters pbeParams) {
		// The private key text comes from EncryptedPrivateKey.toString, so the IV header or the
		// older form is kept as that class writes it.
		return new EncryptedUserKeyPair<>(user, getEncodedPublicKey(), encryptedPrivateKey.toString(), pbeParams);
	}

	@Override
	public void close() {
		try {
			// Null checks let close run on a pair without a private key, and a destroy failure is
			// ignored, so closing never throws.
			if (this.keyPair != null && this.keyPair.getPrivate() != null)
				this.keyPair.getPrivate().destroy();
		} catch (DestroyFailedException e) {}
	}
}
