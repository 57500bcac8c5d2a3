package cz.drabevex.passwords.core;

/**
 * A user's key pair as stored: the public key in hex, the private key encrypted under the user's
 * access code, and the PBE parameters the access code was turned into a key with.
 */
public class EncryptedUserKeyPair<U> implements UserPublicKey<U> {
	private final U user;
	private final String publicKey;
	private final String privateKey;
	private final PBEParameters pbeParams;

	public EncryptedUserKeyPair(U user, String publicKey, String privateKey, PBEParameters pbeParams) {
		this.user = user;
		this.publicKey = publicKey;
		this.privateKey = privateKey;
		this.pbeParams = pbeParams;
	}

	@Override
	public U getUser() {
		return user;
	}

	@Override
	public String getEncodedPublicKey() {
		return publicKey;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public PBEParameters getPBEParams() {
		return pbeParams;
	}

	/**
	 * Like UserKeyPair, the PBE parameters are not checked: a pair without them uses the default
	 * salt.
	 */
	public boolean isValid() {
		return user != null && privateKey != null && privateKey.length() != 0 && publicKey != null && publicKey.length() != 0;
	}

	public static <U> boolean isValid(EncryptedUserKeyPair<U> keyPair) {
		return keyPair != null && keyPair.isValid();
	}

	public static <U> boolean isNotValid(EncryptedUserKeyPair<U> keyPair) {
		return !isValid(keyPair);
	}
}
