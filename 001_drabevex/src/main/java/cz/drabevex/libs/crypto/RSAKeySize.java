package cz.drabevex.libs.crypto;

/**
 * RSA key lengths offered for generated keys.
 */
public enum RSAKeySize {
	RSA_2048(2048), RSA_3072(3072), RSA_4096(4096);

	private final int bits;

	RSAKeySize(int bits) {
		this.bits = bits;
	}

	public int getBits() {
		return bits;
	}
}
