/*
 * Reads a PKCS#12 keystore chosen by the configured mode and reduces its first certificate's
 * public key to a Base64 SHA-256 digest, computed once in the constructor. The local and proxy
 * modes differ only in which keystore name and password settings they read, and the DISABLED mode
 * stores null. Callers only read the stored value through the getter.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.config.Config;
import cz.drabevex.securewinbox.config.enums.HttpsPublicKeyApiMode;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.util.encoders.Base64;

public class HttpsPublicKeyService {

    /**
     * Base64 encoded SHA-256 subject public key info digest
     */
    final String subjectPublicKeyInfoDigest;

    public HttpsPublicKeyService(Config config, FilePathProvider pathProvider) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {

        // A missing setting falls back to DISABLED, and each branch assigns the final digest field
        // exactly once.
        switch (config.getEnum("httpsPublicKeyApiMode", HttpsPublicKeyApiMode.DISABLED)) {
            case LOCAL_HTTPS_KEY:
                final String httpsKeystorePath = pathProvider.getPath("keys/httpsKeystore/" + config.get("httpsKeystore"));
                subjectPublicKeyInfoDigest = generateSubjectPublicKeyInfoDigest(httpsKeystorePath,
                        config.get("httpsKeystorePassword"));
                break;
            case PROXY_HTTPS_KEY:
                final String proxyHttpsKeystorePath = pathProvider.getPath("keys/proxyHttpsKeystore/" + config.get("proxyHttpsKeystore"));
                subjectPublicKeyInfoDigest = generateSubjectPublicKeyInfoDigest(proxyHttpsKeystorePath,
                        config.get("proxyHttpsKeystorePassword"));
                break;
            case DISABLED:
            default:
                // nothing to do
                subjectPublicKeyInfoDigest = null;
        }
    }

    /**
     * Any failure to open, decrypt or read the keystore propagates and aborts construction.
     */
    private String generateSubjectPublicKeyInfoDigest(final String keystorePath, final String keystorePassword) throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException {
        //Let's read the keystore file and decrypt 
        KeyStore keystore = KeyStore.getInstance("pkcs12");

        // Try-with-resources closes the file even when load fails, for example on a wrong
        // password.
        try (FileInputStream fis = new FileInputStream(keystorePath)) {
            keystore.load(fis, keystorePassword.toCharArray());
            final Enumeration<String> aliasesEnum = keystore.aliases();
            // Only the first alias is used, and an empty keystore makes nextElement throw
            // NoSuchElementException.
            final String alias = aliasesEnum.nextElement();
            final Certificate certificate = keystore.getCertificate(alias);
            final PublicKey publicKey = certificate.getPublicKey();
            // getEncoded gives the DER SubjectPublicKeyInfo bytes, so the 32-byte SHA-256 result
            // always encodes to 44 Base64 characters.
            return Base64.toBase64String(DigestUtils.sha256(publicKey.getEncoded()));
        }
    }

    /**
     * Returns null when the mode is DISABLED.
     */
    public String getSubjectPublicKeyInfoDigest() {
        return subjectPublicKeyInfoDigest;
    }
}
