/*
 * Creates a new RSA key pair and a certificate signed by its own private key, then saves both into
 * a password-protected PKCS#12 file. Form values supply the distinguished name, the validity
 * period and the extensions. The same name is used as both subject and issuer, which is what makes
 * the certificate self-signed.
 */
package cz.drabevex.libs.crypto;

import cz.drabevex.libs.config.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A self-signed RSA certificate with its key, written as a PKCS#12 keystore.
 */
public final class SelfSignedCert {

	private SelfSignedCert() {
	}

	/**
	 * Reads from form: alias, subject (common name), ou, org, country, altSubject (DNS names),
	 * validity (years), keySize and password_new, and writes dir/alias.p12 holding the key and
	 * certificate under alias.
	 *
	 * @param ca mark the certificate as a certificate authority
	 * @param noext write no extensions at all
	 */
	public static void generate(String dir, Config form, boolean ca, boolean noext) throws OperatorCreationException,
			IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
		String alias = form.get("alias");
		// When keySize yields null, the key is 2048 bits.
		RSAKeySize keySize = form.getEnum("keySize", RSAKeySize.class);
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(keySize != null ? keySize.getBits() : RSAKeySize.RSA_2048.getBits(), new SecureRandom());
		KeyPair keyPair = kpg.generateKeyPair();

		// Blank or missing fields are skipped, so the name may hold fewer than four parts; parts
		// are added in the order country, organization, unit, common name.
		X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE);
		addRdn(name, BCStyle.C, form.get("country"));
		addRdn(name, BCStyle.O, form.get("org"));
		addRdn(name, BCStyle.OU, form.get("ou"));
		addRdn(name, BCStyle.CN, form.get("subject"));

		Calendar cal = Calendar.getInstance();
		Date from = cal.getTime();
		// The validity period starts now; a null validity means one year, and validity 5 ends five
		// years from now.
		Long years = form.getLong("validity");
		cal.add(Calendar.YEAR, years != null ? years.intValue() : 1);
		// A random serial in the range 0 to 2^64-1.
		BigInteger serial = new BigInteger(64, new SecureRandom());

		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name.build(), serial, from, cal.getTime(),
				name.build(), keyPair.getPublic());
		if (!noext) {
			// Basic constraints and key usage are marked critical; a CA certificate additionally
			// gets certificate and CRL signing usage.
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
			int usage = KeyUsage.digitalSignature | KeyUsage.keyEncipherment;
			if (ca) usage |= KeyUsage.keyCertSign | KeyUsage.cRLSign;
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
			List<GeneralName> alt = new ArrayList<>();
			// Each alternative name is trimmed and added as a DNS name; blank entries are dropped,
			// and the extension is left out when none remain.
			for (String s : form.getValues("altSubject")) {
				if (s != null && !s.trim().isEmpty()) alt.add(new GeneralName(GeneralName.dNSName, s.trim()));
			}
			if (!alt.isEmpty()) {
				builder.addExtension(Extension.subjectAlternativeName, false,
						new GeneralNames(alt.toArray(new GeneralName[0])));
			}
		}
		// Signed with SHA-256 over RSA using the freshly generated private key.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

		String pw = form.get("password_new");
		// Without password_new, both the key entry and the keystore get an empty password.
		char[] password = pw != null ? pw.toCharArray() : new char[0];
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with null creates an empty keystore; setKeyEntry would fail on one that was
		// never loaded.
		ks.load(null, null);
		ks.setKeyEntry(alias, keyPair.getPrivate(), password, new Certificate[] { cert });
		// Replaces any existing file of the same name, and the alias must be usable as a file
		// name.
		try (OutputStream out = Files.newOutputStream(new File(dir, alias + ".p12").toPath())) {
			ks.store(out, password);
		}
	}

	private static void addRdn(X500NameBuilder name, org.bouncycastle.asn1.ASN1ObjectIdentifier oid, String value) {
		if (value != null && !value.trim().isEmpty()) name.addRDN(oid, value.trim());
	}
}
