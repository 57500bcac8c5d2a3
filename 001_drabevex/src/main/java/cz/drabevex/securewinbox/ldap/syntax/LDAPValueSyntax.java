package cz.drabevex.securewinbox.ldap.syntax;

/**
 * Interface for converting LDAP syntaxes to string values
 * 
 */
public interface LDAPValueSyntax {

	/**
	 * Turns one raw attribute value into display text.
	 */
	public String toString(byte[] value);

	public boolean isBinary();
}
