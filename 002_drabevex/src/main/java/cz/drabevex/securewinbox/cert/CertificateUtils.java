/*
 * Groups stateless static helpers for key pairs, X.509 certificates, PKCS#12 stores, PEM private
 * keys and PKCS#10 requests, built on the JCA and Bouncy Castle. The certificate and key loaders
 * first copy at most MAX_PEM_FILE_SIZE bytes into a buffer, then hand it to private parsers that
 * branch on the type of the first PEM object found. Several methods request the "BC" provider by
 * name, so Bouncy Castle must be registered with the JCA before they run. The writers that take an
 * OutputStream close it when they finish, so callers cannot keep writing to it afterwards.
 */
package cz.drabevex.securewinbox.cert;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.InvalidParamException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMEncryptor;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaMiscPEMGenerator;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public final class CertificateUtils
{
	/**
	 * The key size goes straight to the JCA generator, which rejects sizes it does not support
	 * with InvalidParameterException; passing 2048, for example, yields a 2048-bit modulus.
	 */
	public static KeyPair generateRSAKeyPair(int keySize) throws NoSuchAlgorithmException
	{
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		keyGen.initialize(keySize);
		return keyGen.genKeyPair();
	}

	/**
	 * The curve matches the SHA256withECDSA signatures that writeCSR and isECKeyPair use for EC
	 * keys.
	 */
	public static KeyPair generateECKeyPair() throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{
		KeyPairGenerator kpGen = KeyPairGenerator.getInstance("EC");

		// ECC-256 key generation using a standard curve
		kpGen.initialize(new ECGenParameterSpec("secp256r1"));

		return kpGen.generateKeyPair();
	}

	/**
	 * Caps how many bytes the certificate and private key loaders read; IOUtils.read stops at this
	 * count or at end of stream, and bytes past it are never parsed.
	 */
	private final static int MAX_PEM_FILE_SIZE = 64000;

	private CertificateUtils()
	{
	}

	/**
	 * Hashes the whole DER encoding with SHA-1, so the result is always a 20-byte digest of the
	 * certificate as encoded.
	 */
	public static byte[] computeFingerprint(X509Certificate cert)
			throws CertificateEncodingException, NoSuchAlgorithmException
	{
		MessageDigest sha1 = MessageDigest.getInstance("SHA1");
		sha1.update(cert.getEncoded());
		return sha1.digest();
	}

	/**
	 * Opens the file and delegates to the stream overload; try-with-resources closes the file even
	 * when loading throws.
	 */
	public static CertificateWithPrivateKey loadPKCS12(String filePath, char[] password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException,
			UnrecoverableKeyException
	{
		try (InputStream is = new FileInputStream(filePath))
		{
			return loadPKCS12(is, password);
		}
	}

	/**
	 * The same password unlocks both the store and the key entry. Aliases are visited in the
	 * store's enumeration order and the first key entry wins, so other keys in the store are
	 * ignored, and null is returned when no key entry exists. The entry's certificate must be
	 * X.509 or the cast fails.
	 */
	public static CertificateWithPrivateKey loadPKCS12(InputStream is, char[] password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException,
			UnrecoverableKeyException
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(is, password);

		// find first private key and use it
		Enumeration<String> e = ks.aliases();
		while (e.hasMoreElements())
		{
			String alias = e.nextElement();
			if (ks.isKeyEntry(alias))
			{
				return new CertificateWithPrivateKey((X509Certificate) ks.getCertificate(alias),
						(PrivateKey) ks.getKey(alias, password), ks.getCertificateChain(alias));
			}
		}

		return null;
	}

	public static void writePKCS12(String storeName, String alias, String password, PrivateKey privateKey,
			Certificate[] certChain)
			throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, FileNotFoundException
	{
		try (OutputStream outputStream = new FileOutputStream(storeName))
		{
			writePKCS12(outputStream, alias, password, privateKey, certChain);
		}
	}

	/**
	 * Loading with a null stream creates an empty store, which then gets exactly one key entry
	 * under alias; the same password protects the entry and the written store. certChain must
	 * start with the certificate that matches privateKey, as KeyStore.setKeyEntry requires. The
	 * given stream is closed after writing.
	 */
	public static void writePKCS12(OutputStream outputStream, String alias, String password, PrivateKey privateKey,
			Certificate[] certChain)
			throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, FileNotFoundException
	{
		KeyStore outStore = KeyStore.getInstance("PKCS12");
		outStore.load(null, password.toCharArray());
		outStore.setKeyEntry(alias, privateKey, password.toCharArray(), certChain);
		outStore.store(outputStream, password.toCharArray());
		outputStream.flush();
		outputStream.close();
	}

	/**
	 * Tries PEM first and falls back to raw DER: readCertificateFromPEM signals that no PEM object
	 * was found with IOException, and the catch reparses the same buffered bytes with the default
	 * X.509 factory. Empty input therefore ends in a CertificateException from the DER attempt.
	 */
	public static X509Certificate loadX509Certificate(InputStream inputStream)
			throws CertificateException, IOException
	{
		byte[] buffer = new byte[MAX_PEM_FILE_SIZE];
		// bufferBytes is the count actually read, between zero and the cap, and every later parse
		// uses only that many bytes.
		int bufferBytes = IOUtils.read(inputStream, buffer, 0, MAX_PEM_FILE_SIZE);

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		try
		{
			return readCertificateFromPEM(buffer, bufferBytes);
		}
		catch (IOException e)
		{
			// try to read DER instead
			return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(buffer, 0, bufferBytes));
		}
		catch (NoSuchProviderException e)
		{
			// Raised when the "BC" provider is not registered, because the PEM path asks for its
			// certificate factory by name.
			throw new CertificateException("Cryptographic provider not found!", e);
		}
	}

	/**
	 * Only the first PEM object is read. A certificate block is re-encoded and parsed by the "BC"
	 * factory; any other PEM object raises CertificateException, which loadX509Certificate does
	 * not catch, so a key file is rejected instead of being retried as DER; no object at all
	 * raises IOException, which triggers the DER fallback.
	 */
	private static X509Certificate readCertificateFromPEM(byte[] buffer, int bufferBytes)
			throws IOException, CertificateException, NoSuchProviderException
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(buffer, 0, bufferBytes);
		try (PEMParser pem = new PEMParser(new InputStreamReader(bis, StandardCharsets.UTF_8)))
		{
			Object obj = pem.readObject();
			if (obj instanceof X509CertificateHolder)
			{
				X509CertificateHolder holder = (X509CertificateHolder) obj;
				InputStream is = new ByteArrayInputStream(holder.getEncoded());
				CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
				return (X509Certificate) cf.generateCertificate(is);
			}
			else if (obj != null)
			{
				throw new CertificateException("Not a valid X509 certificate!");
			}
			else
			{
				throw new IOException("Probably not a PEM file!"); // not a PEM file?
			}
		}
	}

	/**
	 * Accepts PEM only, with no DER fallback; the password matters only for the two encrypted
	 * branches of readPrivateKeyFromPEM.
	 */
	public static PrivateKey loadPrivateKey(InputStream inputStream, char[] password)
			throws InvalidKeyException, InvalidParamException, IOException
	{
		byte[] buffer = new byte[MAX_PEM_FILE_SIZE];
		int bufferBytes = IOUtils.read(inputStream, buffer, 0, MAX_PEM_FILE_SIZE);

		return readPrivateKeyFromPEM(buffer, bufferBytes, password);
	}

	/**
	 * Handles four shapes of the first PEM object: encrypted PKCS#8, plain PKCS#8, encrypted
	 * traditional OpenSSL key pair and plain key pair, returning only the private half for the key
	 * pairs. Any other object, including none for an empty buffer, ends in the IOException below.
	 */
	private static PrivateKey readPrivateKeyFromPEM(byte[] buffer, int bufferBytes, char[] password)
			throws InvalidParamException, IOException, InvalidKeyException
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(buffer, 0, bufferBytes);

		try (PEMParser pem = new PEMParser(new InputStreamReader(bis, StandardCharsets.UTF_8)))
		{
			Object obj = pem.readObject();
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");

			if (obj instanceof PKCS8EncryptedPrivateKeyInfo)
			{
				return converter.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) obj)
						.decryptPrivateKeyInfo(
								new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(password)));
			}
			else if (obj instanceof PrivateKeyInfo)
			{
				return converter.getPrivateKey((PrivateKeyInfo) obj);
			}
			else if (obj instanceof PEMEncryptedKeyPair)
			{
				PEMEncryptedKeyPair encryptedKeyPair = (PEMEncryptedKeyPair) obj;
				PEMDecryptorProvider keyDecryptorProvider = new JcePEMDecryptorProviderBuilder()
						.setProvider("BC").build(password);
				try
				{
					PEMKeyPair keyPair = encryptedKeyPair.decryptKeyPair(keyDecryptorProvider);
					return converter.getKeyPair(keyPair).getPrivate();
				}
				catch (IOException ioe)
				{
					// Bouncy Castle wraps decryption failures in IOException; the root cause is
					// unwrapped so a real InvalidKeyException keeps its type, and every other
					// failure becomes InvalidParamException whose message points at the password.
					Throwable cause = ExceptionUtils.getRootCause(ioe);
					if (cause instanceof InvalidKeyException)
					{
						throw (InvalidKeyException) cause;
					}
					else
					{
						throw new InvalidParamException("Failed to read private key (invalid password?)!");
					}
				}
			}
			else if (obj instanceof PEMKeyPair)
			{
				PEMKeyPair ukp = (PEMKeyPair) obj;
				return converter.getKeyPair(ukp).getPrivate();
			}

			throw new IOException("Failed to decode PEM encoded private key!");
		}
		catch (PKCSException | OperatorCreationException e)
		{
			// Failures from the PKCS#8 branch, including decryption with a wrong password, arrive
			// as PKCSException and are rethrown as IOException that carries the library message
			// and cause.
			throw new IOException("Failed to decode PEM encoded private key! (" + e.getMessage() + ")", e);
		}
	}

	/**
	 * Check if certificate has been signed by it's public key
	 *
	 * @param cert X509 certificate
	 * @return true if certificate has been signed by it's key
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 */
	public static boolean isSelfSigned(X509Certificate cert)
			throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException
	{
		try
		{
			PublicKey key = cert.getPublicKey();
			cert.verify(key);
			return true;
		}
		catch (SignatureException sigEx)
		{
		}
		catch (InvalidKeyException keyEx)
		{
		}
		// Reached only when verifying with the certificate's own key fails with a signature or key
		// error; other errors, such as an unknown signature algorithm, propagate instead of
		// returning false.
		return false;
	}

	/**
	 * Factory method for creating simple otherName sequence
	 *
	 * @param typeOID oid of the otherName type
	 * @param value string value of subject-alt name
	 * @return otherName sequence with given info
	 */
	public static DERSequence otherName(ASN1ObjectIdentifier typeOID, final String value)
	{
		// Passing true makes the [0] tag explicit, so the encoding is SEQUENCE { typeOID, [0] {
		// UTF8String value } }, the otherName form used in a subjectAltName.
		return new DERSequence(new ASN1Encodable[] {typeOID,
			new DERTaggedObject(true, 0, new DERUTF8String(value))});
	}

	public static GeneralNames generalNameToGeneralNames(GeneralName name)
	{
		// The result always holds exactly one entry.
		return new GeneralNames(new GeneralName[] {name});
	}

	public static GeneralNames x500nameToGeneralNames(X500Principal name)
	{
		// The GeneralName built from an X500Name is of the directoryName choice.
		X500Name n = x500PrincipalToX500Name(name);
		return generalNameToGeneralNames(new GeneralName(n));
	}

	/**
	 * Re-parses the principal's DER encoding into a Bouncy Castle name, so getIssuer and
	 * getSubject return text in Bouncy Castle's X500Name format rather than that of
	 * X500Principal.getName.
	 */
	public static X500Name x500PrincipalToX500Name(X500Principal name)
	{
		return X500Name.getInstance(name.getEncoded());
	}

	public static String getIssuer(X509Certificate certificate)
	{
		return x500PrincipalToX500Name(certificate.getIssuerX500Principal()).toString();
	}

	public static String getSubject(X509Certificate certificate)
	{
		return x500PrincipalToX500Name(certificate.getSubjectX500Principal()).toString();
	}

	/**
	 * Saves CSR to given OutputStream
	 *
	 * @param out stream the PEM encoded CSR is written to
	 * @param certWithKey certificate and private key the request is built from
	 */
	public static void writeCSR(OutputStream out, CertificateWithPrivateKey certWithKey
	)
			throws OperatorCreationException, IOException
	{
		// CertificateInfo is built from the existing certificate and supplies the subject here
		// and, through build below, the extensions to request.
		CertificateInfo certInfo = new CertificateInfo("csr", certWithKey.getCertificate(), true);
		PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(
				certInfo.getSubjectX500(), certWithKey.getCertificate().getPublicKey());

		ExtensionsGenerator extGen = new ExtensionsGenerator();
		// The extensions are collected into extGen by this call, so it must run before
		// extGen.generate.
		certInfo.build(new WrappedExtensionGenerator(extGen));
		requestBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());

		JcaContentSignerBuilder csBuilder;
		// The signing algorithm follows the certificate's public key type: EC keys get
		// SHA256withECDSA, every other key SHA256withRSA. The request carries the certificate's
		// public key but is signed with the stored private key, so the two must belong together
		// for the request signature to verify.
		if (certWithKey.getCertificate().getPublicKey() instanceof ECKey)
		{
			csBuilder = new JcaContentSignerBuilder("SHA256withECDSA");
		}
		else
		{
			csBuilder = new JcaContentSignerBuilder("SHA256withRSA");
		}

		ContentSigner signer = csBuilder.build(certWithKey.getPrivateKey());
		PKCS10CertificationRequest csr = requestBuilder.build(signer);

		// Closing the PEM writer also closes out.
		try (JcaPEMWriter pemWriter = new JcaPEMWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)))
		{
			pemWriter.writeObject(csr);
		}
	}

	/**
	 * Returns null instead of throwing when the first PEM object is missing or is not a
	 * certificate request; closing the parser also closes is.
	 */
	public static PKCS10CertificationRequest convertPemToPKCS10CertificationRequest(InputStream is)
			throws IOException
	{
		PKCS10CertificationRequest csr = null;
		Reader pemReader = new BufferedReader(
				new InputStreamReader(is, StandardCharsets.UTF_8));
		try (PEMParser pemParser = new PEMParser(pemReader))
		{
			Object parsedObj = pemParser.readObject();

			if (parsedObj instanceof PKCS10CertificationRequest)
			{
				csr = (PKCS10CertificationRequest) parsedObj;
			}
		}

		return csr;
	}

	/**
	 * RSA keys are matched by comparing moduli only; EC keys go through a sign-and-verify test. A
	 * mixed pair, such as an EC public key with an RSA private key, fails the EC test and then the
	 * RSAKey check, so it returns false.
	 */
	public static boolean isKeyPair(PublicKey publicKey, PrivateKey privateKey)
	{
		if (publicKey instanceof ECKey && privateKey instanceof ECKey)
		{
			return isECKeyPair(publicKey, privateKey);
		}
		if (!(publicKey instanceof RSAKey) || !(privateKey instanceof RSAKey))
		{
			return false;
		}
		BigInteger privmod = ((RSAKey) privateKey).getModulus();
		BigInteger pubmod = ((RSAKey) publicKey).getModulus();
		return privmod.equals(pubmod);
	}

	/**
	 * Signs the fixed four bytes {1, 2, 3, 4} with the private key and verifies them with the
	 * public key, so true means the keys belong together. Any GeneralSecurityException during the
	 * round trip counts as a mismatch.
	 */
	private static boolean isECKeyPair(PublicKey publicKey, PrivateKey privateKey)
	{
		try
		{
			byte[] data = new byte[] {1, 2, 3, 4};
			Signature sig = Signature.getInstance("SHA256withECDSA");
			sig.initSign(privateKey);
			sig.update(data);
			byte[] signature = sig.sign();
			sig.initVerify(publicKey);
			sig.update(data);
			return sig.verify(signature);
		}
		catch (GeneralSecurityException e)
		{
			return false;
		}
	}

	/**
	 * encoded must be the DER bytes of a SubjectPublicKeyInfo, the form PublicKey.getEncoded
	 * returns; the converter's PEMException is rethrown as InvalidKeySpecException.
	 */
	public static PublicKey parsePublicKey(byte[] encoded)
			throws InvalidKeySpecException, NoSuchAlgorithmException
	{
		try
		{
			return new JcaPEMKeyConverter().getPublicKey(SubjectPublicKeyInfo.getInstance(encoded));
		}
		catch (PEMException e)
		{
			throw new InvalidKeySpecException(e);
		}
	}

	/**
	 * Turns the null result of the PEM reader into InvalidParamException, so callers get either a
	 * CertificateInfo or an exception.
	 */
	public static CertificateInfo parseCSR(String alias, InputStream is) throws InvalidKeySpecException,
			IOException, AppException
	{
		PKCS10CertificationRequest csr = CertificateUtils.convertPemToPKCS10CertificationRequest(is);
		if (csr == null)
		{
			throw new InvalidParamException("Failed to read CSR!", "");
		}
		return new CertificateInfo(alias, csr);
	}

	/**
	 * Writes only the private key, encrypted with AES-256-CBC under password, as a traditional
	 * OpenSSL encrypted PEM block, the form loadPrivateKey reads back through its
	 * PEMEncryptedKeyPair branch. Closing the writer also closes out.
	 */
	public static void writePrivateKeyPEM(OutputStream out, CertificateWithPrivateKey certWithKey, String password)
			throws IOException
	{
		try (JcaPEMWriter pemWriter = new JcaPEMWriter(new OutputStreamWriter(out)))
		{
			PEMEncryptor encryptor = new JcePEMEncryptorBuilder("AES-256-CBC").build(password.toCharArray());
			JcaMiscPEMGenerator gen = new JcaMiscPEMGenerator(certWithKey.getPrivateKey(), encryptor);

			pemWriter.writeObject(gen);
			pemWriter.flush();
		}
	}

	/**
	 * Reads the seven subject fields from form under fixed keys and adds them in the order CN, OU,
	 * O, L, ST, C, postal code, skipping blank ones. For example, cn "Test" and country "CZ" with
	 * all others blank give a name of two RDNs, CN then C.
	 */
	public static X500Name makeCertSubjectX500(Config form)
	{
		String cn = form.get("cn");
		String ou = form.get("ou");
		String org = form.get("org");
		String state = form.get("state");
		String country = form.get("country");
		String pc = form.get("postalCode");
		String locality = form.get("locality");

		X500NameBuilder nameBuilder = new X500NameBuilder();
		addIfNotBlank(nameBuilder, BCStyle.CN, cn);
		addIfNotBlank(nameBuilder, BCStyle.OU, ou);
		addIfNotBlank(nameBuilder, BCStyle.O, org);
		addIfNotBlank(nameBuilder, BCStyle.L, locality);
		addIfNotBlank(nameBuilder, BCStyle.ST, state);
		addIfNotBlank(nameBuilder, BCStyle.C, country);
		addIfNotBlank(nameBuilder, BCStyle.POSTAL_CODE, pc);

		return nameBuilder.build();
	}

	/**
	 * A skipped value leaves no empty RDN in the name; what counts as blank is decided by
	 * ValueUtil.isNotBlank.
	 */
	private static void addIfNotBlank(X500NameBuilder builder, ASN1ObjectIdentifier oid, String val)
	{
		if (ValueUtil.isNotBlank(val))
		{
			builder.addRDN(oid, val);
		}
	}
}
