/*
 * Suppresses outgoing admin messages and instead reports stored notifications plus startup
 * warnings through diagnose; after construction, a check records a warning when the runtime caps
 * AES keys below 256 bits.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.app.AbstractAdminNotificationService;
import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;

import javax.annotation.PostConstruct;
import javax.crypto.Cipher;

public class SecureWinboxAdminNotificationService extends AbstractAdminNotificationService {

	/**
	 * Filled only by startupCheck, so it stays empty until that runs.
	 */
	private final Messages startupMessages = new Messages();

	public void sendAdminMessage(String subjectText, String bodyText) {
		// admin messages are not sent
	}

	/**
	 * Admin notifications become errors under the "adminMsg" key, while startup messages keep
	 * their own severity.
	 */
	public void diagnose(Messages msg) {
		for (String notificationMsg : getMessages()) {
			msg.addError("adminMsg", notificationMsg);
		}
		for (Message m : startupMessages.getMessages()) {
			msg.add(m);
		}
	}

	public Collection<String> getMessages() {
		// Returns the values of the inherited map, not its keys.
		return adminNotifications.values();
	}

	@PostConstruct
	public void startupCheck() {
		// If AES is unavailable, the exception is swallowed and no warning is recorded.
		try {
			// Example: a policy capping AES at 128 bits gives false and triggers the warning.
			boolean unlimited = Cipher.getMaxAllowedKeyLength("AES") >= 256;
			if (!unlimited) {
				// Only the offered download link differs between the two branches.
				if (System.getProperty("java.version").startsWith("1.7.")) { //$NON-NLS-1$
					startupMessages.addWarning("cryptopolicy",
							"Java Cryptography Extension (JCE) <a href=\"http://www.oracle.com/technetwork/java/javase/downloads/jce-7-download-432124.html\">Unlimited Strength Jurisdiction Policy Files</a>" //$NON-NLS-1$
					+ " are not installed. Cryptography is limited. Keystores using password longer than 7 characters will not work."); //$NON-NLS-1$
				} else {
					startupMessages.addWarning("cryptopolicy",
							"Java Cryptography Extension (JCE) <a href=\"http://www.oracle.com/technetwork/java/javase/downloads/jce8-download-2133166.html\">Unlimited Strength Jurisdiction Policy Files</a>" //$NON-NLS-1$
					+ " are not installed. Cryptography is limited. Keystores using password longer than 7 characters will not work."); //$NON-NLS-1$
				}
			}
		} catch (NoSuchAlgorithmException e) {
			// ignore
		}
	}

}
