/*
 * Immutable holder of a user's public and private key strings plus a salt. withPrivateKey makes a
 * copy in which only the private key is replaced.
 */
package cz.drabevex.passwords.core;

public class UserKeyPair<U> {
	private final U user;
	private final String publicKey;
	private final String privateKey;
	private final String salt;
	
	private final static String EMPTY_KEY = "";
	
	
	public UserKeyPair(U user, String pubKey, String privKey, String salt) {
		this.user = user;
		this.publicKey = pubKey;
		this.privateKey = privKey;
		this.salt = salt;
	}
	
	
	public U getUser() {
		return user;
	}
	
	
	public String getPublicKey() {
		return publicKey;
	}
	
	
	public String getPrivateKey() {
		return privateKey;
	}
	
	
	public String getSalt() {
		return salt;
	}
	
	
	/**
	 * The salt is not checked, so a pair with a blank salt can still be valid.
	 */
	public boolean isValid() {
		return ( user != null && privateKey != null && privateKey.length() != 0 && publicKey != null && publicKey.length() != 0);
	}
	

	public UserKeyPair<U> withPrivateKey(String pKey) {
		return new UserKeyPair<U>(this.user, this.publicKey, pKey, this.salt);
	}


	/**
	 * Every field is set to a zero-length string, so the result always fails isValid because the
	 * length checks reject it.
	 */
	public static <U> UserKeyPair<U> createEmpty(U user) {
		return new UserKeyPair<U>(user, EMPTY_KEY, EMPTY_KEY, EMPTY_KEY);
	}
	
	
	/**
	 * Accepts null: a null pair is reported as invalid instead of throwing.
	 */
	public static<U> boolean isValid(UserKeyPair<U> userKeyPair) {
		return (userKeyPair != null && userKeyPair.isValid());
	}


	public static<U> boolean isNotValid(UserKeyPair<U> userKeyPair) {
		return ! isValid(userKeyPair);
	}
}
