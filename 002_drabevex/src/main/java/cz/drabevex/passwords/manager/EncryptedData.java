/*
 * Pairs ciphertext bytes with their IV for CryptoService.encryptData and decryptData; both arrays
 * are stored as given.
 */
package cz.drabevex.passwords.manager;

public class EncryptedData {
	private final byte[] iv;
	private final byte[] data;

	public byte[] getIv() {
		return iv;
	}

	public byte[] getData() {
		return data;
	}

	public EncryptedData(byte[] iv, byte[] data) {
		this.iv = iv;
		this.data = data;
	}
}
