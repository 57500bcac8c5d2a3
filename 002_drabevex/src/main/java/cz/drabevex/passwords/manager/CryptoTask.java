/*
 * Callback that runs work with a CryptoService and a decrypted box key and may throw
 * PasswordsException.
 */
package cz.drabevex.passwords.manager;

import cz.drabevex.passwords.core.ex.PasswordsException;

@FunctionalInterface
public interface CryptoTask {
	<S, U> void execute(CryptoService cryptoService, DecryptedBoxKey<S, U> boxKey) throws PasswordsException;
}
