/*
 * Builds KeySpec and SecretKey objects from raw key bytes for a given JCA SecretKeyFactory,
 * keeping one shared factory per algorithm name in a static concurrent cache. getInstance picks
 * the DES subclass for "DES", because DES keys go through DESKeySpec, and the plain SecretKeySpec
 * path for any other algorithm. createSecretKey(byte[]) passes the result of createKeySpec to the
 * wrapped SecretKeyFactory.
 */
package cz.drabevex.passwords.manager;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Creates new instances of {@link KeySpec} from key bytes.
 */
public class SecretKeySpecFactory {

    /**
     * Keyed by algorithm name only and never cleared, so a later SecretKeyFactory for the same
     * algorithm from another provider gets the cached factory that wraps the first one.
     */
    private static final ConcurrentMap<String, SecretKeySpecFactory> factoryCache = new ConcurrentHashMap<>();

    private final String algorithm;
    private final SecretKeyFactory secretKeyFactory;

    protected SecretKeySpecFactory(SecretKeyFactory secretKeyFactory) {
        algorithm = secretKeyFactory.getAlgorithm();
        this.secretKeyFactory = secretKeyFactory;
    }

    /**
     * Leaves secretKeyFactory null, so createKeySpec still works but createSecretKey throws
     * IllegalStateException.
     */
    protected SecretKeySpecFactory(String algorithm) {
        this.algorithm = algorithm;
        this.secretKeyFactory = null;
    }

    public static SecretKeySpecFactory getInstance(SecretKeyFactory secretKeyFactory) {
        if (factoryCache.containsKey(secretKeyFactory.getAlgorithm())) {
            return factoryCache.get(secretKeyFactory.getAlgorithm());
        } else {
            SecretKeySpecFactory newFactory = createFactory(secretKeyFactory);
            // Two threads can both miss the containsKey check above; putIfAbsent keeps the first
            // registered factory, and both threads return that one.
            SecretKeySpecFactory prevFactory = factoryCache.putIfAbsent(secretKeyFactory.getAlgorithm(), newFactory);
            return prevFactory != null ? prevFactory : newFactory;
        }
    }

    private static SecretKeySpecFactory createFactory(SecretKeyFactory secretKeyFactory) {
        if("DES".equals(secretKeyFactory.getAlgorithm())){
            return new DESSecretKeySpecFactory(secretKeyFactory);
        }
        return new SecretKeySpecFactory(secretKeyFactory);
    }

    public KeySpec createKeySpec(byte[] keyBytes) throws InvalidKeyException {
         return new SecretKeySpec(keyBytes, algorithm);
    }

    public SecretKey createSecretKey(KeySpec keySpec) throws InvalidKeySpecException {
        if(secretKeyFactory == null){
            throw new IllegalStateException("Missing secret key factory!");
        }
        return secretKeyFactory.generateSecret(keySpec);
    }

    public SecretKey createSecretKey(byte[] keyBytes) throws InvalidKeyException, InvalidKeySpecException {
        return createSecretKey(createKeySpec(keyBytes));
    }

    private static class DESSecretKeySpecFactory extends SecretKeySpecFactory {

        DESSecretKeySpecFactory(SecretKeyFactory secretKeyFactory) {
            super(secretKeyFactory);
        }

        @Override
        public KeySpec createKeySpec(byte[] keyBytes) throws InvalidKeyException {
            // DESKeySpec uses the first 8 bytes of the array and throws InvalidKeyException when
            // fewer than 8 bytes are given.
            return new DESKeySpec(keyBytes);
        }
    }

}
