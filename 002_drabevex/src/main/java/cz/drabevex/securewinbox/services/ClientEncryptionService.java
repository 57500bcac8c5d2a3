package cz.drabevex.securewinbox.services;

import cz.drabevex.securewinbox.config.ClientEncryptionMode;
import cz.drabevex.securewinbox.ex.InvalidParameterException;

/**
 * Encryption of values exchanged with the client: the server publishes its public key,
 * the client sends its own with each encrypted value.
 */
public interface ClientEncryptionService {

	/** Identifier of the algorithm, sent to the client */
	String getAlgorithmId();

	/** The server's public key, encoded for the client */
	String getPublicKey();

	/** Decrypts a value the client encrypted for the server; refuses one that does not open */
	String decrypt(String encodedClientPublicKey, String encrypted) throws InvalidParameterException;

	/** Encrypts a value for the client holding the given public key */
	String encrypt(String encodedClientPublicKey, String value);

	/** The configured mode of client encryption */
	ClientEncryptionMode getMode();
}
