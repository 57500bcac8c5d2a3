/*
 * Bundles an X.509 certificate with its private key and chain; toKeyPair pairs the certificate's
 * public key with that private key.
 */
package cz.drabevex.securewinbox.cert;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class CertificateWithPrivateKey
{
	private final X509Certificate certificate;
	private final PrivateKey privateKey;
	private final X509Certificate[] chain;

	public CertificateWithPrivateKey(X509Certificate certificate, PrivateKey privateKey, Certificate[] chain)
	{
		this.certificate = certificate;
		this.privateKey = privateKey;
		// Copies into an X509Certificate array, so chain must be non-null and every element an
		// X509Certificate, or the copy throws.
		this.chain = Arrays.copyOf(chain, chain.length, X509Certificate[].class);
	}

	public X509Certificate getCertificate()
	{
		return certificate;
	}

	public PrivateKey getPrivateKey()
	{
		return privateKey;
	}

	public X509Certificate[] getChain()
	{
		return chain;
	}

	public KeyPair toKeyPair()
	{
		return new KeyPair(certificate.getPublicKey(), privateKey);
	}
}
