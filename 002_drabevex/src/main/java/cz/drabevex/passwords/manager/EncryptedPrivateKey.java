package cz.drabevex.passwords.manager;

/**
 * A private key ciphertext with its IV, serialised as a hex parameter header followed by hex
 * ciphertext.
 */
public class EncryptedPrivateKey {
	private byte[] iv, key;

	public EncryptedPrivateKey(byte[] iv, byte[] key) {
		this.iv = iv;
		this.key = key;
	}

	public EncryptedPrivateKey(final String encodedPrivateKey) {
		byte[] privateKeySpec = Util.decodeHexString(encodedPrivateKey);
		// Null when the header declares an iteration count.
		this.iv = EncryptionParameters.decodeIV(privateKeySpec);
		// Everything after the header is ciphertext. With a 16-byte IV the header is 19 bytes, so
		// a 100-byte input leaves 81.
		final int parametersLen = EncryptionParameters.decodeParametersLength(privateKeySpec);
		this.key = new byte[privateKeySpec.length - parametersLen];
		System.arraycopy(privateKeySpec, parametersLen, key, 0, privateKeySpec.length - parametersLen);
	}

	public byte[] getIV() {
		return iv;
	}

	public byte[] getKey() {
		return key;
	}
	
	public String toString() {
		return EncryptionParameters.encodeIV(iv) + Util.encodeHexString(key);
	}
}
