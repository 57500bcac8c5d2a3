package cz.drabevex.libs.cert;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

/**
 * Checks that a certificate was issued by a given certificate.
 */
public final class CertificateVerifier {

	private CertificateVerifier() {
	}

	/**
	 * The certificate must be valid now, name the issuer's subject as its issuer and carry the
	 * issuer's signature; the issuer must be valid now too.
	 */
	public static void verify(X509Certificate cert, X509Certificate issuer)
			throws CertificateVerificationException, GeneralSecurityException {
		if (cert == null || issuer == null) {
			throw new CertificateVerificationException("No certificate to verify");
		}
		if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
			throw new CertificateVerificationException("Certificate '" + cert.getSubjectX500Principal()
					+ "' is not issued by '" + issuer.getSubjectX500Principal() + "'");
		}
		cert.checkValidity();
		issuer.checkValidity();
		cert.verify(issuer.getPublicKey());
	}
}
