/*
 * Builds a CertificateServiceImpl over a temporary folder with store password "changeit"; its CA
 * creates a root certificate in the CA store on first use. The tests issue a certificate for a new
 * RSA key and check signature, issuer, key usages, alternative names and the key identifier link
 * to the root. They also round-trip a certificate through a CSR and check that its extensions
 * survive, and reopen the same folder to get the same root back.
 */
package cz.drabevex.securewinbox.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cz.drabevex.securewinbox.cert.SubjectAlternativeName.SubjectType;

public class CertificateAuthorityImplTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void issuedCertificateVerifiesAgainstTheCaAndCarriesTheAskedExtensions() throws Exception {
		CertificateService service = new CertificateServiceImpl(dir.getRoot().getPath(), "changeit");
		// The root must be a CA certificate, as the CertificateInfo check on the next line
		// asserts.
		X509Certificate root = service.getCA().getCertificate();
		assertTrue(new CertificateInfo("root", root, true).isCa());

		KeyPair keys = CertificateUtils.generateRSAKeyPair(2048);
		// A request is the alias, a subject DN and the public key; usage and DNS name are added to
		// it before issuing.
		CertificateInfo request = new CertificateInfo("srv", "CN=host.example,O=Test", keys.getPublic());
		request.setTLSKeyUsage();
		request.addAltName(new SubjectAlternativeName(SubjectType.DNS, "host.example"));
		X509Certificate cert = service.getCA().issue(request);

		// verify throws if the certificate was not signed by the root's key, failing the test.
		cert.verify(root.getPublicKey());
		assertEquals(root.getSubjectX500Principal(), cert.getIssuerX500Principal());
		assertEquals(keys.getPublic(), cert.getPublicKey());
		CertificateInfo issued = new CertificateInfo("srv", cert, false);
		assertFalse(issued.isCa());
		// The CN is taken from the subject DN "CN=host.example,O=Test".
		assertEquals("host.example", issued.getCn());
		assertEquals(CertificateInfo.TLS_KEY_USAGE, issued.getKeyUsage());
		assertTrue(issued.hasExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
		List<SubjectAlternativeName> san = issued.getAltNames();
		assertEquals(1, san.size());
		assertEquals("host.example", san.get(0).getValue());
		// The issued certificate's authority key identifier equals the root's subject key
		// identifier, which ties it to the root.
		assertTrue(Arrays.equals(new CertificateInfo("root", root, true).getSubjectKeyIdentifier(),
				issued.getAuthorityKeyIdentifier()));
	}

	@Test
	public void aCertificateRequestKeepsItsExtensionsThroughSigning() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		CertificateService service = new CertificateServiceImpl(dir.getRoot().getPath(), "changeit");
		KeyPair keys = CertificateUtils.generateRSAKeyPair(2048);
		CertificateInfo self = new CertificateInfo("csr", "CN=client.example", keys.getPublic());
		self.setTLSKeyUsage();
		self.addAltName(new SubjectAlternativeName(SubjectType.DNS, "client.example"));
		// Issues a first certificate directly through a CertificateAuthorityImpl over the CA
		// store; its key and chain are then written as a CSR in PEM.
		X509Certificate original = new CertificateAuthorityImpl(service.getStore(CertificateService.CA_STORE_ID)).issue(self);

		ByteArrayOutputStream pem = new ByteArrayOutputStream();
		CertificateUtils.writeCSR(pem, new CertificateWithPrivateKey(original, keys.getPrivate(), new Certificate[] { original }));
		// Parsing the CSR yields the request that the CA signs again; key usage, DNS name and
		// clientAuth must survive both steps.
		CertificateInfo request = CertificateUtils.parseCSR("csr", new ByteArrayInputStream(pem.toByteArray()));
		CertificateInfo issued = new CertificateInfo("csr", service.getCA().issue(request), false);

		assertEquals(CertificateInfo.TLS_KEY_USAGE, issued.getKeyUsage());
		assertEquals("client.example", issued.getAltNames().get(0).getValue());
		assertTrue(issued.hasExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
	}

	@Test
	public void theRootIsCreatedOnceAndKeptInTheStore() throws Exception {
		// Creates the root through one service instance; a second instance over the same folder
		// must load it from the store rather than make a new one.
		X509Certificate first = new CertificateServiceImpl(dir.getRoot().getPath(), "changeit").getCA().getCertificate();
		CertificateService reopened = new CertificateServiceImpl(dir.getRoot().getPath(), "changeit");
		assertEquals(first, reopened.getCA().getCertificate());
		assertTrue(reopened.isCaCert(CertificateService.CA_STORE_ID, CertificateService.ROOT_CERT_ALIAS));
		assertTrue(reopened.exists(CertificateService.CA_STORE_ID, CertificateService.ROOT_CERT_ALIAS));
	}
}
