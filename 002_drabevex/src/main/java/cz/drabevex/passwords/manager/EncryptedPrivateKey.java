package cz.drabevex.passwords.manager;

/**
 * A private key ciphertext with its IV, serialised as a hex parameter header followed by hex
 * ciphertext.
 */
public class EncryptedPrivateKey {
	private byte[] iv, key;
	/** The string this key was read from, kept when it has no IV header to write back. */
	private String encoded;

	public EncryptedPrivateKey(byte[] iv, byte[] key) {
		this.iv = iv;
		this.key = key;
	}

	public EncryptedPrivateKey(final String encodedPrivateKey) {
		byte[] privateKeySpec = Util.decodeHexString(encodedPrivateKey);
		// Null when the header declares an iteration count.
		this.iv = EncryptionParameters.decodeIV(privateKeySpec);
		if (iv == null) {
			this.encoded = encodedPrivateKey;
		}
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
		// The older PBE form has no IV; it is written back as it was read.
		if (iv == null) {
			return encoded;
		}
		return EncryptionParameters.encodeIV(iv) + Util.encodeHexString(key);
	}
}
