package cz.drabevex.passwords.core;

/**
 * A user together with his public key in its stored (hex) form: all that is needed to encrypt a
 * box key for him.
 */
public interface UserPublicKey<U> {
	U getUser();

	String getEncodedPublicKey();
}
