package cz.drabevex.securewinbox.config;

/**
 * Transport security of the SMTP connection (setting smtpSecurity).
 */
public enum SMTPSecurity {
	NONE, SSLTLS, STARTTLS
}
