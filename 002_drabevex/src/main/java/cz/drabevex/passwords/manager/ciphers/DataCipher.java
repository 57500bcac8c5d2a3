/*
 * Declares the symmetric side of the store: a SecretKey box key is generated or converted to and
 * from a string, then used to encrypt and decrypt passwords as strings, data as byte arrays, and
 * streams.
 */
package cz.drabevex.passwords.manager.ciphers;

import cz.drabevex.passwords.core.ex.FatalCryptoException;
import cz.drabevex.passwords.core.ex.InvalidGroupKeyException;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;

public interface DataCipher {

    SecretKey generateBoxKey();

    SecretKey decodeBoxKey(String boxKey);

    String encodeBoxKey(SecretKey boxKey);

    String encryptPassword(SecretKey boxKey, String password) throws InvalidGroupKeyException, FatalCryptoException;

    String decryptPassword(SecretKey boxKey, String encryptedPassword) throws InvalidGroupKeyException, FatalCryptoException;

    byte[] encryptData(SecretKey boxKey, byte[] data) throws InvalidGroupKeyException, FatalCryptoException;

    byte[] decryptData(SecretKey boxKey, byte[] data) throws InvalidGroupKeyException, FatalCryptoException;

    /**
     * The stream forms return a CipherInputStream or CipherOutputStream around the given stream; a
     * CipherOutputStream writes its final block only when it is closed.
     */
    CipherInputStream encryptData(SecretKey boxKey, InputStream stream) throws InvalidGroupKeyException, FatalCryptoException;

    CipherOutputStream encryptData(SecretKey boxKey, OutputStream stream) throws InvalidGroupKeyException, FatalCryptoException;

    CipherInputStream decryptData(SecretKey boxKey, InputStream stream) throws InvalidGroupKeyException, FatalCryptoException;

    CipherOutputStream decryptData(SecretKey boxKey, OutputStream stream) throws InvalidGroupKeyException, FatalCryptoException;

}
