package cz.drabevex.securewinbox.cert;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cz.drabevex.securewinbox.ex.AppRuntimeException;

/**
 * An in-memory keystore of trusted certificates, used to gather certificates while building a
 * chain. Each certificate is held once; a certificate added under an alias already taken gets a
 * numbered alias. Excluded certificates are never added, and null ones are skipped.
 */
public class TemporaryKeystore {

	private final KeyStore keystore;
	private final Set<Certificate> excluded = new HashSet<>();

	public TemporaryKeystore() throws KeyStoreException, CertificateException {
		keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		try {
			keystore.load(null, null);
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new KeyStoreException("Failed to create temporary keystore", e);
		}
	}

	public KeyStore getKeystore() {
		return keystore;
	}

	public void exclude(Certificate cert) {
		excluded.add(cert);
	}

	public void add(String alias, Certificate cert) {
		if (cert == null || excluded.contains(cert)) {
			return;
		}
		try {
			if (keystore.getCertificateAlias(cert) != null) {
				return;
			}
			String uniqueAlias = alias;
			for (int i = 1; keystore.containsAlias(uniqueAlias); i++) {
				uniqueAlias = alias + "#" + i;
			}
			keystore.setCertificateEntry(uniqueAlias, cert);
		} catch (KeyStoreException e) {
			throw new AppRuntimeException("Error adding certificate '" + alias + "' to temporary keystore", e);
		}
	}

	/**
	 * Adds the certificates of a chain (none for a null chain).
	 */
	public void addAll(Certificate[] chain) {
		if (chain != null) {
			for (Certificate cert : chain) {
				add("chain", cert);
			}
		}
	}

	public List<Certificate> toList() throws KeyStoreException {
		List<Certificate> ret = new ArrayList<>(keystore.size());
		for (String alias : Collections.list(keystore.aliases())) {
			ret.add(keystore.getCertificate(alias));
		}
		return ret;
	}
}
