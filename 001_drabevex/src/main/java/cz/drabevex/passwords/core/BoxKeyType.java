/*
 * Pairs each kind of box key with its encrypted and decrypted counterpart, so code holding either
 * form can name the other.
 */
package cz.drabevex.passwords.core;

/**
 * The kind of a box key string: an encrypted or decrypted safebox, whitebox or whitebox-share key.
 */
public enum BoxKeyType {
	ENCRYPTED_SAFEBOX_KEY,
	DECRYPTED_SAFEBOX_KEY,
	ENCRYPTED_WHITEBOX_KEY,
	DECRYPTED_WHITEBOX_KEY,
	ENCRYPTED_WHITEBOX_KEY_SHARE,
	DECRYPTED_WHITEBOX_KEY_SHARE;
	
	
	/**
	 * Both forms of a kind map to its decrypted form; a decrypted constant maps to itself, so a
	 * second call changes nothing.
	 */
	public BoxKeyType decrypted() {
		switch(this) {
		case ENCRYPTED_SAFEBOX_KEY:
		case DECRYPTED_SAFEBOX_KEY:
			return DECRYPTED_SAFEBOX_KEY;
		case ENCRYPTED_WHITEBOX_KEY:
		case DECRYPTED_WHITEBOX_KEY:
			return DECRYPTED_WHITEBOX_KEY;
		case ENCRYPTED_WHITEBOX_KEY_SHARE:
		case DECRYPTED_WHITEBOX_KEY_SHARE:
			return DECRYPTED_WHITEBOX_KEY_SHARE;
		}
		
		// Reached only by a constant that has no case in the switch above.
		throw new AssertionError();
	}
	
	
	/**
	 * For example, ENCRYPTED_WHITEBOX_KEY and DECRYPTED_WHITEBOX_KEY both give
	 * ENCRYPTED_WHITEBOX_KEY.
	 */
	public BoxKeyType encrypted() {
		switch(this) {
		case ENCRYPTED_SAFEBOX_KEY:
		case DECRYPTED_SAFEBOX_KEY:
			return ENCRYPTED_SAFEBOX_KEY;
		case ENCRYPTED_WHITEBOX_KEY:
		case DECRYPTED_WHITEBOX_KEY:
			return ENCRYPTED_WHITEBOX_KEY;
		case ENCRYPTED_WHITEBOX_KEY_SHARE:
		case DECRYPTED_WHITEBOX_KEY_SHARE:
			return ENCRYPTED_WHITEBOX_KEY_SHARE;
		}
		
		throw new AssertionError();
	}
}
