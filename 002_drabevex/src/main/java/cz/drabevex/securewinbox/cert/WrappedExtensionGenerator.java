package cz.drabevex.securewinbox.cert;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;

/**
 * Collects the extensions into a Bouncy Castle ExtensionsGenerator (for the extension request of
 * a CSR).
 */
public class WrappedExtensionGenerator implements CertificateExtensions {

	private final ExtensionsGenerator generator;

	public WrappedExtensionGenerator(ExtensionsGenerator generator) {
		this.generator = generator;
	}

	@Override
	public void addExtension(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) throws IOException {
		generator.addExtension(oid, critical, value);
	}
}
