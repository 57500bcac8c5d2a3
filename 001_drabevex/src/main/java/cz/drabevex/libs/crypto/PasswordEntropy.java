package cz.drabevex.libs.crypto;

/**
 * An estimate of a password's strength.
 */
public interface PasswordEntropy {

	/** Entropy in bits. */
	Double getEntropy();

	String getTimeToCrackOffline();

	String getTimeToCrackOnline();
}
