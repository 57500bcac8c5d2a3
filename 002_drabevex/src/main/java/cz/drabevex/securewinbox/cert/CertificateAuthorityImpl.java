package cz.drabevex.securewinbox.cert;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.InvalidParamException;

/**
 * Certificate authority over a certificate store. The root certificate and its key are kept in the
 * store under {@link CertificateService#ROOT_CERT_ALIAS}, the key protected by the store password;
 * a store without them gets a new self-signed root (RSA 2048, 10 years) on construction.
 * Certificates are signed with SHA-256 (RSA or ECDSA after the root key) and get a random 128-bit
 * serial.
 */
public class CertificateAuthorityImpl implements CertificateAuthority {

	private static final Logger log = LoggerFactory.getLogger(CertificateAuthorityImpl.class);

	private static final String ROOT_SUBJECT = "CN=Local Certificate Authority";
	private static final int ROOT_KEY_SIZE = 2048;
	private static final int ROOT_VALIDITY_YEARS = 10;
	/** Validity of a certificate whose request sets none. */
	private static final int DEFAULT_VALIDITY_DAYS = 365;
	/** The start of validity is moved back by this much, against clock differences. */
	private static final int CLOCK_SKEW_SECONDS = 300;

	private final CertificateStore store;
	private final SecureRandom random = new SecureRandom();

	public CertificateAuthorityImpl(CertificateStore store) throws AppException {
		this.store = store;
		if (!store.exists(CertificateService.ROOT_CERT_ALIAS)) {
			createRoot();
		}
	}

	private void createRoot() throws AppException {
		log.info("Creating the root certificate of the certificate authority");
		try {
			KeyPair keyPair = CertificateUtils.generateRSAKeyPair(ROOT_KEY_SIZE);
			CertificateInfo root = new CertificateInfo(CertificateService.ROOT_CERT_ALIAS, ROOT_SUBJECT, keyPair.getPublic());
			root.setCAKeyUsage();
			root.setValidityInYears(ROOT_VALIDITY_YEARS, CLOCK_SKEW_SECONDS);
			X500Name subject = new X500Name(ROOT_SUBJECT);
			X509Certificate cert = sign(root, subject, keyPair.getPublic(), keyPair.getPrivate(), keyPair.getPublic());
			store.set(CertificateService.ROOT_CERT_ALIAS, cert, keyPair.getPrivate(), new Certificate[] { cert },
					store.getPassword().toCharArray());
		} catch (GeneralSecurityException | OperatorCreationException | IOException e) {
			throw new AppException("Failed to create the root certificate of the certificate authority", e);
		}
	}

	@Override
	public X509Certificate getCertificate() throws InvalidParamException {
		return store.load(CertificateService.ROOT_CERT_ALIAS);
	}

	@Override
	public X509Certificate issue(CertificateInfo request) throws AppException {
		try {
			CertificateWithPrivateKey ca = store.loadWithKey(CertificateService.ROOT_CERT_ALIAS,
					store.getPassword().toCharArray());
			if (request.getNotBefore() == null || request.getNotAfter() == null) {
				request.setValidityInDays(DEFAULT_VALIDITY_DAYS, CLOCK_SKEW_SECONDS);
			}
			X509Certificate caCert = ca.getCertificate();
			return sign(request, JcaX500NameUtil.getSubject(caCert), caCert.getPublicKey(), ca.getPrivateKey(),
					request.getPublicKey());
		} catch (GeneralSecurityException | OperatorCreationException | IOException e) {
			throw new AppException("Failed to issue certificate for '" + request.getSubject() + "'", e);
		}
	}

	/**
	 * Builds and signs the certificate: subject from the request, the extensions the request asks
	 * for, and the key identifiers of the subject and issuer keys.
	 */
	private X509Certificate sign(CertificateInfo request, X500Name issuer, PublicKey issuerKey, PrivateKey signingKey,
			PublicKey subjectKey) throws GeneralSecurityException, OperatorCreationException, IOException {
		X500Name subject = request.getSubjectX500() != null ? request.getSubjectX500() : new X500Name(request.getSubject());
		BigInteger serial = new BigInteger(128, random);
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, serial,
				request.getNotBefore(), request.getNotAfter(), subject, subjectKey);

		JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
		builder.addExtension(Extension.subjectKeyIdentifier, false, extUtils.createSubjectKeyIdentifier(subjectKey));
		builder.addExtension(Extension.authorityKeyIdentifier, false, extUtils.createAuthorityKeyIdentifier(issuerKey));
		request.build(builder::addExtension);

		String algorithm = signingKey instanceof ECKey ? "SHA256withECDSA" : "SHA256withRSA";
		ContentSigner signer = new JcaContentSignerBuilder(algorithm).build(signingKey);
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(signer));
		cert.verify(issuerKey);
		return cert;
	}
}
