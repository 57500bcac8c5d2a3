package cz.drabevex.securewinbox.api;

import java.util.Locale;

import cz.drabevex.libs.crypto.PasswordEntropy;

/**
 * Estimates how hard a password is to guess.
 */
public interface PasswordEntropyService {

    /**
     * @param password the password to estimate
     * @param locale   locale of the texts in the estimate
     * @return the estimate
     */
    PasswordEntropy estimate(String password, Locale locale);
}
