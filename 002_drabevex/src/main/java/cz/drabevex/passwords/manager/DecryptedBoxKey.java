/*
 * Holds a usable secret box key with its safebox and user, either decoded from raw bytes by the
 * CryptoService or wrapped from an existing SecretKey. close destroys the key unless auto-close
 * was switched off. In that case the owner must call doClose itself.
 */
package cz.drabevex.passwords.manager;

import cz.drabevex.passwords.core.BoxKeyType;

import javax.crypto.SecretKey;
import javax.security.auth.DestroyFailedException;

public class DecryptedBoxKey<S, U> extends DecryptedKeyBase<S, U> {
	private final SecretKey key;
	private boolean autoClose = true;

	public DecryptedBoxKey(S safebox, U user, CryptoService cryptoService, BoxKeyType type, byte[] keyBytes) {
		super(safebox, user, type);
		// Only the two decrypted full-key types are accepted here; key shares go in
		// DecryptedWhiteBoxKeyShare.
		if (type != BoxKeyType.DECRYPTED_SAFEBOX_KEY && type != BoxKeyType.DECRYPTED_WHITEBOX_KEY) throw new RuntimeException("Invalid decrypted box key type '" + type.decrypted().name() + "' encountered!");
		key = cryptoService.decodeBoxKey(keyBytes);
	}
	
	public DecryptedBoxKey(S safebox, U user, SecretKey key) {
		super(safebox, user, BoxKeyType.DECRYPTED_SAFEBOX_KEY);
		this.key = key;
	}

	public SecretKey getKey() {
		return key;
	}

	@Override 
	public byte[] getKeyBytes() {
	    return key.getEncoded();
	}	
	
	@Override
	public void close() {
		if (autoClose) {
			doClose();
		}
	}
	
	public void doClose() {
		try {
			// A failed destroy is swallowed, so neither close nor doClose ever throws.
			key.destroy();
		} catch (DestroyFailedException e) {}
	}
	
	public void setAutoClose(boolean shouldAutoClose) {
		this.autoClose = shouldAutoClose;
	}
}
