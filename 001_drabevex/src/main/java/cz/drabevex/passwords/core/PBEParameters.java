package cz.drabevex.passwords.core;

import org.bouncycastle.util.encoders.Hex;

/**
 * The salt an access code is turned into a protection key with. Its string form, the hex salt, is
 * what the user's access code salt column holds; an empty or missing salt means the default one.
 */
public class PBEParameters {
	private final byte[] salt;

	public PBEParameters(byte[] salt) {
		this.salt = salt;
	}

	public PBEParameters(String encoded) {
		this(encoded == null || encoded.trim().isEmpty() ? null : Hex.decode(encoded.trim()));
	}

	/**
	 * Null when no salt of its own is stored.
	 */
	public byte[] getSalt() {
		return salt;
	}

	@Override
	public String toString() {
		return salt == null ? "" : Hex.toHexString(salt);
	}
}
