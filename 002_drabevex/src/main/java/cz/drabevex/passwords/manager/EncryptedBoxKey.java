/*
 * Holds an RSA-wrapped box key with its padding mode and converts it to and from text.
 * PKCS1-padded keys are written as the "1:" prefix followed by hex, and unpadded keys as bare hex.
 */
package cz.drabevex.passwords.manager;

public class EncryptedBoxKey {
	public enum ProtectionAlgorithm {
		RSA_NO_PADDING,
		RSA_PKCS1_PADDING
	}
	
	private final String RSA_PKCS1_PADDING_PREFIX = "1:";
	private ProtectionAlgorithm algorithm;
	private byte[] key;
	
	public EncryptedBoxKey(ProtectionAlgorithm algorithm, byte[] key) {
		this.algorithm = algorithm;
		this.key = key;
	}
	
	public EncryptedBoxKey(String encoded) {
		// Any string without the prefix is read as an unpadded key, so both forms round-trip
		// through toString.
		if (encoded.startsWith(RSA_PKCS1_PADDING_PREFIX)) {
			this.algorithm = ProtectionAlgorithm.RSA_PKCS1_PADDING;
			this.key = Util.decodeHexString(encoded.substring(RSA_PKCS1_PADDING_PREFIX.length()));
		} else {
			this.algorithm = ProtectionAlgorithm.RSA_NO_PADDING;
			this.key = Util.decodeHexString(encoded);
		}
	}
	
	public ProtectionAlgorithm getAlgorithm() {
		return algorithm;
	}
	
	public byte[] getKey() {
		return key;
	}
	
	public String toString() {
		final StringBuilder sb = new StringBuilder(key.length * 2 + RSA_PKCS1_PADDING_PREFIX.length());
		if (algorithm == ProtectionAlgorithm.RSA_PKCS1_PADDING) {
			sb.append(RSA_PKCS1_PADDING_PREFIX);
			sb.append(Util.encodeHexString(key));
		} else {
			sb.append(Util.encodeHexString(key));
		}
		return sb.toString();
	}
}
