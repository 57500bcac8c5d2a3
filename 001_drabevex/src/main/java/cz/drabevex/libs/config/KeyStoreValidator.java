/*
 * Checks a keystore file named by a configuration value. The file is looked up as
 * dir/fileKey/name, loaded as a KeyStore of the given type with the password under passwordKey,
 * and searched for a key entry whose certificate is X.509. Each failure adds one error and returns
 * false. getKeyEntryCertificate is public and static so other code can pick the same certificate.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * The keystore file named by the value (kept in dir/fileKey/) must open with the password given
 * under passwordKey and hold a key with its certificate.
 */
public class KeyStoreValidator implements ConfigValidator {

	private final String dir;
	private final String type;
	private final String fileKey;
	private final String passwordKey;

	public KeyStoreValidator(String dir, String type, String fileKey, String passwordKey) {
		this.dir = dir;
		this.type = type;
		this.fileKey = fileKey;
		this.passwordKey = passwordKey;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		String name = values.getString(fileKey, Multivalue.DEFAULT_SEPARATOR);
		String pwd = values.getString(passwordKey, Multivalue.DEFAULT_SEPARATOR);
		// The folder named after fileKey sits under dir: dir "conf", fileKey "keystore" and name
		// "a.p12" give conf/keystore/a.p12.
		File file = new File(new File(dir, fileKey), name == null ? "" : name);
		if (name == null || name.isEmpty() || !file.isFile()) {
			msg.addError(fileKey, "Keystore file not found!").t("cfg.err.filenotfound", name);
			return false;
		}
		try (FileInputStream in = new FileInputStream(file)) {
			KeyStore ks = KeyStore.getInstance(type);
			// A missing password is loaded as an empty char array, not null.
			ks.load(in, pwd == null ? new char[0] : pwd.toCharArray());
			if (getKeyEntryCertificate(ks) == null) {
				msg.addError(fileKey, "Keystore holds no key with a certificate!").t("cfg.err.keystore.nokey");
				return false;
			}
			return true;
		} catch (IOException | GeneralSecurityException e) {
			// Load failures are filed under passwordKey with fileKey added, because a wrong
			// password and an unreadable file both end up here.
			msg.addError(passwordKey, "Cannot open keystore: " + e.getMessage()).t("cfg.err.keystore.invalid").addKey(fileKey);
			return false;
		}
	}

	/** The certificate of the first key entry, or null when there is none. */
	public static X509Certificate getKeyEntryCertificate(KeyStore ks) throws KeyStoreException {
		Enumeration<String> aliases = ks.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if (ks.isKeyEntry(alias)) {
				Certificate cert = ks.getCertificate(alias);
				if (cert instanceof X509Certificate) {
					return (X509Certificate) cert;
				}
			}
		}
		return null;
	}
}
