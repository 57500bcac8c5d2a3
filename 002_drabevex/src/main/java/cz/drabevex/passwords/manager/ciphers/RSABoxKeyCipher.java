/*
 * Implements BoxKeyCipher with RSA: user key pairs come from a KeyPairGenerator set up once in the
 * constructor, and keys and box keys travel as hex strings through Util. encrypt hex-decodes the
 * box key, encrypts it with a fresh Cipher and wraps the result in an EncryptedBoxKey string.
 * decrypt parses such a string, picks a cipher by the algorithm stored in it and hex-encodes the
 * recovered bytes. Crypto failures become unchecked project exceptions: bad keys map to
 * InvalidAccessCodeException or InvalidUserKeyException, and padding and block errors map to
 * FatalCryptoException.
 */
package cz.drabevex.passwords.manager.ciphers;

import cz.drabevex.passwords.core.ex.FatalCryptoException;
import cz.drabevex.passwords.core.ex.InvalidAccessCodeException;
import cz.drabevex.passwords.core.ex.InvalidUserKeyException;
import cz.drabevex.passwords.manager.EncryptedBoxKey;
import cz.drabevex.passwords.manager.Util;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.util.Arrays;

//TODO better name RSACipher
public class RSABoxKeyCipher implements BoxKeyCipher {

    private static final String RSA_ALGORITHM = "RSA";
    private final KeyFactory keypairFactory;
    private final KeyPairGenerator keypairGenerator;
    private final int keySize;
    private final SecureRandom secureRandom;
    private final String prefix;
    private final String encryptionAlgorithm;

    /**
     * The key factory uses the literal "RSA" with the given provider, while getCipher asks for the
     * cipher without a provider. The generator is initialized here with keySize and secureRandom,
     * so every generated pair has keySize bits.
     */
    public RSABoxKeyCipher(String prefix, String encryptionAlgorithm, Provider securityProvider, int keySize, SecureRandom secureRandom) throws NoSuchAlgorithmException {
        this.prefix = prefix;
        this.keySize = keySize;
        this.keypairFactory = KeyFactory.getInstance("RSA", securityProvider);
        this.keypairGenerator = KeyPairGenerator.getInstance(RSA_ALGORITHM, securityProvider);
        this.keypairGenerator.initialize(keySize, secureRandom);
        this.secureRandom = secureRandom;
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    @Override
    public KeyPair generateKeyPair() {
        return keypairGenerator.generateKeyPair();
    }

    @Override
    public String decrypt(PrivateKey privateKey, String encryptedBoxKey) {
        final EncryptedBoxKey boxKey = new EncryptedBoxKey(encryptedBoxKey);
        Cipher cipher = getBoxKeyEncryptionCipher(boxKey.getAlgorithm());
        try {
            // A private key that the cipher rejects is reported as InvalidAccessCodeException.
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
        } catch (InvalidKeyException e) {
            throw new InvalidAccessCodeException(e);
        }
        byte[] keyBytes = applyCipher(boxKey.getKey(), cipher);
        // if the decrypted box key starts with zero byte(s), these leading zeroes are truncated
        // this only applies for clear RSA cipher
        if (RSA_ALGORITHM.equalsIgnoreCase(cipher.getAlgorithm()) && keyBytes.length * 8 < keySize) {
            // add leading zeroes
            keyBytes = leftPadWithZeroes(keyBytes);
        }
        return Util.encodeHexString(keyBytes);
    }

    /**
     * Worked case: keySize 2048 gives 256 bytes, and a 255-byte result (2040 < 2048 bits) is
     * copied to offset 1, leaving one zero byte in front. Padding applies only when the cipher's
     * algorithm is exactly "RSA", not a full transformation such as "RSA/ECB/PKCS1Padding".
     */
    private byte[] leftPadWithZeroes(byte[] keyBytes) {
        int keySizeBytes = keySize / 8;
        byte[] paddedBytes = new byte[keySizeBytes];
        Arrays.fill(paddedBytes, (byte) 0);
        System.arraycopy(keyBytes, 0, paddedBytes, keySizeBytes - keyBytes.length, keyBytes.length);
        return paddedBytes;
    }

    @Override
    public String encrypt(PublicKey publicKey, String boxKeyStr) {
        Cipher cipher = getCipher();
        try {
            // Passing secureRandom supplies the randomness for the padding, so encrypting the same
            // box key twice gives different bytes under a padded transformation.
            cipher.init(Cipher.ENCRYPT_MODE, publicKey, secureRandom);
        } catch (InvalidKeyException e) {
            throw new InvalidUserKeyException(e);
        }
        byte[] encryptedKey = applyCipher(Util.decodeHexString(boxKeyStr), cipher);
        // decrypt reads this algorithm tag back through getAlgorithm to choose its cipher.
        EncryptedBoxKey boxKey = new EncryptedBoxKey(EncryptedBoxKey.ProtectionAlgorithm.RSA_PKCS1_PADDING, encryptedKey);
        return boxKey.toString();
    }

    private Cipher getBoxKeyEncryptionCipher(EncryptedBoxKey.ProtectionAlgorithm algorithm) throws FatalCryptoException {
        // TODO Let's rethink this design.
        throw new RuntimeException("not implemented");
    }

    private Cipher getCipher(){
        try{
            // A new Cipher for each call keeps cipher state from being shared between calls or
            // threads.
            return Cipher.getInstance(encryptionAlgorithm);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException e) {
            throw new FatalCryptoException(e);
        }
    }

    private static byte[] applyCipher(byte[] input, Cipher cipher) throws FatalCryptoException {
        try {
            return cipher.doFinal(input);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new FatalCryptoException(e);
        }
    }

    @Override
    public PrivateKey decodePrivateKey(String publicKeyStr) {
        try {
            // Expects the hex form of a PKCS#8 encoding, such as PrivateKey.getEncoded produces
            // for RSA keys; a malformed spec surfaces as InvalidAccessCodeException.
            PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(Util.decodeHexString(publicKeyStr));
            return keypairFactory.generatePrivate(privKeySpec);
        } catch (InvalidKeySpecException e) {
            throw new InvalidAccessCodeException(e);
        }
    }

    @Override
    public PublicKey decodePublicKey(String publicKeyStr) {
        try {
            // Expects the hex form of an X.509 SubjectPublicKeyInfo encoding; a malformed spec
            // surfaces as InvalidUserKeyException.
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(Util.decodeHexString(publicKeyStr));
            return keypairFactory.generatePublic(pubKeySpec);
        } catch (InvalidKeySpecException e) {
            throw new InvalidUserKeyException(e);
        }
    }

    /**
     * The prefix is only stored and returned here; no other method of this class reads it.
     */
    public String getPrefix() {
        return prefix;
    }

}
