/*
 * Turns certificate bytes into a printable summary: the parsed fields, each followed by "<br/>",
 * then the Base64 form of the raw bytes between certificate markers. If the bytes cannot be parsed
 * as an X.509 certificate, only the plain Base64 text is returned.
 */
package cz.drabevex.securewinbox.ldap.syntax;

import cz.drabevex.libs.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Certificate transformed to printable string
 * 
 */
public class X509CertificateSyntax implements LDAPValueSyntax {

	/**
	 * Only the builder's starting size; longer output still grows it.
	 */
	private static final int INITIAL_BUFFER_CAPACITY = 2000;

	public String toString(byte[] value) {
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			InputStream in = new ByteArrayInputStream(value);
			X509Certificate x509 = (X509Certificate) certFactory.generateCertificate(in);

			StringBuilder sb = new StringBuilder(INITIAL_BUFFER_CAPACITY);
			String br = "<br/>";

			append(sb, "X509 certificate version: ", x509.getVersion(), br);
			
			append(sb, " Subject: ", x509.getSubjectDN(), br);
			append(sb, " Issuer: ", x509.getIssuerDN(), br);

			append(sb, " Serial Number: ", x509.getSerialNumber(), br);
			append(sb, " Signature Algorithm: ", x509.getSigAlgName(), br);

			append(sb, " Not Valid Before: ", x509.getNotBefore(), br);
			append(sb, " Not Valid After: ", x509.getNotAfter(), br);
			sb.append(br);
			sb.append("-----BEGIN CERTIFICATE-----");
			sb.append(br);
			// Newlines in the encoded text become breaks, so the block keeps its lines when shown
			// as markup.
			sb.append(Base64.encodeBytes(value).replace("\n", br));
			sb.append(br);
			sb.append("-----END CERTIFICATE-----");

			return sb.toString();
		} catch (CertificateException e) {
			return Base64.encodeBytes(value);
		}
	}

	public boolean isBinary() {
		return false;
	}

	/**
	 * Appends the toString of each value in order, so labels and the break string are passed as
	 * values too.
	 */
	private void append(StringBuilder sb, Object... vals) {
		for (Object val : vals)
			sb.append(val.toString());
	}
}
