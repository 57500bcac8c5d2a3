package cz.drabevex.securewinbox.cert;

import java.security.cert.X509Certificate;

/**
 * Revocation state per certificate. unrevoke reverses revoke, and isRevoked reports the current
 * state.
 */
public interface CertificateRevocationService {
	
	/**
	 * Revoke certificate.
	 * @param cert Certificate to revoke.
	 */
	public void revoke(X509Certificate cert);
	
	/**
	 * Unrevoke certificate.
	 * @param cert
	 */
	public void unrevoke(X509Certificate cert);
	
	/**
	 * Test if certificate is already revoked.
	 * @param cert Certificate to test.
	 * @return true if certificate is already revoked, false otherwise.
	 */
	public boolean isRevoked(X509Certificate cert);
}
