package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.cert.CertificateVerificationException;

import java.security.cert.X509Certificate;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Sign-in with a KShield authentication certificate.
 */
public interface KShieldCertLoginService {

	/** Verifies the certificate and signs its user in on the given request/response */
	void authenticate(X509Certificate authCert, Request request, Response response) throws CertificateVerificationException;
}
