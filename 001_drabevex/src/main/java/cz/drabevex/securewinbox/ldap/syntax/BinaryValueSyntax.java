package cz.drabevex.securewinbox.ldap.syntax;

import cz.drabevex.libs.util.Hex;

/**
 * Binary value shown as hex string
 * 
 */
public class BinaryValueSyntax implements LDAPValueSyntax {

	/**
	 * Raw attribute bytes are shown as a hex string.
	 */
	public String toString(byte[] value) {
		return Hex.encode(value);
	}

	public boolean isBinary() {
		return false;
	}
}
