/*
 * Builds the crypto service that the password manager encrypts with, setting all its algorithms,
 * key sizes and derivation parameters on one BouncyCastle provider before calling init().
 * passwordManager() gets that service through the @Configuration proxy, so both beans share one
 * CryptoServiceImpl. A small nested factory turns raw key bytes into AES keys for the service.
 */
package cz.drabevex.securewinbox.spring;

import cz.drabevex.passwords.manager.CryptoService;
import cz.drabevex.passwords.manager.CryptoServiceImpl;
import cz.drabevex.passwords.manager.DefaultPasswordManager;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.passwords.manager.SecretKeySpecFactory;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PasswordManagerBeansConfig {
	
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };

	@Bean
	@Autowired
	PasswordManager<Integer, Integer, User> passwordManager() throws NoSuchAlgorithmException {
		DefaultPasswordManager<Integer, Integer, User> passwordManager = new DefaultPasswordManager<>();
		passwordManager.setCryptoService(cryptoService());
		return passwordManager;
	}
	
	@Bean
	CryptoService cryptoService() throws NoSuchAlgorithmException {
		// The same provider instance is passed to both the service and the key generator, so both
		// resolve their algorithms from BouncyCastle.
		Provider provider = new BouncyCastleProvider();
		CryptoServiceImpl cryptoService = new CryptoServiceImpl(provider, SecureRandom.getInstance("SHA1PRNG"));
		// One password-based algorithm serves both the box key and the protection key.
		String keyAlg = "PBEWITHSHAAND128BITAES-CBC-BC";
		cryptoService.setBoxKeyAlgorithm(keyAlg);		
		cryptoService.setBoxKeyGeneratorAlgorithm("AES");
		KeyGenerator keyGen = KeyGenerator.getInstance("AES", provider);
        // Keys are 128-bit AES, matching setKeyLength(128) below.
        keyGen.init(128);
		cryptoService.setKeyGenerator(keyGen);
		cryptoService.setProtectionKeyAlgorithm(keyAlg);
		cryptoService.setKeyEncryptionAlgorithm("RSA/ECB/PKCS1Padding");
		cryptoService.setDataEncryptionAlgorithm("AES/CBC/PKCS5Padding");
		cryptoService.setKeyLength(128);
		cryptoService.setSalt(SALT);
		cryptoService.setIterationCount(1000);
		cryptoService.setUseOutputStream(false);
		cryptoService.setSecretKeySpecFactory(new AESSecretKeySpecFactory());
		// Called after every setter so that initialisation sees the complete settings.
		cryptoService.init();
		return cryptoService;
	}		
			
	/**
	 * SecretKeySpec is both a KeySpec and a SecretKey, so both methods wrap the raw bytes the same
	 * way; null or empty bytes make its constructor throw IllegalArgumentException.
	 */
	private static class AESSecretKeySpecFactory extends SecretKeySpecFactory {
		
		AESSecretKeySpecFactory() {
			super("AES");
		}

		@Override
	    public KeySpec createKeySpec(byte[] keyBytes) throws InvalidKeyException {
	        return new SecretKeySpec(keyBytes, "AES");
	    }
		
		@Override
		public SecretKey createSecretKey(byte[] keyBytes) throws InvalidKeyException, InvalidKeySpecException {
	        return new SecretKeySpec(keyBytes, "AES");
			
		}
	}
	
}
