/*
 * BoxKey is an immutable key record. New copies come from withKeyUser, which keeps the safebox and
 * replaces the user, the key and the type. The static helpers accept null and combine the instance
 * isValid with a test on the key type.
 */
package cz.drabevex.passwords.core;

/**
 * Holds a key string for one safebox and user, tagged with its BoxKeyType: an encrypted or decrypted
 * safebox, whitebox or whitebox-share key.
 */
public class BoxKey<S, U> {
	private final String key;
	private final S safebox;
	private final U user;
	private final BoxKeyType type;


	/**
	 * A key built without a type is treated as a decrypted safebox key.
	 */
	public BoxKey(S safebox, U user, String key) {
		this(safebox, user, key, BoxKeyType.DECRYPTED_SAFEBOX_KEY);
	}
	
	
	public BoxKey(S safebox, U user, String key, BoxKeyType type) {
		this.safebox = safebox;
		this.user = user;
		this.key = key;
		this.type = type;
	}
	
	
	public S getSafebox() {
		return safebox;
	}
	
	
	public U getUser() {
		return user;
	}
	
	

	public String getKey() {
		return key;
	}


	public BoxKeyType getType() {
		return type;
	}
	
	
	/**
	 * A key is valid when the safebox and user are non-null and the key is non-empty; the type is
	 * not checked here.
	 */
	public boolean isValid() {
		return (safebox != null && user != null && key != null && key.length() != 0);
	}
	
	
	public BoxKey<S, U> decrypted(U newUser, String newKey) {
		return withKeyUser(newUser, newKey, true);
	}
	
	
	public BoxKey<S, U> encrypted(U newUser, String newKey) {
		return withKeyUser(newUser, newKey, false);
	}

	
	/**
	 * The safebox is always carried over unchanged. The new type comes from this key's type
	 * through BoxKeyType.decrypted() or encrypted(), chosen by the flag.
	 */
	public BoxKey<S, U> withKeyUser(U newUser, String newKey, boolean decrypted) {
		return new BoxKey<S, U>(this.safebox, newUser, newKey, decrypted ? this.type.decrypted(): this.type.encrypted());
	}
	

	/**
	 * This passes only for the two share types, so a valid DECRYPTED_WHITEBOX_KEY is rejected
	 * here.
	 */
	public static<S, U> boolean isValidWhiteBoxShare(BoxKey<S, U> boxKey) {
		return isValid(boxKey) && (boxKey.type == BoxKeyType.DECRYPTED_WHITEBOX_KEY_SHARE 
				|| boxKey.type == BoxKeyType.ENCRYPTED_WHITEBOX_KEY_SHARE);
	}


	public static<S, U> boolean isNotValidWhiteBoxShare(BoxKey<S, U> boxKey) {
		return ! isValidWhiteBoxShare(boxKey);
	}


	public static<S, U> boolean isValidWhiteBoxKey(BoxKey<S, U> boxKey) {
		return isValid(boxKey) && (boxKey.type == BoxKeyType.DECRYPTED_WHITEBOX_KEY 
				|| boxKey.type == BoxKeyType.ENCRYPTED_WHITEBOX_KEY);
	}


	public static <S, U> boolean isNotValidWhiteBoxKey(BoxKey<S, U> boxKey) {
		return ! isValidWhiteBoxKey(boxKey);
	}
	
	
	/**
	 * Any valid key passes unless it is one of the two share types, so whitebox keys pass as well
	 * as safebox keys. For example, ENCRYPTED_WHITEBOX_KEY passes but DECRYPTED_WHITEBOX_KEY_SHARE
	 * does not.
	 */
	public static<S, U> boolean isValidBoxKey(BoxKey<S, U> boxKey) {
		return isValid(boxKey) && boxKey.type != BoxKeyType.DECRYPTED_WHITEBOX_KEY_SHARE 
				&& boxKey.type != BoxKeyType.ENCRYPTED_WHITEBOX_KEY_SHARE;
	}
	
	
	public static<S, U> boolean isNotValidBoxKey(BoxKey<S, U> boxKey) {
		return ! isValidBoxKey(boxKey);
	}
	
	
	/**
	 * All the static checks go through this method, so a null key counts as invalid instead of
	 * throwing.
	 */
	public static<S, U> boolean isValid(BoxKey<S, U> boxKey) {
		return boxKey != null && boxKey.isValid();
	}
	
	

	public static <S, U> boolean isNotValid(BoxKey<S, U> boxKey) {
		return ! isValid(boxKey);
	}
}
