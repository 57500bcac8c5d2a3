package cz.drabevex.libs.crypto;

/**
 * The RC4 stream cipher: key scheduling over the key bytes, then the keystream is XORed onto the
 * data.
 */
public class RC4 {

	private final int[] s = new int[256];
	private int i;
	private int j;

	public RC4(byte[] key, int offset, int length) {
		for (int k = 0; k < 256; k++) {
			s[k] = k;
		}
		int jj = 0;
		for (int k = 0; k < 256; k++) {
			jj = (jj + s[k] + (key[offset + k % length] & 0xff)) & 0xff;
			int t = s[k];
			s[k] = s[jj];
			s[jj] = t;
		}
	}

	/**
	 * Encrypts (or decrypts) data in place; successive calls go on with the keystream.
	 */
	public void crypt(byte[] data) {
		for (int k = 0; k < data.length; k++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			data[k] ^= (byte) s[(s[i] + s[j]) & 0xff];
		}
	}
}
