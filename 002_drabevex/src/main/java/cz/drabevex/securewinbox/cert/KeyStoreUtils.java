/*
 * Walks the entries of a KeyStore with caller-supplied callbacks. forEachCert hands each key or
 * trusted-certificate entry's certificate to an action, and can then pass on every certificate in
 * that alias's chain. firstCert stops at the first alias a predicate accepts. findTrustAnachors
 * and getAlias are built on these two walkers: one copies self-signed X.509 certificates into a
 * second TemporaryKeystore, the other matches a certificate by its encoded bytes. isTrustAnchor
 * stands apart and asks CertificateInfo whether a certificate is a CA.
 */
package cz.drabevex.securewinbox.cert;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.util.Arrays;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class KeyStoreUtils {

	private static final Logger log = LoggerFactory.getLogger(KeyStoreUtils.class);

	/**
	 * Predicate used by firstCert; returning true ends the search and yields that alias.
	 */
	interface CertificateMatch {

		boolean perform(String certAlias, Certificate cert);
	}

	/**
	 * Callback used by the walkers; for chain certificates the alias passed is that of the owning
	 * entry, not one of their own.
	 */
	interface CertificateAction {

		void perform(String certAlias, Certificate cert);
	}

	/**
	 * ENTRIES visits only the certificate stored under each alias; ENTRIES_AND_CHAINS also visits
	 * the alias's chain, and since a key entry's chain begins with its own certificate, that
	 * certificate reaches the action twice.
	 */
	enum SEARCH_SCOPE {
		ENTRIES, ENTRIES_AND_CHAINS
	}

	private KeyStoreUtils() {
	}

	public static void forEachCert(KeyStore keystore, SEARCH_SCOPE scope, CertificateAction action)
			throws KeyStoreException {
		for (Enumeration<String> e = keystore.aliases(); e.hasMoreElements();) {
			final String certAlias = e.nextElement();
			// isKeyEntry is also true for secret-key entries, for which getCertificate returns
			// null, so the action can receive a null certificate.
			if (keystore.isKeyEntry(certAlias) || keystore.isCertificateEntry(certAlias)) {
				final Certificate cert = keystore.getCertificate(certAlias);
				action.perform(certAlias, cert);
				if (scope == SEARCH_SCOPE.ENTRIES_AND_CHAINS) {
					forEachChainCert(keystore, certAlias, action);
				}
			}
		}
	}

	public static void forEachChainCert(KeyStore keystore, String certAlias, CertificateAction action)
			throws KeyStoreException {
		final Certificate[] chain = keystore.getCertificateChain(certAlias);
		// getCertificateChain returns null for aliases without a chain, such as
		// trusted-certificate entries, and then nothing more is visited.
		if (chain != null) {
			for (Certificate cc : chain) {
				action.perform(certAlias, cc);
			}
		}
	}

	public static String firstCert(KeyStore keystore, CertificateMatch match) throws KeyStoreException {
		for (Enumeration<String> e = keystore.aliases(); e.hasMoreElements();) {
			final String certAlias = e.nextElement();
			if (keystore.isKeyEntry(certAlias) || keystore.isCertificateEntry(certAlias)) {
				final Certificate cert = keystore.getCertificate(certAlias);
				if (match.perform(certAlias, cert)) {
					return certAlias;
				}
			}
		}
		// Null means no entry matched, which includes an empty keystore.
		return null;
	}

	/**
	 * Copies every self-signed X.509 entry certificate of allCerts into trustAnchors under the
	 * same alias; a certificate whose check throws is left out.
	 */
	public static void findTrustAnachors(final TemporaryKeystore allCerts, final TemporaryKeystore trustAnchors)
			throws KeyStoreException {
		forEachCert(allCerts.getKeystore(), SEARCH_SCOPE.ENTRIES, new CertificateAction() {

			public void perform(String certAlias, Certificate cert) {
				try {
					if (cert instanceof X509Certificate) {
						if (CertificateUtils.isSelfSigned((X509Certificate)cert)) {
							trustAnchors.add(certAlias, cert);
						}
					}
				} catch (CertificateException | NoSuchAlgorithmException | NoSuchProviderException e) {
				}
			}
		});
	}

	public static String getAlias(KeyStore keystore, final X509Certificate forCertificate) throws KeyStoreException {
		return firstCert(keystore, new CertificateMatch() {

			public boolean perform(String certAlias, Certificate cert) {
				try {
					// Compares DER encodings; compareUnsigned yields 0 only for arrays of equal
					// length and equal bytes.
					return cert instanceof X509Certificate
							&& Arrays.compareUnsigned(cert.getEncoded(), forCertificate.getEncoded()) == 0;
				} catch (CertificateException e) {
					return false;
				}
			}
		});
	}

	/**
	 * Counts a certificate as an anchor when CertificateInfo flags it as a CA, not by
	 * self-signature, so a CA-flagged intermediate also qualifies.
	 */
	public static boolean isTrustAnchor(final Certificate cert) {
		if (cert instanceof X509Certificate) {
			final CertificateInfo certInfo = new CertificateInfo("cert", (X509Certificate)cert, false);
			return certInfo.isCa();
		}
		return false;
	}
}
