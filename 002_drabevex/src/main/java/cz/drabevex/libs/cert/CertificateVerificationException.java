package cz.drabevex.libs.cert;

/**
 * A certificate could not be verified or read.
 */
public class CertificateVerificationException extends Exception {

	private static final long serialVersionUID = 1L;

	public CertificateVerificationException(String message) {
		super(message);
	}

	public CertificateVerificationException(String message, Throwable cause) {
		super(message, cause);
	}
}
