package cz.drabevex.passwords.core;

import cz.drabevex.passwords.manager.CryptoService;

/**
 * Builds the decrypted form R of a box key from its decrypted bytes; the constructors of the
 * decrypted key classes fit it (DecryptedBoxKey::new, DecryptedWhiteBoxKeyShare::new).
 */
@FunctionalInterface
public interface DecryptedKeyConstructor<G, U, R> {
	R construct(G safebox, U user, CryptoService cryptoService, BoxKeyType type, byte[] keyBytes);
}
