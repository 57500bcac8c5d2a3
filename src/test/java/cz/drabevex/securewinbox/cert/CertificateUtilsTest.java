/*
 * Encrypts a fresh RSA private key as PKCS#8 PEM with AES-256-CBC under a password.
 * CertificateUtils.loadPrivateKey must return the same key from that text and password.
 */
package cz.drabevex.securewinbox.cert;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.junit.Test;

public class CertificateUtilsTest {

	@Test
	public void aPbes2EncryptedKeyLoadsWithItsPassword() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyPair keys = CertificateUtils.generateRSAKeyPair(2048);
		// PKCS#8 encryption with AES-256-CBC uses the PBES2 scheme that the test name refers to.
		JceOpenSSLPKCS8EncryptorBuilder encryptor = new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC);
		encryptor.setPasssword("secret".toCharArray());
		StringWriter pem = new StringWriter();
		try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
			writer.writeObject(new JcaPKCS8Generator(keys.getPrivate(), encryptor.build()));
		}

		// The PEM text is ASCII, and the decrypted key must equal the original private key.
		assertEquals(keys.getPrivate(), CertificateUtils.loadPrivateKey(
				new ByteArrayInputStream(pem.toString().getBytes("US-ASCII")), "secret".toCharArray()));
	}
}
