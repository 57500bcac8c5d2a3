package cz.drabevex.securewinbox.cert;

import java.security.cert.X509Certificate;

import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.InvalidParamException;

/**
 * The certificate authority of this application: a root certificate with its private key, kept in
 * the CA certificate store under {@link CertificateService#ROOT_CERT_ALIAS}.
 */
public interface CertificateAuthority {

	/**
	 * @return the root certificate of the authority
	 */
	X509Certificate getCertificate() throws InvalidParamException;

	/**
	 * Issues a certificate signed by the authority for the subject, public key, serial, validity
	 * and extensions described by the request.
	 *
	 * @param request the certificate to issue
	 * @return the signed certificate
	 */
	X509Certificate issue(CertificateInfo request) throws AppException;
}
