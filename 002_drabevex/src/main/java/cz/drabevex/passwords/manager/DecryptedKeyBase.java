/*
 * Common base for decrypted key material tied to a safebox and a user, recording its BoxKeyType.
 * toEncrypted builds the matching BoxKey for a target user from an already encrypted key string,
 * mapping the type through encrypted().
 */
package cz.drabevex.passwords.manager;

import cz.drabevex.passwords.core.BoxKey;
import cz.drabevex.passwords.core.BoxKeyType;

public abstract class DecryptedKeyBase<S, U> implements AutoCloseable {
	private final S safebox;
	private final U user;
	private final BoxKeyType type;
	
	public abstract byte[] getKeyBytes();
	
	public DecryptedKeyBase(S safebox, U user, BoxKeyType type) {
		this.safebox = safebox;
		this.user = user;
		this.type = type;
	}
	
	public S getSafebox() {
		return safebox;
	}
	
	public U getUser() {
		return user;
	}
	
	public BoxKeyType getType() {
		return type;
	}
	
	public BoxKey<S, U> toEncrypted(U targetUser, String encryptedKey) {
		return new BoxKey<>(getSafebox(), targetUser, encryptedKey, getType().encrypted());
	}
	
	/**
	 * Redeclared without a throws clause, so subclasses must close without checked exceptions.
	 */
	@Override
	public abstract void close();
}
