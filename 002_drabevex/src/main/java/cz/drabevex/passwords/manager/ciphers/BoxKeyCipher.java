/*
 * Declares asymmetric box key protection: generate a user key pair, decode its keys from strings,
 * encrypt a box key string with a public key and decrypt it with the private key.
 */
package cz.drabevex.passwords.manager.ciphers;

import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.NoSuchPaddingException;

public interface BoxKeyCipher {

    KeyPair generateKeyPair();

    String decrypt(PrivateKey privateKey, String encryptedBoxKey);

    String encrypt(PublicKey publicKey, String boxKey) throws NoSuchAlgorithmException, NoSuchPaddingException;

    PrivateKey decodePrivateKey(String privateKeyStr);

    PublicKey decodePublicKey(String publicKeyStr);

}
