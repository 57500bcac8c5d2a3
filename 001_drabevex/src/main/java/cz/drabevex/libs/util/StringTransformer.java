package cz.drabevex.libs.util;

/**
 * Turns one string into another (for example encrypts or decrypts it).
 */
public interface StringTransformer {

	String transform(String value);
}
