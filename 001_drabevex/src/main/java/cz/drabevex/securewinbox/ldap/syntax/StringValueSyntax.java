/*
 * Decodes raw attribute bytes as UTF-8 text and reports that the value is not binary.
 */
package cz.drabevex.securewinbox.ldap.syntax;

import java.nio.charset.Charset;

/**
 * String value syntax
 * 
 */
public class StringValueSyntax implements LDAPValueSyntax {

	private static final Charset utf8 = Charset.forName("utf-8");

	public String toString(byte[] value) {
		return new String(value, utf8);
	}

	public boolean isBinary() {
		return false;
	}
}
