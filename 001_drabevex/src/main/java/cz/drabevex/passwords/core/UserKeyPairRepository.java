package cz.drabevex.passwords.core;

public interface UserKeyPairRepository<U> {
	
	/**
	 * The result can be passed to EncryptedUserKeyPair.isValid, which also accepts null.
	 */
	EncryptedUserKeyPair<U> getKeyPair(U user);
	
	void saveKeyPair(EncryptedUserKeyPair<U> keyPair);
}
