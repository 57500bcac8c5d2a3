package cz.drabevex.securewinbox.utils;

import cz.drabevex.libs.util.StringTransformer;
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
		return value == null ? null : encryption.decrypt(publicKey, value);
	} 
}
