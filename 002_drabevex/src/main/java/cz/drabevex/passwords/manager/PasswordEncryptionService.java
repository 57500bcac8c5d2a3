/*
 * Offers as instance methods the same IV header operations that EncryptionParameters provides as
 * static methods.
 */
package cz.drabevex.passwords.manager;

public interface PasswordEncryptionService {
	String encodeIV(byte[] iv);
	
	byte[] decodeIV(byte[] encodedParameters);
	
	int decodeParametersLength(byte[] encodedParameters);
}
