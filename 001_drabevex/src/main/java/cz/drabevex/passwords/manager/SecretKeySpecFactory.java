/*
 * Turns hex key strings into JCE secret keys: the string is decoded into a KeySpec, which the
 * wrapped SecretKeyFactory then converts into a SecretKey. Instances are cached in a shared static
 * concurrent map keyed by algorithm name, so every later request for that name returns the first
 * instance stored, even if a different SecretKeyFactory object is passed. "DES" gets a subclass
 * that builds a DESKeySpec; every other algorithm gets a SecretKeySpec.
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
 * Caches and reuses factory instances per algorithm.
 */
public class SecretKeySpecFactory {
    /**
     * Keyed by getAlgorithm() of the factory passed in; entries are never removed.
     */
    private static final ConcurrentMap<String, SecretKeySpecFactory> factoryCache =
            new ConcurrentHashMap<String, SecretKeySpecFactory>();
    
    private final String algorithm;
    private final SecretKeyFactory secretKeyFactory;

    protected SecretKeySpecFactory(SecretKeyFactory secretKeyFactory) {
        this.algorithm = secretKeyFactory.getAlgorithm();
        this.secretKeyFactory = secretKeyFactory;
    }
    
    /**
     * Leaves the wrapped factory null, so createSecretKey on such an instance throws
     * IllegalStateException.
     */
    protected SecretKeySpecFactory(String algorithm) {
        this.algorithm = algorithm;
        this.secretKeyFactory = null;
    }
    
    public static SecretKeySpecFactory getInstance(SecretKeyFactory secretKeyFactory) {
        // Fast path only; if two threads both miss here, putIfAbsent below keeps the first stored
        // instance and both callers get that one.
        if(factoryCache.containsKey(secretKeyFactory.getAlgorithm())) {
            return factoryCache.get(secretKeyFactory.getAlgorithm());
        }
        
        SecretKeySpecFactory newFactory = createFactory(secretKeyFactory);
        SecretKeySpecFactory prevFactory = factoryCache.putIfAbsent(secretKeyFactory.getAlgorithm(), newFactory);
        return prevFactory != null ? prevFactory: newFactory;
    }
    
    private static SecretKeySpecFactory createFactory(SecretKeyFactory secretKeyFactory) {
        // Exact, case-sensitive match, so an algorithm reported as "des" would get the generic
        // class.
        if("DES".equals(secretKeyFactory.getAlgorithm())) {
            return new DESSecretKeySpecFactory(secretKeyFactory);
        } else {
            return new SecretKeySpecFactory(secretKeyFactory);
        }
    }
    
    /**
     * Creates KeySpec from hex string
     * @param keySource hex string
     * @return created key spec
     * @throws InvalidKeyException on invalid key source
     */
    public KeySpec createKeySpec(String keySource) throws InvalidKeyException {
        // The decoded bytes are used as raw key material under this instance's algorithm name.
        return new SecretKeySpec(Util.decodeHexString(keySource), algorithm);
    }
    
    /**
     * Creates SecretKey from KeySpec
     * @param keySpec key spec to create SecretKey from
     * @return created SecretKey
     * @throws InvalidKeySpecException
     */
    public SecretKey createSecretKey(KeySpec keySpec) throws InvalidKeySpecException {
        if(secretKeyFactory == null)
            throw new IllegalStateException("Missing secret key factory!");
            
        return secretKeyFactory.generateSecret(keySpec);
    }
    
    /**
     * Creates SecretKey from string directly
     * @param keySource key string as a hex string
     * @return created SecretKey
     * @throws InvalidKeyException
     * @throws InvalidKeySpecException
     */
    public SecretKey createSecretKey(String keySource) throws InvalidKeyException, InvalidKeySpecException {
        return createSecretKey(createKeySpec(keySource));
    }

    private static class DESSecretKeySpecFactory extends SecretKeySpecFactory {
        
        DESSecretKeySpecFactory(SecretKeyFactory secretKeyFactory) {
            super(secretKeyFactory);
        }
        
        @Override
        public KeySpec createKeySpec(String keySource) throws InvalidKeyException {
            // DESKeySpec uses the first 8 bytes and throws InvalidKeyException when fewer than 8
            // are given.
            return new DESKeySpec(Util.decodeHexString(keySource));
        }
        
    }
}
