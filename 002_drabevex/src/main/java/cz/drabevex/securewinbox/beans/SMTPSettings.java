/*
 * Reads SMTP settings from one of two configuration sources and builds a Spring JavaMailSender
 * from them. Both constructors fill the same fields and keep the default timeouts unless
 * smtpCustomTimeouts is on. createSender then turns the fields into JavaMail properties, choosing
 * authentication and transport security from the configured values.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.config.SMTPSecurity;

import java.util.Properties;

import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

/**
 * Holder for SMTP settings
 */
public class SMTPSettings {

    private final boolean enabled;
    private final String host;
    private final int port;
    private final String username;
    private final String password;

    /**
     * Timeouts in milliseconds passed to JavaMail; these defaults stay unless custom timeouts are
     * configured.
     */
    int connectionTimeout = 5000;
    int timeout = 3000;
    int writeTimeout = 5000;
    private final SMTPSecurity security;

    public SMTPSettings(final Config config) {
        this.enabled = config.getBoolean("smtpEnabled");
        this.host = config.get("smtpHost");
        this.port = config.getInt("smtpPort");
        this.username = config.get("smtpUsername");
        this.password = config.get("smtpPassword");

        // A missing smtpCustomTimeouts counts as false from this source.
        final boolean customTimeouts = config.getBoolean("smtpCustomTimeouts", false);
        if (customTimeouts)  {
            this.connectionTimeout = config.getInt("smtpConnectiontimeout");
            this.timeout = config.getInt("smtpTimeout");
            this.writeTimeout = config.getInt("smtpWritetimeout");
        }
        this.security = config.getEnum("smtpSecurity", SMTPSecurity.class);
    }

    public SMTPSettings(final ConfigValues configValues) throws ConfigValueFormatException, ConfigValueMissingException {
        this.enabled = configValues.getBoolean("smtpEnabled");
        this.host = configValues.get("smtpHost");
        this.port = configValues.getInt("smtpPort");
        // Credentials fall back to empty strings here, while the remaining keys are read without a
        // default.
        this.username = configValues.getOptional("smtpUsername", "");
        this.password = configValues.getOptional("smtpPassword", "");

        final boolean customTimeouts = configValues.getBoolean("smtpCustomTimeouts");
        if (customTimeouts)  {
            this.connectionTimeout = configValues.getInt("smtpConnectiontimeout");
            this.timeout = configValues.getInt("smtpTimeout");
            this.writeTimeout = configValues.getInt("smtpWritetimeout");
        }
        // Enum.valueOf needs the exact constant name and throws IllegalArgumentException for any
        // other text.
        this.security = SMTPSecurity.valueOf(configValues.get("smtpSecurity"));
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public JavaMailSender createSender() {
        // Returns null when sending is disabled or no host is set, so callers must handle a
        // missing sender.
        if (!this.enabled || ValueUtil.isBlank(this.host)) {
            return null;
        }

        final JavaMailSenderImpl sender = new JavaMailSenderImpl();
        sender.setHost(this.host);
        sender.setPort(this.port);

        final Properties props = new Properties();
        // Authentication is switched on only when a username is given; with a blank username the
        // password is not used.
        if (ValueUtil.isNotBlank(this.username)) {
            sender.setUsername(this.username);
            sender.setPassword(this.password);
            props.setProperty("mail.smtp.auth", "true");
        } else {
            props.setProperty("mail.smtp.auth", "false");
        }

        props.setProperty("mail.smtp.connectiontimeout", String.valueOf(this.connectionTimeout));
        props.setProperty("mail.smtp.timeout", String.valueOf(this.timeout));
        props.setProperty("mail.smtp.writetimeout", String.valueOf(this.writeTimeout));

        // SSLTLS opens an implicit TLS connection through smtps, using the SSL socket factory on
        // the configured port with no plain fallback; STARTTLS upgrades a plain connection
        // instead; NONE sets neither.
        if (this.security == SMTPSecurity.SSLTLS) {
            props.put("mail.transport.protocol", "smtps");
            props.put("mail.smtp.socketFactory.fallback", false);
            props.put("mail.smtp.socketFactory.port", String.valueOf(this.port));
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        } else if (this.security == SMTPSecurity.STARTTLS) {
            props.put("mail.smtp.starttls.enable", true);
        }

        // TLSv1.2 and TLSv1.3
        if (this.security != SMTPSecurity.NONE) {
           props.put("mail.smtp.ssl.protocols", "TLSv1.3 TLSv1.2");
           // Server identity checking makes the certificate's host name match smtpHost, and it is
           // set for both the smtp and the smtps transport.
           props.put("mail.smtp.ssl.checkserveridentity", true);
           props.put("mail.smtps.ssl.checkserveridentity", true);
           // the protocol trace would log the SMTP credentials
           props.put("mail.debug", false);
        }

        sender.setJavaMailProperties(props);
        // Sets UTF-8 as the default encoding for messages built by this sender.
        sender.setDefaultEncoding("UTF-8");
        return sender;
    }
}
