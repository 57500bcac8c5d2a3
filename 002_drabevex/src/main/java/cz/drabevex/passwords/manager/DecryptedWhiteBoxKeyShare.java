/*
 * Holds the raw bytes of one white-box key share, tagged with the share key type; any other type
 * passed in is rejected.
 */
package cz.drabevex.passwords.manager;

import cz.drabevex.passwords.core.BoxKeyType;

import org.bouncycastle.util.Arrays;

public class DecryptedWhiteBoxKeyShare<S, U> extends DecryptedKeyBase<S, U> {
	private final byte[] keyBytes;
	
	public DecryptedWhiteBoxKeyShare(S safebox, U user, CryptoService cryptoService, BoxKeyType type, byte[] keyBytes) {
		super(safebox, user, BoxKeyType.DECRYPTED_WHITEBOX_KEY_SHARE);
		if (type != BoxKeyType.DECRYPTED_WHITEBOX_KEY_SHARE) throw new RuntimeException("Invalid decrypted box key type '" + type.decrypted().name() + "' encountered!");
		this.keyBytes = keyBytes;
	}
	
	@Override
	public byte[] getKeyBytes() {
	    return keyBytes;
	}

	@Override 
	public void close() {
		// getKeyBytes returns this same array, so callers holding it see zeros once the share is
		// closed.
		Arrays.fill(keyBytes, (byte)0);
	}	
	
}
