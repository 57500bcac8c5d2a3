package cz.drabevex.passwords.manager;

import cz.drabevex.passwords.core.PBEParameters;

import javax.crypto.SecretKey;
import javax.security.auth.DestroyFailedException;

/**
 * Pairs a secret key with the PBE parameters it belongs to. Call clear() once the key is no longer
 * needed.
 */
public class ProtectionKey {

    private final SecretKey key;

    private final PBEParameters pbeParams;

    public ProtectionKey(SecretKey key, PBEParameters pbeParams) {
        this.key = key;
        this.pbeParams = pbeParams;
    }

    public SecretKey getKey() {
        return key;
    }

    public PBEParameters getPbeParams() {
        return pbeParams;
    }

    /**
     * Any DestroyFailedException is swallowed, so clear() never fails on that. The object stays
     * usable through getKey().
     */
    public void clear() {
        try {
            // TODO check if explicit destroy() is necessary, check out javax.security.auth.Destroyable
            key.destroy();
        } catch (DestroyFailedException e) {
            // keys that don't support destruction are left as they are
        }
    }

}
