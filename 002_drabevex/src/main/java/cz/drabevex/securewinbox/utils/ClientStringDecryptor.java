/*
 * Adapts ClientEncryptionService to StringTransformer by decrypting each value with the public key
 * fixed at construction. A null value passes through unchanged, and an InvalidParameterException
 * surfaces as AppRuntimeException.
 */
package cz.drabevex.securewinbox.utils;

import cz.drabevex.libs.util.StringTransformer;
import cz.drabevex.securewinbox.ex.AppRuntimeException;
import cz.drabevex.securewinbox.ex.InvalidParameterException;
import cz.drabevex.securewinbox.services.ClientEncryptionService;

public class ClientStringDecryptor implements StringTransformer {
	private ClientEncryptionService encryption;
	private String publicKey;
	
	public ClientStringDecryptor(ClientEncryptionService encryption, String publicKey) {
		this.encryption = encryption;
		this.publicKey = publicKey;
	}
	
	@Override
	public String transform(String value) {
		try {
			// The null check comes first, so decrypt is never called for a null value.
			return value == null ? null : encryption.decrypt(publicKey, value);
		} catch (InvalidParameterException e) {
			// transform declares no checked exception
			throw new AppRuntimeException(e);
		}
	} 
}
