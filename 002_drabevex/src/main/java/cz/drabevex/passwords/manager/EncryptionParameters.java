/*
 * Reads and writes the header in front of an encrypted private key. The header is one byte giving
 * how many bytes hold the IV length, then that length in big-endian two's-complement form, then a
 * byte for the iteration-count field size (always written as 0), then the IV. decodeIV returns
 * null when that size is non-zero, and decodeParametersLength tells EncryptedPrivateKey where the
 * key bytes start.
 */
package cz.drabevex.passwords.manager;

import java.math.BigInteger;

public final class EncryptionParameters {
	private EncryptionParameters() {}

	public static String encodeIV(byte[] iv) {
		final byte[] ivSizeByteArray = intToBytes(iv.length);
		final byte ivSizeBytes = (byte)ivSizeByteArray.length;
		final byte iterationCountBytes = 0;
		// For a 16-byte IV this writes hex 01 10 00 followed by the IV, a 19-byte header that
		// decodeParametersLength computes as 1 + 1 + 0 + 1 + 16.
		return Util.encodeHexString(new byte[] { ivSizeBytes }) + Util.encodeHexString(ivSizeByteArray) + Util.encodeHexString(new byte[] { iterationCountBytes }) + Util.encodeHexString(iv);
	}
	
	private static byte[] intToBytes(int i) {
		return BigInteger.valueOf(i).toByteArray();
	}
	
	public static byte[] decodeIV(byte[] encodedParameters) {
		final int ivSizeBytes = encodedParameters[0];
		final int iterationCountBytes = encodedParameters[ivSizeBytes + 1];
		// only parameters without an iteration count are supported
		if (iterationCountBytes != 0) return null;
		final byte[] ivSizeSrc = new byte[ivSizeBytes];
		System.arraycopy(encodedParameters, 1, ivSizeSrc, 0, ivSizeBytes);
		final int ivSz = new BigInteger(ivSizeSrc).intValue();
		byte[] iv = new byte[ivSz];
		System.arraycopy(encodedParameters, ivSizeBytes + iterationCountBytes + 2, iv, 0, ivSz);
		return iv;
	}
	
	public static int decodeParametersLength(byte[] encodedParameters) {
		final int ivSizeBytes = encodedParameters[0];
		final int iterationCountBytes = encodedParameters[ivSizeBytes + 1];
		final byte[] ivSizeSrc = new byte[ivSizeBytes];
		System.arraycopy(encodedParameters, 1, ivSizeSrc, 0, ivSizeBytes);
		final int ivSz = new BigInteger(ivSizeSrc).intValue();
		return ivSizeBytes + 1 + iterationCountBytes + 1 + ivSz;
	}
}
