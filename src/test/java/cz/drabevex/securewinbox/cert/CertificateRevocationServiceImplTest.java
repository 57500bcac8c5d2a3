/*
 * Issues a certificate from the CA kept in a temporary certs folder and signs a CRL with the root
 * key listing its serial number. It writes the CRL as ca.crl into a crl folder, and a new
 * CertificateRevocationServiceImpl over that folder must report the certificate revoked and the
 * root not.
 */
package cz.drabevex.securewinbox.cert;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificateRevocationServiceImplTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void aCertificateListedInASignedCrlIsRevoked() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		CertificateService service = new CertificateServiceImpl(dir.newFolder("certs").getPath(), "changeit");
		CertificateStore caStore = service.getStore(CertificateService.CA_STORE_ID);
		CertificateAuthorityImpl ca = new CertificateAuthorityImpl(caStore);
		X509Certificate root = ca.getCertificate();
		// The root's private key is read from the CA store under the root alias, unlocked with the
		// store's own password.
		PrivateKey rootKey = caStore.loadWithKey(CertificateService.ROOT_CERT_ALIAS, caStore.getPassword().toCharArray()).getPrivateKey();
		X509Certificate issued = ca.issue(new CertificateInfo("srv", "CN=host.example",
				CertificateUtils.generateRSAKeyPair(2048).getPublic()));

		File crlDir = dir.newFolder("crl");
		// The CRL is signed by the root and lists only the issued certificate's serial number.
		X509CRL crl = new CertificateRevocationServiceImpl(ca, crlDir.getPath()).createCRL(root, rootKey, issued.getSerialNumber());
		Files.write(new File(crlDir, "ca.crl").toPath(), crl.getEncoded());

		// A separate instance reads the CRL from the folder, so the check goes through the written
		// file.
		CertificateRevocationService revocations = new CertificateRevocationServiceImpl(ca, crlDir.getPath());
		assertTrue(revocations.isRevoked(issued));
		// The root's serial is not in the CRL, so it stays valid.
		assertFalse(revocations.isRevoked(root));
	}
}
