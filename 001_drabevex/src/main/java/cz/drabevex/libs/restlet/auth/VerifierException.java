package cz.drabevex.libs.restlet.auth;

/**
 * A user's credentials could not be verified unambiguously (e.g. the login name is not unique).
 */
public class VerifierException extends Exception {

	private static final long serialVersionUID = 1L;

	public VerifierException(String message) {
		super(message);
	}

	public VerifierException(String message, Throwable cause) {
		super(message, cause);
	}
}
