/*
 * Pairs a user with an access code string; isValid accepts the pair only when the user is non-null
 * and the code is non-empty.
 */
package cz.drabevex.passwords.core;

public class AccessCode<U> {
	private final String accessCode;
	private final U user;
	
	
	public AccessCode(U user, String key) {
		this.user = user;
		this.accessCode = key;
	}


	public U getUser() {
		return user;
	}
	
	
	public String getAccessCode() {
		return accessCode;
	}
	
	
	public boolean isValid() {
		return user != null && accessCode != null && accessCode.length() != 0;
	}
}
