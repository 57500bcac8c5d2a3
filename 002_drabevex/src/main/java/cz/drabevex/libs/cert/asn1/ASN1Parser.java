/*
 * Reads the first DER element of a byte array and returns a copy of its contents octets; any
 * single-byte tag is accepted and bytes after the element are ignored.
 */
package cz.drabevex.libs.cert.asn1;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads one DER element (tag, length, contents).
 */
public final class ASN1Parser {

	private ASN1Parser() {
	}

	/** A DER element. */
	public static final class Element {
		private final byte[] bytes;

		Element(byte[] bytes) {
			this.bytes = bytes;
		}

		/** The contents octets (e.g. the bytes of an OCTET STRING). */
		public byte[] getBytes() {
			return bytes;
		}
	}

	public static Element parse(byte[] der) throws IOException {
		if (der == null || der.length < 2) {
			throw new IOException("No DER element");
		}
		int tag = der[0] & 0xff;
		if ((tag & 0x1f) == 0x1f) {
			throw new IOException("Multi-byte tags are not supported");
		}
		int pos = 1;
		int len = der[pos++] & 0xff;
		// Long form: the low seven bits count the length bytes that follow, big-endian. For
		// example, 04 81 C8 gives n = 1 and len = 200, with the contents starting at index 3.
		if (len > 0x80) {
			int n = len & 0x7f;
			if (n > 4 || pos + n > der.length) throw new IOException("Bad DER length");
			len = 0;
			for (int k = 0; k < n; k++) {
				len = (len << 8) | (der[pos++] & 0xff);
			}
		} else if (len == 0x80) {
			throw new IOException("Indefinite length is not DER");
		}
		if (len < 0 || pos + len > der.length) {
			throw new IOException("DER element longer than its data");
		}
		return new Element(Arrays.copyOfRange(der, pos, pos + len));
	}
}
