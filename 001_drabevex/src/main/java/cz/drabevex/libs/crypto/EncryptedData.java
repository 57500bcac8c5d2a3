package cz.drabevex.libs.crypto;

import cz.drabevex.libs.util.Base64;

/**
 * Ciphertext with its IV (or nonce). The text form is base64(iv) ':' base64(data), or
 * base64(data) alone when there is no IV.
 */
public class EncryptedData {

	private final byte[] iv;
	private final byte[] data;

	public EncryptedData(byte[] iv, byte[] data) {
		this.iv = iv;
		this.data = data;
	}

	/**
	 * Parses the text form.
	 */
	public EncryptedData(String encoded) {
		int col = encoded.indexOf(':');
		if (col != -1) {
			iv = Base64.decode(encoded.substring(0, col));
			data = Base64.decode(encoded.substring(col + 1));
		} else {
			iv = null;
			data = Base64.decode(encoded);
		}
	}

	public byte[] getIv() {
		return iv;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		String d = Base64.encodeBytes(data);
		return iv == null ? d : Base64.encodeBytes(iv) + ':' + d;
	}
}
