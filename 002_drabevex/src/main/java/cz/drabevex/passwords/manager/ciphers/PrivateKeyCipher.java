/*
 * A marker type with no methods of its own.
 */
package cz.drabevex.passwords.manager.ciphers;

public interface PrivateKeyCipher {
}
