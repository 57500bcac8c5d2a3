package cz.drabevex.securewinbox.cert;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Receiver of the X.509 extensions that {@link CertificateInfo#build(CertificateExtensions)} asks
 * for: a certificate being built or the extension request of a CSR.
 */
public interface CertificateExtensions {

	void addExtension(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) throws IOException;
}
