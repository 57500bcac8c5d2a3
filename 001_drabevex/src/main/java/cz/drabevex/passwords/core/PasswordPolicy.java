package cz.drabevex.passwords.core;

/**
 * Interface to be implemented, to provide password validation for application
 */
public interface PasswordPolicy {

	/**
	 * Tests if password is valid according to implemented policy
	 * @param password password to be tested
	 * @return true if password is accepted as valid one, false otherwise
	 */
	boolean accept(char[] password);
	
}
